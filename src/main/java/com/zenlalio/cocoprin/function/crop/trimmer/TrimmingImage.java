package com.zenlalio.cocoprin.function.crop.trimmer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;

/**
 * Trimming image view.
 */
public class TrimmingImage extends View {

    private static final String TAG = TrimmingImage.class.getSimpleName();

    private final Matrix matrix = new Matrix();

    /**
     * Sampled image picked up from a storage.
     */
    Bitmap bitmap;

    /**
     * Address of original image picked up from a storage.
     */
    Uri imageUri;

    /**
     * Callback when creation of a sampled bitmap is finished.
     */
    OnDecodeSampleImageCompletedListener decodeListener;

    /**
     * Width of source image.
     */
    int originalWidth;

    public TrimmingImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public TrimmingImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TrimmingImage(Context context) {
        super(context);
        init(context);
    }

    /**
     * Initialize TrimmingImage.
     */
    private void init(Context context) {
        // nop
    }

    /**
     * Crop current actual bitmap according to given area.
     *
     * @param area    Area for trimming.
     * @param maxSize Wanted size of cropped image.
     * @return Cropped bitmap. The uncropped region or null if cropping fails.
     */
    @Deprecated
    public Bitmap crop(Area area, int maxSize) {
        // Area is in view pixels, and this ratio maps it to original-image pixels. For example, a
        // 4000 px wide source shown 1000 px wide gives zoom 4.
        return decodeAndCrop(area, (float) originalWidth / getWidth(), maxSize, 1.0f);
    }

    /**
     * Crop area from original and return new bitmap through listener.
     */
    public void cropAsync(final Area area, final int maxSize,
                          final OnCropCompletedListener listener) {
        // Cropping runs on a new thread, so the listener is called on that thread, not on the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = crop(area, maxSize);
                listener.onCropCompleted(bitmap);
            }
        }).start();
    }

    /**
     * Decode and crop specific region from original bitmap.
     *
     * @param area     Crop area, base of region.
     * @param zoom     Zoom for base region.
     * @param maxSize  Limit of long edge of output bitmap.
     * @param insetPer Inset percent params. e.g.) when you want to lose 5% of each side length, 0.95f.
     * @return Cropped bitmap. The uncropped region or null if cropping fails.
     */
    private Bitmap decodeAndCrop(Area area, float zoom, int maxSize, float insetPer) {
        // baseRect is the unrotated area in original pixels. cropRect is the axis-aligned box
        // around it after rotation, and it is the region that gets decoded.
        final RectF baseRect = Util.scaleRect(area.getRect(), zoom);
        final RectF cropRect = Util.shrinkRect(Util.rotateRect(baseRect, area.angle), insetPer);

        Bitmap result;
        Bitmap region = null;

        try {
            // This is only a bounds pass; the sample size loop below reads the ops.outWidth and
            // ops.outHeight set here.
            InputStream boundsStream = getContext().getContentResolver().openInputStream(imageUri);
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(boundsStream, true);
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inJustDecodeBounds = true;
            decoder.decodeRegion(Util.toRect(cropRect), ops);
            decoder.recycle();
            boundsStream.close();

            ops.inSampleSize = 1;
            // Doubles inSampleSize until both sides are at most twice maxSize. For example, a 5000
            // px wide region with maxSize 1000 gives 4, which decodes 1250 px wide.
            while (ops.outWidth / ops.inSampleSize > 2 * maxSize
                    || ops.outHeight / ops.inSampleSize > 2 * maxSize) {
                ops.inSampleSize *= 2;
            }

            // The first stream is already closed, so the image is opened again for the pixel
            // decode.
            InputStream is = getContext().getContentResolver().openInputStream(imageUri);
            decoder = BitmapRegionDecoder.newInstance(is, true);
            ops.inJustDecodeBounds = false;
            region = decoder.decodeRegion(Util.toRect(cropRect), ops);
            decoder.recycle();
            is.close();

            int cropWidth, cropHeight;
            // The output's long edge is maxSize and its short edge keeps the area's aspect. For
            // example, a 300x200 area with maxSize 900 gives 900x600.
            if (area.width >= area.height) {
                cropWidth = maxSize;
                cropHeight = (int) (maxSize * area.height / area.width);
            } else {
                cropWidth = (int) (maxSize * area.width / area.height);
                cropHeight = maxSize;
            }
            result = Bitmap.createBitmap(
                    cropWidth, cropHeight,
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(result);

            Matrix matrix = new Matrix();
            // This is the unrotated area in the sampled region's pixels, so scale maps its width
            // onto the output width.
            RectF sampledCropRect = Util.shrinkRect(Util.scaleRect(baseRect, 1f / ops.inSampleSize), insetPer);
            float scale = (float) result.getWidth() / sampledCropRect.width();
            // The order of these steps matters. The region is scaled about its own centre, then
            // that centre is moved onto the output centre, then the result is rotated by the
            // negated angle so the area comes out straight.
            matrix.postScale(scale, scale,
                    region.getWidth() / 2, region.getHeight() / 2);
            matrix.postTranslate(
                    (result.getWidth() - region.getWidth()) / 2,
                    (result.getHeight() - region.getHeight()) / 2
            );
            matrix.postRotate(-area.getAngleDegrees(),
                    result.getWidth() / 2, result.getHeight() / 2);
            canvas.drawBitmap(region, matrix, null);

            region.recycle();
        } catch (IOException e) {
            e.printStackTrace();
            // Fall back to the decoded region (null if decoding did not finish)
            result = region;
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Oops, try to crop image again...");
            // An IllegalArgumentException, such as for a region reaching outside the image,
            // retries with insetPer 0.01 lower, so the crop box shrinks a little on each attempt.
            // At 0.5 the box is empty, so it falls back to the decoded region (null if decoding did
            // not finish) instead.
            result = insetPer > 0.5f ? decodeAndCrop(area, zoom, maxSize, insetPer - 0.01f) : region;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.e(TAG, "Bad!! OutOfMemoryError occurred!!");
            // Fall back to the decoded region (null if decoding did not finish)
            result = region;
        }

        Log.i(TAG + " (cropped area)", area.toString());
        return result;
    }

    /**
     * Draw cropped image in the area.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            Log.w(TAG, "image not prepared. set with a method, #setImage!");
        } else {
            matrix.reset();

            float scaleX = (float) getWidth() / bitmap.getWidth();
            float scaleY = (float) getHeight() / bitmap.getHeight();
            // The smaller scale fits the whole bitmap inside the view, drawn from the top-left.
            // For example, a 2000x1000 bitmap in a 1000x1000 view is scaled by 0.5.
            if (scaleX <= scaleY) {
                matrix.setScale(scaleX, scaleX);
            } else {
                matrix.setScale(scaleY, scaleY);
            }
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "view size changed: (" + oldw + ", " + oldh + ") -> (" + w + ", " + h + ")");
    }

    /**
     * Set image to be cropped.
     *
     * @param source Image address in a storage.
     */
    public void setImage(Uri source) {
        if (source == null) {
            Log.e(TAG, "#setImage called with illegal argument (null)");
            return;
        } else if (getWidth() == 0 || getHeight() == 0) {
            Log.e(TAG, "has not had area yet. (width or height is 0)");
            return;
        } else if (source.equals(imageUri)) {
            Log.w(TAG, "#setImage called with same argument again.");
            return;
        }
        // This is set before decoding starts, so a repeat call with the same URI while decoding is
        // still running is also ignored.
        this.imageUri = source;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    decodeSampled(source);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Forgotten, so a later call with the same uri decodes it again.
                    imageUri = null;
                    return;
                }

                // Invalidation and layout changes are posted to the UI thread, and dropped once the
                // view is detached. decodeListener must be set by the time decoding completes.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped when no bitmap has been decoded.
                        if (bitmap != null) {
                            invalidate();
                            fitLayoutToAspect(bitmap.getWidth(), bitmap.getHeight());
                            decodeListener.onDecodeSampleImageCompleted(imageUri);
                        }
                    }
                });
            }

            private void decodeSampled(Uri source) throws IOException {
                BitmapFactory.Options ops = new BitmapFactory.Options();
                ops.inJustDecodeBounds = true;
                InputStream is = getContext().getContentResolver().openInputStream(source);
                BitmapFactory.decodeStream(is, null, ops);
                is.close();
                // Kept so crop can map view coordinates back to the original image.
                originalWidth = ops.outWidth;

                ops.inSampleSize = 1;
                // Picks a power-of-two sample so the bitmap fits the view. For example, 4000x3000
                // in a 1080x1500 view gives 4, which decodes 1000x750.
                while (ops.outWidth / ops.inSampleSize > getWidth()
                        || ops.outHeight / ops.inSampleSize > getHeight()) {
                    ops.inSampleSize *= 2;
                }

                ops.inJustDecodeBounds = false;
                is = getContext().getContentResolver().openInputStream(source);
                bitmap = BitmapFactory.decodeStream(is, null, ops);
                is.close();
            }
        }).start();
    }

    /**
     * Set listener used after creating sampled image.
     */
    public void setOnDecodeSampleImageCompletedListener(OnDecodeSampleImageCompletedListener l) {
        this.decodeListener = l;
    }

    /**
     * Adjust view size to aspect ratio of a bitmap.
     *
     * @param bmWidth  Width of decoded bitmap
     * @param bmHeight Height of decoded bitmap
     */
    private void fitLayoutToAspect(int bmWidth, int bmHeight) {
        if (getWidth() == 0 || getHeight() == 0) {
            Log.e(TAG, "has not had area yet. (width or height is 0)");
            return;
        }
        float layoutAspect = (float) getWidth() / getHeight();
        float bmAspect = (float) bmWidth / bmHeight;
        ViewGroup.LayoutParams lp = getLayoutParams();
        // A bitmap relatively wider than the view keeps the view width and reduces the height;
        // otherwise the height is kept. For example, a 1000x1000 view showing a 2:1 bitmap becomes
        // 1000x500.
        if (layoutAspect < bmAspect) {
            lp.width = getWidth();
            lp.height = (int) (((float) getWidth()) / bmAspect);
        } else {
            lp.width = (int) (getHeight() * bmAspect);
            lp.height = getHeight();
        }
        setLayoutParams(lp);
    }

    public interface OnCropCompletedListener {
        /**
         * When cropping completed.
         *
         * @param b cropped image.
         */
        void onCropCompleted(Bitmap b);
    }

    public interface OnDecodeSampleImageCompletedListener {
        /**
         * When creation of sampled image completed.
         */
        void onDecodeSampleImageCompleted(Uri imageUri);
    }
}
