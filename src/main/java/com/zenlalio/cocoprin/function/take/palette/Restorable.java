package com.zenlalio.cocoprin.function.take.palette;

import android.content.Intent;

/**
 * Objects that write their state into an intent for later restoration.
 */
public interface Restorable {
    /**
     * Writes the current state into the given intent.
     */
    public abstract void saveState(Intent restoration);
}
