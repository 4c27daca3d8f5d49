/*
 * Reads assets/settings.json on first use and keeps its gbsettings.sections object, then answers
 * per-section flags and types from it. An unknown section reads as empty, so its flags are false
 * and its type is null.
 */
package com.obvizo.v2.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import com.obvizo.v2.GBApplication;
import com.obvizo.v2.data.SettingsConstants.ModuleType;

/**
 * The section settings shipped in assets/settings.json, read once
 */
public class Settings {

	private static JSONObject sSections;

	/**
	 * Gives the settings of a section, empty when the section is unknown
	 */
	private static JSONObject getSection(String sectionId) {
		if (sSections == null) {
			// Needs GBApplication.onCreate to have run, since the asset manager comes from its
			// static context.
			try (InputStream in = GBApplication.getAppContext().getAssets().open("settings.json")) {
				// The \A delimiter matches only at the start of the input, so next() returns the
				// whole file as one token.
				String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
			} catch (IOException | JSONException e) {
				throw new IllegalStateException("settings.json can't be read", e);
			}
		}
		JSONObject section = sSections.optJSONObject(sectionId);
		return section != null ? section : new JSONObject();
	}

	public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
		return getSection(sectionId).optBoolean("disableNotificationPlayer");
	}

	public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
		return getSection(sectionId).optBoolean("liveNoBufferWhenStopped");
	}

	/**
	 * Gives the type of a section, or null when it has none
	 */
	public static ModuleType getGbsettingsSectionsType(String sectionId) {
		String type = getSection(sectionId).optString("type", null);
		// A type string other than MUSIC or LIVE makes valueOf throw IllegalArgumentException.
		return type != null ? ModuleType.valueOf(type) : null;
	}

}
