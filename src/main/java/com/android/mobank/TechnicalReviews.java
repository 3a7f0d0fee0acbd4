package com.android.mobank;

import android.os.Bundle;
import android.widget.TextView;

import com.yektamaram.mobank.R;

/**
 * Technical reviews of phones: News's screen, showing the review list of the same backend.
 */
public class TechnicalReviews extends News {

	@Override
	protected String getListUrl() {
		// Replaces the list address that News reads; the screen, the loading and the back button
		// come from News.
		return "https://api.backend.example/mobankapi/technical_list.php";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.toolbar_text)).setText(R.string.technical_reviews);
	}
}
