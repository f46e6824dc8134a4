/*
 * Writes the text set by setText along the touch path instead of stroking it, with the paint style
 * read from a string resource.
 */
package com.zenlalio.cocoprin.function.paint.tools.path;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.DrawingView;

public class Typewriter extends PathToolAbstract
{
	private String text = null;

	@SuppressWarnings("WrongConstant")
	public Typewriter(DrawingView view)
	{
		super(view);
		paint.setStyle(Paint.Style.valueOf(getUpperCaseString(R.string.paint_text_style)));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Nothing is drawn before setText or while the path is empty.
		if (!path.isEmpty()) if (text != null)
			canvas.drawTextOnPath(text, path, 0, 0, paint);
	}

	public void setText(String text) { this.text = text; }

	@Override
	protected float getSpacing()	{	return 3;	}
}
