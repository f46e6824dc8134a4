/*
 * Collects colour settings through three setters and hands them all to the native generate method
 * from the prigen library, which gets the input and output paths. setFirstParam picks an r/g/b
 * tone curve set, setSecondParam sets contrast, brightness and sharpening, and setThirdParam sets
 * per-channel hair colour curves; each must run before processImage for its values to be passed.
 * The succeeded flag records the last native result and, negated, tells generate whether to resize
 * on that call. Curve files are relative names under "tonecurves", passed along with the app's
 * files directory as resourceDirPath.
 */
package com.zenlalio.cocoprin.function.paint.photo;

import android.content.Context;

import java.io.File;

/**
 * ネイティブライブラリ prigen を使用して画像の生成・加工を行うモジュール。
 */
public class PriGenPoweredByOpenCV implements PhotoProcessable {
    // 加工前画像ファイル
    private File inputFile;
    // 加工後画像ファイル
    private File outputFile;
    // 作用確認フラグ
    private boolean succeeded;

    /**
     * 各色の階調曲線画像ファイルパス
     */
    private String[] curveFiles;

    /**
     * Set to a single null entry by every branch of setSecondParam, and null until that setter
     * runs.
     */
    private String[] extraCurveFiles;

    /**
     * 髪の毛色変更パーツファイルパス
     */
    private String[] hairColorFiles;

    /**
     * コントラスト倍率
     */
    private float contrast;

    /**
     * 明るさ（輝度）
     */
    private float brightness;

    /**
     * シャープネスフラグ
     */
    private boolean sharpen;

    private int mode;

    public PriGenPoweredByOpenCV(File inputFile, File outputFile) {
        this.inputFile = inputFile;
        this.outputFile = outputFile;
    }

    /**
     * Receives every stored setting at once; array fields that no setter has assigned yet are
     * passed as null.
     */
    private native boolean generate(String input, String output, String resourceDirPath, String[] curveFiles, String[] extraCurveFiles, String[] hairColorFiles, float contrast, float brightness, boolean sharpen, boolean resize, byte mode);

    private String toneCurvePath(String filename) {
        // With Android's '/' separator this yields, for example, "tonecurves/softly_r.png", a
        // relative path that is not joined with any directory here.
        return new File("tonecurves", filename).toString();
    }

    @Override
    public PhotoProcessable setFirstParam(byte mode) {
        // Modes 1 to 9 each give three curve paths in r, g, b order; every other value, including
        // 0, sets a one-element array holding null.
        switch (mode) {
            case 1:
                curveFiles = new String[]{toneCurvePath("softly_r.png"), toneCurvePath("softly_g.png"), toneCurvePath("softly_b.png")};
                break;
            case 2:
                curveFiles = new String[]{toneCurvePath("boldly_r.png"), toneCurvePath("boldly_g.png"), toneCurvePath("boldly_b.png")};
                break;
            case 3:
                curveFiles = new String[]{toneCurvePath("silk_r.png"), toneCurvePath("silk_g.png"), toneCurvePath("silk_b.png")};
                break;
            case 4:
                curveFiles = new String[]{toneCurvePath("girly_r.png"), toneCurvePath("girly_g.png"), toneCurvePath("girly_b.png")};
                break;
            case 5:
                curveFiles = new String[]{toneCurvePath("heroine_r.png"), toneCurvePath("heroine_g.png"), toneCurvePath("heroine_b.png")};
                break;
            case 6:
                curveFiles = new String[]{toneCurvePath("food_r.png"), toneCurvePath("food_g.png"), toneCurvePath("food_b.png")};
                break;
            case 7:
                curveFiles = new String[]{toneCurvePath("retro_r.png"), toneCurvePath("retro_g.png"), toneCurvePath("retro_b.png")};
                break;
            case 8:
                curveFiles = new String[]{toneCurvePath("afternoon_r.png"), toneCurvePath("afternoon_g.png"), toneCurvePath("afternoon_b.png")};
                break;
            case 9:
                curveFiles = new String[]{toneCurvePath("aqua_r.png"), toneCurvePath("aqua_g.png"), toneCurvePath("aqua_b.png")};
                break;
            default:
                curveFiles = new String[]{null};
        }

        return this;
    }

    @Override
    public boolean isReady() {
        // Mirrors the result of the most recent processImage call and is false before the first
        // one.
        return succeeded;
    }

    @Override
    public boolean processImage(Context context) {
        // resize is !succeeded, so the first call, and any call after a failure, asks for
        // resizing, while a call after a success does not; succeeded is assigned before returning,
        // so isReady matches the returned value.
        return succeeded = generate(inputFile.toString(), outputFile.toString(), context.getFilesDir().toString(), curveFiles, extraCurveFiles, hairColorFiles, contrast, brightness, sharpen, !succeeded, (byte) mode);
    }

    @Override
    public int getPriIndex(Context context) {
        // The count comes from DetectResult loaded through the context rather than from anything
        // this object computed, so it does not depend on processImage having run.
        return DetectResult.load(context).getFaceCount();
    }

    @Override
    public PhotoProcessable setSecondParam(byte mode) {
        // default is listed first, but modes 1 and 2 still reach their own cases; any other mode,
        // including 0, gives contrast and brightness of 1 with no sharpening.
        switch (mode) {
            default:
                extraCurveFiles = new String[]{null};
                contrast = 1;
                brightness = 1;
                sharpen = false;
                break;
            case 1:
                extraCurveFiles = new String[]{null};
                contrast = 1.08f;
                brightness = 1.2f;
                sharpen = false;
                break;
            case 2:
                extraCurveFiles = new String[]{null};
                contrast = 1f;
                brightness = 1f;
                sharpen = true;
                break;
        }

        return this;
    }

    @Override
    public File getFirstOutput() {
        return inputFile;
    }

    @Override
    public PhotoProcessable setThirdParam(byte mode) {
        // Each array has three slots in r, g, b order, and a null slot leaves that channel without
        // a file (mode 6 supplies only a red curve); modes outside 1 to 10 give a one-element
        // array holding null.
        switch (mode) {
            case 1:
                hairColorFiles = new String[]{toneCurvePath("chocolat_r.png"), toneCurvePath("chocolat_g.png"), null};
                break;
            case 2:
                hairColorFiles = new String[]{toneCurvePath("honey_r.png"), toneCurvePath("honey_g.png"), null};
                break;
            case 3:
                hairColorFiles = new String[]{toneCurvePath("ash_r.png"), toneCurvePath("ash_g.png"), toneCurvePath("ash_b.png")};
                break;
            case 4:
                hairColorFiles = new String[]{toneCurvePath("lemon_r.png"), toneCurvePath("lemon_g.png"), toneCurvePath("lemon_b.png")};
                break;
            case 5:
                hairColorFiles = new String[]{toneCurvePath("pink_r.png"), toneCurvePath("pink_g.png"), toneCurvePath("pink_b.png")};
                break;
            case 6:
                hairColorFiles = new String[]{toneCurvePath("red_r.png"), null, null};
                break;
            case 7:
                hairColorFiles = new String[]{toneCurvePath("purple_r.png"), null, toneCurvePath("purple_b.png")};
                break;
            case 8:
                hairColorFiles = new String[]{null, null, toneCurvePath("blue_b.png")};
                break;
            case 9:
                hairColorFiles = new String[]{null, toneCurvePath("sky_g.png"), toneCurvePath("sky_b.png")};
                break;
            case 10:
                hairColorFiles = new String[]{toneCurvePath("green_r.png"), toneCurvePath("green_g.png"), toneCurvePath("green_b.png")};
                break;
            default:
                hairColorFiles = new String[]{null};
        }

        return this;
    }

    @Override
    public File getSecondOutput() {
        return outputFile;
    }

    static {
        // Runs when the class is initialised; if the prigen library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("prigen");
    }
}
