/*
 * Stamps pattern bitmaps onto a drawing view as a touch tool. Pattern files are decoded,
 * optionally cut into grid cells, and kept in one list. nextStamp picks a pattern from that list,
 * either cycling through it or spelling out a kana text. rotate and applyColorRule produce a
 * turned and recoloured copy, and onDraw paints the bitmap field at position. stampIndex is shared
 * state: nextStamp advances it, and the ALTERNATE rotation reads it.
 */
package com.zenlalio.cocoprin.function.paint.tools.stamps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.function.paint.tools.TouchDrawToolAbstract;
import com.zenlalio.cocoprin.function.paint.tools.stamps.Rules.ColorRule;
import com.zenlalio.cocoprin.function.paint.tools.stamps.Rules.Direction;
import com.zenlalio.cocoprin.function.paint.tools.stamps.Rules.PatternRule;
import com.zenlalio.cocoprin.function.paint.tools.stamps.Rules.RotateRule;
import com.zenlalio.cocoprin.util.MyBitmapFactory;
import com.zenlalio.cocoprin.util.math.Axis;
import com.zenlalio.cocoprin.util.math.VectorF;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Represents stamp for text and pattern files
 */
public abstract class StampToolAbstract extends TouchDrawToolAbstract {

	/**
	 * Seeded once per class load and shared by every stamp tool instance for rotation and hue
	 * jitter.
	 */
	protected static final Random random = new Random(System.currentTimeMillis());

	protected Bitmap bitmap;
	protected VectorF position;
	protected VectorF offset = new VectorF();
	protected int stampIndex = 0;

	// defaults are read from resources
	private final List<Bitmap> patterns = new ArrayList<>();
	private RotateRule rotateRule = RotateRule.valueOf(getUpperCaseString(2131624250));
	private Direction moveDirection = Direction.valueOf(getUpperCaseString(2131624249));
	private float randomRotation = getFloatResource(2131361843);
	private ColorRule colorRule = ColorRule.valueOf(getUpperCaseString(2131624248));
	private int color = getColorResource(2131296422);
	private float hueJitter = getFloatResource(2131361843);
	private String text = null;

	protected boolean smallKana = false;

	public StampToolAbstract(DrawingView view) {
		super(view);
	}

	/**
	 * Builds one rotation angle in degrees from the move direction, the rotate rule and random
	 * jitter, then returns a rotated copy; the input bitmap is left unchanged.
	 */
	protected Bitmap rotate(Bitmap bitmap){
		Matrix matrix = new Matrix();

		// move path direction
		float rotate = moveDirection.ordinal() * 90.0f;

		// rotation rule
		if(rotateRule == RotateRule.ABSOLUTE){
			rotate -= 90;
		}else if(rotateRule == RotateRule.FACING_TOUCH_TRAJECTORY){
			rotate += getTouchPoint().angleTo(offset);
		}else if(rotateRule == RotateRule.ALTERNATE){
			rotate += getTouchPoint().angleTo(offset);
			// Flips every other stamp: stampIndex 1 adds 0 and stampIndex 2 adds 180; at
			// stampIndex 0, Java's remainder gives -1, so it adds -180.
			rotate += (stampIndex - 1)%2 * 180;
		}else if(rotateRule == RotateRule.BY_DEVICE_ROTATION){
			rotate += 90;
			rotate += view.getAxisValue(Axis.AXIS_Z);
		}else if(rotateRule == RotateRule.FACING_CENTER_OF_VIEW){
			rotate += getBitmapSize().divide(2.0f).angleTo(offset);
		}

		// Adds a random angle of up to 180 times randomRotation in either sign; with 0.5, the
		// stamp turns by a value between -90 and +90 degrees.
		if(randomRotation > 0){
			float random = this.randomRotation;
			random *= StampToolAbstract.random.nextBoolean() ? 1 : -1;
			random *= StampToolAbstract.random.nextFloat();
			rotate += 180 * random;
		}

		matrix.setRotate(rotate);

		// The filter flag is true, so rotated edges are smoothed; the result grows to fit the
		// turned corners.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(bitmap != null && position != null){
			canvas.drawBitmap(bitmap, position.x, position.y, null);
		}
	}

	public void setDirection(Direction direction) {
		this.moveDirection = direction;
	}

	/**
	 * Appends to the existing list rather than replacing it. On a caught error, loading stops, but
	 * patterns already added stay.
	 */
	public void loadPatterns(PatternRule rule, int width, int height, String... files){
		try {
			for(String file : files){
				if(rule == PatternRule.NO_SPLIT){	// pattern each file
					Bitmap pattern = BitmapFactory.decodeFile(file);
					// An undecodable file is still added here as a null entry, unlike the split
					// path below.
					patterns.add(pattern);
				}else{								// pattern each part
					Bitmap pattern = BitmapFactory.decodeFile(file);
					if(pattern == null) continue;
					// Integer division drops leftover pixels; a 400x200 sheet with width 4 and
					// height 2 gives 100x100 cells.
					int eachWidth = pattern.getWidth() / width;
					int eachHeight = pattern.getHeight() / height;

					if(rule == PatternRule.LOAD_AS_VERTICAL){
						// Walks columns from right to left and top to bottom within each column;
						// in the 400x200 example, the first cell is at x=300, y=0 and the second
						// at x=300, y=100.
						for(int i = 0;i < width;i++){
							for(int j = 0;j < height;j++){
								Bitmap eachPattern = Bitmap.createBitmap(pattern, eachWidth*(width - i - 1), eachHeight*j, eachWidth, eachHeight);
								patterns.add(eachPattern);
							}
						}
					}else if(rule == PatternRule.LOAD_AS_HORIZONTAL){
						for(int j = 0;j < height;j++){
							for(int i = 0;i < width;i++){
								Bitmap eachPattern = Bitmap.createBitmap(pattern, eachWidth*i, eachHeight*j, eachWidth, eachHeight);
								patterns.add(eachPattern);
							}
						}
					}

					// The sheet is no longer needed once the cells are cut out, and any rule other
					// than the two above adds nothing.
					pattern.recycle();
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void setRotateRule(RotateRule rotateRule) {
		this.rotateRule = rotateRule;
	}

	public void loadPatternFiles(String... files){
		loadPatterns(PatternRule.NO_SPLIT, 1, 1, files);
	}

	//for color filter
	protected Bitmap applyColorRule(Bitmap bitmap){
		int pw = bitmap.getWidth();
		int ph = bitmap.getHeight();
		int[] pixels = new int[pw * ph];
		bitmap.getPixels(pixels, 0, pw, 0, 0, pw, ph);

		// With hueJitter 0.5, the shift lands between -90 and +90 degrees.
		int hueShift = (int) (hueJitter * (random.nextFloat()-0.5f) * 360);
		float[] hsvPixel = new float[3];

		for(int i = 0;i < pixels.length;i++){
			int e = pixels[i];
			if(colorRule == ColorRule.NATURAL){
				pixels[i] = e;
			}else if(colorRule == ColorRule.ADDITIVE_MIXING){
				int oa = (int) (Color.alpha(e) * Color.alpha(color) / 255.0f);
				// Additive mixing fills the remaining headroom in proportion to the tool colour:
				// red 100 with tool red 200 gives 100 + (int)(0.608 * 200) = 221.
				int or = Color.red(e) + (int) ((1-(Color.red(e) / 255.0f)) * Color.red(color));
				int og = Color.green(e) + (int) ((1-(Color.green(e) / 255.0f)) * Color.green(color));
				int ob = Color.blue(e) + (int) ((1-(Color.blue(e) / 255.0f)) * Color.blue(color));

				pixels[i] = Color.argb(oa, or, og, ob);
			}else if(colorRule == ColorRule.SUBTRACTIVE_MIXING){
				int oa = (int) (Color.alpha(e) * Color.alpha(color) / 255.0f);
				// Multiplies channels, so red 100 with tool red 200 gives 78.
				int or = (int) (Color.red(e) * Color.red(color) / 255.0f);
				int og = (int) (Color.green(e) * Color.green(color) / 255.0f);
				int ob = (int) (Color.blue(e) * Color.blue(color) / 255.0f);

				pixels[i] = Color.argb(oa, or, og, ob);
			}else if(colorRule == ColorRule.NEGATIVE){
				int oa = (int) (Color.alpha(e) * Color.alpha(color) / 255.0f);
				int or = 255 - Color.red(e);
				int og = 255 - Color.green(e);
				int ob = 255 - Color.blue(e);

				pixels[i] = Color.argb(oa, or, og, ob);
			}else{
				// An unrecognised rule returns the original bitmap at the first pixel, so no hue
				// jitter is applied.
				return bitmap;
			}
			if(hueJitter > 0){
				Color.colorToHSV(pixels[i], hsvPixel);
				// Adding 360 before the modulo keeps the hue in range: 30 plus a shift of -90
				// gives 300.
				hsvPixel[0] = (hsvPixel[0] + hueShift + 360) % 360;
				pixels[i] = Color.HSVToColor(Color.alpha(pixels[i]), hsvPixel);
			}
		}

		return Bitmap.createBitmap(pixels, 0, pw, pw, ph, Bitmap.Config.ARGB_8888);
	}

	@Override
	protected void onTouchUp() {
		// Clears the pixels but keeps the bitmap, so onDraw still draws it, fully transparent.
		if(bitmap != null) bitmap.eraseColor(Color.TRANSPARENT);
	}

	protected Bitmap nextStamp(){
		// Restarting before the index overflows keeps the modulo results below from going
		// negative.
		if(stampIndex == Integer.MAX_VALUE) stampIndex = 0;

		if(text != null){
			char c = text.charAt((stampIndex++)%text.length());
			// The patterns list must follow this table's order, because a matched table index is
			// used directly as the pattern index.
			for(int i = 0;i < "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもや゛ゆ゜よらりるれろわをんー　".length();i++){
				// katakana to hiragana
				if(c >= '\u30A1' && c <= '\u30F3'){
					c -= '\u0060';
				}
				if(c == "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもや゛ゆ゜よらりるれろわをんー　".charAt(i)){
					return patterns.get(i);
				}else if(c == "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもや゛ゆ゜よらりるれろわをんー　".charAt(i)-1){
					if("ぁぃぅぇぉっゃゅょ".indexOf(c) != -1){
						smallKana = true;
						return patterns.get(i);
					}
				}else if(c == "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもや゛ゆ゜よらりるれろわをんー　".charAt(i)+1){
					if("がぎぐげござじずぜぞだぢづでどばびぶべぼ".indexOf(c) != -1){
						return MyBitmapFactory.mergeBitmaps(patterns.get(i), patterns.get("あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもや゛ゆ゜よらりるれろわをんー　".indexOf(12443)));
					}
				}else if(c == "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもや゛ゆ゜よらりるれろわをんー　".charAt(i)+2){
					if("ぱぴぷぺぽ".indexOf(c) != -1){
						return MyBitmapFactory.mergeBitmaps(patterns.get(i), patterns.get("あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもや゛ゆ゜よらりるれろわをんー　".indexOf(12444)));
					}
				}
			}
		}

		// If nothing matched, falls back to cycling through all patterns; it returns null while
		// none are loaded.
		return patterns.size() == 0 ? null : patterns.get((stampIndex++)%patterns.size());
	}

}
