package com.android.mobank;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.yektamaram.mobank.R;

/**
 * How to support the app: About's screen with its own title and text. MainActivity closes when it
 * opens this one, so back opens it again.
 */
public class Support extends About {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.toolbar_text)).setText(R.string.support);
		((TextView) findViewById(R.id.aboutText)).setText(R.string.support_text);
	}

	@Override
	public void onBackPressed() {
		// MainActivity finished itself when it opened this screen, so back must start it again,
		// and is_back marks the restart.
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("is_back", 1);
		startActivity(i);
		finish();
	}
}
