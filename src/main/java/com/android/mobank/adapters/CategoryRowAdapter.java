/*
 * Builds each result row from a CategoryItem and reuses a recycled row view when the list passes
 * one. The id goes into the itemId text view, the title into itemTitle, and the image is decoded
 * from the assets at the item's image path.
 */
package com.android.mobank.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yektamaram.mobank.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The rows of a result list: the phone's id (hidden, read back on a click), its title and its
 * image from the assets.
 */
public class CategoryRowAdapter extends ArrayAdapter<CategoryItem> {

	/**
	 * Used only for its layout inflater, when no recycled row is given.
	 */
	private Activity activity;

	public CategoryRowAdapter(Context context, List<CategoryItem> items, Activity activity) {
		super(context, R.layout.result_row, items);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.result_row, parent, false);
		}
		CategoryItem item = getItem(position);
		((TextView) convertView.findViewById(R.id.itemId)).setText(item.getId());
		((TextView) convertView.findViewById(R.id.itemTitle)).setText(item.getTitle());
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		try {
			InputStream stream = getContext().getAssets().open(item.getImagePath());
			image.setImageBitmap(BitmapFactory.decodeStream(stream));
			stream.close();
		} catch (IOException e) {
			// A path that can't be opened gets the not_found image. The error is logged rather
			// than thrown, so the row still appears.
			image.setImageResource(R.drawable.not_found);
			Log.e("Fail", e.toString());
		}
		return convertView;
	}
}
