/*
 * Base for tools that paint onto a Canvas. Subclasses implement onDraw, and the static drawTool
 * lets tool code invoke onDraw on another tool instance.
 */
package com.zenlalio.cocoprin.function.paint.tools;

import android.annotation.SuppressLint;
import android.graphics.Canvas;

import com.zenlalio.cocoprin.function.paint.DrawingView;

/**
 * 用於實作在畫布上繪圖的工具物件。
 *
 */
public abstract class DrawToolAbstract extends ToolAbstract {
	public DrawToolAbstract(DrawingView view) {
		super(view);
	}

	@SuppressLint("WrongCall")
	protected static final void drawTool(DrawToolAbstract toolAbstract, Canvas canvas) {
		toolAbstract.onDraw(canvas);
	}

	/**
	 * 當要對畫布進行繪圖時呼叫。
	 *
	 * @param canvas 工具要繪製內容的畫布。
	 */
	protected abstract void onDraw(Canvas canvas);
}
