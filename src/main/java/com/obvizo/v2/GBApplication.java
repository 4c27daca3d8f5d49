/*
 * Stores the application context statically in onCreate so static code such as Settings can reach
 * it; until onCreate has run, getAppContext gives null.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

public class GBApplication extends Application {

	private static Context sAppContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sAppContext = getApplicationContext();
	}

	/**
	 * Gives the application context to static callers
	 */
	public static Context getAppContext() {
		return sAppContext;
	}

}
