package com.android.mobank;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Logs the user out: forgets userid and hash, refreshes the home screen's menu and closes.
 */
public class Logout extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes exactly the two keys that Login stores; apply() writes them in the background.
		PreferenceManager.getDefaultSharedPreferences(this).edit().remove("userid").remove("hash").apply();
		MainActivity.getInstance().refreshMenu();
		Toast.makeText(getApplicationContext(), "از حساب کاربری خود خارج شدید.", Toast.LENGTH_LONG).show();
		// This screen has no layout: it does its work in onCreate and closes at once.
		finish();
	}
}
