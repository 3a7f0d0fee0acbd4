package com.android.mobank;

import android.os.Bundle;
import android.widget.TextView;

import com.yektamaram.mobank.R;

/**
 * Today's phone prices: News's screen, showing the price list of the same backend.
 */
public class DailyPrice extends News {

	@Override
	protected String getListUrl() {
		// Replaces the list address that News reads; the layout and the loading come from News.
		return "https://api.backend.example/mobankapi/price_list.php";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title is set after super.onCreate, because that call builds the toolbar this finds.
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.toolbar_text)).setText(R.string.daily_price);
	}
}
