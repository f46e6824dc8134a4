/*
 * Turns a photo file into a processed PNG on the GPU. processImage decodes inputFile, detects up
 * to five faces once and caches them, and can reshape each face's eyes. It then applies a tone
 * curve or a gamma filter and writes the result to outputFile. The setters only store settings, so
 * setFirstParam (curve) and setSecondParam (eye effect) must be called before processImage to take
 * effect. The nested Face class holds the eye geometry and does all per-eye cropping, filtering,
 * alpha masking and pasting back into the shared working bitmap, while the cached detection result
 * is reported through isReady and getPriIndex.
 */
package com.zenlalio.cocoprin.function.paint.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.util.Log;

import com.zenlalio.cocoprin.util.MyBitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSphereRefractionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

public class PriGenPoweredByGPUImage implements PhotoProcessable {
    private static final String TAG = PriGenPoweredByGPUImage.class.getSimpleName();

    /**
     * getFirstOutput and getSecondOutput return these two files unchanged; inputFile is only read,
     * and outputFile is overwritten with PNG data by processImage.
     */
    private final File inputFile;
    private final File outputFile;

    /**
     * Eye geometry of one detected face, in pixel coordinates of the bitmap detection ran on; that
     * bitmap is a copy of the working image, so the coordinates fit the bitmap the eye methods
     * draw into.
     */
    private class Face {
        private final PointF leftEye, rightEye;
        private float eyeDistance;
        /**
         * When true, every eye method also draws a red dot on the eye centre and a blue outline of
         * the pasted square on top of its result.
         */
        private boolean drawMarkers = false;

        public Face(FaceDetector.Face face) {
            PointF midPoint = new PointF();
            face.getMidPoint(midPoint);

            // Both eyes lie on the horizontal line through the detector's midpoint, half the eye
            // distance to each side, so even a tilted face gets level eye positions; midpoint
            // (200, 150) with eyesDistance 60 gives eyes at (170, 150) and (230, 150).
            leftEye = new PointF(midPoint.x - face.eyesDistance() / 2, midPoint.y);
            rightEye = new PointF(midPoint.x + face.eyesDistance() / 2, midPoint.y);
            eyeDistance = face.eyesDistance();
        }

        /**
         * 左眼を中心に crop します
         */
        private Bitmap cropLeftEye(Bitmap input, float paddingRate, SourceEyeSizeDefinition def) {
            // Crops an eyeSize square around the eye and draws it scaled into a bitmap paddingRate
            // times as large, so a rate above 1 magnifies the content instead of adding a border.
            float eyeSize = def.computeEyeSize(eyeDistance);
            Rect eyeRect = squareAround(leftEye, (int) eyeSize);
            // The (int) casts truncate: a 100px square with rate 1.2 gives 120px, while a 50px
            // square with rate 1.25 gives 62px, not 62.5.
            Bitmap eyeBitmap = Bitmap.createBitmap((int) (eyeRect.width() * paddingRate), (int) (eyeRect.height() * paddingRate), Config.ARGB_8888);
            Canvas canvas = new Canvas(eyeBitmap);
            canvas.drawBitmap(input, eyeRect, new Rect(0, 0, eyeBitmap.getWidth(), eyeBitmap.getHeight()), null);
            return eyeBitmap;
        }

        /**
         * 右眼を中心に crop します
         */
        private Bitmap cropRightEye(Bitmap input, float paddingRate, SourceEyeSizeDefinition def) {
            // Identical to cropLeftEye except that the square is centred on rightEye.
            float eyeSize = def.computeEyeSize(eyeDistance);
            Rect eyeRect = squareAround(rightEye, (int) eyeSize);
            Bitmap eyeBitmap = Bitmap.createBitmap((int) (eyeRect.width() * paddingRate), (int) (eyeRect.height() * paddingRate), Config.ARGB_8888);
            Canvas canvas = new Canvas(eyeBitmap);
            canvas.drawBitmap(input, eyeRect, new Rect(0, 0, eyeBitmap.getWidth(), eyeBitmap.getHeight()), null);
            return eyeBitmap;
        }

        private Rect squareAround(PointF center, int size) {
            // halfSize is truncated, so an odd size loses a pixel: size 101 gives halfSize 50 and
            // a 100px square; each float edge is also truncated toward zero.
            int halfSize = size / 2;
            return new Rect((int) (center.x - halfSize), (int) (center.y - halfSize), (int) (center.x + halfSize), (int) (center.y + halfSize));
        }

        /**
         * bitmap の透明色を mask の画素値から抽出します
         *
         * @param bitmap 透明色を有するようにしたい Bitmap
         * @param mask   bitmap のアルファ値を抽出する mask
         */
        private void applyAlphaMask(Bitmap bitmap, Bitmap mask) {
            // Returns silently, leaving bitmap untouched, when it is immutable or when the two
            // sizes differ, because setPixels needs a mutable bitmap and both arrays are indexed
            // pixel for pixel.
            if (!bitmap.isMutable()) {
                return;
            }

            int w = bitmap.getWidth(), h = bitmap.getHeight();
            if (w != mask.getWidth() || h != mask.getHeight()) {
                return;
            }

            int[] carrierColor = new int[w * h];
            int[] alphaMask = new int[w * h];
            bitmap.getPixels(carrierColor, 0, w, 0, 0, w, h);
            mask.getPixels(alphaMask, 0, w, 0, 0, w, h);
            for (int i = 0; i < carrierColor.length; i++) {
                // OR-ing 0x00ffffff keeps all colour bits, so the AND only changes alpha, which
                // becomes the bitwise AND of both alphas; carrier 0xff336699 with mask alpha 0x80
                // gives 0x80336699, and mask alpha 0 makes the pixel fully transparent, whatever
                // the mask's own colour channels hold.
                carrierColor[i] = carrierColor[i] & (0x00ffffff | alphaMask[i]);
            }
            bitmap.setPixels(carrierColor, 0, w, 0, 0, w, h);
        }

        /**
         * overlay の中心が center に一致するように bitmap へ描画します
         *
         * @param overlay 中心を一致させたい Bitmap
         * @param center  この座標を中心に描画します
         * @param bitmap  描画先
         */
        private void drawCentered(Bitmap overlay, PointF center, Bitmap bitmap) {
            // A Canvas cannot be created on an immutable bitmap, so this stops early with a
            // clearer exception instead of returning silently like the mask helpers.
            if (!bitmap.isMutable()) {
                throw new IllegalArgumentException("mutable bitmap needed!!");
            }

            Canvas canvas = new Canvas(bitmap);
            Matrix matrix = new Matrix();
            // The offset uses integer halves of the overlay size; a 60px overlay centred on (170,
            // 150) is drawn from (140, 120), and an odd-sized one sits half a pixel up and left.
            matrix.setTranslate(center.x - overlay.getWidth() / 2, center.y - overlay.getHeight() / 2);
            canvas.drawBitmap(overlay, matrix, null);
        }

        private void applyMaskFromAsset(Bitmap targetBitmap, String assetPath, Context context) {
            if (!targetBitmap.isMutable()) {
                return;
            }

            try {
                // The mask asset is stretched to the target size without filtering, so the asset's
                // own size does not matter and the size check in applyAlphaMask is met.
                InputStream inputStream = context.getAssets().open(assetPath);
                Bitmap maskBitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                Bitmap resized = Bitmap.createScaledBitmap(maskBitmap, targetBitmap.getWidth(), targetBitmap.getHeight(), false);
                maskBitmap.recycle();
                applyAlphaMask(targetBitmap, resized);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 左眼周辺に球面屈折をかけて重ねます
         */
        public void refractLeftEye(Bitmap target, Context context) {
            // Crops a square of eyeDistance / 0.7 at unchanged scale, larger than the eye distance
            // itself: eyesDistance 70 gives a 100px square.
            Bitmap eye = cropLeftEye(target, 1.0f, new SourceEyeSizeDefinition() {
                @Override
                public float computeEyeSize(float eyesDistance) {
                    return eyesDistance / 0.7f;
                }
            });

            GPUImage gpuImage = new GPUImage(context);
            GPUImageSphereRefractionFilter filter = new GPUImageSphereRefractionFilter();
            gpuImage.setFilter(filter);
            // GPUImage renders a filtered copy off screen; the sphere refraction runs with the
            // filter's default settings since none are set here.
            Bitmap refracted = gpuImage.getBitmapWithFilterApplied(eye);
            eye.recycle();

            // The refracted crop is turned by 180 degrees before pasting; each intermediate bitmap
            // is recycled as soon as the next one exists, so none of them may be used after that.
            Matrix matrix = new Matrix();
            matrix.setRotate(180);
            Bitmap rotated = Bitmap.createBitmap(refracted, 0, 0, refracted.getWidth(), refracted.getHeight(), matrix, false);
            refracted.recycle();

            // mutable にします
            Bitmap smoothSphere = MyBitmapFactory.reloadBitmap(rotated, context);
            rotated.recycle();

            // The refract methods use mask002 and the enlarge methods mask001; the mask's alpha
            // decides how much of each pixel of the square is pasted.
            applyMaskFromAsset(smoothSphere, "gpuimage/mask/GPUImageAlphaMask_mask002.png", context);
            // Draws straight into target, so the caller's bitmap is changed in place and must be
            // mutable, or drawCentered throws.
            drawCentered(smoothSphere, leftEye, target);

            if (drawMarkers) {
                Canvas canvas = new Canvas(target);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xffff0000);
                canvas.drawOval(new RectF(squareAround(leftEye, 10)), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xff0000ff);
                canvas.drawRect(squareAround(leftEye, smoothSphere.getWidth()), paint);
            }

            // Recycled only after the optional markers, because the blue outline reads its width.
            smoothSphere.recycle();
        }

        /**
         * 左眼周辺を切り出して拡大し、重ねます
         *
         * @param enlargeRate 切り出した領域の拡大率
         */
        public void enlargeLeftEye(Bitmap target, Context context, float enlargeRate) {
            // A smaller crop (distance / 1.4), enlarged by enlargeRate and pasted back centred on
            // the same eye. For example, eyesDistance 70 gives a 50px crop drawn as 60px with
            // enlargeRate 1.2.
            Bitmap eye = cropLeftEye(target, enlargeRate, new SourceEyeSizeDefinition() {
                @Override
                public float computeEyeSize(float eyesDistance) {
                    return eyesDistance / 1.4f;
                }
            });

            // mutable にします
            Bitmap smoothEye = MyBitmapFactory.reloadBitmap(eye, context);
            // The enlarged square is pasted centred on the same eye, so with enlargeRate above 1
            // it also covers a ring around the original crop: a 50px crop drawn as 60px reaches
            // 5px further on each side.
            eye.recycle();

            applyMaskFromAsset(smoothEye, "gpuimage/mask/GPUImageAlphaMask_mask001.png", context);
            drawCentered(smoothEye, leftEye, target);

            if (drawMarkers) {
                Canvas canvas = new Canvas(target);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xffff0000);
                canvas.drawOval(new RectF(squareAround(leftEye, 10)), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xff0000ff);
                canvas.drawRect(squareAround(leftEye, smoothEye.getWidth()), paint);
            }

            smoothEye.recycle();
        }

        /**
         * Same steps as refractLeftEye, centred on rightEye and drawing into input.
         */
        public void refractRightEye(Bitmap input, Context context) {
            // Called after refractLeftEye for the same bitmap; refraction squares span 1.43 times
            // the eye distance, so with eyesDistance 70 and eyes at x 165 and 235 the squares
            // overlap between 185 and 215, and this crop already contains refracted left-eye
            // pixels there.
            Bitmap eye = cropRightEye(input, 1.0f, new SourceEyeSizeDefinition() {
                @Override
                public float computeEyeSize(float eyesDistance) {
                    return eyesDistance / 0.7f;
                }
            });

            GPUImage gpuImage = new GPUImage(context);
            GPUImageSphereRefractionFilter filter = new GPUImageSphereRefractionFilter();
            gpuImage.setFilter(filter);
            Bitmap refracted = gpuImage.getBitmapWithFilterApplied(eye);
            eye.recycle();

            Matrix matrix = new Matrix();
            matrix.setRotate(180);
            Bitmap rotated = Bitmap.createBitmap(refracted, 0, 0, refracted.getWidth(), refracted.getHeight(), matrix, false);
            refracted.recycle();

            // mutable にします
            Bitmap smoothSphere = MyBitmapFactory.reloadBitmap(rotated, context);
            rotated.recycle();

            applyMaskFromAsset(smoothSphere, "gpuimage/mask/GPUImageAlphaMask_mask002.png", context);
            // Drawn after the left eye, so where the two squares overlap this one ends up on top.
            drawCentered(smoothSphere, rightEye, input);

            if (drawMarkers) {
                Canvas canvas = new Canvas(input);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xffff0000);
                canvas.drawOval(new RectF(squareAround(rightEye, 10)), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xff0000ff);
                canvas.drawRect(squareAround(rightEye, smoothSphere.getWidth()), paint);
            }

            smoothSphere.recycle();
        }

        /**
         * Same steps as enlargeLeftEye, centred on rightEye and drawing into input.
         */
        public void enlargeRightEye(Bitmap input, Context context, float enlargeRate) {
            // The two enlarged squares meet only when enlargeRate exceeds 1.4, since each reaches
            // enlargeRate × eyesDistance / 2.8 to either side; with rate 1.2 and eyesDistance 70 a
            // 10px gap remains between them.
            Bitmap eye = cropRightEye(input, enlargeRate, new SourceEyeSizeDefinition() {
                @Override
                public float computeEyeSize(float eyesDistance) {
                    return eyesDistance / 1.4f;
                }
            });

            // mutable にします
            Bitmap smoothEye = MyBitmapFactory.reloadBitmap(eye, context);
            eye.recycle();

            applyMaskFromAsset(smoothEye, "gpuimage/mask/GPUImageAlphaMask_mask001.png", context);
            drawCentered(smoothEye, rightEye, input);

            if (drawMarkers) {
                Canvas canvas = new Canvas(input);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xffff0000);
                canvas.drawOval(new RectF(squareAround(rightEye, 10)), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xff0000ff);
                canvas.drawRect(squareAround(rightEye, smoothEye.getWidth()), paint);
            }

            smoothEye.recycle();
        }
    }

    /**
     * 両目の間隔から、瞳の周辺を操作するための切り出しサイズを計算します
     */
    private interface SourceEyeSizeDefinition {
        /**
         * Returns the side length in pixels of the square cropped around one eye; the eye methods
         * pass the face's eye distance and set the ratio in anonymous classes, 0.7 for refraction
         * and 1.4 for enlargement.
         */
        float computeEyeSize(float eyesDistance);
    }

    /**
     * 顔検出の結果
     */
    private Face[] faces = null;
    /**
     * Asset path of an Adobe curve file chosen by setFirstParam; null, also the initial value,
     * selects the gamma filter instead of a tone curve.
     */
    private String curveAssetPath;
    /**
     * Set by setSecondParam; 1 enlarges both eyes of every face, 2 refracts them, and any other
     * value, including the initial 0, leaves the eyes alone.
     */
    private byte beautyLevel = 0;

    /**
     * Returns a new filtered bitmap, so the caller still owns input and recycles it; a curve asset
     * that cannot be opened throws IOException out of here, which processImage turns into false.
     */
    private Bitmap applyCurveFilter(Context context, Bitmap input, String curvePath) throws IOException {
        GPUImage gpuImage = new GPUImage(context);
        gpuImage.setImage(input);
        if (curvePath != null) {
            GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
            InputStream curveStream = context.getAssets().open(curvePath);
            filter.setFromCurveFileInputStream(curveStream);
            gpuImage.setFilter(filter);
            // The stream can be closed right away because setFromCurveFileInputStream reads the
            // curve points during that call.
            curveStream.close();
        } else {
            GPUImageGammaFilter filter = new GPUImageGammaFilter();
            gpuImage.setFilter(filter);
        }
        return gpuImage.getBitmapWithFilterApplied();
    }

    /**
     * 引数の Bitmap に対して顔検出を行います
     *
     * @param bitmap {@code RGB_565} の {@link Bitmap} にしか対応しません
     * @return 検出された顔
     */
    private Face[] detectFaces(Bitmap bitmap, int maxFaces) {
        // maxFaces sizes both the result array and the detector's limit; unused slots stay null,
        // and only the first detected entries are wrapped into Face objects.
        FaceDetector.Face[] detectedFaces = new FaceDetector.Face[maxFaces];
        FaceDetector faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), detectedFaces.length);
        int detected = faceDetector.findFaces(bitmap, detectedFaces);
        // The passed bitmap is recycled here, so callers must hand in a copy they no longer need,
        // as processImage does.
        bitmap.recycle();

        Face[] faces = new Face[detected];
        for (int i = 0; i < detected; i++) {
            faces[i] = new Face(detectedFaces[i]);
        }

        return faces;
    }

    public PriGenPoweredByGPUImage(File inputFile, File outputFile) {
        this.inputFile = inputFile;
        this.outputFile = outputFile;
    }

    @Override
    public PhotoProcessable setFirstParam(byte mode) {
        // Modes 1 to 9 select a curve asset and 0 clears it to use the gamma filter; any other
        // value keeps the previous choice, since the switch has no default.
        switch (mode) {
            case 0:
                curveAssetPath = null;
                break;
            case 1:
                curveAssetPath = "gpuimage/adobe_curves/soft.acv";
                break;
            case 2:
                curveAssetPath = "gpuimage/adobe_curves/bold.acv";
                break;
            case 3:
                curveAssetPath = "gpuimage/adobe_curves/silk.acv";
                break;
            case 4:
                curveAssetPath = "gpuimage/adobe_curves/girly.acv";
                break;
            case 5:
                curveAssetPath = "gpuimage/adobe_curves/heroine.acv";
                break;
            case 6:
                curveAssetPath = "gpuimage/adobe_curves/food.acv";
                break;
            case 7:
                curveAssetPath = "gpuimage/adobe_curves/retro.acv";
                break;
            case 8:
                curveAssetPath = "gpuimage/adobe_curves/afternoon.acv";
                break;
            case 9:
                curveAssetPath = "gpuimage/adobe_curves/aqua.acv";
                break;
        }
        return this;
    }

    @Override
    public boolean isReady() {
        // True once detection has finished, even if it found no faces; nothing in this class
        // clears faces again, so it stays true.
        return faces != null;
    }

    @Override
    public boolean processImage(Context context) {
        try {
            InputStream inputStream = new FileInputStream(inputFile);
            Bitmap original = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            if (original == null) {
                throw new IOException("cannot decode " + inputFile);
            }
            // The reloaded bitmap becomes the working image that the eye effects draw into, so the
            // decoded original is no longer needed.
            Bitmap rgb565 = MyBitmapFactory.reloadBitmap(original, context);
            original.recycle();

            // Detection runs only on the first call and later calls reuse the cached faces; the
            // copy is RGB_565 as FaceDetector requires, and since detectFaces recycles it, rgb565
            // itself survives.
            if (faces == null) {
                // 何も検出できなかった場合 length 0 の配列ができる
                faces = detectFaces(rgb565.copy(Config.RGB_565, true), 5);
                Log.d(TAG, faces.length + " faces found");
            }

            // Each face changes rgb565 in place; with an empty array the loop does nothing and
            // only the colour filter is applied.
            for (Face face : faces) {
                switch (beautyLevel) {
                    case 1:
                        face.enlargeLeftEye(rgb565, context, 1.2f);
                        face.enlargeRightEye(rgb565, context, 1.2f);
                        break;
                    case 2:
                        face.refractLeftEye(rgb565, context);
                        face.refractRightEye(rgb565, context);
                        break;
                }
            }

            // The colour filter runs after the eye effects, so pasted eye regions get the same
            // curve as the rest of the photo.
            Bitmap curveApplied = applyCurveFilter(context, rgb565, curveAssetPath);
            rgb565.recycle();

            OutputStream outputStream = new FileOutputStream(outputFile);
            // PNG is lossless, so the quality value 100 has no effect here.
            curveApplied.compress(CompressFormat.PNG, 100, outputStream);
            curveApplied.recycle();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Reports whether detection has run. An I/O failure above, when no output file was
        // written, gives false.
        return faces != null;
    }

    @Override
    public int getPriIndex(Context context) {
        // Returns 0 both before detection and when no face was found, otherwise the number of
        // detected faces, at most five.
        if (faces == null) {
            return 0;
        }

        return faces.length;
    }

    @Override
    public PhotoProcessable setSecondParam(byte mode) {
        // The byte is stored as given; only 1 and 2 change anything in processImage.
        beautyLevel = mode;
        return this;
    }

    @Override
    public File getFirstOutput() {
        // Returns the unprocessed inputFile, not a generated one.
        return inputFile;
    }

    @Override
    public PhotoProcessable setThirdParam(byte mode) {
        // The mode is ignored; this class has no hair colour step and only logs a warning.
        Log.w(TAG, "'hair color' is unsupported");
        return this;
    }

    @Override
    public File getSecondOutput() {
        // Holds the PNG written by processImage, which exists only after a call that succeeded.
        return outputFile;
    }
}
