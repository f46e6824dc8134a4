/*
 * Plays short sound effects through a SoundPool, keeping two registries: raw resource IDs and
 * asset file names. Each registry is stored apart from the maps of SoundPool sound IDs loaded from
 * it. release drops the pool and those maps but keeps the registries, so restoreSounds can rebuild
 * the pool and reload every registered sound. An optional Controller decides whether loading may
 * happen and sets the playback volume. The play methods return false while no pool exists.
 */
package com.zenlalio.cocoprin.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseIntArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SoundEffectPlayer {
    public interface Controller {
        boolean isEnabled();
        float getVolume();
    }
    private static final String logTag = SoundEffectPlayer.class.getSimpleName();
    private final Context context;
    private final int maxStreams;
    private final int streamType;
    private boolean loggingEnabled = true;

    /**
     * Null until a resource is registered while playable or restoreSounds runs; release sets it
     * back to null.
     */
    private SoundPool soundPool;
    /**
     * Maps resource ID to SoundPool sound ID; a missing key reads as 0, which registerResources
     * treats as not yet loaded.
     */
    private SparseIntArray soundIds;
    /**
     * Registered resource IDs, which survive release so that they can be reloaded.
     */
    private List<Integer> resourceIds;
    private List<String> assetNames;
    /**
     * Maps asset path to sound ID; loadAsset stores 0 for an asset that failed to open.
     */
    private Map<String, Integer> assetSoundIds;
    private final Random random = new Random();
    private Controller controller;


    public SoundEffectPlayer(Context context) {
        this(context, 8, AudioManager.STREAM_MUSIC);
    }

    public SoundEffectPlayer(Context context, int maxStreams, int streamType) {
        this.context = context;
        this.maxStreams = maxStreams;
        this.streamType = streamType;
    }

    /**
     * Returns 0 when the asset cannot be opened or loaded through the descriptor; the failure is
     * only logged.
     */
    private int loadAsset(String fileName, int priority) {
        int id = 0;
        try {
            AssetFileDescriptor afd = context.getAssets().openFd(fileName);
            id = soundPool.load(afd, priority);
            afd.close();
        } catch (IOException e) {
            if(loggingEnabled) Log.e(logTag, "Failed to load asset...");
        }
        return id;
    }

    /**
     * Counts registered names, not successfully loaded sounds.
     */
    private int countSounds() {
        return (resourceIds==null?0:resourceIds.size())
                + (assetNames==null?0:assetNames.size());
    }

    private boolean isPlayable() {
        // With no controller, sounds are always playable, at full volume 1.0.
        return controller==null? true : controller.isEnabled();
    }

    private float getVolume() {
        return controller==null? 1.0f : controller.getVolume();
    }

    //*********************************************************//
    //*************************  APIs  ************************//
    //*********************************************************//

    public void reset() {
        // Releasing first leaves soundPool null, which restoreSounds requires before it rebuilds
        // anything.
        release();
        restoreSounds();
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    //-------------------------
    // play
    //-------------------------

    public boolean playResource(int resId) {
        if(soundPool==null) {
            return false;
        }
        // An unregistered ID reads as sound ID 0, for which play finds no sound and returns stream
        // 0, so the method reports false.
        int sid = soundIds.get(resId);
        // (id, leftVolume, rightVolume, priority, loop, rate)
        int resultStreamId = soundPool.play(sid, getVolume(), getVolume(), 0, 0, 1.0f);
        return resultStreamId != 0;
    }

    public boolean playAsset(String assetPath) {
        if(soundPool==null) {
            return false;
        }
        // The path must have been loaded: the map returns null for an unknown path, and unboxing
        // that into int throws NullPointerException.
        int sid = assetSoundIds.get(assetPath);
        // (id, leftVolume, rightVolume, priority, loop, rate)
        int resultStreamId = soundPool.play(sid, getVolume(), getVolume(), 0, 0, 1.0f);
        return resultStreamId != 0;
    }

    //-------------------------
    // register & unregister
    //-------------------------

    public boolean registerResources(int... resIds) {
        // The first pass records IDs even when the controller is disabled, so a disabled player
        // still remembers them for a later restoreSounds.
        if(resourceIds==null) {
            resourceIds = new ArrayList<>();
        }
        // Example: on a fresh player, registering (a, b, a) adds a and b, counts the repeated a as
        // already present, and logs 2 registered.
        int already = 0;
        for(int id: resIds) {
            if(!resourceIds.contains(id)) {
                resourceIds.add(id);
            } else {
                already++;
            }
        }
        if(loggingEnabled) {
            Log.v(logTag, resIds.length - already + " SEs (from resouces)"
                    + " registered. (total:" + countSounds() + ")");
        }
        if(already != 0 && loggingEnabled) {
            Log.w(logTag, "Same SEs sent. Not registered it.");
        }

        // When disabled, the method returns false after recording the IDs but before loading them.
        if(!isPlayable()) {
            return false;
        }
        if(soundPool==null) {
            soundPool = new SoundPool(maxStreams, streamType, 0);
        }
        if(soundIds==null) {
            soundIds = new SparseIntArray();
        }
        already = 0;
        for(int id: resIds) {
            // Only IDs whose stored sound ID is still 0 are loaded, so a resource already in the
            // pool is not loaded twice.
            if(soundIds.get(id) == 0) {
                soundIds.append(id, soundPool.load(context, id, 1));
            } else {
                already++;
            }
        }
        if(loggingEnabled) {
            Log.v(logTag, resIds.length - already + " SEs (from resouces) loaded.");
        }
        // Returns true even when every ID was already loaded.
        return true;
    }

    public boolean unregisterAssets(String... assetPaths) {
        if(assetNames==null) {
            // has no assets registered
            return false;
        }
        // Each path is removed from the name list first and is then unloaded if a pool exists;
        // when unload fails, the path stays in assetSoundIds.
        int unregistered = 0;
        int unloaded = 0;
        for(String path: assetPaths) {
            // remove from sound ID lists
            if(assetNames.remove(path)) {
                unregistered++;
                // unload from SoundPool
                if(soundPool!=null && soundPool.unload(assetSoundIds.get(path))) {
                    assetSoundIds.remove(path);
                    unloaded++;
                }
            }
        }
        if(loggingEnabled) {
            Log.v(logTag, unregistered + " SEs (from assets) unregistered."
                    + " (remain:" + countSounds() + ")");
            if(unloaded>0) Log.v(logTag, unloaded + " SEs (from assets) unloaded.");
        }
        // True only if every path was registered and, when a pool exists, every one was also
        // unloaded. For example, passing two paths of which one was never registered returns
        // false.
        return unregistered == assetPaths.length && (soundPool==null || unloaded==assetPaths.length);
    }

    public void restoreSounds() {
        // Does nothing while disabled or while a pool already exists, so it only rebuilds after
        // release or before any load.
        if(!isPlayable() || soundPool!=null) {
            return;
        }
        if(countSounds() > 0) {
            // A pool is created only when at least one sound is registered.
            soundPool = new SoundPool(maxStreams, streamType, 0);
        }
        if(resourceIds!=null) {
            // Fresh maps are built so that no sound ID from a released pool is looked up again.
            soundIds = new SparseIntArray();
            for(Integer id: resourceIds) {
                soundIds.append(id, soundPool.load(context, id, 1));
            }
        }
        if(assetNames!=null) {
            assetSoundIds = new HashMap<>();
            for(String name: assetNames) {
                assetSoundIds.put(name, loadAsset(name, 1));
            }
        }
        if(countSounds()>0 && loggingEnabled) {
            Log.v(logTag, "All(" + countSounds() + ") SEs restored.");
        }
    }

    public boolean unregisterResources(int... resIds) {
        if(resourceIds==null) {
            // has no resources registered
            return false;
        }
        int unregistered = 0;
        int unloaded = 0;
        for(int id: resIds) {
            // The cast to Integer selects List.remove(Object), which removes the value;
            // remove(int) would remove by index instead.
            if(resourceIds.remove((Integer) id)) {
                unregistered++;
                if(soundPool!=null && soundPool.unload(soundIds.get(id))) {
                    soundIds.delete(id);
                    unloaded++;
                }
            }
        }
        if(loggingEnabled) {
            Log.v(logTag, unregistered + " SEs (from resources) unregistered."
                    + " (remain:" + countSounds() + ")");
            if(unloaded > 0) Log.v(logTag, unloaded + " SEs (from resources) unloaded.");
        }
        return unregistered == resIds.length && (soundPool==null || unloaded==resIds.length);
    }

    public int selectRandomResource(int... resIds) {
        // Returns 0 when given no choices. Otherwise it picks one ID uniformly, registers it
        // (loading it if playable) and returns it without playing it.
        if(resIds.length == 0) {
            return 0;
        } else {
            int resId = resIds[random.nextInt(resIds.length)];
            registerResources(resId);
            return resId;
        }
    }

    //-------------------------
    // clean up & flags
    //-------------------------

    public void release() {
        // Only the pool and its ID maps are dropped; resourceIds and assetNames remain for
        // restoreSounds.
        if(soundPool!=null) {
            soundPool.release();
            soundPool = null;
            soundIds = null;
            assetSoundIds = null;
            if(loggingEnabled) Log.v(logTag, "All SEs released.");
        }
    }

    public void disableLogging() {
        loggingEnabled = false;
    }

    //*********************************************************//
    //**************************  API  ************************//
    //*********************************************************//

    public boolean playRandomResource(int... resIds) {
        // Unlike selectRandomResource, this does not register the pick, so the chosen sound plays
        // only if it was loaded earlier.
        if(resIds.length == 0) {
            return false;
        } else {
            int resId = resIds[random.nextInt(resIds.length)];
            return playResource(resId);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the pool if the object is garbage-collected without a prior release.
        if(soundPool!=null) soundPool.release();
        super.finalize();
    }
}
