package com.android.mobank.adapters;

/**
 * A phone in a result list: its id, its title and the path of its image in the assets.
 */
public class CategoryItem {

	/**
	 * Kept as text; the row puts it into a hidden TextView so a click can read it back.
	 */
	private String id;
	private String title;
	/**
	 * A path inside the assets; if the file is missing, the row shows not_found.
	 */
	private String imagePath;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
