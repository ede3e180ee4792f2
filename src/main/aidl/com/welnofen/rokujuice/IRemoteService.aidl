package com.welnofen.rokujuice;

/** What WebServerService hands a bound client: the phone's address of the media web service. */
interface IRemoteService {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString);
    String getIPandPort();
}
