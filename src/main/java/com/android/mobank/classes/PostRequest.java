package com.android.mobank.classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * A form POST to the backend, in UTF-8. execute() blocks until the answer is in, so it is called
 * off the main thread; getResponse() then gives the body, or null when there was no network or
 * the request failed.
 */
public class PostRequest {

	private Context context;
	private String url;
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	private String response;

	public PostRequest(Context context) {
		this.context = context;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void addParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public void execute() {
		// Cleared first, so a reused request never returns the previous body after a failure.
		response = null;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network nothing is tried, and the response stays null.
		if (cm.getActiveNetworkInfo() == null) {
			return;
		}
		try {
			HttpPost post = new HttpPost(url);
			// Form-encoded in UTF-8, so the Persian text arrives intact.
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpEntity entity = new DefaultHttpClient().execute(post).getEntity();
			response = EntityUtils.toString(entity, "UTF-8");
		} catch (Exception e) {
			Log.e("PostRequest", e.toString());
		}
	}

	public String getResponse() {
		return response;
	}
}
