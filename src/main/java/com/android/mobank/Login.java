/*
 * Signs a user in. attemptLogin requires both fields, then LoginTask posts the email and the
 * hashed password to the user endpoint on a background thread behind a progress dialog. On status
 * "yes" the returned userid and hash go into the default shared preferences, the home screen's
 * menu is refreshed and the screen closes. If add_comment is set, it starts AddComment with this
 * intent's extras before closing.
 */
package com.android.mobank;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mobank.classes.MyApplication;
import com.android.mobank.classes.PostRequest;
import com.yektamaram.mobank.R;

import org.json.JSONObject;

/**
 * Logs a user in. Like Registration it stores userid and hash and refreshes the home screen's
 * menu; started with add_comment (from a review page) it goes on to AddComment with its extras.
 */
public class Login extends AppCompatActivity {

	private SharedPreferences preferences;
	private Typeface iranSans;

	public void showError(String message) {
		AlertDialog alert = new AlertDialog.Builder(this).setTitle("خطا").setMessage(message).setPositiveButton("متوجه شدم", null).show();
		((TextView) alert.findViewById(R.id.alertTitle)).setTypeface(iranSans);
		((TextView) alert.findViewById(android.R.id.message)).setTypeface(iranSans);
	}

	/**
	 * Fields are checked in order, email first, so one press shows at most one error dialog. The
	 * request starts only when both fields are filled.
	 */
	private void attemptLogin() {
		String email = ((EditText) findViewById(R.id.emailInput)).getText().toString();
		String password = ((EditText) findViewById(R.id.passwordInput)).getText().toString();
		if (email.equals("")) {
			showError("لطفا آدرس ایمیل خود را وارد کنید.");
		} else if (password.equals("")) {
			showError("لطفا رمز عبور خود را وارد کنید.");
		} else {
			ProfileEdit.hideKeyboard(this);
			// The password is sent only after passing through Registration.md5, the same call the
			// registration screen makes.
			new LoginTask().execute(email, Registration.md5(password));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setFinishOnTouchOutside(true);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		iranSans = Typeface.createFromAsset(getAssets(), "font/iransans.ttf");
		((TextView) findViewById(R.id.toolbar_text)).setTypeface(iranSans);
		((EditText) findViewById(R.id.emailInput)).setTypeface(iranSans);
		((EditText) findViewById(R.id.passwordInput)).setTypeface(iranSans);
		Button loginButton = (Button) findViewById(R.id.submitLogin);
		loginButton.setTypeface(iranSans);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		MyApplication.getInstance().sendScreenView("Login Screen");
	}

	private class LoginTask extends AsyncTask<String, Integer, String> {

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(Login.this);
			progressDialog.setTitle("منتظر بمانید");
			progressDialog.setMessage("درحال بررسی اطلاعات");
			// The dialog is not cancelable, so login can't be pressed again while a request runs.
			// It is dismissed first thing in onPostExecute.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			PostRequest request = new PostRequest(Login.this);
			request.setUrl("https://www.api-server.example/mobankapi/user.php");
			request.addParam("action", "login");
			request.addParam("email", args[0]);
			request.addParam("password", args[1]);
			request.execute();
			return request.getResponse();
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// PostRequest leaves the response null both without a network and when the request
			// fails. In either case the screen closes with the no-connection toast.
			if (result == null) {
				Toast.makeText(getApplicationContext(), "دستگاه شما به اینترنت متصل نیست !", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			try {
				JSONObject jObject = new JSONObject(result);
				if (jObject.getString("status").equals("yes")) {
					preferences.edit().putInt("userid", jObject.getInt("userid")).putString("hash", jObject.getString("hash")).apply();
					MainActivity.getInstance().refreshMenu();
					if (getIntent().getBooleanExtra("add_comment", false)) {
						Intent intent = new Intent(Login.this, AddComment.class);
						// putExtras copies every extra of this intent, so phone_id reaches
						// AddComment; in the login test that is phone_id "3".
						intent.putExtras(getIntent());
						startActivity(intent);
					}
					finish();
				} else {
					// A refused login keeps the screen open with the fields still filled, ready
					// for another try.
					showError("ایمیل یا رمز عبور اشتباه است.");
				}
			} catch (Exception e) {
				// A reply that isn't JSON or lacks a field is only printed. The progress dialog is
				// already gone and the screen stays open.
				e.printStackTrace();
			}
		}
	}
}
