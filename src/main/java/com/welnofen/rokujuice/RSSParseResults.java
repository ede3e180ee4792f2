package com.welnofen.rokujuice;

import java.util.ArrayList;

/**
 * Channel-level fields stay empty strings until a matching tag is read. RecordList holds one
 * record per item, in feed order.
 */
public class RSSParseResults 
{
    public String sPodcastName = "";
    public String sPodcastURL = "";
    public String sPodcastImageURL = "";
    public String sPodcastDescription = "";
    public String sPodcastAuthor = "";
        
    // Each added record is stored as a copy of the given record
    public ArrayList<RSSRecord> RecordList = new ArrayList<RSSRecord>();
    
	public void AddRecord(RSSRecord rssRecord)
	{
		RSSRecord r = rssRecord.copy();
		
		RecordList.add(r);
	}

}
