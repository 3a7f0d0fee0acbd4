/*
 * Fills each drawer row from a Comment: its icon resource, its title and its count text. It reuses
 * a recycled row view when given one.
 */
package com.android.mobank.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mobank.classes.Comment;
import com.yektamaram.mobank.R;

import java.util.ArrayList;

/**
 * The rows of the drawer menu: icon, title and, where it has one, the counter.
 */
public class DrawerListAdapter extends ArrayAdapter<Comment> {

	public DrawerListAdapter(Context context, ArrayList<Comment> items) {
		super(context, R.layout.drawer_list_item, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, parent, false);
		}
		Comment item = getItem(position);
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.getIcon());
		((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
		TextView counter = (TextView) convertView.findViewById(R.id.counter);
		counter.setText(item.getCount());
		// Visibility is set in both cases because rows are reused; otherwise a row that once
		// showed a count would keep it visible. An empty count hides the counter, and the count
		// must not be null, since equals is called on it.
		counter.setVisibility(item.getCount().equals("") ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
