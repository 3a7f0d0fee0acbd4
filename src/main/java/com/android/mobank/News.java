/*
 * Shows a list fetched from a server inside a WebView. onCreate picks the slide animation from the
 * is_back extra, styles the toolbar, configures the WebView and starts NewsLoadTask. The task
 * shows a non-cancelable progress dialog, POSTs to getListUrl() on a background thread and reads
 * the reply into the shared responseBody field. Back on the UI thread it wraps the reply in an
 * HTML page and loads it. A null reply instead toasts an offline message and returns to
 * MainActivity through onBackPressed.
 */
package com.android.mobank;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mobank.classes.MyApplication;
import com.yektamaram.mobank.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class News extends AppCompatActivity {

	/**
	 * The fields below are written by NewsLoadTask's worker thread; responseBody stays null when
	 * the request or the read fails, and showNews treats that null as being offline.
	 */
	WebView webView;
	InputStream inputStream = null;
	String responseBody = null;
	String currentLine = null;

	/**
	 * onBackPressed here starts MainActivity instead of only finishing, so an offline reply lands
	 * the user back on the main screen.
	 */
	public void showOfflineMessage() {
		Toast toast = Toast.makeText(getApplicationContext(),
				"دستگاه شما به اینترنت متصل نیست !", Toast.LENGTH_LONG);
		toast.show();
		onBackPressed();
	}

	// The list that this screen shows; DailyPrice and TechnicalReviews show their own
	protected String getListUrl() {
		return "https://api.backend.example/mobankapi/news_list.php";
	}

	/**
	 * Passes is_back=1, the same extra this class's onCreate reads to choose the reverse slide
	 * animation; finish() removes this screen from the back stack.
	 */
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
		setContentView(R.layout.news);

		// Back Animation
		Bundle extras = getIntent().getExtras();
		// getExtras() returns null when the launching intent carries no extras, which would throw
		// here; a missing is_back key reads as 0 and picks the forward animation.
		if (extras.getInt("is_back") == 1) {
			overridePendingTransition(R.anim.slide_in_2, R.anim.slide_out_2);
		} else {
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}

		// Set Toolbar Font
		Typeface face = Typeface.createFromAsset(getAssets(),
				"font/iransans.ttf");
		TextView toolbar_text = (TextView) findViewById(R.id.toolbar_text);
		toolbar_text.setTypeface(face);

		// Initiate WebView
		webView = (WebView) findViewById(R.id.webView1);
		WebSettings settings = webView.getSettings();
		settings.setDefaultFontSize(12);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		// JavaScript is enabled for the HTML that showNews loads from the server reply.
		settings.setJavaScriptEnabled(true);

		// Get News
		new NewsLoadTask().execute();

		// Find Back Button
		ImageView backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	private class NewsLoadTask extends AsyncTask<Integer, Integer, String> {
		private ProgressDialog mProgress;

		private void dismissProgress() {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		}

		@Override
		protected void onPreExecute() {
			mProgress = new ProgressDialog(News.this);
			mProgress.setTitle("منتظر بمانید");
			mProgress.setMessage("درحال جمع آوری اطلاعات...");
			mProgress.setCancelable(false);
			mProgress.show();
		}

		/**
		 * This runs off the UI thread, so getListUrl() overrides must not touch views. If the POST
		 * fails, inputStream is still null, building the reader throws into the second catch, and
		 * null is returned.
		 */
		protected String doInBackground(Integer... data) {

			// Prepare POST Args
			String post_url = getListUrl();

			// POST Request
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(post_url);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				inputStream = httpEntity.getContent();
			} catch (Exception e) {
				Log.e("Fail 1", e.toString());
			}
			// Response Stream
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream, "utf-8"), 8);

				StringBuilder sBuilder = new StringBuilder();

				while ((currentLine = reader.readLine()) != null) {
					// readLine strips line endings, so each line gets a newline back.
					sBuilder.append(currentLine + "\n");
				}

				responseBody = sBuilder.toString();

			} catch (Exception e) {
				Log.e("Fail 2", e.toString());
			} finally {
				try {
					// Runs even after a failed read; a null stream throws here and the exception
					// is dropped.
					inputStream.close();
				} catch (Exception e) {
				}
			}
			return responseBody;
		}

		protected void showNews(String result) {

			String html_begin = "<!doctype html><html><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0 ,maximum-scale=1' /><style>@font-face{ font-family: myface; font-weight:normal; font-style:normal; src:url('file:///android_asset/font/iransans.ttf') format('truetype'); }html, body { margin: 0; padding: 0; font-size: small; font-family: Arial; background: #d0d0d0; }div img { padding: 6px 0; max-height: 140px; }ul,li { margin: 0; padding: 0; }</style><body>";
			String html_end = "</table></body></html>";

			// Null Error
			if (result == null) {
				// The dialog is dismissed before leaving, because showOfflineMessage finishes this
				// activity.
				dismissProgress();
				showOfflineMessage();
				return;
			}

			String content = html_begin + result + html_end;

			dismissProgress();
			webView.loadDataWithBaseURL("file:///android_asset/", content,
					"text/html", "utf-8", null);

		}

		/**
		 * Only called when the task is cancelled; onPostExecute then never runs, so the dialog is
		 * dismissed here instead.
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
			showNews(result);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sends an analytics screen view each time the activity becomes visible, not only on first
		// creation.
		MyApplication.getInstance().sendScreenView("News Screen");
	}

}
