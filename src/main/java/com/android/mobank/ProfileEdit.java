/*
 * Edits the name and gender of the user identified by the userid and hash stored in default
 * SharedPreferences. onCreate styles the texts, wires the two gender areas and starts
 * LoadProfileTask, which POSTs action=data and fills the form from a JSON reply. Pressing submit
 * runs SaveProfileTask, which POSTs action=update with the typed name and selectedGender and then
 * closes the screen for any reply. Both tasks write the shared inputStream, responseBody and
 * currentLine fields. selectedGender is set both by taps and by the loaded profile.
 */
package com.android.mobank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class ProfileEdit extends AppCompatActivity {

	/**
	 * Set in onCreate before either task starts; both tasks read userid (default 0) and hash
	 * (default empty) from it on their worker threads.
	 */
	private SharedPreferences pref;

	/**
	 * 1 means female and 0 means male. It starts at 0, is replaced when the profile loads, and
	 * submitProfile sends it as the string "0" or "1".
	 */
	int selectedGender = 0;

	// Back-End Vars
	InputStream inputStream = null;
	String responseBody = null;
	String currentLine = null;

	// Hide Keyboard
	public static void hideKeyboard(Activity activity) {
		// getCurrentFocus() is null when no view has focus; there is then no window token to hide
		// the keyboard from, so nothing is done.
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Must run after setContentView, because every lookup here expects the profile_edit layout's
	 * views to exist.
	 */
	private void applyFonts() {
		Typeface face = Typeface.createFromAsset(getAssets(),
				"font/iransans.ttf");

		TextView toolbar_text = (TextView) findViewById(R.id.toolbar_text);
		TextView femaleText = (TextView) findViewById(R.id.femaleText);
		TextView maleText = (TextView) findViewById(R.id.maleText);
		EditText fullNameInput = (EditText) findViewById(R.id.fullNameInput);
		EditText emailInput = (EditText) findViewById(R.id.emailInput);
		Button submitEdit = (Button) findViewById(R.id.submitEdit);

		toolbar_text.setText("ویرایش پروفایل");
		toolbar_text.setTypeface(face);
		femaleText.setTypeface(face);
		maleText.setTypeface(face);
		fullNameInput.setTypeface(face);
		emailInput.setTypeface(face);
		submitEdit.setTypeface(face);
	}

	/**
	 * Each tap sets selectedGender and swaps the icons and text colours. showProfile repeats the
	 * same two branches, so any change to this look must be made in both places.
	 */
	private void setupGenderSelection() {

		LinearLayout female = (LinearLayout) findViewById(R.id.femaleArea);
		LinearLayout male = (LinearLayout) findViewById(R.id.maleArea);
		final TextView femaleText = (TextView) findViewById(R.id.femaleText);
		final TextView maleText = (TextView) findViewById(R.id.maleText);

		final ImageView girlIcon = (ImageView) findViewById(R.id.girlIcon);
		final ImageView boyIcon = (ImageView) findViewById(R.id.boyIcon);

		female.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				selectedGender = 1;
				girlIcon.setImageResource(R.drawable.girl_active);
				boyIcon.setImageResource(R.drawable.boy);
				femaleText.setTextColor(Color.parseColor("#355ba2"));
				maleText.setTextColor(Color.parseColor("#bbbbbb"));

			}
		});

		male.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				selectedGender = 0;
				girlIcon.setImageResource(R.drawable.girl);
				boyIcon.setImageResource(R.drawable.boy_active);
				femaleText.setTextColor(Color.parseColor("#bbbbbb"));
				maleText.setTextColor(Color.parseColor("#355ba2"));

			}
		});
	}

	/**
	 * The email field is shown but never sent. Only action, name and gender go out from here, and
	 * the task adds userid and hash. For example, after tapping the female area the request
	 * carries gender=1.
	 */
	private void submitProfile() {
		// Find Ids
		EditText fullNameInput = (EditText) findViewById(R.id.fullNameInput);
		String fullname = fullNameInput.getText().toString();
		String gender = String.valueOf(selectedGender);

		// Save Profile
		new SaveProfileTask().execute("update", fullname, gender);
	}

	/**
	 * The toast uses the application context, so it stays visible after onBackPressed finishes
	 * this activity.
	 */
	public void showOfflineMessage() {
		Toast toast = Toast.makeText(getApplicationContext(),
				"دستگاه شما به اینترنت متصل نیست !", Toast.LENGTH_LONG);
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
		setContentView(R.layout.profile_edit);
		// Finish On Touch Outside
		setFinishOnTouchOutside(true);

		// Get Default Preferences
		pref = PreferenceManager.getDefaultSharedPreferences(ProfileEdit.this);

		// Set Font Face
		applyFonts();

		// Initiate Gender Selection
		setupGenderSelection();

		// Fetch Profile Values
		new LoadProfileTask().execute("data");

		// Submit Edit Listener
		Button submitEdit = (Button) findViewById(R.id.submitEdit);
		submitEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitProfile();
			}
		});

	}

	private class SaveProfileTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog mProgress;

		private void dismissProgress() {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		}

		@Override
		protected void onPreExecute() {
			hideKeyboard(ProfileEdit.this);
			mProgress = new ProgressDialog(ProfileEdit.this);
			mProgress.setTitle("منتظر بمانید");
			mProgress.setMessage("درحال ذخیره اطلاعات");
			mProgress.setCancelable(false);
			mProgress.show();
		}

		protected String doInBackground(String... data) {

			// Prepare POST Args
			String post_url = "https://api.backend.example/mobankapi/user.php";
			// This reply only: the fields still hold the profile load's
			inputStream = null;
			responseBody = null;

			// POST Request
			try {
				// The list starts with capacity 2 but grows to hold all five fields. The values
				// are form-encoded as UTF-8, so non-Latin names survive the request.
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(post_url);
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
						2);
				nameValuePair.add(new BasicNameValuePair("action", data[0]));
				nameValuePair.add(new BasicNameValuePair("fullname", data[1]));
				nameValuePair.add(new BasicNameValuePair("gender", data[2]));
				nameValuePair.add(new BasicNameValuePair("userid", String
						.valueOf(pref.getInt("userid", 0))));
				nameValuePair.add(new BasicNameValuePair("hash", pref.getString("hash", "")));
				// Encode POST
				UrlEncodedFormEntity urlEncoded = new UrlEncodedFormEntity(
						nameValuePair, HTTP.UTF_8);
				// Set POST Args
				httpPost.setEntity(urlEncoded);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				inputStream = httpEntity.getContent();
			} catch (Exception e) {
				Log.e("Fail 1", e.toString());
			}
			// Response Stream
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream, "iso-8859-1"), 8);

				StringBuilder sBuilder = new StringBuilder();

				while ((currentLine = reader.readLine()) != null) {
					sBuilder.append(currentLine + "\n");
				}

				inputStream.close();

				responseBody = sBuilder.toString();

			} catch (Exception e) {
				Log.e("Fail 2", e.toString());
			}
			return responseBody;
		}

		/**
		 * A null reply toasts and finishes through showOfflineMessage; execution still continues
		 * to dismiss the dialog and call finish. Any non-null reply closes the screen the same
		 * way, whatever its content.
		 */
		protected void handleSaveResult(String result) {

			// Null Error
			if (result == null) {
				showOfflineMessage();
			}

			dismissProgress();
			finish();
		}

		protected void onCancelled() {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			handleSaveResult(result);
		}

	}

	private class LoadProfileTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog mProgress;

		private void dismissProgress() {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		}

		@Override
		protected void onPreExecute() {
			mProgress = new ProgressDialog(ProfileEdit.this);
			mProgress.setTitle("منتظر بمانید");
			mProgress.setMessage("درحال دریافت اطلاعات");
			mProgress.setCancelable(false);
			mProgress.show();
		}

		/**
		 * Same request as the save task, minus fullname and gender; action is "data", as passed
		 * from onCreate.
		 */
		protected String doInBackground(String... data) {

			// Prepare POST Args
			String post_url = "https://api.backend.example/mobankapi/user.php";

			// POST Request
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(post_url);
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(
						2);
				nameValuePair.add(new BasicNameValuePair("action", data[0]));
				nameValuePair.add(new BasicNameValuePair("userid", String
						.valueOf(pref.getInt("userid", 0))));
				nameValuePair.add(new BasicNameValuePair("hash", pref.getString("hash", "")));
				// Encode POST
				UrlEncodedFormEntity urlEncoded = new UrlEncodedFormEntity(
						nameValuePair, HTTP.UTF_8);
				// Set POST Args
				httpPost.setEntity(urlEncoded);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				inputStream = httpEntity.getContent();
			} catch (Exception e) {
				Log.e("Fail 1", e.toString());
			}
			// Response Stream
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream, "iso-8859-1"), 8);

				StringBuilder sBuilder = new StringBuilder();

				while ((currentLine = reader.readLine()) != null) {
					sBuilder.append(currentLine + "\n");
				}

				inputStream.close();

				responseBody = sBuilder.toString();

			} catch (Exception e) {
				Log.e("Fail 2", e.toString());
			}
			return responseBody;
		}

		/**
		 * Tests the shared responseBody field, which is the value doInBackground returned as
		 * result. The JSON must contain fullname, email and an integer gender; a missing key or a
		 * reply that is not JSON throws into the catch. Gender 1 selects female; any other value,
		 * such as 2, falls through to male and sets selectedGender to 0.
		 */
		protected void showProfile(String result) {

			// Null Error
			if (responseBody == null) {
				dismissProgress();
				showOfflineMessage();
				return;
			}

			TextView femaleText = (TextView) findViewById(R.id.femaleText);
			TextView maleText = (TextView) findViewById(R.id.maleText);

			EditText fullNameInput = (EditText) findViewById(R.id.fullNameInput);
			EditText emailInput = (EditText) findViewById(R.id.emailInput);

			ImageView girlIcon = (ImageView) findViewById(R.id.girlIcon);
			ImageView boyIcon = (ImageView) findViewById(R.id.boyIcon);

			// The dialog is dismissed before parsing, so it closes on both the success and the
			// failure path.
			dismissProgress();

			try {
				// Parse JSON
				JSONObject json = new JSONObject(result);

				fullNameInput.setText(json.getString("fullname"));
				emailInput.setText(json.getString("email"));
				int gender = json.getInt("gender");

				if (gender == 1) {
					selectedGender = 1;
					girlIcon.setImageResource(R.drawable.girl_active);
					boyIcon.setImageResource(R.drawable.boy);
					femaleText.setTextColor(Color.parseColor("#355ba2"));
					maleText.setTextColor(Color.parseColor("#bbbbbb"));
				} else {
					selectedGender = 0;
					girlIcon.setImageResource(R.drawable.girl);
					boyIcon.setImageResource(R.drawable.boy_active);
					femaleText.setTextColor(Color.parseColor("#bbbbbb"));
					maleText.setTextColor(Color.parseColor("#355ba2"));
				}

			} catch (Exception e) {
				e.printStackTrace();
				// The form can't be filled in: leave it, so that no empty profile is saved
				showOfflineMessage();
			}
		}

		/**
		 * onPostExecute is skipped after cancellation, so the dialog is dismissed here instead.
		 */
		protected void onCancelled() {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			showProfile(result);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports an analytics screen view each time the activity becomes visible.
		MyApplication.getInstance().sendScreenView("Edit Profile");
	}

}
