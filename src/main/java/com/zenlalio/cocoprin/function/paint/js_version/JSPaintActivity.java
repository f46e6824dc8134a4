/*
 * An activity hosting the script-driven paint workspace that puts a confirmation dialog in front
 * of leaving and saving. Calls to finish() show the quit dialog (request 0), and the done button
 * shows the save dialog (request 1). A confirmed save asks the workspace fragment for a sticker
 * bitmap. Then, on the UI thread, it starts SaveActivity for logged-in users or SignUpActivity
 * otherwise, passing an intent prepared by saveForPrint with the print quality read from this
 * activity's manifest meta-data.
 */
package com.zenlalio.cocoprin.function.paint.js_version;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.zenlalio.cocoprin.MyActivityAbstract;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.DialogFragmentListener;
import com.zenlalio.cocoprin.fragments.MyDialogFragment;
import com.zenlalio.cocoprin.function.account.SignUpActivity;
import com.zenlalio.cocoprin.function.account.UserInfo;
import com.zenlalio.cocoprin.function.save.SaveActivity;
import com.zenlalio.cocoprin.util.PrintClubUtility;

public class JSPaintActivity extends MyActivityAbstract implements DialogFragmentListener {
    /**
     * Constructed with the activity on the main thread, so the Runnables posted to it run on the
     * UI thread.
     */
    final Handler uiHandler = new Handler();
    /**
     * Value of the PRI_QUALITY meta-data, read in onCreate and passed to saveForPrint.
     */
    int priQuality;

    /**
     * Uses request code 0, which onDialogResult maps to actually finishing.
     */
    private void showQuitDialog() {
        MyDialogFragment f =
                MyDialogFragment.newInstance(true).setMessage(R.string.quit_content)
                .setListener(0, JSPaintActivity.this);
        f.showDialog(getSupportFragmentManager());
    }

    /**
     * Uses request code 1, which onDialogResult maps to building the sticker.
     */
    final void showSaveDialog() {
        MyDialogFragment f =
                MyDialogFragment.newInstance(true).setMessage(R.string.save_content)
                .setListener(1, JSPaintActivity.this);
        f.showDialog(getSupportFragmentManager());
    }

    @Override
    public void onDialogResult(int requestCode, int result) {
        // Only a result of 2 acts; any other result leaves the activity as it is.
        if (result==2) {
            switch(requestCode) {
                case 0:
                    // Calls super.finish() because this class's own finish() would just show the
                    // dialog again.
                    super.finish();
                    break;

                case 1:
                    JSWorkspaceFragment wf = (JSWorkspaceFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_workspace);
                    // The sticker arrives through a callback, so the next screen is started from a
                    // Runnable posted to uiHandler rather than directly.
                    wf.createSticker(new JSWorkspaceFragment.StickerCreatedCallback() {
                        @Override
                        public void onStickerCreated(final Bitmap bitmap) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    final JSPaintActivity context = JSPaintActivity.this;
                                    Class<?> destClass = UserInfo.isLoggedIn(context) ?
                                            SaveActivity.class : SignUpActivity.class;
                                    Intent intent = new Intent(getApplicationContext(), destClass);

                                    // The intent goes to saveForPrint before startActivity, so
                                    // whatever that call adds to it reaches the next activity.
                                    PrintClubUtility.saveForPrint(bitmap, priQuality, intent, context);

                                    context.startActivity(intent);
                                }
                            });
                        }
                    });
                    break;

                case 2:
                    showQuitDialog();
                    break;
            }
        }
    }

    @Override
    public void finish() {
        // Redirects every finish() call to the quit dialog; the activity only closes through
        // request 0.
        showQuitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paint_
        );

        // Registers this activity so palettes attach to its window; this also clears any palette
        // state from an earlier activity.
        JSPaintPaletteManager.getInstance().setActivity(this);

        PackageManager pm = getPackageManager();
        ActivityInfo info = null;

        try {
            // GET_META_DATA is what makes info.metaData available for the lookup below.
            info = pm.getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Bundle.getInt yields 0 when PRI_QUALITY is absent.
        priQuality = info.metaData.getInt("PRI_QUALITY");

        View goNextView = findViewById(R.id.target_done);
        goNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveDialog();
            }
        });

    }
}
