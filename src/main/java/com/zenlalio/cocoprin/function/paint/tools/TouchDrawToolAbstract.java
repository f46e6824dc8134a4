/*
 * Base for tools that draw from touch input. handleTouch records the touch position, forwards
 * down, move and up events to subclass hooks, and then invalidates the view so it redraws.
 * getTouchPoint returns that position with a scaled offset and an optional rotating amplitude
 * displacement applied. The touch point is static, so all tools share the latest position.
 */
package com.zenlalio.cocoprin.function.paint.tools;

import android.view.MotionEvent;

import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.util.math.VectorF;

/**
 * 用於實作在畫布上，透過觸碰坐標進行繪圖的工具物件。
 *
 */
public abstract class TouchDrawToolAbstract extends DrawToolAbstract {
	private static VectorF touchPoint = new VectorF();
	private VectorF offset = new VectorF(0, 0);
	private float amplitude = 0;
	private float interval = 0;
	private int counter = 0;
	private boolean started = false;
	
	public TouchDrawToolAbstract(DrawingView view) {
		super(view);
	}
	
	private boolean handleTouch(MotionEvent event) {
		// Runs the one-time scaling of amplitude and offset on the first event, and retries on
		// later events while initTouchState returns false.
		if (!started) {
			started = initTouchState();
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchPoint.set(event.getX(), event.getY());
			onTouchDown();
			break;
		case MotionEvent.ACTION_MOVE:
			touchPoint.set(event.getX(), event.getY());
			onTouchMove();
			break;
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			onTouchUp();
			break;
		// Other actions, including cancel and multi-touch pointer actions whose codes carry
		// pointer bits, are not handled and do not trigger a redraw.
		default:
			return false;
		}
		
		view.invalidate();
		return true;
	}
	
	protected static final boolean initFor(TouchDrawToolAbstract toolAbstract) {
		return toolAbstract.initTouchState();
	}
	
	protected static final void touchDownFor(TouchDrawToolAbstract toolAbstract) {
		toolAbstract.onTouchDown();
	}
	
	protected static boolean dispatchTouch(TouchDrawToolAbstract toolAbstract, MotionEvent event) {
		return toolAbstract.handleTouch(event);
	}
	
	protected static final void touchMoveFor(TouchDrawToolAbstract toolAbstract) {
		toolAbstract.onTouchMove();
	}
	
	protected static final void touchUpFor(TouchDrawToolAbstract toolAbstract) {
		toolAbstract.onTouchUp();
	}
	
	/**
	 * 取得觸碰點随偏移與波幅計算後的坐标。
	 */
	protected VectorF getTouchPoint() {
		VectorF result = new VectorF();
		result.set(touchPoint);
		if (amplitude != 0) {
			// counter advances on every call, so repeated calls for the same touch rotate the
			// displaced point by a further interval each time.
			float offsetAngle = interval * counter++;
			result.set(result.offsetX(amplitude).rotateAround(result, offsetAngle));
		}
		return result.add(offset);
	}
	
	protected boolean initTouchState() {
		// Replaces the fields with their scaled values in place, so each additional call, for
		// example through initFor, scales the already-scaled values again.
		this.amplitude = getScaledValue(amplitude);
		this.offset.set(getScaledValue(offset.x), getScaledValue(offset.y));
		return true;
	}
	
	/**
	 * 透過觸控螢幕坐標指定要繪圖的位置後呼叫。
	 */
	protected abstract void onTouchDown();
	
	/**
	 * 透過觸控螢幕坐標繪圖時呼叫。
	 */
	protected abstract void onTouchMove();
	
	/**
	 * 取消指定繪圖位置、即將結束繪圖前呼叫。
	 */
	protected abstract void onTouchUp();
	
	/**
	 * 返回是否透過觸碰螢幕使用本工具。
	 */
	public boolean isInteractive() {
		return true;
	}

	/**
	 * 返回是否連續使用本工具。
	 */
	public boolean isContinuous() {
		return true;
	}
	
	/**
	 * 返回是否使用單一觸碰坐標來進行繪圖。
	 */
	public boolean isSingleTap() {
		return false;
	}
	
}
