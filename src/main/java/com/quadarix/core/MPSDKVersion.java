package com.quadarix.core;

/**
 * Both values are hard-coded; nothing derives one from the other.
 */
public class MPSDKVersion
{
	/**
	 * @return The QuadaRix SDK version code as integer.
	 */
	public static int getSDKVersionCode() { return 552; }
	
	/**
	 * @return The QuadaRix SDK version name as String.
	 */
	public static String getSDKVersion()     { return "4.2.2"; }
}
