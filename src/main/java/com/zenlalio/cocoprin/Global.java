/*
 * Holds the application context and its vibrator in static fields, set once by init and read by
 * the other methods. vibrateIfEnabled checks the default SharedPreferences before vibrating.
 * deleteAllData clears the app's private storage except one kept file name. init must run first,
 * because every other method dereferences the stored context.
 */
package com.zenlalio.cocoprin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenlalio.cocoprin.util.FileUtility;

import java.io.File;

public final class Global {

    private static Context context;
    private static Vibrator vibrator;

    public static Context getContext() {
        return context;
    }

    /**
     * Only the first call stores a context. Later calls are ignored, so the context and vibrator
     * stay those of the first caller.
     */
    public static void init(Context context) {
        if (Global.context == null) {
            Global.context = context;
            vibrator = (Vibrator) Global.context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /**
     * Returns whether vibration was enabled; a preference that was never set counts as enabled.
     * The vibrator is touched only in that case.
     */
    public static final boolean vibrateIfEnabled(long milliseconds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = prefs.getBoolean(context.getString(R.string.preference_key__vibration_enabled), true);

        if (enabled) {
            vibrator.vibrate(milliseconds);
        }

        return enabled;
    }

	/* データー初期化の代わり。 */
	/*
	 * アプリのデータディレクトリ以下のファイルを、除外リストにあるものを除いて削除し、
	 * 削除した数の合計を返す。
	 * */
    public final static int deleteAllData() {
    	int numFiles = 0;
    	File baseDir = getAppDataDir();

    	if (baseDir != null) {
    		// Entries with this name are passed as the exclusion to every deletion pass below.
    		String[] keptNames = new String[]{"CAReward_Ack.xml"};

    		// Delete files under files/ and children.
    		File dir = context.getFilesDir();
    		// Each pass adds the count returned by FileUtility.deleteExcluding to numFiles.
    		// files/, databases/ and shared_prefs/ are processed first so each gets its own log
    		// line, and the last pass over baseDir takes whatever remains.
    		int n = FileUtility.deleteExcluding(dir, keptNames);
    		Log.d("DELETE ALL", "In total, " + n + " files and directories were removed from " + dir.toString());
    		numFiles += n;

    		// Delete database files under databases/.
    		dir = new File(baseDir, "databases");
    		n = FileUtility.deleteExcluding(dir, keptNames);
    		Log.d("DELETE ALL", (n - 1) + " database files were removed from " + dir);
    		numFiles += n;

    		// Delete SharedPreferences files under shared_prefs/.
    		dir = new File(baseDir, "shared_prefs");
    		n = FileUtility.deleteExcluding(dir, keptNames);
    		Log.d("DELETE ALL", (n - 1) + " SharedPreferences files were removed from " + dir);
    		numFiles += n;

    		Log.d("DELETE ALL", "Total removed: " + numFiles);

    		// Delete everything else remaining under the data directory.
    		n = FileUtility.deleteExcluding(baseDir, keptNames);
    		Log.d("DELETE ALL", "In total, " + n + " files and directories in " + baseDir.toString() + " were removed.");
    		// The returned total includes this final sweep, which is not part of the "Total
    		// removed" figure logged above.
    		numFiles += n;
    	}

    	// Returns 0 when the data directory could not be resolved.
    	return numFiles;
    }


	private static File getAppDataDir() {
    	// Looks up this package's ApplicationInfo. When the package manager cannot find it, this
    	// prints the stack trace and returns null.
    	final String packageName = context.getPackageName();

    	PackageManager pm = context.getPackageManager();
    	ApplicationInfo app = null;
    	try {
    		app = pm.getApplicationInfo(packageName, 0);
    	} catch (NameNotFoundException e) {
    		e.printStackTrace();
    	}

    	return app != null
    			// Return the path containing this package's files.
    			? new File(app.dataDir)
    			: null;
    }

}
