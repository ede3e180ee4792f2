/*
 * Callback that fragments use to report to their host: fragmentAction passes the fragment, one
 * FRAG_ACTION_* code, an item count, a name and an id. Interface fields are implicitly static and
 * final.
 */
package com.welnofen.rokujuice;

import android.app.Fragment;

public interface FragmentNotification {

	public static int FRAG_ACTION_PREFS_CHANGED=101;
	public static int FRAG_ACTION_SERVICE_START = 102;
	public static int FRAG_ACTION_SERVICE_STOP = 103;
	public static int FRAG_ACTION_SHARE_COMPLETE = 104;
	public static int FRAG_ACTION_PROGRESS_ON = 105;
	public static int FRAG_ACTION_PROGRESS_OFF = 106;
	public static int FRAG_ACTION_ADD_PODCAST=107;
	public static int FRAG_ACTION_PHOTO_MESSAGE_PICK_DATE=108;
	
	public void fragmentAction(Fragment f, int iAction, int iNumItems, String sname, Long iID);

}
