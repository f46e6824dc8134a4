package com.zenlalio.cocoprin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host here: launches the activity that the manifest names
 * as launcher and saves a PNG of the screen under target/start/. The system property "steps"
 * lists steps separated by ';': an id name taps that view, "name=text" types into an EditText,
 * "back" presses back, "wait" lets one second pass. A PNG is saved after each step, and an
 * activity that a step starts is followed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private final File out = new File("target/start");
	private int shots;

	@Test
	public void start() throws Exception {
		Host.prepare();
		// Frames follow the clock, as on a device, so that endless view animations don't spin.
		ShadowChoreographer.setPaused(true);
		out.mkdirs();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0);
		ActivityController<? extends Activity> controller = open(launch.setClassName(info.activityInfo.packageName, info.activityInfo.name));
		Activity activity = controller.get();
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			if (step.equals("back")) {
				activity.onBackPressed();
			} else if (step.equals("wait")) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			} else if (step.contains("=")) {
				((EditText) find(activity, step.substring(0, step.indexOf('=')))).setText(step.substring(step.indexOf('=') + 1));
			} else {
				find(activity, step).performClick();
			}
			settle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				ActivityController<? extends Activity> previous = controller.pause();
				controller = open(next);
				activity = controller.get();
				previous.stop();
			}
			save(activity, step);
		}
	}

	private ActivityController<? extends Activity> open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controller.get().onWindowFocusChanged(true);
		Host.showSurfaces(controller.get().getWindow().getDecorView());
		settle();
		save(controller.get(), type.getSimpleName());
		return controller;
	}

	private static View find(Activity activity, String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		view = view != null ? view : activity.getWindow().getDecorView().findViewById(id);
		if (view == null) {
			throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
		}
		return view;
	}

	/** Lets half a second pass, with the app's background work. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	private void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(out, String.format("%02d-%s.png", shots++, name.replaceAll("[^A-Za-z0-9_]", "_")));
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("saved " + file);
	}
}
