/*
 * Holds the library version string as a constant.
 */
package com.mirivo.audioreader;

public class BuildInfo {
	public static final String VERSION = "2.12.77";
}
