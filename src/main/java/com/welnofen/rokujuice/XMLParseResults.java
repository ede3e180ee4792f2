/*
 * Keeps app name and id pairs in the order they are added and reads single fields back by
 * zero-based record index and field constant.
 */
package com.welnofen.rokujuice;

import java.util.ArrayList;

public class XMLParseResults {

    //Field identifiers
    public static final int APP_NAME = 1;
    public static final int APP_ID = 2;
    
    //Record object
    public class Record {
        public String sAppName = new String();
        /**
         * Both fields start empty but AddRecord overwrites them, possibly with null.
         */
        public String sAppID = new String();        
    }
    
    public ArrayList<Record> RecordList = new ArrayList<Record> ();
        
    //Add an app name and id to the ArrayList 
    public void AddRecord(String sAppName, String sAppID) {
        Record r = new Record();
        r.sAppName = sAppName;
        r.sAppID = sAppID;
        RecordList.add(r);
    }
    
    public String GetField(int recnum, int fieldnum) {
        // An index at or past the end gives null, and a field number other than the two constants
        // gives an empty string.
        if (recnum < RecordList.size() ) {
            Record r = RecordList.get(recnum);
            if (fieldnum == APP_NAME) return (r.sAppName);
            if (fieldnum == APP_ID) return (r.sAppID);          
        } else {
            return(null);
        }
        return "";
    }
}
