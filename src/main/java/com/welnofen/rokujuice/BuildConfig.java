package com.welnofen.rokujuice;

public final class BuildConfig {
	  public final static boolean DEBUG = false;
}
