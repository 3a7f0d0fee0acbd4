package com.android.mobank.classes;

/**
 * A brand of the grid: its category id, its name and its image.
 */
public class Category {

	private String name;
	private String id;
	/**
	 * A drawable resource id, unlike CategoryItem, whose image comes from the assets.
	 */
	private int imageResId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getImageResId() {
		return imageResId;
	}

	public void setImageResId(int imageResId) {
		this.imageResId = imageResId;
	}
}
