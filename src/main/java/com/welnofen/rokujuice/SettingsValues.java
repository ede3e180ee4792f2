/*
 * Shared constants for the app: numeric ids for fragments, menu items, actions, connection status
 * and scanner messages, key names for device and phone addresses, playlist type names, remote
 * button names, broadcast action strings, and two mutable logging switches.
 */
package com.welnofen.rokujuice;

public class SettingsValues {

    /**
     * Fragment ids run consecutively from 20101 to 20105, so no two collide; a new fragment id
     * should stay unique within this group.
     */
    public static final int FRAGMENT_ID_SETTINGS = 20101;
    public static final int FRAGMENT_ID_PHOTOS = 20102;
    public static final int FRAGMENT_ID_VIDEOS = 20103;
    public static final int FRAGMENT_ID_MUSIC = 20104;
    public static final int FRAGMENT_ID_FEEDS = 20105;

    public static final int MENU_ITEM_SCAN = 2;
    public static final int MENU_ITEM_PICK_DEVICE = 6;
    public static final int MENU_ITEM_PROBLEM = 10;
    public static final int MENU_ITEM_PICK_PODCAST = 8;

    public static final int ACTION_PHOTO_PICK = 200;

    /**
     * Status codes take the distinct values 1 through 7, with STATUS_ALL_OK at 7. The others
     * describe partial states of the Wi-Fi, connection and channel checks.
     */
    public static final int STATUS_WIFI_ON_CHECKING_OTHERS = 1;
    public static final int STATUS_WIFI_ON_NOT_CONNECTED = 2;
    public static final int STATUS_NOTHING = 3;
    public static final int STATUS_WIFI_ON_OTHERS_OFF = 4;
    public static final int STATUS_CONNECTED_ON_CHANNEL_OFF = 5;
    public static final int STATUS_CONNECTED_ON_CHECKING_CHANNEL = 6;

    public static final int STATUS_ALL_OK = 7;

    /**
     * Scanner messages reuse the numbers 1 to 3, which are also status codes, so the two sets must
     * not be handled in the same switch.
     */
    public static final int SCANNER_UPDATE_IP = 1;
    public static final int SCANNER_FOUND = 2;
    public static final int SCANNER_NOT_FOUND = 3;

    public static final String ARG_ROKUIPADDRESS = "ROKU_IP_ADDRESS";
    public static final String ARG_ROKUIPPORT = "ROKU_IP_PORT";
    public static final String ARG_DEVICETYPE = "DEVICE_TYPE";
    public static final String ARG_PHONEIPADDRESS = "PHONE_IP_ADDRESS";
    public static final String ARG_PHONEPORT = "PHONE_PORT";

    /**
     * Code that matches playlist types must use exactly these lower-case spellings.
     */
    public static final String PLAYLIST_TYPE_AUDIO = "playlist";
    public static final String PLAYLIST_TYPE_VIDEO = "videolist";
    public static final String PLAYLIST_TYPE_IMAGE = "slideshow";
    public static final String PLAYLIST_TYPE_FEEDS = "feeds";
    public static final String PLAYLIST_TYPE_SCREENSAVER = "screensaver";

    public static final int MAX_PODCAST_EPISODES = 20;

    public static final String BUTTON_BACK = "back";
    public static final String BUTTON_HOME = "home";
    public static final String BUTTON_PLAY_PAUSE = "playpause";
    public static final String BUTTON_SKIP = "skip";
    public static final String BUTTON_REWIND = "rewind";
    public static final String BUTTON_FAST_FORWARD = "fastforward";


    /**
     * These are not final, so the two logging switches can be changed at run time. Both start off.
     */
    public static boolean DETAIL_TRACE = false;
    public static boolean EXTRA_LOGGING = false;

    /**
     * These action and extra names use the rokuphone prefix rather than the rokujuice package
     * name, and senders and receivers must use the exact strings.
     */
    public static final String BROADCAST_ACTION = "com.welnofen.rokuphone.BROADCAST_ACTION";
    public static final String BROADCAST_PACKAGE = "com.welnofen.rokuphone.BROADCAST_PACKAGE";
    public static final String PRIVATE_ACTION = "com.welnofen.rokuphone.PRIVATE_BROADCAST_ACTION";
    public static final String RESULT_CODE = "com.welnofen.rokuphone.RESULT_CODE";
    public static final String PAYLOAD = "com.welnofen.rokuphone.PAYLOAD";
    public static final String PENDING_RESULT = "com.welnofen.rokuphone.PENDING_RESULT";
    public static final int REQUEST_CODE = 24601;
    /**
     * SUCCESS and NOTIFY_ME_ID hold the same number, and WebServerService declares its own private
     * NOTIFY_ME_ID with that value too.
     */
    public static final int SUCCESS = 1337;
    public static final int NOTIFY_ME_ID = 1337;
}
