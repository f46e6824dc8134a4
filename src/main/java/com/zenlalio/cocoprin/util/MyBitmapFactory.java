/*
 * Bitmap helpers. One copies a bitmap's pixels into a memory-mapped temporary file, recycles the
 * original and builds a new bitmap of the same size and config from that file. The other draws
 * several bitmaps over one another onto a new ARGB_8888 bitmap.
 */
package com.zenlalio.cocoprin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 自分用のBitmapをロードするクラス(大きな画像向け)
 * 
 */
public final class MyBitmapFactory {
	private MyBitmapFactory() {
	}

	private static final String TAG = MyBitmapFactory.class.getSimpleName().toString();

	/**
	 * 大きな画像向けに再構築ソリューションです。
	 * ピクセルを一時ファイル経由で新しいBitmapに移し、元のBitmapは破棄します。
	 */
	public static Bitmap reloadBitmap(Bitmap oldBitmap, Context context) {
		if(oldBitmap == null) return null;
		Bitmap result = oldBitmap;
		try {
			// The same fixed path is used on every call and deleted at the end.
			File f = new File(context.getFilesDir() + File.separator + "temp.tmp"); 
			RandomAccessFile randomAccess = new RandomAccessFile(f, "rw");

			int width = oldBitmap.getWidth();
			int height = oldBitmap.getHeight();
			Bitmap.Config bcfg = oldBitmap.getConfig();

			FileChannel chan = randomAccess.getChannel();

			// Maps exactly rowBytes times height bytes, the amount that copyPixelsToBuffer writes.
			MappedByteBuffer buff = chan.map(FileChannel.MapMode.READ_WRITE, 0, oldBitmap.getRowBytes() * height);

			oldBitmap.copyPixelsToBuffer(buff);
			// After recycle, the old bitmap's pixels can no longer be used.
			oldBitmap.recycle();
			System.gc();

			result = Bitmap.createBitmap(width, height, bcfg);
			// Rewinds the buffer, which copyPixelsToBuffer advanced, so reading starts at the
			// first pixel.
			buff.position(0);
			result.copyPixelsFromBuffer(buff);
			chan.close();
			randomAccess.close();
			f.delete();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static Bitmap mergeBitmaps(Bitmap ...bitmaps) {
		// Needs at least one bitmap, and the size comes from the first one. Later bitmaps are
		// drawn at the top-left corner in order, each over the previous one, and any part beyond
		// that size is clipped.
		Bitmap result = Bitmap.createBitmap(bitmaps[0].getWidth(), 
				bitmaps[0].getHeight(), Bitmap.Config.ARGB_8888);
		Canvas frontBase = new Canvas(result);
		for(Bitmap b : bitmaps) {
			frontBase.drawBitmap(b, 0, 0, null);
		}
		return result;
	}
}
