package com.welnofen.rokujuice;

/**
 * Custom data class used by ExpandableListView
 */
public class ExpListViewTag {	
	    /**
	     * Group and item default to 0, and the URL is null until set.
	     */
	    public int iGroupNum = 0;
	    public int iItemNum = 0;
	    public String sURL = null;
}
