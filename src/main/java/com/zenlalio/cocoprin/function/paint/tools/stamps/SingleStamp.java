/*
 * Places one stamp per gesture. Touch down takes the next stamp image and applies the colour rule.
 * Each move rebuilds the layer bitmap by scaling and rotating that image, with the size following
 * the drag distance unless a fixed maxSize is set. With autoOffset the anchor eases toward the
 * finger; otherwise the stamp stays centred where the touch began. With followPath, moving well
 * away from the start after a few events freezes the stamp for the rest of the gesture. Touch up
 * gives feedback and recycles the source and scaled images.
 */
package com.zenlalio.cocoprin.function.paint.tools.stamps;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.zenlalio.cocoprin.Global;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.function.paint.tools.Rules.SoundEffectRule;
import com.zenlalio.cocoprin.util.math.VectorF;

public class SingleStamp extends StampToolAbstract {

    private Bitmap sourceBitmap;
    private Bitmap scaledBitmap;

    private float maxSize;
    private boolean flipped = false;
    private boolean autoOffset;
    private boolean followPath = false;

    /**
     * Static, so it is shared by every SingleStamp instance, including subclasses.
     */
    private static int trailCount = 0;
    private VectorF anchorPoint = new VectorF();

    public SingleStamp(DrawingView view) {
        super(view);
        autoOffset = getBooleanResource(R.bool.autoOffset);
        maxSize = 0;

        setSoundEffectRule(Enum.valueOf(SoundEffectRule.class, getUpperCaseString(R.string.rules_defaultSoundEffectRule)));
        registerSounds(new int[]{R.raw.plain});
    }

    private Bitmap scaleBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        if (flipped) {
            matrix.preScale(-1, 1);
        }
        // With a fixed maxSize, an unrecycled scaled bitmap is reused as is, so flipping changes
        // only take effect after touch up recycles it. The longest side becomes maxSize: with
        // maxSize 200, a 400×100 image scales by 0.5.
        if (maxSize > 0) {
            if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                return scaledBitmap;
            }
            float preferLimit = Math.max(bitmap.getWidth(), bitmap.getHeight());
            float scale = maxSize / preferLimit;
            matrix.postScale(scale, scale);
        } else {
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
            }
            float preferLimit = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // size follows the drag distance, clamped between the configured bounds
            float scaleSource = offset.subtract(getTouchPoint()).divide(preferLimit).scale(2).length();
            // The scale is clamped between the minimum and maximum dimensions, each divided by the
            // longest side.
            float scale = Math.max(
                    getScaledValue(getFloatResource(R.dimen.singleStampMin)) / preferLimit,
                    Math.min(scaleSource, getScaledValue(getFloatResource(R.dimen.singleStampMax)) / preferLimit)
            );
            matrix.postScale(scale, scale);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private VectorF computeOffset(Bitmap bitmap) {
        if (bitmap == null) {
            return offset;
        }
        // With autoOffset the stamp centres on the finger; otherwise it centres on the anchor
        // where the touch began.
        VectorF touchPoint = autoOffset ? getTouchPoint() : offset;
        return touchPoint.subtract(new VectorF(bitmap.getWidth(), bitmap.getHeight()).divide(2));
    }

    private void prepareBitmap() {
        if (sourceBitmap != null) {
            scaledBitmap = scaleBitmap(sourceBitmap);
            // The previous layer bitmap is recycled before it is replaced.
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = rotate(scaledBitmap);
            position = computeOffset(bitmap);
        }
    }

    private void adjustPosition() {
        float fix = getIntResource(R.integer.singleStampLocationFix);
        // move the anchor a fraction of the way towards the touch point
        offset.set(offset.scale((fix - 1) / fix).add(getTouchPoint().scale(1 / fix)));
    }

    public void setAutoOffset(boolean autoOffset) {
        this.autoOffset = autoOffset;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public void setMaxSize(float size) {
        maxSize = size;
    }

    public void setFollowPath(boolean follow) {
        followPath = follow;
    }

    @Override
    protected boolean initTouchState() {
        // Converts maxSize in place on each call, so a zero maxSize stays zero and keeps
        // drag-based sizing.
        maxSize = getScaledValue(maxSize);
        return super.initTouchState();
    }

    @Override
    protected void onTouchDown() {
        Bitmap newBitmap = nextStamp();
        if (newBitmap != null) {
            sourceBitmap = applyColorRule(newBitmap);
            offset.set(getTouchPoint());
            prepareBitmap();
            if (followPath) {
                anchorPoint = getTouchPoint();
                trailCount = 0;
            }
        }
    }

    @Override
    protected void onTouchMove() {
        if (followPath) {
            if (anchorPoint == null) {
                return;
            }
            float displacement = getTouchPoint().subtract(anchorPoint).lengthSquared();
            // Once more than two moves have been counted, leaving a 50-px radius of the start
            // (compared squared as 2500) nulls the anchor. Later moves then return early until the
            // next touch down.
            if (displacement > 50 * 50 && trailCount > 2) {
                anchorPoint = null;
                return;
            }
            trailCount ++;
        }
        prepareBitmap();
        if (autoOffset) {
            adjustPosition();
        }
    }

    @Override
    protected void onTouchUp() {
        // Only the source and scaled images are freed here; the rotated layer bitmap stays for
        // drawing.
        super.onTouchUp();
        Global.vibrateIfEnabled(getIntResource(R.integer.longTapFeedback));
        playSoundEffect();
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        if (scaledBitmap != null) {
            scaledBitmap.recycle();
        }
    }
}
