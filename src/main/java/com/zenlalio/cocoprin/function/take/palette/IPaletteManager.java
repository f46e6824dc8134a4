package com.zenlalio.cocoprin.function.take.palette;

/**
 * A palette panel that slides in and out, with one transition at a time.
 */
public interface IPaletteManager {

    /**
     * Opens the palette.
     * @return false if the palette is already shown or animating
     */
    public abstract boolean show();


    /**
     * Closes the palette.
     * @return false if the palette is not shown or is animating
     */
    public abstract boolean hide();

    /**
     * @return whether the palette is currently shown
     */
    public abstract boolean isShown();
}
