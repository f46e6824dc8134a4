package com.zenlalio.cocoprin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ViewAnimator;

import java.io.ByteArrayOutputStream;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import butterknife.internal.DebouncingOnClickListener;

import standin.server.StandInServer;

/**
 * The host's part under Robolectric: the stand-in server, the cameras, surfaces and media info
 * that a device would give. Used by the start and by the tests; robolectric.properties registers
 * PictureCamera, RealViewAnimator and LoadingWebView.
 */
public final class Host {

	private Host() {
	}

	public static void prepare() {
		StandInServer.start();
		// Robolectric makes a new Application for each test, but static state stays from the last:
		// Global keeps the context it was given, ButterKnife a click it has not let go yet.
		ReflectionHelpers.setStaticField(Global.class, "context", null);
		ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		LoadingWebView.loads.clear();
	}

	/** Tells each SurfaceView of the screen that its surface is ready, as a device's display does. */
	public static void showSurfaces(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				showSurfaces(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
			}
		}
	}

	/**
	 * Robolectric's camera hands over an empty JPEG; this one gives the picture of the system
	 * property "picture" (a file), or a blank one, at the size set.
	 */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			Camera.Size size = camera.getParameters().getPictureSize();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			String picture = System.getProperty("picture");
			(picture == null ? Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
					: Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picture), size.width, size.height, true)).compress(Bitmap.CompressFormat.JPEG, 90, out);
			shutter.onShutter();
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}

	/**
	 * Leaves ViewAnimator's own code in force: Robolectric's shadow keeps the shown child apart from
	 * mWhichChild, which ViewSwitcher.getNextView() reads.
	 */
	@Implements(ViewAnimator.class)
	public static class RealViewAnimator extends ShadowViewGroup {
	}

	/** Keeps, in order, each URL that the app loads into a web view, pages and scripts alike, for the start to tell of. */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		public static final Queue<Map.Entry<WebView, String>> loads = new ConcurrentLinkedQueue<>();
		@RealObject
		WebView webView;

		String pageUrl;

		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			super.loadUrl(url, headers);
			loads.add(new AbstractMap.SimpleEntry<>(webView, url));
			if (!url.startsWith("javascript:")) {
				pageUrl = url;
			}
		}

		/** The page shown: a script run in it leaves it, as on a device. */
		@Implementation
		protected String getUrl() {
			return pageUrl;
		}
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(id, info);
	}
}
