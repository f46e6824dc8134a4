/*
 * A single memory cache of bitmaps keyed by string, whose capacity is counted in bytes of pixel
 * data rather than entries.
 */
package com.zenlalio.cocoprin.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class ItemIconLruCache extends LruCache<String, Bitmap> {
		private static ItemIconLruCache instance;

		private ItemIconLruCache(int maxSize) {
			super(maxSize);
		}
		
		/**
		 * キャッシュのサイズをシステムから得てオブジェクトを生成します。<br>
		 * このメソッドは複数回呼び出しても一度しかオブジェクトを生成しません。
		 */
		public final static ItemIconLruCache getInstance(Context context) {
			if(instance == null) {
				ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);    
				final int memClass = mgr.getMemoryClass();
				// Use 1/8th of the available memory for this memory cache.
				final int cacheSize = 1024 * 1024 * memClass / 8;
				instance = new ItemIconLruCache(cacheSize);
			}
			// Later calls ignore context and return the first instance.
			return instance;
		}

		protected int sizeOfBitmap(String key, Bitmap value) {
			// Row bytes times height gives the bitmap's size in bytes, matching the byte-based
			// maximum.
			return value.getRowBytes() * value.getHeight();
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			return this.sizeOfBitmap(key, value);
		}

	}
