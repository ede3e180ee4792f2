/*
 * Holds shared constants for broadcasts and results along with one set of device and folder
 * preferences. CopyTo copies those preferences into another instance. The static helpers clean and
 * check dotted IPv4 strings typed by the user.
 */
package com.welnofen.rokujuice;

public class FragShare {
	
    public static final String BROADCAST_ACTION	= "com.welnofen.rokuphone.BROADCAST_ACTION";
    public static final String PRIVATE_ACTION	= "com.welnofen.rokuphone.PRIVATE_BROADCAST_ACTION";
    public static final String BROADCAST_PACKAGE = "com.welnofen.rokuphone.BROADCAST_PACKAGE";
    public static final String PENDING_RESULT	= "com.welnofen.rokuphone.PENDING_RESULT";
    public static final String PAYLOAD = "com.welnofen.rokuphone.PAYLOAD";
    public static final String RESULT_CODE = "com.welnofen.rokuphone.RESULT_CODE";
    public static final String DEFAULT_DEVICE_NAME = "Unknown";
    public static final int SUCCESS = 1337;
    public static final int REQUEST_CODE = 24601;
    
    /**
     * Static and not final, so a change here is seen by every instance. It starts from the
     * DeviceManager client port.
     */
    public static int PHONE_IP_PORT = DeviceManager.DEVICE_PORT_JUICE_CLIENT;
    
    public final String PREF_ORIENTATION_AUTO = "Auto";
    public final String PREF_ORIENTATION_PORTRAIT = "Lock Portrait";
    public final String PREF_ORIENTATION_LANDSCAPE = "Lock Landscape";
    
    public String prefRokuIPAddress;
    public String prefRokuName = "";
    public String prefRokuID="";
    public String prefDevType = "";
    public String prefRokuPort="";
    public boolean prefAutoLaunch = false;
    public boolean prefCloseServiceOnExit = false;
    public boolean prefDisableScroll = false;
    public boolean prefShuffle = false;
    public boolean prefDevicesRoku = true;
    public boolean prefDevicesJuice = false;
    public boolean prefDevicesChromecast = false;
    public String prefPhotoFolder = "";
    public String prefVideoFolder = "";
    public String phoneIPAddrStr = "";
    
    /**
     * prefDisableScroll is not among the copied fields, so the target keeps its own value.
     */
    public void CopyTo(FragShare toFrag) {
    	toFrag.prefRokuIPAddress = this.prefRokuIPAddress;
        toFrag.prefRokuPort = this.prefRokuPort;
        toFrag.prefRokuName = this.prefRokuName;
        toFrag.prefRokuID = this.prefRokuID;
        toFrag.prefDevType = this.prefDevType;
        toFrag.prefAutoLaunch = this.prefAutoLaunch;
        toFrag.prefCloseServiceOnExit = this.prefCloseServiceOnExit;
        toFrag.phoneIPAddrStr = this.phoneIPAddrStr;
        toFrag.prefShuffle = this.prefShuffle;
        toFrag.prefDevicesRoku = this.prefDevicesRoku;
        toFrag.prefDevicesJuice = this.prefDevicesJuice;
        toFrag.prefDevicesChromecast = this.prefDevicesChromecast;
        toFrag.prefPhotoFolder = this.prefPhotoFolder;
        toFrag.prefVideoFolder = this.prefVideoFolder;
    }
    
    public FragShare() {
    	
    }
    
    /**
     * Spaces, CR and LF are removed first. The string passes only with exactly four dot-separated
     * parts, each parsing to 0 to 255. An input with a trailing dot gives three parts, because
     * split drops trailing empty strings. An empty middle part makes parseInt throw. Both fail,
     * and so does null, which becomes "".
     */
    public static final boolean ValidateIPAddress(String input) {
        boolean pass = true;
        String cleanup = removeSpaces(input); 
        String [] parts = cleanup.split("\\.");
        if(parts.length==4) {
            for(String s:parts) {
                try {
                    int i = Integer.parseInt(s);
                    if(i>=0 && i<=255) {
                        // do nothing            
                    } else {
                        pass=false;
                        break;
                    }
                } catch (NumberFormatException nfe) {
                    pass=false;
                    break;
                }
            }
        } else {
            // We are here if we are missing one of the periods.
            pass=false;
        }
        return pass;
    }
    
    /**
     * Only the fourth part is read, and the first three are not checked. Any failure (wrong part
     * count, non-number or out of range) returns 0, the same as a real final 0.
     */
    public static final int LastNumberOfIPAddress(String input) {
        String cleanup = removeSpaces(input); 
        String [] parts = cleanup.split("\\.");
        int last = 0;
        
        if(parts.length==4) {
        	String s = parts[3];
                try {
                    last = Integer.parseInt(s);
                    if(last<0 || last>255)
                    	last=0;
                    
                } catch (NumberFormatException nfe) {
                    
                }
        } 
        return last;
    }
    
    /** remove all spaces from the string */
    public static String removeSpaces(String s) {
        // Null becomes "", so callers split it into one part and reject it. Only the space
        // character, CR and LF are removed; tabs stay.
        if(s==null) return "";

        // remove spaces and any \r\n
        return s.replaceAll(" ", "").replaceAll("(\\r|\\n)", "");
    }
}
