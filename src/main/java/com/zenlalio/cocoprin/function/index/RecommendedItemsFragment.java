/*
 * Shows a horizontal strip of recommended icons that each open a link in the in-app web view.
 * Every resume clears the strip and starts a worker thread. The thread fetches a JSON list from
 * the server, downloads each icon and posts each finished image back through the handler to add it
 * to the layout. The inflater saved in onCreateView is shared with that thread and must be set
 * before it runs.
 */
package com.zenlalio.cocoprin.function.index;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;
import com.zenlalio.cocoprin.function.web.WebContentsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * おすすめコーナーのフラグメントです.
 */
public class RecommendedItemsFragment extends Fragment {
	
	/**
	 * Bound to the looper of the thread that builds the fragment, so posted runnables touch views
	 * there rather than on the worker thread.
	 */
	Handler handler = new Handler();
	LayoutInflater inflater;

	/**
	 * Top-level JSON object, whose "recommended_items" array is read into items.
	 */
	static class Root {
		@Expose(deserialize = true, serialize = false)
		@SerializedName("recommended_items")
		public Item[] items;
	}
	
	/**
	 * One entry; items with a null icon or link are skipped when building views.
	 */
	static class Item {
		@Expose(deserialize = true, serialize = false)
		@SerializedName("icon_url")
		public String icon;
		
		@Expose(deserialize = true, serialize = false)
		@SerializedName("link_url")
		public String link;
	}

	/**
	 * Clearing first keeps repeated resumes from stacking duplicate icons, since each load only
	 * appends.
	 */
	private void refreshItems() {
		ViewGroup itemListLayout = (ViewGroup) getView().findViewById(R.id.recommendedItemListLayout);
		itemListLayout.removeAllViews();   // 全画像を破棄
		// バックグランドで画像を読み込み
		loadItemsInBackground(itemListLayout);
	}
	
	private void loadItemsInBackground(final ViewGroup listLayout) {
		new Thread(new Runnable() {
			
			// Left margin in pixels between neighbouring icons.
			private final int margin = 7;
			
			@Override
			public void run() {
				Item[] items = fetchRecommendedItems();
				if (items == null) return;
				
				// One params object is reused for every icon, so all icons share the same size
				// rule and margin.
				LinearLayout.LayoutParams layoutParams = 
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.leftMargin = margin;

				for (final Item item : items) {
					// Stops the whole load once the fragment is neither resumed nor visible, so
					// later icons are not downloaded.
					if (! isResumed() && ! isVisible()) return;
					if (item.icon == null || item.link == null) continue;
					// Without an inflater from onCreateView, no icon view can be built.
					if (inflater == null) return;
					final ImageView imageView = (ImageView) inflater.inflate(R.layout.recommended_image_view, null, false);
					imageView.setLayoutParams(layoutParams);
					try {
						InputStream iconStream = new URL(item.icon).openStream();
						final Bitmap bitmap;
						try {
							// Returns null for data that is not a decodable image, and that icon
							// is then not shown.
							bitmap = BitmapFactory.decodeStream(iconStream);
						} finally {
							iconStream.close();
						}
						if (bitmap != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Checked again on the handler's thread because the fragment
									// may have left the screen while the icon downloaded.
									if (isResumed() || isVisible()) {
										imageView.setImageBitmap(bitmap);
										listLayout.addView(imageView);
									}
								}
								
							});
						}
					} catch (Exception e) {
						// A failed download or bad URL drops only this icon, and the continue
						// skips attaching its click listener.
						e.printStackTrace();
						continue;
					}

					// Attached after the post, but before the queued runnable may run, so the icon
					// is clickable once shown.
					imageView.setOnClickListener(new View.OnClickListener() {   // 画像にリンクを埋め込み
						@Override
						public void onClick(View v) {
							// WebContentsActivity reads the target address from the "url" extra.
							startActivity(
								new Intent(getActivity().getApplicationContext(), WebContentsActivity.class)
									.putExtra("url", item.link));
						}
					});
				}
				
			}
		}).start();
	}
	
	/**
	 * Returns null on protocol, IO or JSON syntax errors or an empty body, and the caller then shows
	 * nothing.
	 */
	final Item[] fetchRecommendedItems() {
		Item[] items = null;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet = 
				new HttpGet(CoCoprinURL.recommendItemListUrl());
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			String responseBody = null;
			InputStream is = new BufferedHttpEntity(entity).getContent();
			// Lines are joined without separators, which leaves JSON content intact.
			BufferedReader reader= new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = reader.readLine();
			while (line != null) {
				sb.append(line);
				line = reader.readLine();
			}
            reader.close();
            responseBody = sb.toString();
            // An empty body parses to a null root, so items stays null.
            Root root = new Gson().fromJson(responseBody, Root.class);
            items = root == null ? null : root.items;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} finally {
			// Closes the connection and its streams on every path.
			httpClient.getConnectionManager().shutdown();
		}
		return items;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept so the worker thread can inflate icon views after this call returns.
		this.inflater = inflater;
		return inflater.inflate(R.layout.recommended_items_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshItems();
	}

}
