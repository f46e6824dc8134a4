/*
 * Sends one HTTP POST off the UI thread and hands the reply body to a listener. The builder
 * methods set the form pairs and the listener before execute(); doInBackground sends a multipart
 * body when a file was given, otherwise a UTF-8 url-encoded form. onPostExecute passes the result,
 * or null on any failure, to the listener on the UI thread.
 */
package com.zenlalio.cocoprin.function.account;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Posts the params to the URL: multipart with the file under fileKey when a file is given, else a
 * url-encoded form. The reply body, or null on failure, goes to the listener on the UI thread.
 */
public class HttpPostTask extends AsyncTask<Void, Void, String> {

	public interface OnPostExecuteListener {
		void onPostExecute(String result);
	}

	private static final String TAG = HttpPostTask.class.getSimpleName();

	private final URL url;
	private final File file;
	private final String fileKey;
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	private OnPostExecuteListener listener;

	public HttpPostTask(URL url) {
		this(url, null, null);
	}

	public HttpPostTask(URL url, File file, String fileKey) {
		this.url = url;
		this.file = file;
		this.fileKey = fileKey;
	}

	public static HttpPostTask create(String url) {
		try {
			return new HttpPostTask(new URL(url));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A malformed address yields a task with a null URL; running it does no network work
			// and reports null.
			return new HttpPostTask(null);
		}
	}

	/**
	 * The values are read here, on the caller's thread.
	 */
	public HttpPostTask setParams(List<NameValuePair> params) {
		// Replaces, not appends to, any earlier pairs.
		this.params = new ArrayList<NameValuePair>();
		for (NameValuePair pair : params) {
			this.params.add(new BasicNameValuePair(pair.getName(), pair.getValue()));
		}
		return this;
	}

	public HttpPostTask setOnPostExecuteListener(OnPostExecuteListener listener) {
		this.listener = listener;
		return this;
	}

	public HttpPostTask setListener(OnPostExecuteListener listener) {
		return setOnPostExecuteListener(listener);
	}

	@Override
	protected String doInBackground(Void... v) {
		if (url == null) {
			return null;
		}
		// A new client per run; the finally block shuts its connections down whether the post
		// succeeds or throws.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(url.toURI());
			if (file != null) {
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.addBinaryBody(fileKey, file);
				for (NameValuePair pair : params) {
					// Pairs with a null value are left out of the multipart body.
					if (pair.getValue() != null) {
						builder.addTextBody(pair.getName(), pair.getValue(), ContentType.create("text/plain", "UTF-8"));
					}
				}
				post.setEntity(builder.build());
			} else {
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			// The body is returned for any status code, not only for success.
			return EntityUtils.toString(client.execute(post).getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "Failed to post to " + url, e);
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// With no listener the result is dropped.
		if (listener != null) {
			listener.onPostExecute(result);
		}
	}
}
