/*
 * A search entry screen that takes a phone model from a text box and opens Result with it, or
 * opens ComparePhones. The Enter key and the search button run the same check: empty text only
 * shows a short toast, and anything else goes to openResults. Each navigation here starts the next
 * screen and finishes this one, passing is_back so the next screen picks its slide animation. Back
 * returns to MainActivity.
 */
package com.android.mobank;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.yektamaram.mobank.R;

public class Search extends AppCompatActivity {

    /**
     * is_back 0 marks a forward move for Result. Because this screen finishes, Back from Result
     * starts Search again with a new intent instead of returning to this instance.
     */
    public void openResults(String keyword) {
        Intent i = new Intent(this, Result.class);
        i.putExtra("keyword", keyword);
        i.putExtra("is_back", 0);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("is_back", 1);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        Bundle extras = getIntent().getExtras();

        // is_back 1 marks a return through Back and picks the second slide animation pair.
        if (extras.getInt("is_back") == 1) {
            overridePendingTransition(R.anim.slide_in_2, R.anim.slide_out_2);
        } else {
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }

        Typeface iranSans = Typeface.createFromAsset(getAssets(), "font/iransans.ttf");
        TextView title = (TextView) findViewById(R.id.toolbar_text);
        Button searchButton = (Button) findViewById(R.id.search_button);
        Button compareButton = (Button) findViewById(R.id.compare_button);
        final EditText searchInput = (EditText) findViewById(R.id.search_input);
        ImageView backButton = (ImageView) findViewById(R.id.backButton);
        title.setTypeface(iranSans);
        searchButton.setTypeface(iranSans);
        compareButton.setTypeface(iranSans);

        // Result passes the keyword back, so a returning user sees the previous search, already
        // upper-cased by Result.
        if (extras.getString("keyword") != null) {
            searchInput.setText(extras.getString("keyword"));
        }

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter's key-down starts a search and is consumed. Every other event,
                // Enter's key-up included, returns false and is handled normally.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String phoneTitle = searchInput.getText().toString();
                    if (phoneTitle.equals("")) {
                        Toast toast = Toast.makeText(getApplicationContext(), "لطفاً مدل گوشی را وارد کنید", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        openResults(phoneTitle);
                    }
                    return true;
                }
                return false;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneTitle = searchInput.getText().toString();
                if (phoneTitle.equals("")) {
                    Toast toast = Toast.makeText(getApplicationContext(), "لطفاً مدل گوشی را وارد کنید", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    openResults(phoneTitle);
                }
            }
        });

        compareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forward move to ComparePhones, flagged with is_back 0.
                Intent i = new Intent(Search.this, ComparePhones.class);
                i.putExtra("is_back", 0);
                startActivity(i);
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }
}
