/*
 * Lets a signed-in user post a comment, or a reply to an existing comment, about a phone, and then
 * refreshes the screen that opened it. onCreate reads the phone id, the replied-to comment id and
 * the review_page flag from the intent extras. The send button validates the text and starts
 * SendReviewTask. That task shows a blocking spinner, posts the message with the stored user id
 * and hash through PostRequest off the main thread, then reloads the calling screen's comments and
 * shows a confirmation dialog. Closing that dialog finishes this activity.
 */
package com.android.mobank;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mobank.classes.MyApplication;
import com.android.mobank.classes.PostRequest;
import com.yektamaram.mobank.R;

import java.io.InputStream;

public class AddComment extends AppCompatActivity {

	/**
	 * Chooses which screen is told to reload after a successful post: true means CommentsList,
	 * false means ShowPhone.
	 */
	Boolean isReviewPage = false;

	/**
	 * Written on the main thread in onCreate and submitComment before the task starts, then read
	 * by the background sendReview.
	 */
	String phoneId,message,commentId;
	
	InputStream imageStream = null;

	private PostRequest apiClient;
	private SharedPreferences prefs;

	String title = null;

	String subtitle = null;

	/**
	 * Uses the window token of the currently focused view, so it relies on some view holding focus
	 * when it is called.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

	
	/**
	 * The dialog's only button finishes the whole activity, so the empty-text warning closes the
	 * form too, not only the success message.
	 */
	public void showMessage(String title, String message) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("بستن", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						AddComment.this.finish();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_info)
				.show();
	}

	/**
	 * An empty string is rejected, but whitespace-only text passes this check and is sent.
	 */
	public void submitComment() {
		message = ((EditText) findViewById(R.id.textArea)).getText().toString();
		if(message.equals("")){
			this.showMessage("خطا","لطفا دیدگاه خود را وارد کنید");
		}else{
			hideKeyboard(this);
			new SendReviewTask().execute();
		}
	}


	public void showOfflineMessage() {
		Toast.makeText(getApplicationContext(),"دستگاه شما به اینترنت متصل نیست !",Toast.LENGTH_LONG).show();
	}
	
	
	private class SendReviewTask extends AsyncTask<Integer, Integer, String>
	{
		private ProgressDialog progressDialog;

		private void dismissProgress()
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		/**
		 * Runs on the background thread. Stored preferences that are missing are sent as userid 0
		 * and hash "0", and cm_id is "0" unless the intent gave a comment to reply to.
		 */
		protected String sendReview(Integer... args)
		{
			apiClient = new PostRequest(AddComment.this);
			
			apiClient.setUrl("https://www.phonereviews.example/mobankapi/send_review_new.php");
			
			apiClient.addParam("message", message);
			apiClient.addParam("phone_id", phoneId);
			apiClient.addParam("cm_id", commentId);
			apiClient.addParam("userid", String.valueOf(prefs.getInt("userid", 0)));
			apiClient.addParam("hash", prefs.getString("hash", "0"));

			apiClient.execute();
			// A null response is what showResult treats as being offline.
			return apiClient.getResponse();
		}

		protected void showResult(String result) {
			dismissProgress();

			// The spinner is already gone here, so an offline failure leaves the form open with
			// its text for another try.
			if (result == null) {
				showOfflineMessage();
				return;
			}

			if(isReviewPage){
				// The static instance is null once that screen has been destroyed, so the refresh
				// is skipped rather than dereferenced.
				if (CommentsList.getInstance() != null) {
					CommentsList.getInstance().loadComments();
				}
			}else{
				ShowPhone.getInstance().loadComments();
			}
			
			showMessage("اطلاعات","دیدگاه شما باموفقیت ثبت شد.");
		}

		@Override
		protected String doInBackground(Integer... args)
		{
			return sendReview(args);
		}

		@Override
		protected void onCancelled() {
			dismissProgress();

			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result)
		{
			showResult(result);
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(AddComment.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle("منتظر بمانید");
			progressDialog.setMessage("درحال ثبت اطلاعات...");
			// The spinner cannot be dismissed with back, which keeps the user from sending a
			// second post while one is in flight.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	@Override
	public void onBackPressed() {
	    finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_comment);
		
		// When the form is shown as a floating window, a touch outside it closes the form and
		// discards the text.
		setFinishOnTouchOutside(true);
		
		// The intent must carry extras; phone_id has no default here, so a missing value is posted
		// as null.
		Bundle extras = getIntent().getExtras();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		phoneId = extras.getString("phone_id");
		
		commentId = extras.getString("cm_id","0");
		
		isReviewPage = extras.getBoolean("review_page", false);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "font/iransans.ttf");
		TextView titleText = (TextView)findViewById(R.id.toolbar_text);
		EditText textArea = (EditText)findViewById(R.id.textArea);
		Button sendButton = (Button)findViewById(R.id.sendButton);
		ImageView backButton = (ImageView)findViewById(R.id.backButton);
		
		titleText.setTypeface(font);	
		textArea.setTypeface(font);
		sendButton.setTypeface(font);
		
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitComment();
			}
			
		});
		
		// Delegates to onBackPressed, which simply finishes without any confirmation.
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
		MyApplication.getInstance().sendScreenView("Review Form");
	}
}
