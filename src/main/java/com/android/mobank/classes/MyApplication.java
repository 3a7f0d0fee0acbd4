package com.android.mobank.classes;

import android.app.Application;
import android.util.Log;

/**
 * The application. The screens report their views and events to it for analytics; analytics has
 * no service here, so this stand-in logs them.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any activity is created, so getInstance() isn't null for the screens.
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/**
	 * Only written to the log under the tag Analytics.
	 */
	public void sendScreenView(String screenName) {
		Log.i("Analytics", "screen: " + screenName);
	}

	public void sendEvent(String category, String action, String label) {
		Log.i("Analytics", "event: " + category + ", " + action + ", " + label);
	}
}
