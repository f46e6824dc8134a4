/*
 * Lays down a trail of stamps along a drag. Each time the finger is more than stepDistance from
 * the last anchor, the next stamp image is scaled, rotated and coloured, then drawn into a layer
 * bitmap centred on that anchor. The anchor then moves to the finger. Scale and placement can
 * alternate between odd and even stamps and carry random jitter. Lengths are converted by
 * getScaledValue in initTouchState, and the canvas is created on the first touch down.
 */
package com.zenlalio.cocoprin.function.paint.tools.stamps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.zenlalio.cocoprin.Global;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.function.paint.tools.Rules.SoundEffectRule;
import com.zenlalio.cocoprin.util.math.Axis;
import com.zenlalio.cocoprin.util.math.VectorF;

public class RollingStamp extends StampToolAbstract {
    private Rules.ScaleRule scaleRule;
    private Rules.TransRule transRule;

    private float baseSize;
    private float scaleJitter;
    private float stepDistance;
    private float transJitter;

    private float alternateScale;
    private float alternateOffset;

    private Canvas canvas;

    public RollingStamp(DrawingView view) {
        super(view);
        position = new VectorF(0, 0);
        scaleRule = Enum.valueOf(Rules.ScaleRule.class, getUpperCaseString(R.string.rolling_defaultScaleRule));
        baseSize = getFloatResource(R.dimen.rolling_baseSize);
        scaleJitter = getFloatResource(R.dimen.rolling_scaleJitter);

        transRule = Enum.valueOf(Rules.TransRule.class, getUpperCaseString(R.string.rolling_defaultTransRule));
        stepDistance = getFloatResource(R.dimen.rolling_stepDistance);
        transJitter = getFloatResource(R.dimen.rolling_scaleJitter);

        alternateScale = getFloatResource(R.dimen.rolling_alternateScale);
        alternateOffset = getFloatResource(R.dimen.rolling_alternateOffset);

        setSoundEffectRule(Enum.valueOf(SoundEffectRule.class, getUpperCaseString(R.string.rules_defaultSoundEffectRule)));
        registerSounds(new int[]{R.raw.jump});
    }

    private Bitmap scaleBitmap(Bitmap bitmap) {
        Matrix scaleMatrix = new Matrix();
        // Scale is baseSize over the image width. For example, baseSize 60 and a 120-px wide image
        // give 0.5.
        VectorF scaleRatio = VectorF.ofScalar(baseSize).divide(bitmap.getWidth());
        switch (scaleRule) {
            case ALTERNATE:
                // Under ALTERNATE, stamps with an odd stampIndex are further scaled by
                // alternateScale.
                if (stampIndex % 2 == 1) {
                    scaleRatio = scaleRatio.scale(alternateScale);
                }
                break;
        }
        // The smallKana flag applies to one stamp only: it shrinks that stamp to two thirds and is
        // then cleared.
        if (smallKana) {
            scaleRatio = scaleRatio.scale(2f / 3f);
            smallKana = false;
        }
        if (scaleJitter > 0) {
            // The factor lies between 1 and 1+scaleJitter and is randomly multiplied or divided.
            // With jitter 0.5 the size therefore ranges from 1/1.5 to 1.5 times.
            float scaleFactor = 1f + scaleJitter * random.nextFloat();
            if (random.nextBoolean()) {
                scaleRatio = scaleRatio.scale(scaleFactor);
            } else {
                scaleRatio = scaleRatio.divide(scaleFactor);
            }
        }
        scaleMatrix.setScale(scaleRatio.x, scaleRatio.y);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scaleMatrix, true);
    }

    private VectorF computeOffset(Bitmap bitmap) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // Top-left corner that centres the stamp on the previous anchor.
        VectorF resultOffset = offset.subtract(new VectorF(width, height).divide(2));
        if (transRule == Rules.TransRule.ALTERNATE) {
            // shift every other stamp to the opposite side of the stroke
            VectorF transAltPattern = getTouchPoint().subtract(offset).mirror(Axis.Y_EQ_X).normalize().scale(alternateOffset);
            // An even stampIndex gives factors (-1,+1) and an odd one gives (+1,-1), so
            // consecutive stamps land on opposite sides.
            transAltPattern = new VectorF(
                    transAltPattern.x * (1 - 2 * ((stampIndex - 1) % 2)),
                    transAltPattern.y * (2 * ((stampIndex - 1) % 2) - 1)
            );
            resultOffset = resultOffset.add(transAltPattern);
        }
        if (transJitter > 0) {
            // Each axis moves randomly by up to transJitter times the stamp's width or height, in
            // either direction.
            float randomX = random.nextFloat() * transJitter * ((random.nextBoolean()) ? 1 : -1) * bitmap.getWidth();
            float randomY = transJitter * random.nextFloat() * ((random.nextBoolean()) ? 1 : -1) * bitmap.getHeight();
            resultOffset = resultOffset.add(new VectorF(randomX, randomY));
        }
        return resultOffset;
    }

    private void prepareCanvas() {
        // Built once per instance. If createBitmap throws, the exception is only printed and the
        // canvas is built on whatever bitmap then holds.
        if (canvas == null) {
            try {
                VectorF bitmapSizeVec = getBitmapSize();
                bitmap = Bitmap.createBitmap((int) bitmapSizeVec.x, (int) bitmapSizeVec.y, Bitmap.Config.ARGB_8888);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            canvas = new Canvas(bitmap);
            Log.d(null, "Bitmap for rolling-stamp is prepared.");
        }
    }

    private void stampBitmap() {
        // A null stamp skips this step with no drawing and no recycling.
        Bitmap newBitmap = nextStamp();
        if (newBitmap != null) {
            Bitmap scaledBitmap = scaleBitmap(newBitmap);
            Bitmap rotatedBitmap = rotate(scaledBitmap);
            Bitmap targetBitmap = applyColorRule(rotatedBitmap);
            VectorF offset = computeOffset(targetBitmap);
            if (canvas != null) {
                canvas.drawBitmap(targetBitmap, offset.x, offset.y, null);
            }
            // Intermediate bitmaps are recycled once drawn into the layer, because each stamp
            // creates new ones.
            scaledBitmap.recycle();
            rotatedBitmap.recycle();
            targetBitmap.recycle();
        }
    }

    public void setScaleRule(Rules.ScaleRule scaleRule) {
        this.scaleRule = scaleRule;
    }

    public void setTransRule(Rules.TransRule transRule) {
        this.transRule = transRule;
    }

    public void setBaseSize(float baseSize) {
        this.baseSize = baseSize;
    }

    public void setStepDistance(float stepDistance) {
        this.stepDistance = stepDistance;
    }

    @Override
    protected boolean initTouchState() {
        // Each call converts the stored lengths in place, applying getScaledValue to the value
        // already held.
        baseSize = getScaledValue(baseSize);
        stepDistance = getScaledValue(stepDistance);
        alternateOffset = getScaledValue(alternateOffset);
        return super.initTouchState();
    }

    @Override
    protected void onTouchDown() {
        if (bitmap == null) {
            prepareCanvas();
        }
        // The anchor starts at the finger, so the first stamp appears only after moving
        // stepDistance away.
        offset.set(getTouchPoint());
    }

    @Override
    protected void onTouchMove() {
        // With stepDistance 30, a move event 40 px from the anchor draws one stamp and resets the
        // anchor. A fast move still yields at most one stamp per event.
        if (getTouchPoint().subtract(offset).length() > stepDistance) {
            stampBitmap();
            Global.vibrateIfEnabled(getIntResource(R.integer.gentleFeedback));
            playSoundEffect();
            offset.set(getTouchPoint());
        }
    }
}
