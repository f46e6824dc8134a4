package com.zenlalio.cocoprin.function.take.palette;

/**
 * Exposes the chosen frame to callers outside the palette.
 */
public interface IPriFrameManifester {
    /**
     * @return the ratio of the current frame
     */
    public abstract int[] getRatio();

    /**
     * @return current frame name
     */
    public abstract String getCurrentItemName();
}
