package com.sybeto;

/*
 * Values to control what URI to open, regardless of Free or Pro version of app
 */

public class OpenStore {
	public static final String packageName = "com.sybeto.youbluefree";
	
	public String GetMarketString()
	{			
		//open pro page
        return "market://details?id=";
	}	
	
	public String GetWebString()
	{
		//open web pro page in browser
        return "http://play.google.com/store/apps/details?id=";
	}
	
	public boolean isProVersion()
	{
		// Always false in this class, so DeviceSelector shows the pro-only dialog unless the "pV"
		// preference is set.
		return false;
	}
}
