/*
 * Lets the user pick two phones, each by first choosing a category, and passes their ids and names
 * to the comparison result screen. onCreate opens a readable database into the shared field, and
 * loadCategories fills both category spinners, selects the categories from the extras or the
 * defaults, and calls loadPhones once for each side. Selection listeners then refill a side's
 * phone spinner whenever its category changes. The search button runs startComparison, which looks
 * up both phone ids by title and starts the result activity. Every query uses the database field,
 * so it only works between onCreate and onDestroy.
 */
package com.android.mobank;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.mobank.classes.DatabaseHelper;
import com.android.mobank.classes.MyApplication;
import com.yektamaram.mobank.R;

import java.util.ArrayList;
import java.util.List;

public class ComparePhones extends AppCompatActivity {
    /**
     * Set in onCreate and closed in onDestroy; every lookup method reads it.
     */
    SQLiteDatabase database;

    // Returns the position of the matching item, or 0 when none matches
    private int findSpinnerIndex(Spinner spinner, String desiredVal){
        int desiredIndex = 0;
        for(int i=0; i<spinner.getCount(); i++){
            // Matching ignores case and stops at the first hit, so "apple iphone x" selects "Apple
            // iPhone X".
            if(spinner.getItemAtPosition(i).toString().equalsIgnoreCase(desiredVal)){
                desiredIndex = i;
                break;
            }
        }
        return desiredIndex;
    }

    private String getCategoryId(String catName){
        Cursor cursor = database.rawQuery("SELECT `id` FROM `category` WHERE `name` = ?", new String[]{catName});
        // The finally block closes the cursor after the id has been read, even though the value is
        // returned from inside the try.
        try {
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    private void startComparison() {
        Spinner phone1 = (Spinner) findViewById(R.id.phone_1);
        Spinner phone2 = (Spinner) findViewById(R.id.phone_2);
        Spinner category1 = (Spinner) findViewById(R.id.category_1);
        Spinner category2 = (Spinner) findViewById(R.id.category_2);

        // Phones are found by title; if several rows share a title, moveToFirst takes the first
        // one returned.
        Cursor phone_1_cursor = database.rawQuery("SELECT `id` FROM `phones` WHERE `title` = ?", new String[]{phone1.getSelectedItem().toString()});
        Cursor phone_2_cursor = database.rawQuery("SELECT `id` FROM `phones` WHERE `title` = ?", new String[]{phone2.getSelectedItem().toString()});
        phone_1_cursor.moveToFirst();
        phone_2_cursor.moveToFirst();

        Intent intent = new Intent(this, ComparePhonesResult.class);
        // A value of 0 marks forward navigation, the same flag this screen's onCreate reads to
        // choose its slide animation.
        intent.putExtra("is_back", 0);
        intent.putExtra("phone_id_1", phone_1_cursor.getString(0));
        intent.putExtra("phone_id_2", phone_2_cursor.getString(0));
        phone_1_cursor.close();
        phone_2_cursor.close();
        // These are the extras that onCreate reads, so a screen that sends them back restores both
        // categories and phones.
        intent.putExtra("selected_cat_1", category1.getSelectedItem().toString());
        intent.putExtra("selected_cat_2", category2.getSelectedItem().toString());
        intent.putExtra("selected_phone_1", phone1.getSelectedItem().toString());
        intent.putExtra("selected_phone_2", phone2.getSelectedItem().toString());
        startActivity(intent);
        // Finishing removes this screen from the back stack, and returning to it goes through a
        // new intent.
        finish();
    }

    /**
     * Fills phone_1 when spinnerId is 1 and phone_2 for any other value, with titles sorted
     * ascending. If desiredPhone is not in the category, for example "Apple iPhone X" under
     * "Samsung", findSpinnerIndex returns 0 and the first title is selected.
     */
    public void loadPhones(String catId, Integer spinnerId, String desiredPhone){
        Spinner phones_1 = (Spinner) findViewById(R.id.phone_1);
        Spinner phones_2 = (Spinner) findViewById(R.id.phone_2);

        List<String> phones = new ArrayList<String>();
        Cursor cursor = database.rawQuery("SELECT `title` FROM `phones` WHERE `category` = ? ORDER BY `title` ASC", new String[]{catId});
        while(cursor.moveToNext()){
            phones.add(cursor.getString(0));
        }
        cursor.close();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, phones);

        if(spinnerId == 1){
            phones_1.setAdapter(adapter);
            phones_1.setSelection(findSpinnerIndex(phones_1, desiredPhone));
        }
        else{
            phones_2.setAdapter(adapter);
            phones_2.setSelection(findSpinnerIndex(phones_2, desiredPhone));
        }
    }

    public void loadCategories(String cat_1, String cat_2, final String phone_1, final String phone_2){
        Spinner category_1 = (Spinner) findViewById(R.id.category_1);
        Spinner category_2 = (Spinner) findViewById(R.id.category_2);

        List<String> categories = new ArrayList<String>();
        Cursor cursor = database.rawQuery("SELECT `name` FROM `category` ORDER BY `name` ASC", null);
        while(cursor.moveToNext()){
            categories.add(cursor.getString(0));
        }
        cursor.close();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categories);

        // One adapter backs both spinners, so both show the same ordered category list.
        category_1.setAdapter(adapter);
        category_2.setAdapter(adapter);

        category_1.setSelection(findSpinnerIndex(category_1, cat_1));
        category_2.setSelection(findSpinnerIndex(category_2, cat_2));

        // The phone spinners are filled here before the listeners are attached, so both sides have
        // a list from the start.
        loadPhones(getCategoryId(category_1.getSelectedItem().toString()), 1, phone_1);
        loadPhones(getCategoryId(category_2.getSelectedItem().toString()), 2, phone_2);

        // The listener always passes the original phone_1. Going back to that phone's category
        // reselects it, and any other category falls back to its first phone.
        category_1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String catId = getCategoryId(adapterView.getSelectedItem().toString());
                loadPhones(catId, 1, phone_1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        category_2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String catId = getCategoryId(adapterView.getSelectedItem().toString());
                loadPhones(catId, 2, phone_2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Passing is_back 1 makes the search screen use the reverse slide, and finish keeps this
        // screen off the stack.
        Intent intent = new Intent(this, Search.class);
        intent.putExtra("is_back", 1);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compare);

        Bundle extras = getIntent().getExtras();
        // Extras are read without a null check, so this screen expects to be started with an
        // intent that carries them.
        if(extras.getInt("is_back") == 1){
            overridePendingTransition(R.anim.slide_in_2, R.anim.slide_out_2);
        }
        else{
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }

        // The font is loaded from assets, and it is applied only to the toolbar, the two titles
        // and the search button.
        Typeface font = Typeface.createFromAsset(getAssets(), "font/iransans.ttf");

        TextView toolbarText = (TextView) findViewById(R.id.toolbar_text);
        TextView title1 = (TextView) findViewById(R.id.title_1);
        TextView title2 = (TextView) findViewById(R.id.title_2);
        Button searchButton = (Button) findViewById(R.id.search_button);
        EditText searchInput = (EditText) findViewById(R.id.search_input);

        toolbarText.setTypeface(font);
        title1.setTypeface(font);
        title2.setTypeface(font);
        searchButton.setTypeface(font);

        DatabaseHelper db = new DatabaseHelper(this);
        database = db.getReadableDatabase();

        // Each default applies only when its key is absent, so a caller may override any one
        // choice alone.
        loadCategories(extras.getString("selected_cat_1", "Apple"),
                extras.getString("selected_cat_2", "Samsung"),
                extras.getString("selected_phone_1", "Apple iPhone X"),
                extras.getString("selected_phone_2", "Samsung Galaxy S8"));

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startComparison();
            }
        });

        ImageView back = (ImageView) findViewById(R.id.backButton);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reports a screen view each time the activity becomes visible, not only when it is
        // created.
        MyApplication.getInstance().sendScreenView("Compare Phone Screen");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate; no query may run after this point.
        database.close();
    }
}
