/*
 * Lets callers check whether slow background setup has finished.
 */
package com.zenlalio.cocoprin.function.take.palette;

public interface IHeavyInit {
    public abstract boolean isInitialized();
}
