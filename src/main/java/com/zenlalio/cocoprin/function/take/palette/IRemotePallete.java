package com.zenlalio.cocoprin.function.take.palette;

/**
 * Lets swipes outside the palette step through frames without opening it.
 */
public interface IRemotePallete {
    /**
     * Switches to the previous frame.
     */
    public abstract void showPrevious();

    /**
     * Switches to the next frame.
     */
    public abstract void showNext();
}
