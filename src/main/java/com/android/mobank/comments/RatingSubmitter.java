package com.android.mobank.comments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.mobank.classes.PostRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a vote ("plus" or "minus") on a review, with the user's userid and hash. Once the backend
 * takes it, the review is added to the rating_list preference as |id|, so that the pages show its
 * vote buttons disabled from then on.
 */
public class RatingSubmitter extends AsyncTask<Integer, Integer, String> {

	private Activity activity;
	private String commentId, rate;
	private SharedPreferences prefs;

	public RatingSubmitter(Activity activity, String commentId, String rate) {
		this.activity = activity;
		this.commentId = commentId;
		this.rate = rate;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Constructing one sends the vote, so it must be created on the main thread, with one
		// instance for each vote.
		execute();
	}

	@Override
	protected String doInBackground(Integer... args) {
		return send(activity, "rate_review.php", commentId, rate);
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			Toast.makeText(activity.getApplicationContext(), "دستگاه شما به اینترنت متصل نیست !", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			if (new JSONObject(result).getString("status").equals("yes")) {
				// Only a "yes" status records the vote. Each id is wrapped as |id|, so a lookup of
				// |12| can't match inside |123|; for example, "|5|" becomes "|5||12|".
				prefs.edit().putString("rating_list", prefs.getString("rating_list", "") + "|" + commentId + "|").apply();
			}
		} catch (JSONException e) {
			Log.e("Fail", e.toString());
		}
	}

	/** Posts a vote (or, with a null rate, a report) on a review, signed with the stored userid and hash. */
	static String send(Activity activity, String page, String commentId, String rate) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		PostRequest request = new PostRequest(activity);
		request.setUrl("https://www.phonereviews.example/mobankapi/" + page);
		request.addParam("cm_id", commentId);
		// A null rate leaves the parameter out; CommentReportDialog relies on this for reports.
		if (rate != null) {
			request.addParam("rate", rate);
		}
		// Signed with what Login stored; without a login, the defaults 0 and "0" are sent.
		request.addParam("userid", String.valueOf(prefs.getInt("userid", 0)));
		request.addParam("hash", prefs.getString("hash", "0"));
		request.execute();
		return request.getResponse();
	}
}
