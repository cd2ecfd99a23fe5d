/*
 * Base class for components that log to standard output, filtered by a bit mask: each LOG_*
 * constant is one bit, and a message prints only when its level bit is set in the instance's
 * debugLevel. The static initializer reads the melvatro.log.level system property into
 * debugLevelOvrride, which log and printLog do not read.
 */
package com.melvatro.util;

public class Base {
	public static final String MELVATRO_LOG_LEVEL = "melvatro.log.level";
	public static final short NO_LOG	= 0;
	public static final short LOG_USAGE = 2;
	public static final short LOG_FATAL = 4;
	public static final short LOG_ERROR = 8;
	public static final short LOG_WARN 	= 16;
	public static final short LOG_INFO 	= 32;
	public static final short LOG_PARSE = 64;
	public static final short LOG_CACHE = 128;
	public static final short LOG_DEBUG = 256;
	public static final short LOG_TRACE = 512;
	public static final short LOG_FONTS = 1024;
	public static final short LOG_CSS 	= 2048;
	/**
	 * -1 has every bit set, so it passes every level test.
	 */
	public static final short LOG_ALL 	= -1;
	/**
	 * LOG_MINIMAL is 2|4|8 = 14; LOG_VERBOSE adds 16 and 32 for 62.
	 */
	public static final short LOG_MINIMAL = LOG_USAGE | LOG_FATAL | LOG_ERROR;
	public static final short LOG_VERBOSE = LOG_USAGE | LOG_FATAL | LOG_ERROR | LOG_WARN | LOG_INFO;
	protected short debugLevel;
	protected String componentName;
	protected static short debugLevelOvrride;
	
	static {
		// A missing or non-numeric melvatro.log.level leaves the override at 0; parse errors are
		// ignored.
		try {
			String val = System.getProperty(MELVATRO_LOG_LEVEL, null);
			if (val != null) {
				debugLevelOvrride = Short.parseShort(val);
			}
		} catch (Throwable th) {
			// do nothing
		}
	}
	
	// no default public constructor
	protected Base() {
	}
	
	protected Base(short debugLevel) {
		this(debugLevel, null);
	}

	protected Base(short debugLevel, String componentName) {
		this.debugLevel= debugLevel;
		this.componentName = componentName;
	}
	
	protected boolean expiresInCache() {
		return true;
	}
	
	public final void log(int level, String msg) {
		// Bitwise test: with debugLevel LOG_MINIMAL (14), LOG_ERROR (8) prints and LOG_WARN (16)
		// does not.
		if ((level & debugLevel) > 0) {
			if (componentName == null) {
				// The name is filled on the first printed message from the simple class name, cut
				// to 15 characters, and kept for later calls.
				componentName = getClass().getSimpleName();
			    if (componentName.length() > 15) {
			    	componentName = componentName.substring(0, 15);
			    }
			}
		    printLog(level, debugLevel, componentName, msg);
		}
	}
	
	public static void printLog(int level, int debugLevel, String componentName, String msg) {
		if ((level & debugLevel) > 0) {
			String	prefix = "";
			// The prefix is chosen by exact match, so a combined level such as 12, or LOG_CSS,
			// prints as GENERAL.
			switch (level) {
				case LOG_USAGE: prefix = "USAGE";  break;
				case LOG_FATAL: prefix = "FATAL";  break;
				case LOG_ERROR: prefix = "ERROR";  break;
				case LOG_WARN: prefix = "WARNING";  break;
				case LOG_INFO: prefix = "INFO";  break;
				case LOG_PARSE: prefix = "PARSE";  break;
				case LOG_CACHE: prefix = "CACHE";  break;
				case LOG_DEBUG: prefix = "DEBUG";  break;
				case LOG_TRACE: prefix = "TRACE";  break;
				case LOG_FONTS: prefix = "FONTS";  break;
				default: prefix = "GENERAL";  
			}
			System.out.println(prefix + "\t" + componentName + "\t\t" + msg);
		}
	}
	
}
