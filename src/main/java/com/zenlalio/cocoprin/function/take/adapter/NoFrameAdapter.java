/*
 * Offers one frame type whose two items are blank PNG frames in 1:1 and 2:3 ratios. They are
 * created on first use under the app's external files directory and reused on later calls.
 */
package com.zenlalio.cocoprin.function.take.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.zenlalio.cocoprin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NoFrameAdapter extends PriFrameAdapterAbstract {
	private static final int[][] FRAME_SIZES = new int[][] { { 1, 1 }, { 2, 3 } };

	public NoFrameAdapter(Context activity, OnInitializeCompletedListener listener, boolean loadThumbnails) {
		super(activity, listener, loadThumbnails);
	}

	@Override
	public int getFrameTypeCount() {
		return 1;
	}

	@Override
	public String getFrameName(int position) {
		return context.getString(R.string.no_frame);
	}

	@Override
	public Drawable getThumbnail(int position) {
		return context.getResources().getDrawable(R.drawable.icon_none_frame);
	}

	@Override
	public int getCount() {
		return FRAME_SIZES.length;
	}

	@Override
	public Object getItem(int position) {
		int[] sizes = FRAME_SIZES[position];
		String name = String.format("%dx%d", sizes[0], sizes[1]);
		// Position 1, for example, gives "dummies/frames/2x3/fr01.png".
		File frameFile = new File(context.getExternalFilesDir(null), "dummies/frames/" + name + "/fr01.png");
		// Create a transparent placeholder frame of the given ratio on first use
		if (!frameFile.exists()) {
			frameFile.getParentFile().mkdirs();
			// The bitmap is 20x30 for 2:3. A new bitmap is fully transparent, so only its ratio
			// matters.
			Bitmap map = Bitmap.createBitmap(sizes[0] * 10, sizes[1] * 10, Bitmap.Config.ARGB_4444);
			try {
				FileOutputStream fos = new FileOutputStream(frameFile);
				// If writing fails, the stack trace is printed and the path is still returned.
				map.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return frameFile.toString();
	}

	@Override
	public long getItemId(int position) {
		// The two positions give ids 0 and -1.
		return -position;
	}
}
