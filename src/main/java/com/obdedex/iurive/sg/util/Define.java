/*
 * Holds app-wide constants: a debug flag, connection and download settings, model names and name
 * prefixes, and result codes for numeric checks.
 */
package com.obdedex.iurive.sg.util;

public class Define {
	public static final boolean DEBUG = true;
	
	// Setting Define
	public static final int CONNECT_TIMEOUT	= 3000;
	public static final int SOCK_TIMEOUT		= 6000000;
	/**
	 * This is read once, when the class loads, from the system property device.ip. The fallback
	 * applies only when that property is unset.
	 */
	public static final String DOWN_IP			= System.getProperty("device.ip", "192.168.254.1");
	public static final int DOWN_TIMEOUT		= 10000;
	/**
	 * Integer.getInteger returns the fallback when device.port is unset or cannot be decoded as an
	 * integer.
	 */
	public static final int DOWN_PORT			= Integer.getInteger("device.port", 21);
	/**
	 * 1024*1024 gives 1,048,576 bytes.
	 */
	public static final int DOWN_BUF_SIZE		= 1024*1024;
	
	// model Define;
	public static final String MODEL_4HW = "NG-400HW";
	public static final String MODEL_KPT_SSID = "KPT";
	public static final String MODEL_SHOT_GUN = "MD8000P";
	public static final String MODEL_QUAD = "MD4000E";
	public static final String MODEL_I_SHOT_GUN =  "MD8500E";
	public static final String MODEL_4HW_PREFIX = "H40-";
	public static final String MODEL_QUAD_PREFIX = "MD40E";
	public static final String MODEL_I_SHOTGUN_PREFIX = "MD85E";
		
	// is a Number? 
	public static final int IS_NOT_NUMERIC = -1;
	public static final int IS_NUMERIC = 1;
}
