package com.android.mobank.classes;

/**
 * A brand of the grid: its name, its image, and its category id kept as the description.
 */
public class Category {

	private String name;
	private String description;
	private int imageResId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getImageResId() {
		return imageResId;
	}

	public void setImageResId(int imageResId) {
		this.imageResId = imageResId;
	}
}
