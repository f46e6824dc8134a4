/*
 * Hosts the paint workspace. After the first layout pass, it reads a width:height ratio from the
 * activity intent extra "extra_key_pri_ratio" and resizes the workspace area to the largest
 * rectangle of that ratio that fits the frame. It also starts the JSPaintWebView drawing engine.
 * createSticker asynchronously combines the photo fragment's bitmap with the web view's drawing,
 * scaled to the bitmap's size, and hands the result to a callback.
 */
package com.zenlalio.cocoprin.function.paint.js_version;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.photo.PaintBGImagesFragment;

public class JSWorkspaceFragment extends Fragment {

	private static final String TAG = JSWorkspaceFragment.class.getSimpleName();
	
	interface StickerCreatedCallback {
		void onStickerCreated(Bitmap sticker);
	}
	
	// 선택한 프레임 비율(가로, 세로)에 맞게 작업 영역의 크기를 조정한다.
	private void applyWorkspaceRatio(View workspaceView, int... pricaRatio) {
		// A missing or malformed ratio only logs an error and leaves the workspace at its layout
		// size.
		if (pricaRatio == null) {
			Log.e(TAG, "Ratio data not given!! It must be received from the intent extra.");
			return;
		} else if (pricaRatio.length != 2) {
			Log.e(TAG, "ratio.length must be 2!! tips:ratio={width, height}");
			return;
		}
		
		final View workspaceFrame = workspaceView.findViewById(R.id.layout_workspace_area);
		final int widthRatio = pricaRatio[0];
		final int heightRatio = pricaRatio[1];
		Log.i(TAG, String.format("paint workspace size optimized to the selected frame aspect (%d:%d)", widthRatio, heightRatio));
		
		final int optimizedWidth, optimizedHeight;
		// Cross-multiplying compares frame and ratio aspects in integers. For a 1000x800 frame at
		// 4:3, 3000 < 3200, so the width stays 1000 and the height becomes 3*1000/4 = 750; the
		// division truncates any remainder.
		if (workspaceFrame.getWidth() * heightRatio <  workspaceFrame.getHeight() * widthRatio) {
			optimizedHeight = (heightRatio * workspaceFrame.getWidth()) / widthRatio;
			optimizedWidth = workspaceFrame.getWidth();
		} else {
			optimizedWidth = (widthRatio * workspaceFrame.getHeight()) / heightRatio;
			optimizedHeight = workspaceFrame.getHeight();
		}
		
		final View workspaceArea = workspaceView.findViewById(R.id.workspace_area);
		ViewGroup.LayoutParams workspaceParam = workspaceArea.getLayoutParams();
		workspaceParam.width = optimizedWidth;
		workspaceParam.height = optimizedHeight;
		workspaceArea.setLayoutParams(workspaceParam);
		
		Log.i(TAG, String.format("paint workspace size optimized to %dx%d", optimizedWidth, optimizedHeight));
	}
	
	/**
	 * The result is asynchronous and the callback fires only when a non-null drawing is decoded.
	 * The bitmap from buildBitmap is drawn on directly, so it must be mutable, because Canvas
	 * rejects immutable bitmaps.
	 */
	void createSticker(final StickerCreatedCallback callback) {
		final PaintBGImagesFragment imageFragment = (PaintBGImagesFragment) getFragmentManager().findFragmentById(R.id.workspace_photo_image);
		final Bitmap bitmap = imageFragment.buildBitmap();
		final Canvas canvas = new Canvas(bitmap);
		
		JSPaintWebView webView = (JSPaintWebView) getView().findViewById(R.id.webView_paint_tools);
		webView.requestDataURL(new JSPaintWebView.DrawingReceiver() {
			
			@Override
			public void onDrawingReceived(Bitmap drawing) {
				if (drawing != null) {
					Matrix transform = new Matrix();
					// Each axis is scaled separately to cover the whole bitmap. For example, a
					// 600x450 drawing on a 1200x900 canvas scales by 2.0 on both axes, while
					// unequal aspects would stretch the drawing.
					transform.postScale((float)canvas.getWidth() / drawing.getWidth(), (float)canvas.getHeight() / drawing.getHeight());
					canvas.drawBitmap(drawing, transform, null);
					// The callback receives the photo bitmap itself, now carrying the drawing, on
					// the thread that delivered the drawing.
					callback.onStickerCreated(bitmap);
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.jspaint_fragment_workspace, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Waits for layout because the frame reports zero width and height before it has been
		// measured.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				Intent requestedIntent = JSWorkspaceFragment.this.getActivity().getIntent();
				int[] pricaRatio = requestedIntent.getIntArrayExtra("extra_key_pri_ratio");
				applyWorkspaceRatio(view, pricaRatio);

				// The listener is removed after its first run so that the ratio is applied once.
				// removeOnGlobalLayoutListener exists only from API 16, so older versions use the
				// deprecated name.
				if (Build.VERSION.SDK_INT < 16) {
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
		
		JSPaintWebView webView = (JSPaintWebView) view.findViewById(R.id.webView_paint_tools);
		// Starting the engine here means the page is already loading before createSticker can
		// request a drawing.
		webView.initialize();
	}
}
