/*
 * Installs one basic item pack in the background. install downloads the zip and checks that it has
 * a single root entry. It removes an installed copy with the same bid when overwriting is allowed,
 * moves the root to the item's storage place and saves the row. Cached adapter lists and icons are
 * then cleared. setQuiet mutes the toasts shown before and after, and the optional listener gets
 * the outcome on the UI thread.
 */
package com.zenlalio.cocoprin.item_pack.basic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.tools.adapter.CrcrAdapter;
import com.zenlalio.cocoprin.function.paint.tools.adapter.StampAdapter;
import com.zenlalio.cocoprin.function.take.adapter.BasicFrameAdapter;
import com.zenlalio.cocoprin.util.FileUtility;
import com.zenlalio.cocoprin.util.ItemIconLruCache;
import com.zenlalio.cocoprin.util.Unzipper;
import com.zenlalio.cocoprin.widget.MyToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a basic item's zip, unzips it, places its only root entry at Item.getStorageFile and
 * stores the row under the item's bid, replacing an installed copy when overwriting is allowed.
 */
public class InstallTask extends AsyncTask<Item, Void, Boolean> {
	private static final String LOG_TAG = InstallTask.class.getSimpleName();
	private final Context context;
	private final boolean overwrite;
	private OnFinishedListener finishedListener = null;
	private boolean quiet = false;

	public InstallTask(Context context, boolean overwrite) {
		this.context = context;
		this.overwrite = overwrite;
	}

	public interface OnFinishedListener {
		public void onFinished(boolean successful);
	}

	private boolean download(String url, File zipFile) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 counts as failure before anything is written.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
			InputStream in = c.getInputStream();
			OutputStream out = new FileOutputStream(zipFile);
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
			out.close();
			in.close();
			c.disconnect();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Download of " + url + " failed!!");
			return false;
		}
		return true;
	}

	/**
	 * Returns the name of the only root entry, or null when there is none or more than one.
	 */
	private String unzipAndCheckRoot(File zipFile, File dir) {
		String root = null;
		// For example pack/a.png, pack/b/c.png and __MACOSX/pack/x give pack; a.png with b/c.png
		// gives null, as does an empty zip.
		for (String name : Unzipper.unzip(zipFile, dir)) {
			String top = name.split("/", 0)[0];
			if (top.equals("__MACOSX")) continue;
			if (root == null) root = top;
			else if (!root.equals(top)) return null;
		}
		return root;
	}

	private boolean install(Item item, File tempDir) {
		final File zipFile = new File(context.getFilesDir(), "basic_temp.zip");
		if (!download(item.zip, zipFile)) return false;
		final String root = unzipAndCheckRoot(zipFile, tempDir);
		if (root == null) return false;

		final Item old = new Select().from(Item.class).where("bid = ?", item.id).executeSingle();
		// Without overwrite, an installed bid stops the install before anything is removed.
		if (old != null) {
			if (!overwrite) return false;
			FileUtility.deleteRecursively(old.getStorageFile(context));
			old.delete();
		}
		item.rootName = root;
		// 1 puts the files in external app storage and 0 in internal, as Item.getStorageFile reads
		// it.
		item.resLocation = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? 1 : 0;
		final File target = item.getStorageFile(context);
		// Clears whatever is at the target before the move; the row is saved only if the move left
		// the target in place.
		FileUtility.deleteRecursively(target);
		FileUtility.moveFile(new File(tempDir, root), target, true);
		if (!target.exists()) return false;
		item.save();

		// The adapters keep directory listings and icons by tab position.
		new CrcrAdapter(context).clearCache();
		new StampAdapter(context).clearCache();
		new BasicFrameAdapter(context).clearCache();
		ItemIconLruCache.getInstance(context).evictAll();
		return true;
	}

	@Override
	protected Boolean doInBackground(Item... params) {
		// The temp names are fixed, so two tasks must not run at once; the dir is emptied first to
		// drop leftovers.
		final File tempDir = new File(context.getFilesDir(), "basic_temp");
		FileUtility.deleteRecursively(tempDir);
		tempDir.mkdirs();
		try {
			// Only the first item is installed.
			return install(params[0], tempDir);
		} finally {
			// Runs even when install fails or throws, removing the temp dir and the zip.
			FileUtility.deleteRecursively(tempDir);
			context.deleteFile("basic_temp.zip");
		}
	}

	@Override
	protected void onPreExecute() {
		// quiet is read here, so setQuiet must be called before execute.
		if (!quiet)
			MyToast.createFromResource(context, R.string.downloading, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (!quiet) {
			if (result) MyToast.createFromResource(context, R.string.updatelist, Toast.LENGTH_SHORT).show();
			else MyToast.createFromResource(context, R.string.error, Toast.LENGTH_LONG).show();
		}
		if (finishedListener != null) finishedListener.onFinished(result);
	}

	public void setOnFinishedListener(OnFinishedListener listener) {
		finishedListener = listener;
	}

	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}
}
