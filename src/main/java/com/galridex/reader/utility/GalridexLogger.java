package com.galridex.reader.utility;

/**
 * Logging entry points; all output is currently disabled.
 */
public class GalridexLogger
{
	
	/**
	 * Every method body is empty, so calls have no effect.
	 */
	public static void error(String tag, String logTxt) 
	{
	}
	
	public static void debug(String tag, String logTxt) 
	{
	}

	public static void info(String tag, String logTxt) 
	{
	}

}
