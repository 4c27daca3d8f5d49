/*
 * Names the section types that the settings file's type field may hold.
 */
package com.obvizo.v2.data;

public class SettingsConstants {

	/**
	 * Types of the sections in the settings file
	 */
	public enum ModuleType {
		MUSIC, LIVE
	}

}
