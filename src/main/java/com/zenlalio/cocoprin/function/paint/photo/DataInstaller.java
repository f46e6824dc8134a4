/*
 * Copies the files in the haarcascades and tonecurves asset folders into the app's files directory
 * once per app version code, and shows a progress dialog while it works. installIfNeeded compares
 * the version code stored in the default shared preferences with the installed package's version
 * code. On a mismatch it deletes the old copies, lists the assets as relative File paths and
 * starts the task. doInBackground copies each file and publishes one progress step per file.
 * onPostExecute stores the version code only when doInBackground returned true, so a failed
 * install runs again on the next call.
 */
package com.zenlalio.cocoprin.function.paint.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.ProgressDialogFragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * cascade.xmlなどのデータをassetsからfilesirに保存します。
 */
public class DataInstaller extends AsyncTask<File, Void, Boolean> {
    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Its maximum is set to the number of asset files, and it advances by one for each copied
     * file.
     */
    private final ProgressDialogFragment progressDialog;
    private final FragmentManager fragmentManager;

    // for logcat
    private static final String logTag = DataInstaller.class.getSimpleName();

    /**
     * Stays -1 if the package info lookup fails. The preference default is -2, so a missing stored
     * value still mismatches and the install runs.
     */
    private int         versionCode = -1;

    public DataInstaller(Context context, FragmentManager fm) {
        super();
        progressDialog = ProgressDialogFragment.newInstance()
                .setTitleResId(R.string.paint_progress_title)
                .setMessageResId(R.string.paint_progress_msg);

        this.context = context;
        this.fragmentManager = fm;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi != null) {
            versionCode = pi.versionCode;
        }
    }
    /**
     * Deletes each existing path one level deep: first its direct children, then the path itself.
     * Once any delete fails, ret stays false for the rest of the loop, and the counters only
     * advance while ret is still true.
     */
    private boolean deleteFiles(File...files) {
        int totalFiles = 0;
        int totalFolders = 0;
        boolean ret = true;
        for (File existingFile : files) {
            if (existingFile.exists()) {
                String [] children = existingFile.list();
                if (children != null) {
                    // delete the files in the folder
                    for (String f : children) {
                        File currentChild = new File(existingFile, f);
                        ret &= currentChild.delete();
                        if (ret) {
                            totalFiles++;
                        }
                    }
                }
                // then delete the folder itself
                ret &= existingFile.delete();
                if (ret) {
                    totalFolders++;
                }
            }
        }
        if (ret) {
            Log.d(logTag, "Successfully removed " + totalFiles + " files and " +
                    totalFolders + " directories");
        } else {
            Log.w(logTag, "Error occurred at removing old data.");
        }
        return ret;
    }
    /**
     * Returns this task, started when the stored version code differs and left unstarted
     * otherwise; getStatus tells the two apart. If listing the assets throws an IOException, it is
     * logged and the task is returned unstarted.
     */
    public AsyncTask<File, Void, Boolean> installIfNeeded() {
        AsyncTask<File, Void, Boolean> ret = this;
        try {
            if (preferences.getInt("data_installed_version_code", -2) != versionCode) {
                AssetManager assetManager = context.getAssets();
                // delete old data
                deleteFiles(
                        new File(context.getFilesDir(), "haarcascades"),
                        new File(context.getFilesDir(), "tonecurves")
                );

                String[] haarFiles = assetManager.list("haarcascades");
                String[] toneFiles = assetManager.list("tonecurves");

                // Each entry is a path relative to the asset root, such as new File("tonecurves",
                // name). The same path then names both the asset to open and the target under
                // filesDir.
                File[] assets = new File[haarFiles.length + toneFiles.length];
                for (int i = 0; i < haarFiles.length; i++) {
                    assets[i] = new File("haarcascades", haarFiles[i]);
                }
                for (int i = 0; i < toneFiles.length; i++) {
                    assets[haarFiles.length + i] = new File("tonecurves", toneFiles[i]);
                }

                progressDialog.setMax(assets.length);

                // AsyncTask.execute must run on the UI thread and can run only once per instance,
                // so each DataInstaller installs at most once.
                ret = execute(assets);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * assetsのファイルをfilesDirに保存します。
     */
    @Override
    protected Boolean doInBackground(File... assetFiles) {
        // Copies each asset to the same relative path under filesDir, creating the parent folder
        // first. A failed copy sets the result to false, but the loop goes on with the remaining
        // files.
        boolean ret = true;
        for (File filename : assetFiles) {
            try {
                File dir = new File(context.getFilesDir(), filename.getParent());
                // mkdir returns false when the folder already exists, so exists() separates that
                // case from a real failure.
                if (!dir.mkdir() && !dir.exists()) {
                    throw new IllegalStateException();
                }
                InputStream in = context.getAssets().open(filename.toString());
                in = new BufferedInputStream(in);
                FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename.toString()));
                byte[] buf = new byte[256];
                // Copies in 256-byte chunks until read returns -1 at the end of the asset.
                for (int size = 0; size != -1; size = in.read(buf)) {
                    out.write(buf, 0, size);
                }
                in.close();
                out.close();
                // Publishes one step per copied file; onProgressUpdate handles it on the UI
                // thread.
                publishProgress();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                ret = false;
            } catch (IOException e) {
                e.printStackTrace();
                ret = false;
            }
        }
        return ret;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts, so the dialog is visible for the
        // whole copy.
        progressDialog.showDialog(fragmentManager);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if (progressDialog != null) {
            progressDialog.incrementProgress(1);
        }
    }

    /**
     * 保存が完了したらダイアログを非表示にします。
     * 保存成功時は成功したことを保存します。
     */
    protected void onPostExecute(Boolean installed) {
        // Records the version only after a full success, which makes installIfNeeded skip the work
        // from then on.
        if (installed) {
            preferences.edit().putInt("data_installed_version_code",
                    versionCode).commit();
        }
        progressDialog.dismiss();
    }
}
