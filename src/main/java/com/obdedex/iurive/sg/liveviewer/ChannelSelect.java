/*
 * Three process-wide static switches, each one value shared by every reader in the process and
 * false until some code assigns it.
 */
package com.obdedex.iurive.sg.liveviewer;

/**
 * Live-view options LiveView reads. No screen of this program sets them, so live view runs as
 * live (not playback), without the ten-minute checker, with all channels.
 */
public class ChannelSelect {
	public static boolean plabackMode = false;
	public static boolean ten_min_cheker = false;
	public static boolean ONE_CHANNEL_MODE = false;
}
