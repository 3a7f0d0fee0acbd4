/*
 * Fills each cell of the brand grid from a Category, putting its drawable resource id into the
 * image and its name into the text.
 */
package com.android.mobank.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yektamaram.mobank.R;

import java.util.List;

/**
 * Shows each brand of the grid with its image and name.
 */
public class CategoryGridAdapter extends ArrayAdapter<Category> {

	public CategoryGridAdapter(Context context, List<Category> categories) {
		super(context, R.layout.category_grid_item, categories);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new cell is inflated only when there is none to reuse. Both fields are set again
		// either way, so a reused cell shows no stale data.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.category_grid_item, parent, false);
		}
		Category category = getItem(position);
		((ImageView) convertView.findViewById(R.id.image)).setImageResource(category.getImageResId());
		((TextView) convertView.findViewById(R.id.name)).setText(category.getName());
		return convertView;
	}
}
