/*
 * Shows the phone categories stored in the local SQLite database as an image grid and opens the
 * result list for the one tapped. loadCategories reads every row of the category table into
 * Category objects, resolving each picture from a drawable whose name is derived from the category
 * name, and binds them to the grid through CategoryGridAdapter. Tapping opens Result with that
 * category's id and title and finishes this screen. Back returns to MainActivity with is_back set
 * to 1, which the receiving screens use to choose the reverse slide animation.
 */
package com.android.mobank;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mobank.classes.Category;
import com.android.mobank.classes.CategoryGridAdapter;
import com.android.mobank.classes.DatabaseHelper;
import com.android.mobank.classes.MyApplication;
import com.yektamaram.mobank.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryGrid extends AppCompatActivity {
	
	SQLiteDatabase database;
	
	/**
	 * Grid positions index straight into this list, so it must stay in the same order as the
	 * adapter's data.
	 */
	private List<Category> categories = new ArrayList<Category>();

	/**
	 * Any failure, such as a missing table or a missing grid view, is logged and swallowed, which
	 * leaves an empty or unbound grid and no message for the user.
	 */
	private void loadCategories()
	{
		try {
			List<Map<String, String>> reviewCategory = new ArrayList<Map<String, String>>();
			DatabaseHelper helper = new DatabaseHelper(this);
			database = helper.getReadableDatabase();
      		Cursor mCursor = database.rawQuery("SELECT `id`, `name` FROM `category`", null);

			while (mCursor.moveToNext()) {
				Map<String, String> storeMap = new HashMap<String, String>();

				storeMap.put("cat_id", mCursor.getString(0));
				storeMap.put("category_title", mCursor.getString(1));
				reviewCategory.add(storeMap);
				
				Category category = new Category(); 
				category.setId(mCursor.getString(0));
				category.setName(mCursor.getString(1));   
			    // Lower-cases the name and turns hyphens and spaces into underscores to form a
			    // drawable name; for example "Smart-Watch Pro" becomes "smart_watch_pro".
			    // getIdentifier returns 0 when no such drawable exists.
			    category.setImageResId(this.getApplicationContext().getResources().getIdentifier(mCursor.getString(1).toLowerCase().replace("-","_").replace(" ","_"), "drawable", this.getApplicationContext().getPackageName()));   
				categories.add(category);       
			}
			
			// Both the cursor and the database are closed before the grid is built; everything the
			// grid needs has already been copied into categories.
			mCursor.close();
			database.close();
			
			GridView gridview = (GridView) findViewById(R.id.gridview);
	        gridview.setAdapter(new CategoryGridAdapter(this,categories));

	        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView parent, View v, int position, long id) {
					Category category = categories.get(position);
					
					Intent i = new Intent(getApplicationContext(), Result.class);
					i.putExtra("cat_id", category.getId());
					i.putExtra("category_title", category.getName());
					startActivity(i);
					// Finishing here means back from Result cannot return to this grid through the
					// task stack.
					finish();
	            }
	        });
		} catch (Exception e) {
			Log.e("Fail", e.toString());
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("is_back", 1);
    	startActivity(i);
    	finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.category_grid);
		
		// The launching intent must have extras. A missing is_back reads as 0, which selects the
		// forward slide animation.
		int isBack = getIntent().getExtras().getInt("is_back");
        if (isBack == 1)
            overridePendingTransition(R.anim.slide_in_2, R.anim.slide_out_2);
        else
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        
		Typeface font = Typeface.createFromAsset(getAssets(), "font/iransans.ttf");
		TextView titleText = (TextView)findViewById(R.id.toolbar_text);
		titleText.setTypeface(font);
		
		loadCategories();
		
		ImageView backButton = (ImageView)findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
			
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		MyApplication.getInstance().sendScreenView("Category Screen");
	}
}
