package com.talvilin.library.device;

import com.talvilin.library.AppSettings;

/**
 * Device-settings singleton. Terminal creates it at start-up and hands it the application
 * object, whose settings hold the chosen reader and printer.
 */
public class DeviceSettings {

	private static DeviceSettings instance;
	private static AppSettings mApp;

	private DeviceSettings() {
	}

	public static synchronized DeviceSettings getInstance() {
		if (instance == null) {
			instance = new DeviceSettings();
		}
		return instance;
	}

	public static void setmApp(AppSettings app) {
		mApp = app;
	}
}
