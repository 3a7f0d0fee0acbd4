/*
 * Collects a full name, email, password and gender, checks them on the UI thread, then posts them
 * as a URL-encoded form from a background AsyncTask and stores the returned user id and hash in
 * the default SharedPreferences. onCreate applies the font and wires the gender areas and the
 * submit button, and a click runs attemptRegistration, which starts RegisterTask only once every
 * check passes. RegisterTask writes its reply into the activity's responseStream and response
 * fields on the background thread, and onPostExecute reads them back on the UI thread. The
 * password is sent as an MD5 hex digest, and gender is sent as "0" or "1".
 */
package com.android.mobank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mobank.classes.MyApplication;
import com.yektamaram.mobank.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Registration extends AppCompatActivity {

    // 0 = male, 1 = female
    int gender = 0;

    /**
     * Shared between the request stage and the read stage of postRegistration, and reset to null
     * at the start of each attempt.
     */
    InputStream responseStream = null;

    /**
     * Set only when the reply was read to the end; handleResponse treats null as no connection.
     */
    String response = null;
    String line = null;
    private SharedPreferences preferences;

    /**
     * Hashes the input's US-ASCII bytes. On NoSuchAlgorithmException it returns an empty string
     * instead of throwing.
     */
    public static String md5(String string) {
        String hex;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes(Charset.forName("US-ASCII")), 0, string.length());
            byte[] hash = digest.digest();
            // Signum 1 makes the digest read as an unsigned number. A 16-byte hash turns the
            // format below into %032x, so leading zero bytes still appear as "00".
            BigInteger number = new BigInteger(1, hash);
            // zero-padded lowercase hex, two digits per byte
            hex = String.format("%0" + (hash.length << 1) + "x", number);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            hex = "";
        }
        return hex;
    }


    /**
     * Called from RegisterTask.onPreExecute so the soft keyboard of the focused view is gone
     * before the progress dialog appears.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Null is rejected explicitly. Otherwise the whole sequence must match Android's built-in
     * email pattern, since matches() does not accept a matching substring.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Each area's click sets gender, swaps both icons between their plain and _active drawables,
     * and swaps the two label colors, so only the tapped side looks selected.
     */
    private void setupGenderSelection() {
        final LinearLayout femaleArea = (LinearLayout) findViewById(R.id.femaleArea);
        final LinearLayout maleArea = (LinearLayout) findViewById(R.id.maleArea);
        final TextView femaleText = (TextView) findViewById(R.id.femaleText);
        final TextView maleText = (TextView) findViewById(R.id.maleText);
        final ImageView girlIcon = (ImageView) findViewById(R.id.girlIcon);
        final ImageView boyIcon = (ImageView) findViewById(R.id.boyIcon);
        femaleArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = 1;
                girlIcon.setImageResource(R.drawable.girl_active);
                boyIcon.setImageResource(R.drawable.boy);
                femaleText.setTextColor(Color.parseColor("#355ba2"));
                maleText.setTextColor(Color.parseColor("#bbbbbb"));
            }
        });
        maleArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = 0;
                girlIcon.setImageResource(R.drawable.girl);
                boyIcon.setImageResource(R.drawable.boy_active);
                femaleText.setTextColor(Color.parseColor("#bbbbbb"));
                maleText.setTextColor(Color.parseColor("#355ba2"));
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty email, empty password,
     * malformed email, then a password under 4 characters. For example, "abc" with a valid email
     * fails only the last check. The full name is not checked and may be empty. On success the
     * task gets five strings in the order postRegistration reads them: action, name, email, hashed
     * password, gender.
     */
    private void attemptRegistration() {
        EditText fullNameBox = (EditText) findViewById(R.id.fullNameInput);
        EditText emailBox = (EditText) findViewById(R.id.emailInput);
        EditText passwordBox = (EditText) findViewById(R.id.passwordInput);
        if (emailBox.getText().toString().equals("")) {
            showError("لطفا آدرس ایمیل خود را وارد کنید.");
        } else if (passwordBox.getText().toString().equals("")) {
            showError("لطفا رمز عبور خود را وارد کنید.");
        } else if (!isValidEmail(emailBox.getText().toString())) {
            showError("آدرس ایمیل وارد شده نامعتبر است.");
        } else if (passwordBox.getText().toString().length() < 4) {
            showError("طول رمز عبور باید حداقل ۴ حرف باشد.");
        } else {
            new RegisterTask().execute("register", fullNameBox.getText().toString(), emailBox.getText().toString(), md5(passwordBox.getText().toString()), String.valueOf(gender));
        }
    }

    /**
     * Shows a dialog whose only button just closes it, then restyles its title and message. The
     * restyling must come after show(), because the views are looked up from the shown alert.
     */
    public void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("خطا")
                .setMessage(message)
                .setPositiveButton("متوجه شدم", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog alert = builder.show();

        Typeface font = Typeface.createFromAsset(this.getAssets(), "font/iransans.ttf");
        TextView title = (TextView) alert.findViewById(R.id.alertTitle);
        TextView body = (TextView) alert.findViewById(android.R.id.message);
        title.setTypeface(font);
        body.setTypeface(font);
        title.setTextSize(15);
        body.setTextSize(13);

    }

    /**
     * Used both when no reply was read and when the reply could not be handled. It shows a long
     * toast and then closes the screen through onBackPressed.
     */
    public void showNoConnection() {
        Toast toast = Toast.makeText(getApplicationContext(), "دستگاه شما به اینترنت متصل نیست !", Toast.LENGTH_LONG);
        toast.show();
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
        // Lets a touch outside the window close the screen.
        setFinishOnTouchOutside(true);

        // Kept in a field because RegisterTask writes the login result into these preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Typeface iranSans = Typeface.createFromAsset(getAssets(), "font/iransans.ttf");
        TextView title = (TextView) findViewById(R.id.toolbar_text);
        TextView femaleText = (TextView) findViewById(R.id.femaleText);
        TextView maleText = (TextView) findViewById(R.id.maleText);
        EditText fullNameBox = (EditText) findViewById(R.id.fullNameInput);
        EditText emailBox = (EditText) findViewById(R.id.emailInput);
        EditText passwordBox = (EditText) findViewById(R.id.passwordInput);
        Button registerButton = (Button) findViewById(R.id.submitRegister);
        title.setTypeface(iranSans);
        femaleText.setTypeface(iranSans);
        maleText.setTypeface(iranSans);
        fullNameBox.setTypeface(iranSans);
        emailBox.setTypeface(iranSans);
        passwordBox.setTypeface(iranSans);
        registerButton.setTypeface(iranSans);
        setupGenderSelection();

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegistration();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports this screen through MyApplication each time it becomes visible.
        MyApplication.getInstance().sendScreenView("Registration Screen");
    }

    /**
     * Runs one registration. onPreExecute shows a progress dialog on the UI thread, doInBackground
     * posts the form, and onPostExecute or onCancelled dismisses the dialog. An AsyncTask instance
     * runs only once, so each valid submit creates a new one.
     */
    private class RegisterTask extends AsyncTask<String, Integer, String> {

        /**
         * Set to null after dismissal, so repeated dismissDialog calls do nothing.
         */
        private ProgressDialog progressDialog;

        private void dismissDialog() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        /**
         * Works in two stages: the first sends the POST and keeps the reply stream, and the second
         * reads that stream line by line. A failure in either stage is logged and leaves response
         * null, which the UI side reports as no connection. It expects five args; fewer throw
         * inside the first try and are only logged.
         */
        protected String postRegistration(String... args) {
            // This attempt's reply only, not an earlier one's
            responseStream = null;
            response = null;
            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://www.api-server.example/mobankapi/user.php");

                // The capacity of 2 is only a starting size; the list grows to hold all five
                // fields.
                List nameValuePairs = new ArrayList(2);
                nameValuePairs.add(new BasicNameValuePair("action", args[0]));
                nameValuePairs.add(new BasicNameValuePair("fullname", args[1]));
                nameValuePairs.add(new BasicNameValuePair("email", args[2]));
                nameValuePairs.add(new BasicNameValuePair("password", args[3]));
                nameValuePairs.add(new BasicNameValuePair("gender", args[4]));

                // The form is encoded as UTF-8, so a non-Latin full name survives the request.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpEntity entity = httpClient.execute(httpPost).getEntity();
                responseStream = entity.getContent();

            } catch (Exception e) {
                Log.e("Fail 1", e.toString());
            }

            try {
                // The reply is decoded as ISO-8859-1. readLine strips line breaks, so a newline is
                // appended after each line again.
                BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                // Assigned only after the loop ends, so a read that fails partway leaves response
                // null instead of partial text.
                response = sb.toString();
            } catch (Exception e) {
                Log.e("Fail 2", e.toString());
            } finally {
                try {
                    // Closing is tried even after a failed read. Any exception here is swallowed,
                    // including the one from a null stream when the request failed.
                    responseStream.close();
                } catch (Exception e) {
                }
            }
            return response;
        }

        /**
         * The null check reads the response field, which holds the same value that was passed in
         * as result. Status "yes" stores userid and hash, asks MainActivity to refresh its menu
         * and closes the screen. Any other status is shown as a duplicate-email error. A reply
         * that is not JSON or lacks a field lands in the catch and is reported as no connection.
         */
        protected void handleResponse(String result) {

            // Dismissed first, so the dialog is gone whichever branch follows.
            dismissDialog();
            if (response == null) {
                showNoConnection();
                return;
            }
            try {
                JSONObject jObject = new JSONObject(result);
                if (jObject.getString("status").equals("yes")) {
                    // Two separate edits, each applied asynchronously. Both keys are written
                    // before MainActivity refreshes.
                    preferences.edit().putInt("userid", jObject.getInt("userid")).apply();
                    preferences.edit().putString("hash", jObject.getString("hash")).apply();
                    MainActivity.getInstance().refreshMenu();
                    finish();
                } else {
                    showError("ایمیل وارد شده تکراری می باشد. لطفا از آدرس ایمیل دیگری استفاده کنید.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                showNoConnection();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            return postRegistration(args);
        }

        @Override
        protected void onCancelled() {
            dismissDialog();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background request starts.
            hideKeyboard(Registration.this);
            progressDialog = new ProgressDialog(Registration.this);
            progressDialog.setTitle("منتظر بمانید");
            progressDialog.setMessage("درحال بررسی و ثبت اطلاعات");
            // Not cancelable, so Back cannot close it while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
