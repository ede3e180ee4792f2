package com.welnofen.rokujuice;

public class BuildValues {

	//  Control what build we are making - release mode or testing mode
	public static boolean DEMO_ONLY = false;

	public static String FULL_VERSION_PATH_GOOGLE = "https://market.android.com/details?id=com.welnofen.rokujuice";
	public static String FULL_VERSION_PATH_AMAZON = "http://www.amazon.com/gp/mas/dl/android?p=com.welnofen.rokujuice";
	/**
	 * Store link for the full version; point at the other constant for the other store's build.
	 */
	public static String FULL_VERSION_PATH = BuildValues.FULL_VERSION_PATH_GOOGLE;

}
