package com.zenlalio.cocoprin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric, its host here, and does the host's part as Android would:
 * launches the activity that the manifest names as launcher, follows the activities that the app
 * starts, returns to the one below with its result when one finishes, answers the gallery and
 * prints what goes to any other app, tells web views' clients of the pages they load and prints
 * the scripts that the app runs in them. The steps of the system property "steps" (separated by
 * ';', where "\;" stands for a ';' that does not separate, listed in the README) are the user's
 * part. A PNG of the screen, with a showing dialog drawn over it, is saved under target/start/
 * after each step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private final File out = new File("target/start");
	private int shots;
	private int toasts;
	/** The activities from the bottom of the back stack to the top, and the request code each was started with. */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<Integer> requestCodes = new ArrayDeque<>();

	@Test
	public void start() throws Exception {
		Host.prepare();
		// Frames follow the clock, as on a device, so that endless view animations don't spin.
		ShadowChoreographer.setPaused(true);
		out.mkdirs();
		for (File old : out.listFiles()) {
			// the screens of an earlier run
			old.delete();
		}
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		if (Boolean.getBoolean("js-paint")) {
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName)
					.applicationInfo.metaData.putBoolean("js-paint", true);
		}
		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), -1);
		for (String step : System.getProperty("steps", "").split("(?<!\\\\);")) {
			step = step.replace("\\;", ";").trim();
			if (step.isEmpty()) {
				continue;
			}
			Activity activity = stack.peekLast().get();
			Matcher item = Pattern.compile("(\\w+)#(\\d+)").matcher(step);
			Matcher drag = Pattern.compile("(\\w+)@(-?[\\d.]+),(-?[\\d.]+),(-?[\\d.]+),(-?[\\d.]+)").matcher(step);
			if (step.equals("back")) {
				// the key goes to the showing dialog, else to the activity
				Window.Callback target = dialog() != null ? dialog() : activity;
				target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			} else if (step.equals("wait")) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			} else if (step.startsWith("page:")) {
				callPage(activity, step.substring(5));
			} else if (step.startsWith("link:")) {
				followLink(activity, step.substring(5));
			} else if (step.startsWith("text:")) {
				View view = dialog() != null ? withText(dialog().getWindow().getDecorView(), step.substring(5)) : null;
				view = view != null ? view : withText(activity.getWindow().getDecorView(), step.substring(5));
				if (view == null) {
					throw new IllegalArgumentException("no view shows " + step.substring(5));
				}
				view.performClick();
			} else if (item.matches()) {
				View view = find(activity, item.group(1));
				int n = Integer.parseInt(item.group(2));
				if (view instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) view;
					list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
				} else {
					((ViewGroup) view).getChildAt(n).performClick();
				}
			} else if (drag.matches()) {
				drag(find(activity, drag.group(1)), Float.parseFloat(drag.group(2)), Float.parseFloat(drag.group(3)),
						Float.parseFloat(drag.group(4)), Float.parseFloat(drag.group(5)));
			} else if (step.contains("=")) {
				((EditText) find(activity, step.substring(0, step.indexOf('=')))).setText(step.substring(step.indexOf('=') + 1));
			} else {
				find(activity, step).performClick();
			}
			settle();
			save(step);
		}
	}

	/** Opens an activity of the app on top of the stack, or hands the intent to the app that would take it. */
	private void open(Intent intent, int requestCode) throws Exception {
		PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		List<ResolveInfo> own = packages.queryIntentActivities(new Intent(intent).setPackage(packageName), 0);
		if (intent.getComponent() == null && !own.isEmpty()) {
			intent = new Intent(intent).setClassName(packageName, own.get(0).activityInfo.name);
		}
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(packageName)) {
			ActivityController<? extends Activity> top = stack.peekLast();
			if (Intent.ACTION_PICK.equals(intent.getAction())) {
				// The gallery answers with the picture given, or comes back with none.
				String picture = System.getProperty("picture");
				top.pause().stop();
				resume(top, requestCode, picture == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
						picture == null ? null : new Intent().setData(Uri.fromFile(new File(picture).getAbsoluteFile())));
			} else {
				Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
				System.out.println("to another app: action " + intent.getAction() + ", type " + intent.getType() + ", data "
						+ intent.getData() + ", package " + intent.getPackage() + ", extras "
						+ extras.keySet().stream().map(key -> key + "=" + (extras.get(key) instanceof Object[]
								? Arrays.toString((Object[]) extras.get(key)) : extras.get(key))).toList());
			}
			return;
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		while (clearTop && stack.stream().anyMatch(controller -> type.isInstance(controller.get()))) {
			// the activities above it, and it, are finished; it starts again with the intent
			ActivityController<? extends Activity> cleared = stack.removeLast();
			requestCodes.removeLast();
			cleared.pause().stop().destroy();
		}
		ActivityController<? extends Activity> previous = stack.peekLast();
		if (previous != null) {
			previous.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		stack.addLast(controller);
		requestCodes.addLast(requestCode);
		shown(controller);
		if (previous != null) {
			previous.stop();
		}
		settle();
		save(type.getSimpleName());
	}

	/** Restarts an activity that was stopped and hands it the result of the one it started. */
	private void resume(ActivityController<? extends Activity> controller, int requestCode, int resultCode, Intent data)
			throws Exception {
		controller.restart();
		if (requestCode >= 0) {
			shadowOf(controller.get()).callOnActivityResult(requestCode, resultCode, data);
		}
		controller.resume();
		shown(controller);
		settle();
	}

	/** The window is laid out, then gains focus, and its surfaces are ready. */
	private static void shown(ActivityController<? extends Activity> controller) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		controller.get().onWindowFocusChanged(true);
		Host.showSurfaces(controller.get().getWindow().getDecorView());
	}

	private static View find(Activity activity, String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		View view = dialog() != null ? dialog().findViewById(id) : null;
		view = view != null ? view : activity.getWindow().getDecorView().findViewById(id);
		if (view == null) {
			throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
		}
		return view;
	}

	/** The shown view of the window whose text is the label. */
	private static View withText(View view, String label) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(label)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** A finger goes down at (x1, y1) of the view, moves to (x2, y2) in ten steps and goes up. */
	private static void drag(View view, float x1, float y1, float x2, float y2) {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 11; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float f = Math.min(i, 10) / 10f;
			MotionEvent event = MotionEvent.obtain(down, down + 20 * i, action, x1 + (x2 - x1) * f, y1 + (y2 - y1) * f, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** Calls "NAME.method(arg,arg)" of an object that a web view registered, on a thread of its own as the page's script does. */
	private void callPage(Activity activity, String call) throws Exception {
		Matcher m = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)").matcher(call);
		if (!m.matches()) {
			throw new IllegalArgumentException("not NAME.method(args): " + call);
		}
		for (WebView webView : webViews(activity)) {
			Object target = shadowOf(webView).getJavascriptInterface(m.group(1));
			for (Method method : target == null ? new Method[0] : target.getClass().getMethods()) {
				Class<?>[] types = method.getParameterTypes();
				String[] given = m.group(3).isEmpty() ? new String[0] : m.group(3).split(",", types.length);
				if (method.getName().equals(m.group(2)) && types.length == given.length) {
					Object[] args = new Object[types.length];
					for (int i = 0; i < args.length; i++) {
						String arg = given[i].trim();
						args[i] = types[i] == int.class ? Integer.valueOf(arg) : types[i] == long.class ? Long.valueOf(arg)
								: types[i] == boolean.class ? Boolean.valueOf(arg) : arg;
					}
					// a web view calls it whatever the access of the object's class
					method.setAccessible(true);
					Thread bridge = new Thread(() -> {
						try {
							System.out.println("page called " + call + ": " + method.invoke(target, args));
						} catch (ReflectiveOperationException e) {
							e.printStackTrace();
						}
					});
					bridge.start();
					// the UI thread runs on while the page waits for the call, as on a device
					while (bridge.isAlive()) {
						shadowOf(Looper.getMainLooper()).idle();
						bridge.join(10);
					}
					return;
				}
			}
		}
		throw new IllegalArgumentException("no page object for " + call);
	}

	/**
	 * Follows a link of the page that a shown web view has loaded: the URL given, or the one of the
	 * page's link with that text. The web view's client may take it; else the web view loads it.
	 */
	private void followLink(Activity activity, String link) throws Exception {
		for (WebView webView : webViews(activity)) {
			String page = shadowOf(webView).getLastLoadedUrl();
			if (!webView.isShown() || page == null) {
				continue;
			}
			String url = link;
			if (!link.contains("://")) {
				try (InputStream in = new URL(page).openStream()) {
					Matcher a = Pattern.compile("href=['\"]([^'\"]+)['\"][^>]*>\\s*" + Pattern.quote(link) + "\\s*<")
							.matcher(new String(in.readAllBytes(), "UTF-8"));
					if (!a.find()) {
						throw new IllegalArgumentException("no link " + link + " on " + page);
					}
					url = a.group(1).replace("&amp;", "&");
				}
			}
			WebViewClient client = shadowOf(webView).getWebViewClient();
			if (client == null || !client.shouldOverrideUrlLoading(webView, url)) {
				webView.loadUrl(url);
			}
			return;
		}
		throw new IllegalArgumentException("no page shown on " + activity.getClass().getSimpleName());
	}

	private static List<WebView> webViews(Activity activity) {
		List<WebView> found = new ArrayList<>();
		if (dialog() != null) {
			collect(dialog().getWindow().getDecorView(), found);
		}
		collect(activity.getWindow().getDecorView(), found);
		// the ones shown first
		found.sort(Comparator.comparing(webView -> !webView.isShown()));
		return found;
	}

	private static void collect(View view, List<WebView> found) {
		if (view instanceof WebView) {
			found.add((WebView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	/**
	 * Lets half a second pass, with the app's background work; then follows the activities
	 * started and returns from those finished, as the host does.
	 */
	private void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
			draw();
			for (Map.Entry<WebView, String> load; (load = Host.LoadingWebView.loads.poll()) != null; ) {
				// A "javascript:" URL runs in the page shown; a page loads, and its client is told.
				WebView webView = load.getKey();
				String url = load.getValue();
				WebViewClient client = shadowOf(webView).getWebViewClient();
				if (url.startsWith("javascript:")) {
					System.out.println("page script: " + url);
				} else if (client != null) {
					System.out.println("page loaded: " + url);
					client.onPageStarted(webView, url, null);
					client.onPageFinished(webView, url);
				}
			}
		}
		ShadowActivity.IntentForResult next = shadowOf(stack.peekLast().get()).getNextStartedActivityForResult();
		if (next != null) {
			open(next.intent, next.requestCode);
		} else if (stack.size() > 1 && stack.peekLast().get().isFinishing()) {
			ActivityController<? extends Activity> finished = stack.removeLast();
			finished.pause().stop().destroy();
			System.out.println("finished " + finished.get().getClass().getSimpleName() + " with result "
					+ shadowOf(finished.get()).getResultCode());
			resume(stack.peekLast(), requestCodes.removeLast(), shadowOf(finished.get()).getResultCode(),
					shadowOf(finished.get()).getResultIntent());
			save(stack.peekLast().get().getClass().getSimpleName());
		}
	}

	/** Draws a frame of the screen, with a showing dialog over it, as the display does; view animations go on with it. */
	private Bitmap draw() {
		View root = stack.peekLast().get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(root, canvas);
		if (dialog() != null) {
			View window = dialog().getWindow().getDecorView();
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
			draw(window, canvas);
		}
		return bitmap;
	}

	/** Draws a window's views at the time now, which their animations read, as the window's root does. */
	private static void draw(View window, Canvas canvas) {
		Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
		if (attachInfo != null) {
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
		}
		window.draw(canvas);
	}

	private void save(String name) throws Exception {
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			View view = ShadowToast.getLatestToast().getView();
			// a toast of the app's own layout shows its text in a TextView of its own
			System.out.println("toast: " + (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView
					? ((TextView) ((ViewGroup) view).getChildAt(0)).getText() : ShadowToast.getTextOfLatestToast()));
		}
		Bitmap bitmap = draw();
		String shown = name.replaceAll("[^A-Za-z0-9_]", "_");
		File file = new File(out, String.format("%02d-%s.png", shots++, shown.substring(0, Math.min(shown.length(), 60))));
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("saved " + file);
	}
}
