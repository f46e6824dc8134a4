/*
 * Prepares photos for printing. It crops a bitmap to an aspect ratio and rotates it for one of
 * four orientations. It also passes images between components by saving them in app-private
 * storage and putting only the file name in an Intent extra. The save and get methods pair up
 * through private extra keys: savePhotoToIntent pairs with getPhotoFromIntent, and saveForPrint
 * pairs with getPrintFile.
 */
package com.zenlalio.cocoprin.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * PrintClub（ゲームセンターの機械）用のユーティリティクラス
 */
public class PrintClubUtility {
	private PrintClubUtility() {}
	public static final Bitmap cropForOrientation(Bitmap source, int orientation, int[] ratio) {
		boolean rotate = false, reverse = false;
		// Splits orientation into a 180-degree part and a 90-degree part: 270 sets both flags and
		// 90 sets reverse only. Any other value, including negatives or 360, leaves a remainder
		// and throws.
		if(180 <= orientation) {
			rotate = true;
			orientation -= 180;
		}
		if(90 <= orientation) {
			reverse = true;
			orientation -= 90;
		}
		if(orientation != 0) {
			throw new IllegalArgumentException("value of orientation must be 0, 90, 180 or 270");
		}
		return cropAndRotate(source, reverse, rotate, ratio);
	}
	
	
	public static final Bitmap cropAndRotate(Bitmap source, boolean reverse, boolean rotate, int[] ratio) {
		// reverse swaps the ratio entries so that the crop matches the shape after a 90-degree
		// turn.
		int xIndex = reverse ? 1 : 0, yIndex = reverse ? 0 : 1;
		// マイナスにならびように最大を保障されたxとy方向それぞれのトリミング領域を得る
		int dx = Math.max(0, 
				(source.getWidth() - 
						source.getHeight() * ratio[xIndex] / ratio[yIndex])/2);
		// With a 4000x3000 source and ratio {1,1}, dx = (4000-3000)/2 = 500 and dy = max(0,
		// (3000-4000)/2) = 0, giving a centred 3000x3000 crop.
		int dy = Math.max(0, 
				(source.getHeight() - 
						source.getWidth() * ratio[yIndex] / ratio[xIndex])/2);
		// Bitmap.Configにより画像の色数が変化することに注意(RGB565なら1ピクセル当たり16ビット)
		Matrix mat = new Matrix();
		// Rotations apply to the cropped area: reverse adds 90 degrees and rotate another 180, so
		// 270 uses both.
		if(reverse) mat.postRotate(90);
		if(rotate) mat.postRotate(180);
		return Bitmap.createBitmap(source, dx, dy,
				source.getWidth() - 2*dx, source.getHeight() - 2*dy, mat, true);
	}
	
	private static final String photoExtraKey = 
			PrintClubUtility.class.getSimpleName() + "Extra01";
	private static final String printExtraKey = 
			PrintClubUtility.class.getSimpleName() + "Extra02";
	
	public static final File getEffectedPhotoFile(Context context) {
		// Uses a fixed name that is not read from an Intent.
		return new File(resolveFilePath("effected_photo.png", context));
	}
	
	public static final File getPhotoFromIntent(Intent i, Context c) {
		String name = i.getStringExtra(photoExtraKey);
		// With no extra, name is null and the path ends in "null".
		return new File(resolveFilePath(name, c));
	}
	
	private static final String resolveFilePath(String fileName, Context context) {
		return context.getFilesDir().getAbsolutePath() + File.separator + fileName;
	}
	
	public static boolean saveForPrint(Bitmap bitmap, int quality, Intent intent, Context c) {
		String dest = "temp_pri.jpg";
		try {
			// openFileOutput writes into the files directory that getPrintFile resolves through
			// getFileStreamPath, replacing any earlier file of this name.
			FileOutputStream fos = c.openFileOutput(dest, Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		// The extra is set only after the file is written and closed, so on failure the intent is
		// left unchanged.
		intent.putExtra(printExtraKey, dest);
		return true;
	}
	
	/**
	 * ビットマップをファイルに保存し、そのファイル名をインテントに設定します。
	 */
	public static final boolean savePhotoToIntent(Bitmap bmp, Intent i, Context context) {
		String fileName = "temp_photo.png";
		try {
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE); 
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		i.putExtra(photoExtraKey, fileName);
		return true;
	}
	
	/**
	 * 印刷用に保存された画像のファイルをインテントから得ます。
	 */
	public static File getPrintFile(Intent i, Context c) {
		return c.getFileStreamPath(i.getStringExtra(printExtraKey));
	}
}
