/*
 * Paints a repeating image pattern only where the stroke passes. The loaded asset is tiled across
 * a bitmap the size of the drawing, and the path is drawn in white into a mask bitmap. Each draw
 * copies the pattern and keeps only the pixels under the mask's alpha before drawing the result to
 * the view canvas. loadPattern must run before strokes show anything, and touch down needs the
 * mask created in initTouchState.
 */
package com.zenlalio.cocoprin.function.paint.tools.path;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.util.math.VectorF;

import java.io.IOException;
import java.io.InputStream;

public class PatternPen extends PathToolAbstract
{
	private Bitmap patternBitmap;

	private Bitmap maskBitmap;
	private Bitmap resultBitmap = null;
	private Canvas canvas;

	private final Canvas bufferCanvas = new Canvas();
	private final Paint maskPaint = new Paint();

	private boolean drawing = false;

	public PatternPen(DrawingView view)
	{
		super(view);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	private void tile(Bitmap source, float scale)	{
		if (scale != 1)
		{
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			// Scale 0.5 turns a 64x64 asset into 32x32 tiles, halving the column and row steps
			// below.
			Bitmap scaledSource = Bitmap.createBitmap(source, 0, 0,
					source.getWidth(), source.getHeight(),
					matrix, true);
			source.recycle();
			source = scaledSource;
		}


 		VectorF size = getBitmapSize();
		Bitmap dest = Bitmap.createBitmap((int) size.x, (int) size.y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dest);
		final int WIDTH = dest.getWidth(), HEIGHT = dest.getHeight(),
				COL_STEP = source.getWidth(), ROW_STEP = source.getHeight();

		// Copies start at every multiple of the tile size, and the last row and column are clipped
		// by the canvas edge; e.g. a 100-pixel width with 32-pixel tiles draws at 0, 32, 64 and
		// 96.
		for (int rows = 0; rows < HEIGHT; rows += ROW_STEP)
			for (int cols = 0; cols < WIDTH; cols += COL_STEP)
				canvas.drawBitmap(source, cols, rows, null);
		if (scale != 1) source.recycle();

		this.patternBitmap = dest;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The previous frame's result is recycled on each draw, so a new copy is made for every
		// frame while drawing.
		if (resultBitmap != null && !resultBitmap.isRecycled()) resultBitmap.recycle();
		if (drawing && patternBitmap != null)
		{
			resultBitmap = patternBitmap.copy(Bitmap.Config.ARGB_8888, true);
			bufferCanvas.setBitmap(resultBitmap);
			// DST_IN keeps pattern pixels only where the mask is opaque, that is, under the white
			// stroke.
			bufferCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
			canvas.drawBitmap(resultBitmap, 0, 0, null);
		}
	}

	public void loadPattern(String path, float scale)	{
		Bitmap bitmap = null;
		try
		{
			AssetManager manager = getResources().getAssets();

			InputStream is = manager.open(path);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		}	catch (IOException e) {	e.printStackTrace();	}
		if (bitmap == null) return;
		tile(bitmap, scale);

		bitmap.recycle();
	}

	@Override
	protected boolean release()
	{
		if (patternBitmap != null && !patternBitmap.isRecycled())	patternBitmap.recycle();
		if (maskBitmap != null && !maskBitmap.isRecycled())			maskBitmap.recycle();
		if (resultBitmap != null && !resultBitmap.isRecycled())		resultBitmap.recycle();

		return super.release();
	}
	
	@Override
	protected boolean initTouchState() {
		VectorF size = getBitmapSize();
		this.maskBitmap = Bitmap.createBitmap((int) size.x, (int) size.y, Bitmap.Config.ARGB_8888);
		this.canvas = new Canvas(maskBitmap);
		// The colour only feeds the mask, whose alpha decides what DST_IN keeps.
		paint.setColor(Color.WHITE);
		return super.initTouchState();
	}

	@Override
	protected void onTouchDown() {
		super.onTouchDown();
		maskBitmap.eraseColor(Color.TRANSPARENT);
		drawing = true;
	}

	@Override
	protected void onTouchMove() {
		super.onTouchMove();
		canvas.drawPath(path, paint);
	}

	@Override
	protected void onTouchUp() {
		super.onTouchUp();
		drawing = false;
	}

	@Override
	protected float getSpacing()	{	return 1;	}
}
