/*
 * Camera screen that shows a live preview under a selectable frame and runs a countdown. It takes
 * a photo when the countdown ends or when the user presses the shutter or camera key. The JPEG is
 * then decoded, cropped and scaled on a background thread and handed to a paint screen, while a
 * photo picked from another app goes to the crop screen instead. A byte of bit flags in state
 * links the lifecycle callbacks, the surface callbacks, the palette manager's callbacks and the
 * click handlers. The countdown can start from surfaceCreated, from onImageShown or from closing
 * an automatically shown tutorial, each under its own flag checks. A capture runs triggerCapture,
 * then onAutoFocus, then onShutter and onPictureTaken. Picture and preview sizes are computed once
 * per camera and long-side length and cached in shared preferences.
 */
package com.zenlalio.cocoprin.function.take;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TimingLogger;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenlalio.cocoprin.MyActivityAbstract;
import com.zenlalio.cocoprin.MyApplication;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.ProgressDialogFragment;
import com.zenlalio.cocoprin.function.crop.CropActivity;
import com.zenlalio.cocoprin.function.paint.PaintActivity;
import com.zenlalio.cocoprin.function.paint.js_version.JSPaintActivity;
import com.zenlalio.cocoprin.function.take.palette.FramePaletteManager;
import com.zenlalio.cocoprin.function.take.palette.IHeavyInit;
import com.zenlalio.cocoprin.function.take.palette.IPaletteManager;
import com.zenlalio.cocoprin.function.take.palette.IPriFrameManifester;
import com.zenlalio.cocoprin.function.take.palette.IRemotePallete;
import com.zenlalio.cocoprin.function.take.palette.Restorable;
import com.zenlalio.cocoprin.util.FancyCountDownTimer;
import com.zenlalio.cocoprin.util.Lazy;
import com.zenlalio.cocoprin.util.PrintClubUtility;
import com.zenlalio.cocoprin.widget.IPulseView;

import java.io.IOException;
import java.util.List;

public class TakePriActivity extends MyActivityAbstract
		implements Camera.AutoFocusCallback, Camera.PictureCallback, Camera.ShutterCallback, SurfaceHolder.Callback {
	
	private static final String
			TAG = TakePriActivity.class.getSimpleName(),
			PICTURE_TAG = Camera.PictureCallback.class.getSimpleName(),
			FOCUS_TAG = Camera.AutoFocusCallback.class.getSimpleName(),
			SURFACE_TAG = SurfaceHolder.class.getSimpleName() + SurfaceHolder.Callback.class.getSimpleName();
	
	// icon button
	private Button switchCameraButton;
	
	// camera
	private Camera camera = null;
	/**
	 * Index passed to Camera.open. It is read from the "key_chosen_camera" preference in onCreate
	 * and advanced modulo the number of cameras by the switch button.
	 */
	int cameraId = 0;
	/**
	 * Failed autofocus results for the current capture. triggerCapture resets it, and onAutoFocus
	 * reads it to allow one retry.
	 */
	private int autoFocusAttempts;
	
	// assist conditional completion
	private FancyCountDownTimer countDownTimer;
	/**
	 * Holds the BITFLAG values below, OR-ed together. Each flag is one bit, so flags are set with
	 * |=, cleared with &= ~flag and tested with & != 0.
	 */
	byte state = 0;
	/**
	 * BACK_FROM_OTHER_ACTIVITY lives from onPause to onStop. MOVING_OUT lives from a successful
	 * pick to onStop and stops surfaceCreated opening the camera. TAKING_PICTURE blocks clicks,
	 * keys and touches during a capture. CAMERA_IS_STANDBY means the camera is open with a preview
	 * display. COUNTDOWN_IN_DISPLAY lives from onCreate's end or onResume to onPause.
	 * TUTORIAL_SHOWN marks the overlay as present.
	 */
	private static final byte
			BITFLAG_BACK_FROM_OTHER_ACTIVITY = 1,
			BITFLAG_MOVING_OUT_FROM_CURRENT_ACTIVITY = 1 << 1,
			BITFLAG_TAKING_PICTURE_PHASE = 1 << 2,
			BITFLAG_CAMERA_IS_STANDBY = 1 << 3,
			BITFLAG_COUNTDOWN_IN_DISPLAY = 1 << 4,
			BITFLAG_TUTORIAL_SHOWN = 1 << 5;
	
	// sound
	int shutterSoundId;
	
	// frame
	IPaletteManager paletteManager;
	
	// constants
	int longSideLength;
	
	// ui thread utility
	private final Handler handler = new Handler();
	
	/**
	 * Loading dialog that onStart shows while the palette is not yet initialized. onImageShown
	 * dismisses it once the first frame image appears.
	 */
	final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(1)
			.setTitleResId(R.string.loading_preview).setMessageResId(R.string.loading_preview_message);
	
	/**
	 * Crops the photo to the frame ratio and rotates it for the sensor via the utility. It then
	 * scales the result so its long side is exactly maxLength. The intermediate bitmap is
	 * recycled, and the caller owns the returned one.
	 */
	private Bitmap resizeBitmap(final Bitmap original, int rotation, int[] ratio, int maxLength) {
		
		Bitmap tailored = PrintClubUtility.cropForOrientation(original, rotation, ratio);
		logSize("tailored", tailored.getWidth(), tailored.getHeight());
		
		int width, height;
		// Ratios are integer pairs and the division truncates. For example, ratio {3,4} with
		// maxLength 1200 takes the else branch and gives 900x1200, and {16,9} with 1000 gives
		// 1000x562.
		if (ratio[0] > ratio[1]) {
			width = maxLength;
			height = (maxLength * ratio[1]) / ratio[0];
		} else {
			height = maxLength;
			width = (maxLength * ratio[0]) / ratio[1];
		}
		
		Bitmap resized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resized);
		
		Matrix matrix = new Matrix();
		// Width and height are scaled separately so the tailored image fills the target exactly.
		// If its aspect differs slightly from the ratio, the image is stretched rather than
		// letterboxed.
		matrix.postScale((float) width / tailored.getWidth(), (float) height / tailored.getHeight());
		canvas.drawBitmap(tailored, matrix, null);
		tailored.recycle();
		
		logSize("Created Pri", resized.getWidth(), resized.getHeight());
		return resized;
	}
	
	/**
	 * Decodes the JPEG in two passes to limit memory. The first pass reads only the bounds. The
	 * second decodes with a power-of-two sample size, and the result is then cropped, rotated and
	 * scaled by resizeBitmap.
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	private Bitmap decodeAndCrop(byte[] rawImageBytes, int[] ratio, int maxLength) {
		
		// orientation of the sensor of the current camera
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The sensor orientation of the camera that took the photo is what resizeBitmap uses as
		// the rotation. cameraId must therefore still name that camera when this runs.
		Camera.getCameraInfo(cameraId, info);
		
		// decode byte[] into bitmap
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(rawImageBytes, 0, rawImageBytes.length, options);
		
		// consider resolution of longSideLength
		options.inSampleSize = 1;
		// Doubles the sample size only while both sides stay above twice maxLength. For 4000x3000
		// with maxLength 1000, size 1 passes (4000>2000, 3000>2000), size 2 fails (2000 is not
		// >2000), so it decodes at about 2000x1500.
		while (options.outWidth / options.inSampleSize > maxLength * 2
				&& options.outHeight / options.inSampleSize > maxLength * 2) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap original = BitmapFactory.decodeByteArray(rawImageBytes, 0, rawImageBytes.length, options);
		logSize("decoded", original.getWidth(), original.getHeight());
		
		// rotate if necessary & crop to masking size & resize to pri size
		Bitmap resized = resizeBitmap(original, info.orientation, ratio, maxLength);
		original.recycle();
		return resized;
	}
	
	/**
	 * Returns the first size in list order whose width/height aspect is within tolerance of the
	 * target aspect. It returns null when the list is null or nothing matches. Among matches, the
	 * list's order decides, not closeness or area.
	 */
	private Camera.Size findOptimalSize(List<Camera.Size> supportedSizes, int targetWidth, int targetHeight, float tolerance) {
		double targetAspectRatio = (double) targetWidth / targetHeight;
		
		logSize("Target size", targetWidth, targetHeight);
		
		if (supportedSizes != null) {
			for (Camera.Size size : supportedSizes) {
				logSize("Evaluate size", size.width, size.height);
				double aspectRatio = (double) size.width / size.height;
				if (Math.abs(aspectRatio - targetAspectRatio) <= tolerance) {
					logSize("Optimal size found!!", size.width, size.height);
					return size;
				}
			}
			Log.d("Optimize", "Not found appropriate size in aspect tolerance: " + tolerance);
		}
		
		return null;
	}
	
	/**
	 * Turns the preview so it appears upright for the current display rotation. The front camera's
	 * formula also cancels its mirroring. For example, a back sensor at 90 with the display at 0
	 * gives 90, and a front sensor at 270 with the display at 0 gives (360-270)%360 = 90. Any
	 * other facing value keeps the raw sensor orientation.
	 */
	private void setCameraDisplayOrientation(Camera camera, int cameraId) {
		
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int defaultDisplayRotation = displayRotationDegrees();
		Log.d("Optimize camera", "default display orientation: " + defaultDisplayRotation);
		int cameraOrientation = info.orientation;
		Log.d("Optimize camera", "camera orientation: " + cameraOrientation);
		
		int result = cameraOrientation;
		
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			result = (360 - (cameraOrientation + defaultDisplayRotation) % 360) % 360;
		else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			result = (cameraOrientation - defaultDisplayRotation + 360) % 360;
		
		camera.setDisplayOrientation(result);
		Log.d("Optimize camera", "set display orientation: " + result);
	}
	
	private void logSize(String tagInfo, int width, int height) {
		float ratio = (float) width / height;
		Log.d("Optimize", tagInfo + ": " + width + "x" + height + ", Aspect: " + ratio);
	}
	
	/**
	 * Sets picture and preview sizes and returns false if the camera rejects them. Sizes are
	 * recomputed only when the cached "which_size_optimized_to" value for this camera differs from
	 * longSideLength, which includes the first run when the default -1 is returned. Otherwise the
	 * cached width and height preferences are reused.
	 */
	private boolean configureCamera(Camera camera, int surfaceWidth, int surfaceHeight) {
		
		setCameraDisplayOrientation(camera, cameraId);
		
		Camera.Parameters p = camera.getParameters();
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String cameraSpecificSuffix = "_camera_no" + cameraId;
		
		if (prefs.getInt("which_size_optimized_to" + cameraSpecificSuffix, -1) != longSideLength) {
			
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			// Picture sizes are in sensor orientation while the surface is in display orientation.
			// With the sensor at 90 or 270, the surface's width and height are swapped before
			// matching.
			boolean portrait = info.orientation % 180 != 0;
			
			// to remove too small sizes
			List<Camera.Size> candidate = p.getSupportedPictureSizes();
			int initCount = candidate.size();
			int removeCount = 0;
			// Walks backward so removing by index does not skip entries. It drops every size that
			// is not at least longSideLength on both sides, leaving only sizes large enough for
			// the output.
			for (int i = candidate.size() - 1; i >= 0; i--) {
				Camera.Size size = candidate.get(i);
				if (size.width >= longSideLength && size.height >= longSideLength) continue;
				candidate.remove(i);
				logSize("removed from candidate", size.width, size.height);
				removeCount++;
			}
			Log.i("Optimize", "SupportedPictureSizes: " + initCount + ", Removed: " + removeCount + ", Remaining: " + (initCount - removeCount));
			// If every size was too small, it calls getSupportedPictureSizes again and matches
			// against what that call returns.
			if (candidate.isEmpty()) {
				Log.w("Optimize", "Oops, SupportedPictureSize is not one remained. Recall them...");
				candidate = p.getSupportedPictureSizes();
			}
			
			Camera.Size pictureSize = null;
			Log.d("Optimize", "*************** get optimal picture sizes ***************");
			// Widens the aspect tolerance by 0.025 per pass until some size matches. For a
			// 1920x1080 surface (1.778), a 4:3 size (1.333) is 0.444 away and matches once the
			// tolerance reaches about 0.45.
			for (float tolerance = 0f; pictureSize == null; tolerance += 0.025f) {
				Log.d("Optimize", "in tolerance: " + tolerance);
				if (portrait) pictureSize = findOptimalSize(candidate, surfaceHeight, surfaceWidth, tolerance);
				else pictureSize = findOptimalSize(candidate, surfaceWidth, surfaceHeight, tolerance);
			}
			
			Camera.Size previewSize = null;
			List<Camera.Size> previewCandidates = p.getSupportedPreviewSizes();
			
			Log.d("Optimize", "*************** get optimal preview sizes ***************");
			for (float tolerance = 0f; previewSize == null; tolerance += 0.025f) {
				Log.d("Optimize", "in tolerance: " + tolerance);
				// The preview is matched to the chosen picture's aspect, not the surface's, so the
				// preview shows the framing that will be captured.
				previewSize = findOptimalSize(previewCandidates, pictureSize.width, pictureSize.height, tolerance);
			}
			
			// save size array in shared preferences
			prefs.edit()
					.putInt("optimal_picture_width" + cameraSpecificSuffix, pictureSize.width)
					.putInt("optimal_picture_height" + cameraSpecificSuffix, pictureSize.height)
					.putInt("optimal_preview_width" + cameraSpecificSuffix, previewSize.width)
					.putInt("optimal_preview_height" + cameraSpecificSuffix, previewSize.height)
					.putInt("which_size_optimized_to" + cameraSpecificSuffix, longSideLength)
					.commit();
		}
		// Both the fresh and the cached paths read the sizes back from preferences. A missing key
		// yields 0, which setParameters then gets.
		p.setPictureSize(prefs.getInt("optimal_picture_width" + cameraSpecificSuffix, 0),
				prefs.getInt("optimal_picture_height" + cameraSpecificSuffix, 0));
		p.setPreviewSize(prefs.getInt("optimal_preview_width" + cameraSpecificSuffix, 0),
				prefs.getInt("optimal_preview_height" + cameraSpecificSuffix, 0));
		
		// setParameters throws RuntimeException when the camera refuses the values. The cache
		// marker is then reset to -1 so the next configure recomputes, and surfaceChanged finishes
		// the activity on false.
		try {
			camera.setParameters(p);
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
			prefs.edit().putInt("which_size_optimized_to" + cameraSpecificSuffix, -1).commit();
			return false;
		}
	}
	
	/**
	 * Starts one capture and returns whether it did. The palette is hidden even when the call is
	 * refused. The standby flag is cleared and the taking-picture flag set in one assignment, so a
	 * second trigger from the timer, shutter button or camera key returns false until a new camera
	 * opens.
	 */
	final boolean triggerCapture() {
		
		paletteManager.hide();
		
		if ((state & BITFLAG_CAMERA_IS_STANDBY) == 0) {
			Log.d(TAG, "camera already started taking picture or not stanby yet");
			return false;
		}
		state = (byte) ((state & ~BITFLAG_CAMERA_IS_STANDBY) | BITFLAG_TAKING_PICTURE_PHASE);
		hidePulseViews();
		// Perform an auto-focus operation on the camera. Call back comes through onAutoFocus()
		autoFocusAttempts = 0;
		// With autofocus, the picture is taken from onAutoFocus. Without it, the picture is taken
		// at once with this activity as the shutter and JPEG callbacks and no raw callback.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
			camera.autoFocus(this);
		} else {
			Log.d(TAG, "Doesn't have autofocus feature");
			camera.takePicture(this, null, this);
		}
		return true;
	}
	
	/**
	 * @return the rotation of the screen from its "natural" orientation in degrees
	 */
	private int displayRotationDegrees() {
		// Display rotation constants are mapped to degrees, and any unlisted value counts as 0.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		
		int degrees = 0;
		
		switch (rotation) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				break;
		}
		return degrees;
	}
	
	/**
	 * Shared start point for the countdown, used from surfaceCreated, onImageShown and the
	 * tutorial close. The palette is shown as the timer starts.
	 */
	final void startPreviewCountdown() {
		paletteManager.show();
		countDownTimer.start();
	}
	
	/**
	 * Only views that implement IPulseView are animated; plain buttons with these ids are left
	 * alone.
	 */
	private void showPulseViews() {
		View prevButton = findViewById(R.id.button_prev);
		if (prevButton instanceof IPulseView) ((IPulseView) prevButton).start();
		View nextButton = findViewById(R.id.button_next);
		if (nextButton instanceof IPulseView) ((IPulseView) nextButton).start();
	}
	
	private void hidePulseViews() {
		View prevButton = findViewById(R.id.button_prev);
		if (prevButton instanceof IPulseView) ((IPulseView) prevButton).stop();
		View nextButton = findViewById(R.id.button_next);
		if (nextButton instanceof IPulseView) ((IPulseView) nextButton).stop();
	}
	
	// ======================================== Interfaces ========================================
	
	//region onXXXClick, etc
	public void onButtonClicked(Button button) {
		// Clicks are ignored during a capture. When paletteManager.hide() returns true, the click
		// is consumed and no button action runs.
		if ((state & BITFLAG_TAKING_PICTURE_PHASE) != 0 || paletteManager.hide()) return;
		switch (button.getId()) {
			case R.id.button_continue_countdown: {
				button.setEnabled(false);
				// The button is disabled and hidden so the countdown can be extended only once
				// until onRestart shows it again.
				button.setVisibility(View.GONE); // prevent multiple extends
				// Restarts the timer with 10 000 ms only when cancel() returns true.
				if (countDownTimer.cancel()) {
					countDownTimer.setMillis(10000).rebuild().start();
				}
				break;
			}
			case R.id.button_shutter_release: {
				triggerCapture();
				break;
			}
			case R.id.button_pick_external: {
				button.setEnabled(false);
				// Request code 0 is handled in onActivityResult, which also re-enables this button
				// for every result code.
				startActivityForResult(new Intent().setAction(Intent.ACTION_PICK).setType("image/*"), 0);
				break;
			}
			case R.id.button_show_frame_pallete: {
				paletteManager.show();
				break;
			}
			// Switching relaunches this activity instead of reopening the camera in place. The id
			// cycles through the cameras, for example 0, 1, 0 with two cameras, and is stored so
			// the new instance's onCreate reads it. The palette's state is written into the
			// intent, and request code 1 makes this instance finish when the new one returns.
			case R.id.button_switch_camera: {
				// phase out
				switchCameraButton.setEnabled(false);
				cameraId++;
				cameraId %= Camera.getNumberOfCameras();
				PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("key_chosen_camera", cameraId).commit();
				final Intent intent = new Intent(getApplicationContext(), TakePriActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				((Restorable) paletteManager).saveState(intent);
				startActivityForResult(intent, 1);
				break;
			}
			case R.id.button_next: {
				((IRemotePallete) paletteManager).showNext();
				break;
			}
			case R.id.button_prev: {
				((IRemotePallete) paletteManager).showPrevious();
				break;
			}
		}
	}
	
	/**
	 * Same guard as onButtonClicked, for the image buttons that onCreate wires by hand. Only the
	 * next and previous ids have an action.
	 */
	public void onImageButtonClicked(ImageButton button) {
		if ((state & BITFLAG_TAKING_PICTURE_PHASE) != 0 || paletteManager.hide()) return;
		switch (button.getId()) {
			case R.id.button_next:
				((IRemotePallete) paletteManager).showNext();
				break;
			case R.id.button_prev:
				((IRemotePallete) paletteManager).showPrevious();
				break;
		}
	}
	
	/**
	 * A null button means the tutorial was shown automatically on first launch. In that case,
	 * closing it may start the countdown. The overlay is inflated into bg_layout and removes
	 * itself on any click.
	 */
	public void showTutorial(final Button button) {
		
		paletteManager.hide();
		
		final LayoutInflater inflater = getLayoutInflater();
		final ViewGroup container = (ViewGroup) findViewById(R.id.bg_layout);
		final View view = inflater.inflate(R.layout.dialog_take_pri_helper, container, false);
		container.addView(view);
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				container.removeView(view);
				state &= ~BITFLAG_TUTORIAL_SHOWN;
				
				// shown automatically on first launch: start the countdown once it is closed
				if (button == null && (state & BITFLAG_COUNTDOWN_IN_DISPLAY) != 0) {
					startPreviewCountdown();
				}
			}
		});
		// Clicks on the overlay make no system click sound.
		setSoundEffectsEnabledRecursive(view, false);
		// While this flag is set, surfaceCreated and onImageShown do not start the countdown.
		state |= BITFLAG_TUTORIAL_SHOWN;
	}
	
	//endregion onXXXClick
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			// Request 1 comes back when the instance launched by a camera switch or a cancelled
			// pick returns, and this older instance then closes.
			case 1: {
				// switched camera
				finish();
				break;
			}
			case 0: {
				// picked a photo from an external app
				switch (resultCode) {
					
					case RESULT_OK: {
						
						// Stops surfaceCreated from reopening the camera while the crop screen
						// takes over. onStop clears the flag.
						state |= BITFLAG_MOVING_OUT_FROM_CURRENT_ACTIVITY;
						
						final Uri uri = data.getData();
						Log.d("Picking up user photo", "URI of picked photo: " + uri.toString());
						// A local variable with the field's name, cast to the frame-manifest
						// interface to read the ratio and current frame name.
						IPriFrameManifester paletteManager = (IPriFrameManifester) this.paletteManager;
						Intent editActivityIntent = new Intent(getApplicationContext(), CropActivity.class)
								.putExtra("extra_key_pri_ratio", paletteManager.getRatio())
								.putExtra("extra_key_pri_frame_path", paletteManager.getCurrentItemName())
								.putExtra("extra_key_user_media_uri", uri);
						startActivity(editActivityIntent);
						
						// analytics
						Tracker tracker = ((MyApplication) getApplication()).getTracker();
						if (tracker != null) {
							tracker.send(new HitBuilders.EventBuilder()
									.setCategory(getString(R.string.lb_instant_photo_playback))
									.setAction(getString(R.string.a_start_edit))
									.setLabel(paletteManager.getCurrentItemName())
									.setValue(-1L)
									.build());
						}
						break;
					}
					
					case RESULT_CANCELED: {
						// A cancelled pick relaunches this activity with request code 1 only if
						// the pause flag is still set, that is, if this activity was paused but
						// not yet stopped.
						if ((state & BITFLAG_BACK_FROM_OTHER_ACTIVITY) != 0) {
							startActivityForResult(new Intent(getApplicationContext(), TakePriActivity.class), 1);
						}
						break;
					}
				}
				findViewById(R.id.button_pick_external).setEnabled(true);
				break;
			}
		}
	}
	
	// ======================================== Callbacks ========================================
	
	//region Implementation of callbacks
	@Override
	public void onAutoFocus(boolean success, Camera cam) {
		// The first failure triggers one retry, and any later result takes the picture regardless.
		// Example: fail, so attempts becomes 1 and 1<2 means retry; fail again, so attempts
		// becomes 2 and the picture is taken unfocused.
		Log.d(FOCUS_TAG, "onAutoFocus");
		if (!success && ++autoFocusAttempts < 2) {
			camera.autoFocus(this);
		} else {
			camera.takePicture(this, null, this);
		}
	}
	//endregion Implementation of callbacks
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_pri);
		// Injection must follow setContentView, since the injector looks the buttons up in the
		// inflated layout.
		ButterKnife.inject(this);
		
		// background music
		playBgm(R.raw.ndma_umarel_tagechi_yack_star_oval_yeappei);
		
		// pallete pulse
		final ImageButton prevButton = (ImageButton) findViewById(R.id.button_prev);
		// The previous and next buttons are wired here to onImageButtonClicked, because the
		// injector binds them to nothing.
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onImageButtonClicked(prevButton);
			}
		});
		final ImageButton nextButton = (ImageButton) findViewById(R.id.button_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onImageButtonClicked(nextButton);
			}
		});
		
		// read constants from Manifest file
		ActivityInfo ai = null;
		try {
			ai = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The output long-side length comes from the activity's manifest meta-data. It drives both
		// the size selection and the decode scale.
		longSideLength = ai.metaData.getInt("PRI_LONG_SIDE_LENGTH");
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		final TimingLogger logger = new TimingLogger(TAG, "runtime");
		
		TextView timerTextView = (TextView) findViewById(R.id.text_count_down);
		
		// A 99 000 ms timer with sounds and one event keyed to millisecond values. The event hides
		// the extend button, and finishing the timer triggers a capture. build() must run before
		// start().
		countDownTimer = new FancyCountDownTimer(this, 99000L, timerTextView, voicePlayer)
				.addSound(false, 70000L, R.raw.rx3_recover, R.raw.ea_mate_recover, R.raw.nehi_shanku)
				.addSound(false, 40000L, R.raw.rx3_recover, R.raw.ea_mate_recover, R.raw.nehi_shanku)
				.addSound(false, 10000L, R.raw.suneba_shimau_4rein, R.raw.suneba_shimau_2rein)
				.addSound(false, 5000L, R.raw.eighth_6ridghm)
				.addEvent(false, 10000L, new FancyCountDownTimer.CountDownEvent() {
					@Override
					public void onEvent(FancyCountDownTimer owner, int position, long remainingMillis) {
						final View extendButton = findViewById(R.id.button_continue_countdown);
						extendButton.setEnabled(false);
						extendButton.setVisibility(View.GONE);
					}
				}, 0)
				.setFinishedListener(new FancyCountDownTimer.CountDownFinishedListener() {
					@Override
					public void onFinished(FancyCountDownTimer owner) {
						triggerCapture();
					}
				})
				.build();
		logger.addSplit("timer has been prepared");
		
		// load the voices on another thread
		final int[] paletteVoiceIds = {-1, -1};
		new Thread(new Runnable() {
			@Override
			public void run() {
				shutterSoundId = voicePlayer.selectRandomResource(R.raw.suneba_suneba_ida_isue, R.raw.flash_together);
				paletteVoiceIds[0] = voicePlayer.selectRandomResource(R.raw.tanoshii_photo_taive, R.raw.ea_mate_ida_isuea);
				paletteVoiceIds[1] = voicePlayer.selectRandomResource(R.raw.mitei_juujika);
			}
		}).start();
		logger.addSplit("left some voices to another thread");
		
		// frame
		cameraId = prefs.getInt("key_chosen_camera", 0);
		// The camera counts as front-facing when its stored index equals the CAMERA_FACING_FRONT
		// constant. The palette manager receives that flag.
		boolean frontSide = cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
		
		// initialize Frame PalleteManager
		ViewGroup container = (ViewGroup) findViewById(R.id.bg_layout);
		ImageSwitcher imageSwitcher = (ImageSwitcher) findViewById(R.id.switcher_frame);
		MaskView maskView = (MaskView) findViewById(R.id.view_mask);
		
		// The launching intent is passed so a state written by saveState before a camera switch
		// reaches the new instance. The overrides connect the palette's image, open and selection
		// events to this activity.
		paletteManager = new FramePaletteManager(this, handler, container, imageSwitcher, maskView,
				frontSide, getIntent()) {
			// The voice runs through Lazy.tryRun instead of playing directly on every open; the
			// Lazy configuration controls when tryRun actually plays it.
			private final Lazy openFinished = new Lazy(new Runnable() {
				@Override
				public void run() {
					voicePlayer.playResource(paletteVoiceIds[0]);
				}
			}).configure(Lazy.Policy.STABLE_LAZY, 7);
			private final Lazy itemSelected = new Lazy(new Runnable() {
				@Override
				public void run() {
					voicePlayer.playResource(paletteVoiceIds[1]);
				}
			}).configure(Lazy.Policy.STABLE_LAZY, 7);
			
			//region overrode methods
			@Override
			protected void onImageShown() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// The surface may have been created before the palette was ready.
				if ((state & BITFLAG_CAMERA_IS_STANDBY) != 0 && (state & BITFLAG_TUTORIAL_SHOWN) == 0) {
					startPreviewCountdown();
				}
			}
			
			@Override
			protected void onOpenFinished() {
				openFinished.tryRun();
			}
			
			@Override
			protected void onItemSelected() {
				itemSelected.tryRun();
			}
			//endregion overrode methods
		};
		logger.addSplit("initializing PaletteManager has been started");
		
		// set SurfaceHolder for Camera image preview
		final SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_holder)).getHolder();
		// This activity receives surfaceCreated, surfaceChanged and surfaceDestroyed, which open,
		// configure and release the camera.
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); // A memory buffer for holding a frame
		logger.addSplit("surface-holder has been prepared");
		
		// prepare other elements such as switch-camera-button
		switchCameraButton = (Button) findViewById(R.id.button_switch_camera);
		// The switch button stays hidden until surfaceChanged has started a preview and more than
		// one camera exists.
		switchCameraButton.setEnabled(false);
		switchCameraButton.setVisibility(View.GONE);
		
		logger.addSplit("buttons have been prepared");
		logger.dumpToLog();
		state |= BITFLAG_COUNTDOWN_IN_DISPLAY; // prepare of the timer is completed
		
		// The preference is written before the tutorial is shown, so it appears automatically only
		// on the first launch.
		if (!prefs.getBoolean("takepri_tutorial_already_shown", false)) {
			prefs.edit().putBoolean("takepri_tutorial_already_shown", true).commit();
			showTutorial(null);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Every key is consumed during a capture, so back cannot leave mid-capture.
		if ((state & BITFLAG_TAKING_PICTURE_PHASE) != 0) return true;
		
		if (paletteManager.isShown()) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// With the palette open, back only closes it, and the camera key is swallowed
					// instead of capturing.
					return paletteManager.hide();
				
				case KeyEvent.KEYCODE_CAMERA:
					return true;
			}
		}
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_CAMERA:
				triggerCapture();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The countdown stops and the camera is released whenever the activity is paused. Clearing
		// standby makes triggerCapture refuse until surfaceCreated opens the camera again.
		countDownTimer.cancel();
		hidePulseViews();
		
		// phase out
		state &= ~BITFLAG_CAMERA_IS_STANDBY;
		state |= BITFLAG_BACK_FROM_OTHER_ACTIVITY;
		state &= ~BITFLAG_COUNTDOWN_IN_DISPLAY;
		
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
	
	// ======================================== Callbacks ========================================
	
	//region Implementation of callbacks
	@Override
	public void onPictureTaken(final byte[] data, Camera cam) {
		Log.d(PICTURE_TAG, "onPictureTaken");
		
		// decode, crop and resize the photo in the background, then open the paint screen
		new AsyncTask<Void, Void, Intent>() {
			
			private final ProgressDialogFragment progress = ProgressDialogFragment.newInstance(1);
			
			@Override
			protected Intent doInBackground(Void... params) {
				
				// The default paint screen is used unless the application meta-data sets
				// "js-paint" to true or the lookup throws.
				Class<?> paintActivityClass = PaintActivity.class;
				
				try {
					Bundle metaData = getPackageManager()
							.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
							.metaData;
					boolean jsPaint = metaData != null && metaData.getBoolean("js-paint", false);
					if (jsPaint) paintActivityClass = JSPaintActivity.class;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					paintActivityClass = PaintActivity.class; // fall back
				}
				
				IPriFrameManifester frameManifester = (IPriFrameManifester) paletteManager;
				Intent intent = new Intent(getApplicationContext(), paintActivityClass)
						.putExtra("extra_key_pri_ratio", frameManifester.getRatio())
						.putExtra("extra_key_pri_frame_path", frameManifester.getCurrentItemName());
				// Runs off the UI thread, because decoding and scaling a full-resolution JPEG can
				// take long.
				Bitmap bitmap = decodeAndCrop(data, frameManifester.getRatio(), longSideLength);
				// The bitmap is recycled only when saving into the intent reports success.
				if (PrintClubUtility.savePhotoToIntent(bitmap, intent, TakePriActivity.this)) {
					bitmap.recycle();
				}
				
				// set analytics info
				final Tracker tracker = ((MyApplication) getApplication()).getTracker();
				if (tracker != null) {
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory(getString(R.string.lb_instant_photo_playback))
							.setAction(getString(R.string.a_start_edit))
							.setLabel(frameManifester.getCurrentItemName())
							.setValue(cameraId)
							.build());
				}
				
				return intent;
			}
			
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the background work and shows the progress dialog
				// that finishPaint and onCancelled dismiss.
				progress.setTitleResId(R.string.creation_of_painting).setMessageResId(R.string.creation_of_painting_message)
						.showDialog(getSupportFragmentManager());
			}
			
			//region overrode methods
			@Override
			protected void onCancelled(Intent intent) {
				dismissProgress(intent);
			}
			
			@Override
			protected void onPostExecute(Intent intent) {
				finishPaint(intent);
			}
			
			private void dismissProgress(Intent intent) {
				progress.dismiss();
			}
			
			private void finishPaint(Intent intent) {
				dismissProgress(intent);
				if (intent != null) {
					keepBgmForNextActivity();
					startActivity(intent);
					// The taking-picture flag is cleared only after the paint screen starts.
					// onStart also clears it when this activity comes back.
					state &= ~BITFLAG_TAKING_PICTURE_PHASE;
				}
			}
			//endregion overrode methods
		}.execute();
	}
	
	@Override
	protected void onRestart() {
		// On return from another screen, the extend button is shown again and the timer is reset
		// to 99 000 ms without starting. The start happens later through startPreviewCountdown.
		super.onRestart();
		
		final View extendButton = findViewById(R.id.button_continue_countdown);
		extendButton.setEnabled(true);
		extendButton.setVisibility(View.VISIBLE);
		countDownTimer.setMillis(99000L).rebuild();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		state |= BITFLAG_COUNTDOWN_IN_DISPLAY;
		showPulseViews();
	}
	
	@Override
	public void onShutter() {
		Log.d(PICTURE_TAG, "onShutter");
		voicePlayer.playResource(shutterSoundId);
	}
	
	//endregion Implementation of callbacks
	
	@Override
	protected void onStart() {
		super.onStart();
		state &= ~BITFLAG_TAKING_PICTURE_PHASE;
		
		// If the palette is still loading, the dialog covers the screen until onImageShown
		// dismisses it.
		if (!((IHeavyInit) paletteManager).isInitialized()) {
			progressDialog.showDialog(getSupportFragmentManager());
		} else if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		((SurfaceView) findViewById(R.id.preview_holder)).setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Clearing these flags lets a later surfaceCreated open the camera again. Hiding the
		// preview surface destroys it, so a new surfaceCreated follows onStart.
		state &= ~BITFLAG_BACK_FROM_OTHER_ACTIVITY;
		state &= ~BITFLAG_MOVING_OUT_FROM_CURRENT_ACTIVITY;
		((SurfaceView) findViewById(R.id.preview_holder)).setVisibility(View.INVISIBLE);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are swallowed during a capture. Otherwise a touch while the palette is open
		// hides it before normal handling.
		if ((state & BITFLAG_TAKING_PICTURE_PHASE) != 0) return true;
		if (paletteManager.isShown()) {
			paletteManager.hide();
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Now that the size is known, set up the camera parameters and begin the preview.
		Log.d(SURFACE_TAG, "surfaceChanged");
		// camera is null when opening failed or surfaceCreated skipped it; then nothing is
		// configured. A rejected configuration closes the screen.
		if (camera != null) {
			if (!configureCamera(camera, width, height)) {
				finish();
				return;
			}
			camera.startPreview();
			
			if (Camera.getNumberOfCameras() > 1) {
				switchCameraButton.setEnabled(true);
				switchCameraButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Skipped while heading to the crop screen, so the camera is not reopened for a screen
		// that is leaving.
		if ((state & BITFLAG_MOVING_OUT_FROM_CURRENT_ACTIVITY) != 0) {
			Log.d("LOG_TAG_SHC", "cancel surfaceCreated");
			return;
		}
		
		Log.d(SURFACE_TAG, "sufraceCreated");
		
		// The Surface has been created, now tell the camera where to draw the preview.
		state &= ~BITFLAG_CAMERA_IS_STANDBY;
		try {
			camera = Camera.open(cameraId);
			camera.setPreviewDisplay(holder);
			state |= BITFLAG_CAMERA_IS_STANDBY;
		} catch (RuntimeException e) {
			Log.e(SURFACE_TAG, "Opening the camera fails (for example, if the camera is in use by another process or device policy manager has disabled the camera)");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The countdown starts here only when the palette is ready and no tutorial is covering the
		// screen. Otherwise onImageShown or closing the tutorial starts it.
		if (((IHeavyInit) paletteManager).isInitialized() && (state & BITFLAG_TUTORIAL_SHOWN) == 0) {
			startPreviewCountdown();
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(SURFACE_TAG, "surfaceDestroyed");
		// The switch button is disabled, the countdown stopped and the camera released here. A
		// finishing timer therefore cannot call triggerCapture without an open camera.
		if (switchCameraButton.isEnabled()) {
			switchCameraButton.setEnabled(false);
		}
		countDownTimer.cancel();
		
		// phase out
		state &= ~BITFLAG_CAMERA_IS_STANDBY;
		
		// Surface will be destroyed when we return, so stop the preview.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
