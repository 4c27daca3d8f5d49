package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The app's entry screen, opened by the launcher and by the notification's
 * deep link
 */
public class SplashscreenActivity extends Activity {
}
