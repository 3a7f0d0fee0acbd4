/*
 * Lists phones from the local SQLite database and opens a detail screen when one is tapped. It
 * shows either every phone in one category or the phones whose title matches a search keyword.
 * onCreate reads the extras and sets up the list and adapter, then opens the database, runs
 * loadPhones once and closes it again, so loadPhones relies on both the adapter and the open
 * database. Back returns to the category grid or to the search screen, depending on the mode, and
 * passes the keyword along.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mobank.adapters.CategoryItem;
import com.android.mobank.adapters.CategoryRowAdapter;
import com.android.mobank.classes.DatabaseHelper;
import com.android.mobank.classes.MyApplication;
import com.yektamaram.mobank.R;

import java.util.ArrayList;
import java.util.List;

public class Result extends AppCompatActivity {

    String keyword;
    String categoryId;
    String categoryTitle;
    SQLiteDatabase database;
    CategoryRowAdapter adapter;
    ListView listView;
    Cursor cursor;
    /**
     * Backing list shared with the adapter. loadPhones appends to it and then notifies the
     * adapter.
     */
    private List<CategoryItem> phones = new ArrayList<>();
    int resultCount = 0;

    private void showNotFound() {
        ImageView img = (ImageView) findViewById(R.id.not_found);
        img.setVisibility(View.VISIBLE);
    }

    /**
     * A categoryId other than "0" selects category mode, and the query then ignores the keyword.
     * In keyword mode both sides are upper-cased for matching. Titles ending with the keyword sort
     * before titles that only contain it, so keyword "S7" ranks "Model S7" ahead of "S7 Plus". Any
     * exception is logged.
     */
    public void loadPhones() {
        try {
            // Overwrites the field, so the keyword later passed to Search, ShowPhone and the
            // search event is upper-cased. The toolbar text was set before this call and keeps the
            // typed case.
            keyword = keyword.toUpperCase();
            if (!categoryId.equals("0")) {
                cursor = database.rawQuery("SELECT `id`, `title`, `image` FROM `phones` WHERE `category` = ? ORDER BY Upper(`title`) ASC", new String[]{categoryId});
            } else {
                cursor = database.rawQuery("SELECT `id`, `title`, `image` FROM `phones` WHERE Upper(`title`) LIKE ? OR Upper(`title`) LIKE ? ORDER BY CASE WHEN Upper(`title`) LIKE ? THEN 1 ELSE 2 END", new String[]{"%" + keyword, "%" + keyword + "%", "%" + keyword});
            }
            if (cursor.getCount() == 0) {
                showNotFound();
            } else {
                listView.setVisibility(View.VISIBLE);
                while (cursor.moveToNext()) {
                    CategoryItem phone = new CategoryItem();
                    phone.setId(cursor.getString(0));
                    // Removes the category title and a following space from the shown name, so
                    // category "Acme" turns "Acme 3310" into "3310".
                    phone.setTitle(cursor.getString(1).replace(categoryTitle + " ", ""));
                    // The stored image name is prefixed with the phones/ folder.
                    phone.setImagePath("phones/" + cursor.getString(2));
                    phones.add(phone);
                }
                adapter.notifyDataSetChanged();
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("Fail", e.toString());
        }
    }

    /**
     * Starts the previous screen explicitly with is_back 1, which makes it use its second pair of
     * slide animations, and finishes this one instead of relying on the back stack.
     */
    @Override
    public void onBackPressed() {
        Intent i;
        if (!categoryId.equals("0")) {
            i = new Intent(this, CategoryGrid.class);
        } else {
            i = new Intent(this, Search.class);
        }
        i.putExtra("is_back", 1);
        i.putExtra("keyword", keyword);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.result);
        Bundle extras = getIntent().getExtras();

        // is_back 1 means arrival through Back and picks the second animation pair; anything else
        // uses the first pair.
        if (extras.getInt("is_back") == 1) {
            overridePendingTransition(R.anim.slide_in_2, R.anim.slide_out_2);
        } else {
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }

        // Missing extras fall back to the literal "null" and to "0"; a category id of "0" means
        // keyword mode.
        keyword = extras.getString("keyword", "null");
        categoryId = extras.getString("cat_id", "0");
        categoryTitle = extras.getString("category_title", "null");

        Typeface iranSans = Typeface.createFromAsset(getAssets(), "font/iransans.ttf");
        TextView title = (TextView) findViewById(R.id.toolbar_text);
        title.setTypeface(iranSans);
        if (!categoryId.equals("0")) {
            title.setText(extras.getString("category_title"));
        } else {
            title.setText(keyword);
        }

        listView = (ListView) findViewById(R.id.listView);
        adapter = new CategoryRowAdapter(this, phones, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the id and title back from the tapped row's views rather than from phones.
                TextView phoneId = (TextView) view.findViewById(R.id.itemId);
                TextView phoneTitle = (TextView) view.findViewById(R.id.itemTitle);
                Intent i = new Intent(getApplicationContext(), ShowPhone.class);
                i.putExtra("phone_id", phoneId.getText().toString());
                i.putExtra("phone_title", phoneTitle.getText().toString());
                i.putExtra("keyword", keyword);
                i.putExtra("cat_id", categoryId);
                i.putExtra("category_title", categoryTitle);
                startActivity(i);
            }
        });

        // Opened only for the loadPhones call, which reads the cursor fully and closes it.
        database = new DatabaseHelper(this).getReadableDatabase();

        loadPhones();
        database.close();

        ImageView backButton = (ImageView) findViewById(R.id.backButton);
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
        MyApplication.getInstance().sendScreenView("Phone Result Screen");
        // the keyword was upper-cased in loadPhones, so compare without case
        if (!"null".equalsIgnoreCase(keyword)) {
            MyApplication.getInstance().sendEvent("Search", keyword, "keyword");
        }
    }
}
