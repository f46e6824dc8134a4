package com.zenlalio.cocoprin.function.take.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Base of the frame sources. prepareItem selects a group, getItem gives a frame's file path, and
 * the grid shows thumbnails of those files. The frame list of each subclass is cached in its own
 * preferences file.
 */
public abstract class PriFrameAdapterAbstract extends android.widget.BaseAdapter implements IPriFrameAdapter {

	public static interface OnInitializeCompletedListener {
		void onInitializeCompleted();
	}

	protected final Context context;
	protected final SharedPreferences preferences;
	private final OnInitializeCompletedListener listener;
	/**
	 * Decoded thumbnails are kept in memory only when this is set.
	 */
	private final LruCache<String, Bitmap> thumbnails;
	private int currentGroup = 0;

	/**
	 * Touches no view and creates no handler, so it may run on any thread (e.g. for clearCache).
	 */
	public PriFrameAdapterAbstract(Context context) {
		this(context, null, false);
	}

	public PriFrameAdapterAbstract(Context context, OnInitializeCompletedListener listener, boolean loadThumbnails) {
		this.context = context;
		this.listener = listener;
		this.preferences = context.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
		this.thumbnails = loadThumbnails ? new LruCache<String, Bitmap>(64) : null;
	}

	/**
	 * Lists every group's frames in the background, then reports to the listener on the UI thread,
	 * always after this method has returned.
	 */
	public PriFrameAdapterAbstract initialize() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				for (int i = 0; i < getFrameTypeCount(); i++) {
					prepareItem(i);
					getCount();
				}
				prepareItem(0);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (listener != null) listener.onInitializeCompleted();
			}
		}.execute();
		return this;
	}

	@Override
	public boolean prepareItem(int position) {
		currentGroup = position;
		return position < getFrameTypeCount();
	}

	protected int getCurrentGroup() {
		return currentGroup;
	}

	/**
	 * Loads the frame at position and writes its reduced ratio into sizes (width, height).
	 * Returns null when there is no such frame.
	 */
	@Override
	public Drawable getPreviewDrawable(int position, int[] sizes) {
		if (position < 0 || position >= getCount()) return null;
		String path = (String) getItem(position);
		if (path == null) return null;
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, ops);
		if (ops.outWidth <= 0 || ops.outHeight <= 0) return null;
		int gcd = gcd(ops.outWidth, ops.outHeight);
		sizes[0] = ops.outWidth / gcd;
		sizes[1] = ops.outHeight / gcd;
		int longSide = Math.max(context.getResources().getDisplayMetrics().widthPixels,
				context.getResources().getDisplayMetrics().heightPixels);
		return new BitmapDrawable(context.getResources(), decodeSampled(path, ops, longSide));
	}

	@Override
	public Drawable getViewPreview(View view, int[] sizes) {
		return getPreviewDrawable(getViewPosition(view), sizes);
	}

	/**
	 * getView stores the position as the cell's tag.
	 */
	@Override
	public int getViewPosition(View view) {
		return (Integer) view.getTag();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ImageView cell = (ImageView) view;
		if (cell == null) {
			int size = context.getResources().getDisplayMetrics().widthPixels / 4;
			cell = new ImageView(context);
			cell.setLayoutParams(new GridView.LayoutParams(size, size));
			cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		cell.setTag(position);
		String path = (String) getItem(position);
		Bitmap thumbnail = thumbnails == null || path == null ? null : thumbnails.get(path);
		if (thumbnail == null && path != null) {
			BitmapFactory.Options ops = new BitmapFactory.Options();
			ops.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, ops);
			thumbnail = decodeSampled(path, ops, 256);
			if (thumbnails != null && thumbnail != null) thumbnails.put(path, thumbnail);
		}
		cell.setImageBitmap(thumbnail);
		return cell;
	}

	/**
	 * Drops the cached frame lists.
	 */
	public void clearCache() {
		preferences.edit().clear().commit();
	}

	private static Bitmap decodeSampled(String path, BitmapFactory.Options ops, int maxLength) {
		ops.inSampleSize = 1;
		while (ops.outWidth / ops.inSampleSize > maxLength || ops.outHeight / ops.inSampleSize > maxLength) {
			ops.inSampleSize *= 2;
		}
		ops.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, ops);
	}

	private static int gcd(int a, int b) {
		return b == 0 ? a : gcd(b, a % b);
	}
}
