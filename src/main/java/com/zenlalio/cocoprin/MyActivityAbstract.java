/*
 * Base activity that every screen extends to share a portrait, title-less window,
 * preference-driven effect and voice sounds, looping background music and navigation. Music
 * follows the lifecycle: it is paused in onPause, resumed on window focus, released in onStop and
 * rebuilt in onStart from the remembered resource id. A static shared player can carry a playing
 * track into the next activity until that one resumes or stops. Screens are started with request
 * code 9999, so the caller finishes itself once the started screen returns. A static exit flag
 * makes restarted activities finish, and TopActivity's onDestroy then kills the process.
 */
package com.zenlalio.cocoprin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;

import com.zenlalio.cocoprin.fragments.DialogFragmentListener;
import com.zenlalio.cocoprin.fragments.MyDialogFragment;
import com.zenlalio.cocoprin.function.config.ConfigActivity;
import com.zenlalio.cocoprin.function.index.TopActivity;
import com.zenlalio.cocoprin.function.take.TakePriActivity;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;
import com.zenlalio.cocoprin.function.web.WebContentsActivity;
import com.zenlalio.cocoprin.monetize.MyCAR;
import com.zenlalio.cocoprin.util.SoundEffectPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class MyActivityAbstract extends FragmentActivity {

    /**
     * Player handed over by keepBgmForNextActivity. It is static so it outlives the activity that
     * started it, and it is stopped by the next onResume or onStop that finds it playing.
     */
    private static MediaPlayer sharedBgmPlayer = null;
    /**
     * Static so every activity in the process sees it; only finishAndExit sets it, and nothing
     * clears it.
     */
    private static boolean exitRequested = false;
    /**
     * Resource id of the last track requested through playBgm, recorded even when music is
     * disabled. A value of 0 means none, and onStart and restartBgm then rebuild nothing.
     */
    private int bgmResId;

    public SoundEffectPlayer effectPlayer;

    private String tag;
    SharedPreferences preferences;
    MediaPlayer bgmPlayer;

    public SoundEffectPlayer voicePlayer;

    /**
     * Enables or disables all child sound effects of {@code target} View
     * recursively.
     */
    protected static void setSoundEffectsEnabledRecursive(
            View target,
            boolean enabled
    ) {
        // Depth-first: the view itself, then each child subtree in order.
        target.setSoundEffectsEnabled(enabled);

        if (target instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) target;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setSoundEffectsEnabledRecursive(vg.getChildAt(i), enabled);
            }
        }
    }


    /**
     * コンテントビューをフォーカス可能にし、フォーカスを要求する。
     */
    private void focusContent() {
        // Called after every setContentView override so the new layout takes focus; nothing
        // happens when no content view exists.
        final View content = this.findViewById(android.R.id.content);
        if (content != null) {
            content.setFocusable(true);
            content.setFocusableInTouchMode(true);
            content.requestFocus();
        }
    }

    private final void initSoundPlayers() {
        effectPlayer = new SoundEffectPlayer(this);
        effectPlayer.disableLogging();
        // Both controllers read preferences on every query, so a changed setting applies
        // immediately. A missing key counts as enabled, and volume is fixed at full. preferences
        // is assigned in onCreate before this runs.
        effectPlayer.setController(new SoundEffectPlayer.Controller() {
            @Override
            public boolean isEnabled() {
                return preferences.getBoolean(
                        getString(R.string.preference_key__effect_sound_enabled), true);
            }
            @Override
            public float getVolume() {
                return 1f;
            }
        });
        voicePlayer = new SoundEffectPlayer(this);
        voicePlayer.disableLogging();
        voicePlayer.setController(new SoundEffectPlayer.Controller() {
            @Override
            public boolean isEnabled() {
                return preferences.getBoolean(
                        getString(R.string.preference_key__voice_enabled), true);
            }
            @Override
            public float getVolume() {
                return 1f;
            }
        });
    }

    /**
     * 引数{@code view}の中にある{@code klazz}を継承してる
     * {@link View}のリストを戻します。
     */
    public final List<View> findChildrenOfType(
            View view,
            Class<? extends View> klazz
    ) {
        // Pre-order walk: the view itself is added first when it matches, then the matches from
        // each child subtree. A matching root with two matching children yields three entries,
        // root first.
        List<View> children = new ArrayList<View>();

        if (klazz.isInstance(view)) {
            children.add(view);
        }

        if (view instanceof ViewGroup) {
            ViewGroup units = (ViewGroup) view;
            for (int i = 0; i < units.getChildCount(); i++) {
                children.addAll(findChildrenOfType(units.getChildAt(i), klazz));
            }
        }

        return children;
    }

    /**
     * バックグランドミュージックを再生
     */
    protected boolean playBgm(int resId) {
        // Stored before the preference check so onStart and restartBgm can retry once music is
        // turned back on.
        this.bgmResId = resId;

        boolean bgmEnabled = preferences.getBoolean(
                getString(R.string.preference_key__bgm_enabled), true);
        if (!bgmEnabled) {
            return false;
        }

        // リソースを準備
        AssetFileDescriptor afd = getResources().openRawResourceFd(resId);
        if (afd == null) {
            return false;
        }

        // MediaPlayerを再生
        try {
            bgmPlayer = new MediaPlayer();
            bgmPlayer.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength()
            );

            // Closed once setDataSource has returned, since the player needs no further access to
            // this descriptor.
            afd.close();

            // ストリームタイプ指定
            bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // 自動ループON
            bgmPlayer.setLooping(true);

            // Playback starts when the player reports it is prepared. startBgm on window focus
            // also starts it if it is not already playing.
            bgmPlayer.setOnPreparedListener(new OnPreparedListener(){
                @Override
                public void onPrepared(MediaPlayer mp) {
                    bgmPlayer.start();
                }
            });

            // prepare() is synchronous, so a failure surfaces here as one of the caught exceptions
            // and the method returns false.
            bgmPlayer.prepare();

        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Releases and drops only this activity's own player; a player already moved to
     * sharedBgmPlayer is untouched.
     */
    protected void releaseBgm() {
        if (bgmPlayer != null) {
            bgmPlayer.release();
            bgmPlayer = null;
            Log.d(tag, "BGM resource was released.");
        }
    }

    /**
     * Rebuilds the player from the remembered id, which picks up a changed preference. Returns
     * false when no track was ever requested, music is disabled or preparation fails.
     */
    public boolean restartBgm() {
        releaseBgm();
        if (bgmResId != 0 && playBgm(bgmResId)) {
            startBgm();
            return true;
        }
        return false;
    }

    public void keepBgmForNextActivity() {
        Log.d(tag, "Continue playing current BGM till to start playing another BGM.");

        MediaPlayer mp = bgmPlayer;
        // Only a playing player is handed over. Moving it to the static slot and clearing
        // bgmPlayer keeps this activity's onPause and onStop from pausing or releasing it.
        if (mp != null && mp.isPlaying()) {
            sharedBgmPlayer = bgmPlayer;
            bgmPlayer = null;
        }
    }


    public SoundEffectPlayer getEffectPlayer() {
    	return effectPlayer;
    }

    public SoundEffectPlayer getVoicePlayer() {
    	return voicePlayer;
    }

    @Override
    public void finish() {
        super.finish();
        Log.d(tag, "finish");
    }

    /**
     * 呼び出し時、強制的に起動しているアクティビティの数だけ繰り返しバックキーを押したのと同じ、且つその後アプリを完全に終了します。
     */
    public final void finishAndExit() {
        // Calls Activity.finish directly, so the finish override's log line is skipped. The static
        // flag then makes activities below finish as they restart, unwinding toward TopActivity.
        exitRequested = true;
        super.finish();
    }

    //--- onClick ---//

    // Activity -- onClick (button & system button) -------------------------//

    public void guideToConfig(View v) {
        // Each guide method skips the launch when the current screen is already the target. Each
        // uses request 9999, so this activity finishes once the target returns.
        if (!(this instanceof ConfigActivity)) {
        	startActivityForResult(new Intent(getApplicationContext(),
        			ConfigActivity.class), 9999);
        }
    }

    public void guideToNote(View v) {
        // Inside WebContentsActivity the page is swapped in the existing WebView with id
        // rootContent instead of stacking another web screen.
        if (this instanceof WebContentsActivity) {
            ((WebView) findViewById(R.id.rootContent)).loadUrl(
                    CoCoprinURL.notesUrl());
        } else {
        	startActivityForResult(new Intent(getApplicationContext(),
                    WebContentsActivity.class)
                    .putExtra("url", CoCoprinURL.notesUrl()), 9999);
        }
    }

    public void guideToShop(View v) {
        if (this instanceof WebContentsActivity) {
            ((WebView) findViewById(R.id.rootContent)).loadUrl(
                    CoCoprinURL.shopUrl());
        } else {
            startActivityForResult(new Intent(getApplicationContext(),
                            WebContentsActivity.class)
                            .putExtra("url", CoCoprinURL.shopUrl()),
                    9999);
        }
    }

    public void guideToTakePri(View v) {
        if (!(this instanceof TakePriActivity)) {
            startActivityForResult(new Intent(getApplicationContext(),
                            TakePriActivity.class),
                    9999);
        }
    }

    public void guideToTop(View v) {
        if (!(this instanceof TopActivity)) {
            startActivityForResult(new Intent(getApplicationContext(),
                            TopActivity.class),
                    9999);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            // Any result from a screen started with this code, including a cancel, finishes this
            // activity too, so returning from a target screen also leaves this one.
            case 9999:
                super.finish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    //--- コンフィグや連絡などの移動関係以外--//

    public void onBackPressed(View v) {
        // Lets a layout bind a button's onClick to the normal back behaviour.
        onBackPressed();
    }


    //----activity life cycle----//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Per-class log tag, for example "TopActivity" for the top screen.
        tag = getClass().getSimpleName();
        Log.d(tag, "onCreate");

        // The setup below runs before subclasses call setContentView, which requestWindowFeature
        // needs, because Android rejects it once content is set.
        preferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        // タイトルバーを非表示にする
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 縦画面を指定する
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Set the volume controls to control the media stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start to initialize objects which can be available during the
        // lifetime of the application.
        // NOTE: Global.getContext() can be used after initialized.
        Global.init(getApplicationContext());

        initSoundPlayers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(tag, "onDestroy");

        // The process is killed only when the screen being destroyed is TopActivity, the screen
        // other activities unwind toward after finishAndExit.
        if (exitRequested && this instanceof TopActivity) {
            Process.killProcess(Process.myPid());
        }
    }

    public void onHomePressed(View v) {
        MyDialogFragment.newInstance()
                .setMessage(R.string.msg__exit).setListener(0, new DialogFragmentListener() {
            @Override
            public void onDialogResult(int requestCode, int resultCode) {
                // When the exit dialog reports result code 2, TopActivity is brought forward with
                // CLEAR_TOP, finishing the screens above it. Request 9999 also finishes this
                // activity when Top returns.
                if (resultCode == 2) {

                    // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP:
                    //      TopActivityがStackにあれば、その上のActivity群は終了される
                    Intent top = new Intent(getApplicationContext(),
                            TopActivity.class)
                            .setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(top, 9999);
                }
            }
        }).show(getSupportFragmentManager());

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(tag, "onPause");

        // Only paused here, so onWindowFocusChanged can resume it; onStop releases it fully.
        if (bgmPlayer != null && bgmPlayer.isPlaying()) {
            bgmPlayer.pause();
        }

        // Sound players are released on every pause and reloaded by restoreSounds when focus
        // returns.
        effectPlayer.release();
        voicePlayer.release();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(tag, "onRestart");

        // Set by finishAndExit in another activity, so an activity coming back into view finishes
        // at once instead of showing.
        if (exitRequested) {
            super.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(tag, "onResume");

        // A handed-over player that is still playing is stopped and released once this activity is
        // in the foreground.
        if (sharedBgmPlayer != null && sharedBgmPlayer.isPlaying()) {
            sharedBgmPlayer.stop();
            sharedBgmPlayer.release();
            sharedBgmPlayer = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(tag, "onStart");

        View target = findViewById(android.R.id.content);
        // System click sounds are turned off for every view under the content root on each start.
        setSoundEffectsEnabledRecursive(target, false);

        // onStop released the player, so it is rebuilt from the remembered id and starts itself
        // once prepared.
        if (bgmPlayer == null && bgmResId != 0) {
            playBgm(bgmResId);
            Log.d(tag, "BGM player was re-created.");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(tag, "onStop");

        releaseBgm();

        // Same handover cleanup as in onResume, covering an activity that stops without having
        // resumed.
        if (sharedBgmPlayer != null && sharedBgmPlayer.isPlaying()) {
            sharedBgmPlayer.stop();
            sharedBgmPlayer.release();
            sharedBgmPlayer = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Regaining focus resumes paused music and reloads the sounds released in onPause.
            startBgm();
            effectPlayer.restoreSounds();
            voicePlayer.restoreSounds();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        focusContent();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        focusContent();
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        focusContent();
    }

    public void showCarOfferWall(View v) {
        MyCAR.showOfferWall(this);
    }

    protected void startBgm() {
        // Does nothing without a player or when it is already playing.
        if (bgmPlayer != null && !bgmPlayer.isPlaying()) {
            bgmPlayer.start();
        }
    }
}
