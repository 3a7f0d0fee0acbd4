/*
 * Shows the about screen. It loads the layout, sets the bundled font on the toolbar title and the
 * text, makes the back button act like the system back key, and reports a screen view each time
 * the screen starts.
 */
package com.android.mobank;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.android.mobank.classes.MyApplication;
import com.yektamaram.mobank.R;

/**
 * About the app: the toolbar, a back button and the text.
 */
public class About extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		Typeface font = Typeface.createFromAsset(getAssets(), "font/iransans.ttf");
		((TextView) findViewById(R.id.toolbar_text)).setTypeface(font);
		((TextView) findViewById(R.id.aboutText)).setTypeface(font);

		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// getClass() is the runtime class, so a subclass reports under its own name; for example,
		// Support sends "Support Screen".
		MyApplication.getInstance().sendScreenView(getClass().getSimpleName() + " Screen");
	}
}
