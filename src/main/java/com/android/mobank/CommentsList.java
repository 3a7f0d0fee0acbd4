/*
 * Shows the latest comments, most-liked comments and top authors as one HTML page in a WebView.
 * LoadCommentsTask fetches a JSON payload through PostRequest off the main thread. It then fills
 * asset HTML templates, escaping user text, and loads the result with assets as the base URL so
 * that relative image paths resolve. The page's script calls back into Java through JsBridge,
 * registered as "app", to reply, rate, report or open a phone. A static instance field lets
 * AddComment request a reload after posting, and onDestroy clears it only if it still points to
 * this activity.
 */
package com.android.mobank;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mobank.comments.CommentReportDialog;
import com.android.mobank.comments.RatingSubmitter;
import com.android.mobank.classes.MyApplication;
import com.android.mobank.classes.PostRequest;
import com.yektamaram.mobank.R;

import java.io.InputStream;

import org.json.JSONObject;

public class CommentsList extends AppCompatActivity {
	
	WebView webView;

	private PostRequest apiClient;

	private SharedPreferences prefs;
	
	InputStream responseStream = null;
	String lastResponse = null;
	String lastError = null;
	
	/**
	 * Set in onCreate, so it points to the most recently created CommentsList.
	 */
	static CommentsList instance;
	
	public static CommentsList getInstance(){
        return instance;
    }
	
	/**
	 * Each call starts a new task with its own progress dialog and timeout; earlier tasks are not
	 * cancelled.
	 */
	public void loadComments(){
		new LoadCommentsTask().execute();
	}
	
	/**
	 * Besides the toast, it leaves the screen through onBackPressed, so a failed load never stays
	 * on an empty page.
	 */
	public void showOfflineMessage() {
		Toast.makeText(getApplicationContext(),"دستگاه شما به اینترنت متصل نیست !",Toast.LENGTH_LONG).show();
		onBackPressed();
	}
	
	/**
	 * Each method is invoked by the page's script, for example app.showPhone(id, title), and not
	 * from Java.
	 */
	public class JsBridge {
	    private Context context;
	     
	    public JsBridge(Context context) {
	        this.context = context;
	    }
	     
	    @JavascriptInterface
	    public void answerReview(String phoneId,String commentId){
	    	
	    	Intent i;
	    	// A stored user id above 0 counts as logged in. Otherwise Login gets the same extras
	    	// plus add_comment, so it can continue to the reply form afterwards.
	    	if(prefs.getInt("userid", 0)>0){
	    		i = new Intent(getApplicationContext(), AddComment.class);
				i.putExtra("phone_id", phoneId);
				i.putExtra("cm_id", commentId);
				i.putExtra("review_page", true);
	    	}else{
	    		i = new Intent(getApplicationContext(), Login.class);
				i.putExtra("phone_id", phoneId);
				i.putExtra("cm_id", commentId);
				i.putExtra("review_page", true);
				i.putExtra("add_comment", true);
	    	}
			
			startActivity(i); 
	    }
	    
	    @JavascriptInterface
	    public void setCommentRating(String commentId,String action){
	    	new RatingSubmitter(CommentsList.this,commentId,action);
	    }
	    
	    @JavascriptInterface
	    public void setCommentReporting(String commentId){
	    	new CommentReportDialog(CommentsList.this,commentId);
	    }
	    
	    @JavascriptInterface
	    public void showPhone(String phoneId,String phoneTitle){
	    	Intent i = new Intent(getApplicationContext(), ShowPhone.class);
			// is_back 0 makes ShowPhone use the forward slide animation.
			i.putExtra("is_back", 0);
			i.putExtra("phone_id", phoneId);
			i.putExtra("phone_title", phoneTitle);
	    	startActivity(i);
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
		
		instance = this;
		
		setContentView(R.layout.comments_list);
		
		// Requires extras on the launching intent; a missing is_back reads as 0.
		int isBack = getIntent().getExtras().getInt("is_back");
        if (isBack == 1)
            overridePendingTransition(R.anim.slide_in_2, R.anim.slide_out_2);
        else
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Typeface font = Typeface.createFromAsset(getAssets(), "font/iransans.ttf");
		
		TextView titleText = (TextView)findViewById(R.id.toolbar_text);
		titleText.setTypeface(font);
		
		webView = (WebView) findViewById(R.id.webView1);
	    WebSettings settings = webView.getSettings();
	    settings.setDefaultFontSize(12);
	    settings.setDefaultTextEncodingName("utf-8");
	    settings.setJavaScriptCanOpenWindowsAutomatically(true);
	    settings.setPluginState(WebSettings.PluginState.ON);
	    // JavaScript must be on for the template's buttons to reach JsBridge through the "app"
	    // object.
	    settings.setJavaScriptEnabled(true);
	    
	    // Consuming long presses and disabling them keeps them from triggering any selection or
	    // context action in the page.
	    webView.setOnLongClickListener(new View.OnLongClickListener()
    	{
			@Override
			public boolean onLongClick(View v)
			{
				return true;
			}
		});
	    
	    webView.setLongClickable(false);
	    webView.setHapticFeedbackEnabled(false);
		webView.addJavascriptInterface(new JsBridge(this), "app");
		
		new LoadCommentsTask().execute();

		ImageView backButton = (ImageView)findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});
	}

	private class LoadCommentsTask extends AsyncTask<Integer, Integer, String>
	{
		private ProgressDialog progressDialog;
		
		/**
		 * Returns "" if any field is missing or not convertible, so a bad entry silently
		 * disappears from the page rather than aborting the whole render.
		 */
		private String fillTemplate(String template,JSONObject data,String type,String answer){
			
			String result = "";
			
			try {
			
				Integer commentId = data.getInt("comment_id");
				// A comment is greyed out when the stored rating_list contains its id between
				// pipes; for example, with "|12|40|" comment 40 gets " disabled" and comment 4
				// does not.
				String disabledClass = (prefs.getString("rating_list", "").contains("|"+commentId+"|"))?" disabled":"";
							// Text fields are HTML-escaped before insertion, while the ids come
							// through getInt and the type, class and answers are inserted as they
							// are. The answers are already-built HTML.
							result = template.replace("{name}", TextUtils.htmlEncode(data.getString("name")))
										.replace("{phone}", TextUtils.htmlEncode(data.getString("phone")))
										.replace("{gravatar}", TextUtils.htmlEncode(data.getString("gravatar")))
										.replace("{phoneId}", String.valueOf(data.getInt("id")))
										.replace("{message}", TextUtils.htmlEncode(data.getString("message")))
										.replace("{date}", TextUtils.htmlEncode(data.getString("date")))
										.replace("{plus}", TextUtils.htmlEncode(data.getString("plus")))
										.replace("{minus}", TextUtils.htmlEncode(data.getString("minus")))
										.replace("{commentId}", commentId.toString())
										.replace("{type}", type)
										.replace("{disabledClass}", disabledClass)
										.replace("{selfAnswers}", answer)
										.replace("{showPhone}", ((type=="comment")?"<div class='phone'>"+TextUtils.htmlEncode(data.getString("phone"))+"</div>":""));
				
			} catch (Exception e) {
			}
			return result;
		}
		
		/**
		 * Set as soon as a response arrives, so the 14-second timeout started in onPreExecute does
		 * nothing after that.
		 */
		private Boolean loaded = false;
		private void dismissProgress()
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		
		protected String fetchComments(Integer... args)
		{
			apiClient = new PostRequest(getApplicationContext());
			apiClient.setUrl("https://www.phonereviews.example/mobankapi/review_list_new.php?extra=1");

			apiClient.execute();
			return apiClient.getResponse();
		}

		/**
		 * Runs on the main thread. A null result means the request failed and is handled like
		 * having no connection.
		 */
		protected void renderComments(String result) {
			loaded = true;
			
			if (result == null) {
				dismissProgress();
				showOfflineMessage();
				return;
			}
			
			String html = "";
			
			try {
				InputStream ims = getAssets().open("templates/CommentBox.html");

				// The buffer is sized from available() and filled with a single read call.
				byte[] buffer = new byte[ims.available()];
	            ims.read(buffer);
	            ims.close();
	        	String template = new String(buffer);
	        	// Every backslash is stripped from the template before any placeholder is filled.
	        	template = template.replace("\\","");
	        	
	        	JSONObject json = new JSONObject(result);
	        	
	        	String commentData = "";
	        	String likesData = "";
	        	String authorsData = "";
	        	// Each of the three sections is a JSON object encoded as a string, keyed "1" to
	        	// "n" in display order.
	        	JSONObject commentsList = new JSONObject(json.getString("comments"));
	        	JSONObject likesList = new JSONObject(json.getString("likes"));
	        	JSONObject authorList = new JSONObject(json.getString("authors"));
	        	
	        	// Looks up keys 1 through length() inclusive; for example, with three comments it
	        	// reads "1", "2" and "3", and a gap in the numbering throws and ends up in the
	        	// catch below.
	        	for(int i=1;i<commentsList.length()+1;i++) {
	        		JSONObject data = new JSONObject(commentsList.getString(""+i));
	        		
	        		String answerData = "";
	        		

	            	// has-answers is compared as the string "true". The answers are rendered with
	            	// the same template as type "answer" with no nested replies, and are
	            	// concatenated into the parent's {selfAnswers}.
	            	if(data.getString("has-answers").equals("true")){
	            		JSONObject answersList = data.getJSONObject("answers");
	            		
	            		for(int j=1;j<answersList.length()+1;j++) {
	            			JSONObject ansData = new JSONObject(answersList.getString(String.valueOf(j)));
	            			answerData += fillTemplate(template,ansData,"answer", "");
	            		}
	            	}
	            	
	            	commentData += fillTemplate(template,data,"comment",answerData);
	            }
	        	
	        	for(int i=1;i<likesList.length()+1;i++) {
	        		JSONObject data = new JSONObject(likesList.getString(String.valueOf(i)));
	        		// Liked comments reuse the comment layout but never show their replies.
	        		likesData += fillTemplate(template,data,"comment", "");
	            }
	        	
	        	for(int i=1;i<authorList.length()+1;i++) {
	        		JSONObject data = new JSONObject(authorList.getString(String.valueOf(i)));
	        		String currHTML = "";
	        		
	        		// The first three authors get gold, silver and bronze medals, and everyone
	        		// from the fourth onward gets the generic medal image.
	        		switch(i){
	        			case 1:
	        				currHTML = "<img src='images/medal_gold.png' alt=''/>";
	        				break;
	        			case 2:
	        				currHTML = "<img src='images/medal_silver.png' alt=''/>";
	        				break;
	        			case 3:
	        				currHTML = "<img src='images/medal_bronze.png' alt=''/>";
	        				break;
	        			default:
	        				currHTML = "<img src='images/medal.png' alt=''/>";
	        				break;
	        		}

	        		
	        		authorsData += "<div class='comment-box authors'>"+currHTML+"<span>"+TextUtils.htmlEncode(data.getString("name"))+"</span></div>";
	            }
	        	
	        	ims = getAssets().open("templates/CommentList.html");

				buffer = new byte[ims.available()];
	            ims.read(buffer);
	            ims.close();
	            html = new String(buffer);
	            html = html.replace("{commentDetails}", commentData).replace("{likesDetails}",likesData).replace("{authorsDetails}",authorsData);
	        	
			} catch (Exception e) {
				// On any parse or asset failure, the raw server response is shown, escaped, in
				// place of the page.
				html = TextUtils.htmlEncode(result);
			}
			
			
			dismissProgress();

			// The android_asset base URL lets the template's relative paths such as
			// images/medal.png load from the app's assets.
			webView.loadDataWithBaseURL("file:///android_asset/",html, "text/html",  "utf-8", null);
		}

		@Override
		protected String doInBackground(Integer... args)
		{
			return fetchComments(args);
		}

		@Override
		protected void onCancelled() {
			dismissProgress();

			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result)
		{
			renderComments(result);
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(CommentsList.this);
			progressDialog.setTitle("منتظر بمانید");
			progressDialog.setMessage("درحال جمع آوری اطلاعات...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			// Give up and leave the screen if nothing has loaded after 14 seconds
			Handler handler = new Handler();
	        // Created on the main thread, so the check runs there. If it fires, it toasts and
	        // navigates to MainActivity even if the request is still pending.
	        final Runnable r = new Runnable() {
	            public void run() {
	            	if(!loaded){
	            		CommentsList.this.showOfflineMessage();
	        			dismissProgress();
	            	}
	            }
	        };

	        handler.postDelayed(r,14000);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		MyApplication.getInstance().sendScreenView("Reviews Screen");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}
}
