package com.zenlalio.cocoprin.item_pack.theme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.google.gson.JsonSyntaxException;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.tools.adapter.ThemeToolAdapter;
import com.zenlalio.cocoprin.function.take.adapter.ThemeFrameAdapter;
import com.zenlalio.cocoprin.item_pack.InstallException;
import com.zenlalio.cocoprin.util.FileUtility;
import com.zenlalio.cocoprin.util.ItemIconLruCache;
import com.zenlalio.cocoprin.util.Unzipper;
import com.zenlalio.cocoprin.widget.MyToast;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Downloads a theme zip, unzips it into the app files directory, installs it into the DB and
 * storage, then clears caches. The result is reported through a toast and the listener. Temp files
 * are then deleted unless the server rejected the request.
 */
public class InstallTask extends AsyncTask<Theme, Void, Boolean> {
	private static final String LOG_TAG = InstallTask.class.getSimpleName();
	private final Context context;
	private final boolean overwrite;
	private OnFinishedListener finishedListener = null;
	private boolean silent = false;
	private boolean serverRejected = false;
	private String rootName;
	private String zipFileName;

	/**
	 * constructor
	 * @param context : context used for files, DB and toasts.
	 * @param overwrite : whether an installed item with the same serial may be overwritten.
	 */
	public InstallTask(Context context, boolean overwrite) {
		this.context = context;
		this.overwrite = overwrite;
	}

	public interface OnFinishedListener {
		public void onFinished(boolean successful);
	}

	/**
	 * Extract zip-filename from URL for the temporary zip-filename.
	 */
	private String getFileName(URL url) {
		String[] splat = url.getFile().split("/");
		String temp = splat[splat.length-1];

		// URL.getFile keeps the query, so "/a/pack.zip?v=2" yields "pack.zip".
		return (temp.indexOf("?") > -1 ? temp.substring(0, temp.indexOf("?")) : temp);
	}

	/**
	 * Deletes the installed item-pack of the same theme from DB and storage.
	 * Called before installing when overwriting is permitted.
	 *
	 * @param theme : whose serial you want to uninstall.
	 * @throws InstallException
	 */
	private void uninstall(Theme theme) throws InstallException {
		// The old install is found by theme id ("tid"), not by serial. No matching row aborts.
		// Duplicate rows are only logged, and all of them are deleted.
		final int newID = theme.id;

		// checks if old-version item exists in DB.
		List<Theme> themes = new Select().from(Theme.class).where("tid = ?", newID).execute();
		if (themes.size() < 1) throw
			new InstallException("Error occurred in uninstalling!!");
		if (themes.size() > 1) Log.w(LOG_TAG, "Mystery occurred in uninstalling!?");
		// Contents rows are matched only against the first theme row's DB id.
		List<Contents> contents = new Select().from(Contents.class).where("Theme = ?", themes.get(0).getId()).execute();
		if (contents.size() < 1) throw
			new InstallException("Failed to delete an old data from the table.");
		if (contents.size() > 1) Log.w(LOG_TAG, "Mystery occurred in uninstalling!?");

		// delete them from DB.
		for (Model t : themes) {
			t.delete();
			Log.d(LOG_TAG, "Succeeded to delete a row from DB-table “themes”");
		}
		for (Model c : contents) {
			c.delete();
			Log.d(LOG_TAG, "Succeeded to delete a row from DB-table “item_packs”");
		}

		// delete files and directories stored in Android.
		final File oldDir = contents.get(0).getThemeDir(context);
		final int deletedNum = FileUtility.deleteRecursively(oldDir);
		if (deletedNum <= 0) throw
			new InstallException("Couldn't remove old files and directory.");
		Log.d(LOG_TAG, "Succeeded to remove " + deletedNum + " old files and directories in total.");
		Log.i(LOG_TAG, "Succeeded to uninstall an item whose serial is “" + newID + "”.");
	}

	/**
	 * Unzips the newly downloaded zipfile and also creates a String variable
	 * holding name of root directory or file.
	 *
	 * @return : whether unzipping had succeeded or not.
	 */
	private boolean unzipAndCheckRoot() {
		try {
			// The whole archive is checked before Unzipper writes anything, so one escaping entry
			// rejects the zip with nothing extracted.
			if (!entriesStayInside(getFile(zipFileName), getFile(""))) throw
				new ContentsException("Entries of this zip must stay under the files directory");
			for (String filename : Unzipper.unzip(getFile(zipFileName), getFile(""))) {
				// If the foldername is "__MACOSX", it is created
				// automatically by the Finder.app(!?)
				String[] splat = filename.split(File.separator, 0);
				String foldername = splat[0];
				if (foldername.equals("__MACOSX")) continue;
				if (rootName == null) rootName = foldername;
				else if (!rootName.equals(foldername)) throw
					new ContentsException("Num of root directory(or file) in this zip must be 1");
			}
		} catch (ZipException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (ContentsException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Checks that every entry of the zip resolves to a path under baseDir.
	 */
	private boolean entriesStayInside(File zip, File baseDir) throws IOException {
		final String basePath = baseDir.getCanonicalPath();
		// The trailing separator keeps a sibling from matching. For base ".../files", entry
		// "../files2/x" resolves to ".../files2/x", which starts with ".../files" but not
		// ".../files/".
		final String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		ZipFile zf = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				// getCanonicalPath resolves ".." and symlinks, so the resolved path is what gets
				// compared.
				String path = new File(baseDir, entries.nextElement().getName()).getCanonicalPath();
				if (!path.equals(basePath) && !path.startsWith(basePrefix)) return false;
			}
		} finally {
			zf.close();
		}
		return true;
	}

	/**
	 * Get serial by reading data.json. If the serial installed already, will be
	 * uninstalled. And append row to DB, move and create directory.
	 *
	 * @param theme : whose serial you want to install.
	 * @param resLocation : 1 to store on external storage, 0 for internal.
	 * @return : whether installation has successfully finished or not.
	 */
	private boolean install(Theme theme, int resLocation) {
		// This depends on unzipAndCheckRoot having set rootName.
		final File unzippedFile = getFile(rootName);
		Contents contents = null;

		// reads data.json file from the unzipped itemPack and gets its
		// serial as String variable.
		try {
			ThemeSerializer itemSerializer = new ThemeSerializer(context, unzippedFile, theme);

			// check whether the same item has already been installed.
			final String newSerial = itemSerializer.getSerial();
			boolean hasIt = false;
			List<Contents> installedItems = Contents.getAll();
			for (Contents item : installedItems) {
				if (item.serial.equals(newSerial)) {
					hasIt = true;
					break;
				}
			}
			// ThemeSerializer.install refuses any serial still in the table, so uninstall must
			// have removed that row for installing to go on.
			if (hasIt) {
				if (overwrite) uninstall(theme);
				else throw new InstallException(
					"Item whose serial is same to installing item's serial has already been "
					+ "installed. Please permit to overwrite.");
			}

			// breaks data.json into Java-readable entries and saves it into DB.
			contents = itemSerializer.install(resLocation);
			Log.d(LOG_TAG, "Succeed to install an ItemPack whose serial is " +
				itemSerializer.getSerial());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return false;
		} catch (ContentsException e) {
			e.printStackTrace();
			return false;
		} catch (InstallException e) {
			e.printStackTrace();
			return false;
		}

		// Creates directory where item-files are saved.
		final File installedFile = contents.getInternalDir(context);
		if (installedFile.getParentFile().mkdirs())
			Log.d(LOG_TAG, "Makes directory “" + installedFile.getParent() + "”");
		if (unzippedFile.renameTo(installedFile)) {
			Log.d(LOG_TAG, "Succeed to rename the unzipped file to its serial.");
			// The external target is emptied first, then the internal copy is moved there with
			// overwrite enabled.
			if (resLocation == 1) {
				final File newFile = contents.getExternalDir(context);
				FileUtility.deleteRecursively(newFile);
				FileUtility.moveFile(installedFile, newFile, true);
				Log.d(LOG_TAG, installedFile + " was moved to " + newFile);
			}
		} else {
			Log.e(LOG_TAG, "Failed to rename the unzipped file...");
			return false;
		}

		return true;
	}

	/**
	 * Delete garbage files (whose name can be distinguished).
	 *
	 * @param rootName name of the only directory under the root
	 */
	private boolean removeGarbageFiles(String rootName) {
		// null means the zip had no usable root.
		if (rootName == null) return false;
		final File rootDir = getFile(rootName);

		// hereby, deletes dot-files and files related to thumbnails. They are
		// unnecessary in this app.
		final int dotFiles = FileUtility.deleteByPrefix(rootDir, ".");
		if (dotFiles > 0) Log.d(LOG_TAG, dotFiles + " dot-files were removed.");

		final int thumbFiles = FileUtility.deleteNamed(rootDir, "thumb.db", "thumbs.db",
			"Thumb.db", "Thumbs.db");
		if (thumbFiles > 0) Log.d(LOG_TAG, thumbFiles + " “thumb(s).db” were removed.");

		// in case that the zip was made by the MacOSX (any version).
		final File macosx = getFile("__MACOSX");
		final int deletedInMacOSX = FileUtility.deleteRecursively(macosx);
		// The count includes the directory itself. 5 deleted means 4 files plus "__MACOSX".
		if (deletedInMacOSX > 0)
			Log.d(LOG_TAG, (deletedInMacOSX-1) + " files under “__MACOSX” "
				+ "and directory “__MACOSX” were removed.");

		final int deletedNum = thumbFiles + dotFiles + deletedInMacOSX;
		if (deletedNum > 0) Log.w(LOG_TAG, "In total, " + deletedNum
			+ " garbage files were included in the zip: " + zipFileName);
		return true;
	}

	/**
	 * Downloads zipfile of an item-pack.
	 *
	 * @return : false if download failed.
	 */
	private boolean download(HttpURLConnection c) {
		try {
			// The body is copied in 256-byte chunks into a private app file. MODE_PRIVATE replaces
			// an existing file of the same name.
			DataInputStream dis = new DataInputStream(c.getInputStream());
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(zipFileName, Context.MODE_PRIVATE)));
			int b;
			byte[] buf = new byte[256];
			while ((b = dis.read(buf)) != -1) dos.write(buf, 0, b);
			dis.close();
			dos.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Download or save " + zipFileName + " failed!!");
			return false;
		}
		Log.d(LOG_TAG, "Download and save " + zipFileName + " completed");
		return true;
	}

	/**
	 * get File named <code>name</code> in the default directory of this App.
	 */
	private File getFile(String name) {
		return new File(context.getFilesDir(), name);
	}

	/**
	 * Runs on the UI thread, from both onPostExecute and onCancelled.
	 */
	private void notifyResult(boolean result) {
		if (result) Log.i(LOG_TAG, "Succeed to install new item-pack!!");
		else Log.w(LOG_TAG, "Failed to install new item-pack...");

		if (!silent) {
			if (result) MyToast.createFromResource(context, R.string.updatelist, Toast.LENGTH_SHORT).show();
			else MyToast.createFromResource(context, R.string.error, Toast.LENGTH_LONG).show();
		}

		// The listener is called before the temp files below are removed.
		if (finishedListener != null) finishedListener.onFinished(result);

		// Skipped on rejection because the task stopped before downloading or unzipping anything.
		if (!serverRejected) {
			// delete a garbage temp zip-file and directory
			if (zipFileName != null) {
				if (context.deleteFile(zipFileName))
					Log.d(LOG_TAG, "zipfile(" + zipFileName + ") is removed.");
				else Log.e(LOG_TAG, "Couldn't remove zipfile(" + zipFileName + ")...");
			}
			if (rootName != null) {
				int removedNum = FileUtility.deleteRecursively(getFile(rootName));
				if (removedNum > 0) Log.d(LOG_TAG,
					removedNum + " interrupted files are removed.");
			}
		}
	}

	// clears the caches of theme tools, theme frames and item icons
	private boolean cleanUpCache() {
		new ThemeToolAdapter(context, null).clearCache();
		new ThemeFrameAdapter(context).clearCache();
		ItemIconLruCache.getInstance(context).evictAll();

		return true;
	}

	@Override
	protected Boolean doInBackground(Theme... params) {
		Log.d(LOG_TAG, "Download thread starts...");
		// Only the first theme is used.
		Theme theme = params[0];

		try {
			// Check whether Server says OK or not.
			URL url = new URL(theme.zip);
			// zipFileName is set before connecting, so notifyResult can delete the temp zip
			// whatever step fails later.
			zipFileName = getFileName(url);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setAllowUserInteraction(false);
			c.setInstanceFollowRedirects(true);
			c.connect();
			// Two gates apply: status 200, then a response message containing "OK". Only the
			// second marks the request as rejected.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(LOG_TAG, "http connection is not OK.\nURL: " + theme.zip);
				return false;
			}
			String message = c.getResponseMessage();
			Log.d(LOG_TAG, "Response from the server: " + message);
			if (!message.contains("OK")) {
				Log.e(LOG_TAG, "Server doesn't say OK...\nURL: " + theme.zip);
				serverRejected = true;
				return false;
			}

			// detecting where should it install (1: external, 0: internal)
			final String state = Environment.getExternalStorageState();
			// 1 means external and 0 means internal; install and Contents use the same encoding.
			final int resLocation = (state.equals(Environment.MEDIA_MOUNTED) ? 1 : 0);

			// The order matters. download writes zipFileName, unzip sets rootName, garbage removal
			// works inside rootName, install renames that directory, and the caches are cleared
			// last so adapters reload the new pack.
			if (!download(c)) return false;
			if (!unzipAndCheckRoot()) return false;
			if (!removeGarbageFiles(rootName)) return false;
			if (!install(theme, resLocation)) return false;
			if (!cleanUpCache()) return false;

			c.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the download, so setSilent must be called before execute.
		if (!silent)
			MyToast.createFromResource(context, R.string.downloading, Toast.LENGTH_SHORT).show();
	}

	public void setOnFinishedListener(OnFinishedListener listener) {
		finishedListener = listener;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		notifyResult(result);
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	@Override
	protected void onCancelled(Boolean result) {
		notifyResult(result);
	}
}
