/*
 * Static fields only, so every screen in the process shares one value of each until it is
 * overwritten.
 */
package com.obdedex.iurive.sg.liveviewer;

/**
 * The recorder chosen for live view: its address, login, channel count, the recorder channel each
 * split shows, and whether a split is shown full screen.
 */
public class SelectedDeviceInfor {
	public static String ip;
	public static int port;
	public static String id;
	public static String pass;
	public static int max_ch = 2;
	/**
	 * By default split n shows channel n.
	 */
	public static int[] ch = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
	public static boolean fullscreenMode = false;
}
