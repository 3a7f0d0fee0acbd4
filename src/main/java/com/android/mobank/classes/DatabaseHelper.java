package com.android.mobank.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The phone catalog: tables `category`, `phones` and `top_models`. They are made, and the shipped
 * catalog stored, from assets/database.sql (one statement a line) when the database is first
 * opened; updates add to them later.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "mobank.db";
	/**
	 * onCreate runs only when mobank.db doesn't exist yet; raising this calls onUpgrade instead.
	 */
	private static final int DATABASE_VERSION = 1;

	private Context context;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("database.sql"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines are skipped; every other line must be one complete statement,
				// because execSQL runs a single statement.
				if (!line.trim().equals("")) {
					db.execSQL(line);
				}
			}
			reader.close();
		} catch (IOException e) {
			// Thrown so that creation fails as a whole; SQLiteOpenHelper runs onCreate in a
			// transaction.
			throw new IllegalStateException("assets/database.sql can't be read", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
