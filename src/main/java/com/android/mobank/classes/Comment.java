package com.android.mobank.classes;

/**
 * An item of the drawer menu: its title, its icon and a counter shown beside it ("" for none).
 */
public class Comment {

	private String title;
	private int icon;
	/**
	 * Kept as text: "" hides the counter, and null would fail in DrawerListAdapter.
	 */
	private String count;

	public Comment(String title, int icon, String count) {
		this.title = title;
		this.icon = icon;
		this.count = count;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public String getCount() {
		return count;
	}
}
