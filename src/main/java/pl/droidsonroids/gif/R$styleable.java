/*
 * Holds attribute id arrays and the index constants that pick entries from them.
 */
package pl.droidsonroids.gif;

public final class R$styleable
{
  public static final int GifTextureView_gifSource = 0;
  public static final int GifTextureView_isOpaque = 1;
  public static final int GifView_freezesAnimation = 0;
  /**
   * Set in the static block; its two entries match indexes 0 and 1 above.
   */
  public static final int[] GifTextureView;
  public static final int[] GifView = { 2130772016 };
  
  static
  {
    GifTextureView = new int[] { 2130772014, 2130772015 };
  }
}
