package com.zenlalio.cocoprin.function.save;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenlalio.cocoprin.MyActivityAbstract;
import com.zenlalio.cocoprin.MyApplication;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.MyDialogFragment;
import com.zenlalio.cocoprin.fragments.ProgressDialogFragment;
import com.zenlalio.cocoprin.function.account.HttpPostTask;
import com.zenlalio.cocoprin.function.account.UserInfo;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;
import com.zenlalio.cocoprin.function.web.MyJavascriptInterface;
import com.zenlalio.cocoprin.social.FacebookOAuthWebView;
import com.zenlalio.cocoprin.social.FacebookUtility;
import com.zenlalio.cocoprin.social.OAuthCallback;
import com.zenlalio.cocoprin.social.TwitterOAuthWebView;
import com.zenlalio.cocoprin.social.TwitterUtility;
import com.zenlalio.cocoprin.util.FileUtility;
import com.zenlalio.cocoprin.util.PrintClubUtility;
import com.zenlalio.cocoprin.widget.BetterViewFlipper;
import com.zenlalio.cocoprin.widget.MyToast;

import facebook4j.Facebook;
import facebook4j.FacebookException;
import facebook4j.Media;
import facebook4j.PhotoUpdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Activity to save Print image and copy the image to SD card.
 * 
 * <p>
 * How to share the image via the other apps or websites.<br/>
 * For this purpose, we use an Intent for starting action 'ACTION_SEND' with
 * 'EXTRA_STREAM'.
 * 
 */

@SuppressLint("SetJavaScriptEnabled")
public class SaveActivity extends MyActivityAbstract implements DialogInterface.OnKeyListener,
		View.OnFocusChangeListener, HttpPostTask.OnPostExecuteListener,
		MyJavascriptInterface.OnBackButtonClickedListener,
		MyJavascriptInterface.OnNoteChosenListener, OAuthCallback {

	final static String TAG = SaveActivity.class.getSimpleName();

	/** the length limit for the Twitter message, leaving room for the hashtag. */
	private static final int MAX_TITLE_LENGTH = (140 - " #CoCoprin".length());

	/** the saved file. */
	private File savedFile;

	/** the image file of Print. */
	private File imageFile;

	/** the view flipper. */
	BetterViewFlipper viewFlipper;

	/** the progress-dialog. */
	private ProgressDialogFragment progressDialog;

	/** the sound id. */
	private int soundId;

	/** the web-view to communicate with JavaScript. */
	WebView webView;

	/** the interface bridge to JavaScript. */
	MyJavascriptInterface javascriptInterface;

	/** flag for when this activity is created. */
	private final byte initialFlag = 1;

	/** state-flags. */
	private byte flags = 0;

	/** the handler. */
	final Handler handler = new Handler();

	/** the name of the last saved file. */
	private String lastSavedName = "";

	/**
	 * Save the image to external storage; the directory for public picture.
	 * 
	 * @param name
	 *            the file name.
	 * @param overwrite
	 *            copy the image even when a file of that name already exists.
	 * @return the saved file. null when fail to save.
	 */
	private File saveToExternalStorage(String name, boolean overwrite) {
		// Copies imageFile into the public picture directory as name plus imageFile's extension.
		// Returns null when storage is not writable, the directory cannot be made, or the copy
		// throws; otherwise returns the target file, copied or not.
		File retFile = null;

		// decide where to save and save.
		String state = Environment.getExternalStorageState();

		// Is SD card storage available?
		if (state.equals(Environment.MEDIA_MOUNTED)
				&& !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {

			// save to the dir of public picture.
			File mediaDir = Environment
					.getExternalStoragePublicDirectory(getString(R.string.dir_public_cocoprin));
			// mkdir creates only the last path level, so a missing parent directory also ends in
			// the null branch.
			if (!mediaDir.isDirectory()) {
				if (!mediaDir.mkdir()) {
					Log.e("Error", "dir: " + getString(R.string.dir_public_cocoprin)
							+ " couldn't be created and didn't exist.");
					mediaDir = null;
				}
			}

			// A null directory falls through to return null without any dialog; only unmounted or
			// read-only storage shows one.
			if (null != mediaDir) {

				// The extension is taken from imageFile, so the saved copy keeps the same image
				// type as the source.
				String newName = name + FileUtility.getExtension(imageFile.getName(), true);
				File newFile = new File(mediaDir, newName);
				Log.d(TAG, "try to save '" + newName + "' on the dir: " + mediaDir);

				// A name equal to the last one saved is never copied again. Otherwise an existing
				// file is overwritten only when overwrite is true.
				if (!newName.equals(lastSavedName) && (overwrite || !newFile.isFile())) {
					try {
						FileInputStream fis = new FileInputStream(imageFile);
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(newFile);
							byte[] buf = new byte[256];
							// readCount starts at 0, so the first pass writes nothing; the loop ends
							// when read returns -1. A 600-byte image is written as 256, 256, then 88
							// bytes.
							for (int readCount = 0; readCount != -1; readCount = fis.read(buf)) {
								fos.write(buf, 0, readCount);
							}
						} finally {
							fis.close();
							if (fos != null) {
								fos.close();
							}
						}

						if (newFile.exists()) {
							Log.d(TAG, "Succeed to save the Pri as '" + newFile
									+ "' onto user storage.");
						} else {
							Log.e(TAG, "Failed to save the Pri onto user storage.");
						}

					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return retFile;
					} catch (IOException e) {
						e.printStackTrace();
						return retFile;
					}

					// for the system recognition.
					MediaScannerConnection.scanFile(getApplicationContext(), new String[] {
							newFile.toString(), newFile.getParent() }, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
									if (null == uri) {
										Log.e("MediaScannerConnection",
												"scanning the media is failed!!");
									} else {
										Log.d("MediaScannerConnection", path + " is scanned.");
									}
								}
							});

					// Recorded only after a successful copy, so a failed copy can be retried under
					// the same name.
					lastSavedName = newName;
					retFile = newFile;

				} else {
					// Both branches hand back the existing file without copying; only the log
					// differs.
					if (newName.equals(lastSavedName)) {
						retFile = newFile;
					} else {
						Log.w(TAG, "Oops, " + newFile.toString() + " already exists!! "
								+ "...ok, no problem!!");
						retFile = newFile;
					}
				}

			}

		} else {
			// !MEDIA_MOUNTED || MEDIA_MOUNTED_READ_ONLY
			MyDialogFragment.newInstance(2, false).setMessageId(R.string.warn_no_media)
					.showDialog(getSupportFragmentManager());
		}

		return retFile;
	}

	/**
	 * Launches email application.
	 * 
	 * @param saved
	 *            the file to be transmitted to.
	 */
	private void shareByEmail(File saved) {
		// A null file means the save failed, and no mail app is opened.
		if (null != saved) {

			final String TITLE = ((EditText) findViewById(R.id.et_email_title)).getText()
					.toString();
			// EXTRA_EMAIL is empty so the user fills in the recipient; the image travels as
			// EXTRA_STREAM.
			final Intent chooser = new Intent()
					.setAction(Intent.ACTION_SEND)
					.putExtra(Intent.EXTRA_EMAIL, new String[] { /* none */})
					.putExtra(Intent.EXTRA_SUBJECT, TITLE)
					.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_pritxt))
					.setType("text/plain")
					.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(saved));
			startActivity(chooser);
		}
	}

	/**
	 * for the notification on the handler.
	 */
	private void showToast(final int msgId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				MyToast.createFromResource(SaveActivity.this, msgId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Launches LINE application.
	 * 
	 * @param saved
	 *            the file to be transmitted to.
	 */
	private void shareToLine(File saved) {
		if (null != saved) {

			// check if LINE exists or not
			boolean hasLINE = false;
			// LINE is detected by a process name equal to its package name.
			List<ApplicationInfo> appList = getPackageManager().getInstalledApplications(
					PackageManager.GET_META_DATA);
			for (ApplicationInfo appInfo : appList) {
				if (appInfo.processName.equals("jp.naver.line.android")) {
					hasLINE = true;
					break;
				}
			}

			// Launch LINE application, or open its site when it isn't installed.
			Uri uriLine = hasLINE ? Uri.parse("line://msg/image" + saved)
					: Uri.parse("http://line.naver.jp/");
			startActivity(new Intent()
					.setAction(Intent.ACTION_VIEW)
					.setData(uriLine));
		}
	}

	/**
	 * Returns whether the uploading of the Pri succeeded or not.
	 * 
	 * @param jsonResponse
	 *            the result string from HttpPostTask.
	 * @return the uploading of the pri succeeded or not.
	 */
	private boolean isResponseOk(String jsonResponse) {
		// Null counts as a failure. Any response containing "OK" anywhere counts as uploaded.
		boolean uploaded = false;
		if (null != jsonResponse) {
			Log.i("Pri is uploaded from this device!!", "Response: " + jsonResponse);
			if (jsonResponse.contains("OK")) {
				uploaded = true;
			}
		}
		return uploaded;
	}

	/**
	 * Upload the Pri to the CoCoprin-Server.
	 */
	private void uploadNote(int chosenNoteId) {

		// url stays null when the upload address is malformed, and is passed to the task as it is.
		URL url;
		try {
			url = new URL(CoCoprinURL.imageSaveUrl());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			url = null;
		}
		HttpPostTask uploadAsync = new HttpPostTask(url, imageFile, "upload-file");
		uploadAsync.setParams(buildUploadParams(chosenNoteId));
		uploadAsync.setOnPostExecuteListener(this); // done on the UI-Thread.
		uploadAsync.execute(new Void[] {});
	}

	/**
	 * Sends the saved item to KakaoTalk, or opens its site when KakaoTalk
	 * isn't installed.
	 */
	private void shareToKakao(File saved) {
		if (null != saved) {

			// check if KakaoTalk exists or not
			boolean hasKAKAO = false;
			List<ApplicationInfo> appList = getPackageManager().getInstalledApplications(
					PackageManager.GET_META_DATA);
			for (ApplicationInfo appInfo : appList) {
				if (appInfo.processName.equals("com.kakao.talk")) {
					hasKAKAO = true;
					break;
				}
			}

			Intent chooser = new Intent();
			// Setting the package sends the image straight to KakaoTalk with no app chooser.
			if (hasKAKAO) {
				chooser.setAction(Intent.ACTION_SEND).setType("image/jpeg")
						.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(saved))
						.setPackage("com.kakao.talk");
			} else {
				chooser.setAction(Intent.ACTION_VIEW)
						.setData(Uri.parse("http://kakao.com"));
			}

			startActivity(chooser);
		}
	}

	/** build the parameter list. */
	private List<NameValuePair> buildUploadParams(int chosenNoteId) {
		// Builds title, uid, pw, lang and noteid in that order. Throws IllegalStateException when
		// the stored uid or pw is null or empty.
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// check the state of the session manager..
		IllegalStateException noSessionException = new IllegalStateException(
				"No session data...");

		UserInfo info = UserInfo.loadUserInfo(this);

		// title
		String title = ((EditText) findViewById(R.id.et_email_title)).getText()
				.toString();
		params.add(new BasicNameValuePair("title", title));

		// userId
		String userId = info.uid;
		// One shared exception instance is thrown for either missing credential.
		if (userId == null || userId.isEmpty()) {
			throw noSessionException;
		}
		params.add(new BasicNameValuePair("uid", userId));

		// password
		String passwd = info.pw;
		if (passwd == null || passwd.isEmpty()) {
			throw noSessionException;
		}
		params.add(new BasicNameValuePair("pw", passwd));

		// lang
		String lang = getResources().getConfiguration().locale.getLanguage();
		// Only the language code of the current locale is sent, without the country.
		params.add(new BasicNameValuePair("lang", lang));

		// noteid
		params.add(new BasicNameValuePair("noteid", String.valueOf(chosenNoteId)));

		return params;
	}

	/**
	 * Post to Facebook.
	 */
	private void postToFacebook(final File file) {
		// Posting runs on a new thread so the network call stays off the UI thread; every view
		// change is posted through the handler.
		if (null != file) {
			MyToast.createFromResource(SaveActivity.this, R.string.toast_please_wait, Toast.LENGTH_LONG).show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The post button stays disabled for the whole request, so it cannot be sent
					// twice at once.
					setButtonEnabled(false);
	
					Facebook fb = FacebookUtility.createFacebook(SaveActivity.this);
	
					String messageNote = ((EditText) findViewById(R.id.et_facebook_message)).getText().toString();
					// The Facebook field has no length filter; only the Twitter field is limited.
					String message = messageNote + " #CoCoprin";
					Media media = new Media(file);
					try {
						fb.postPhoto(new PhotoUpdate(media).message(message).noStory(false));
						showToast(R.string.toast_succeed_to_post);
						onFacebookShared();
	
					} catch (Exception e) {
						showToast(R.string.toast_failed_to_post);
						if (e instanceof FacebookException) {
							int statusCode = ((FacebookException) e).getStatusCode();
							// These codes are taken as a bad or expired token. The token is
							// cleared and the login page is shown again; other errors only show
							// the toast.
							if (statusCode == 400 || statusCode == 401 || statusCode == 403) {
								resetFacebookAuth();
							}
						}
						e.printStackTrace();
					}
	
					// Reached on success and on failure alike, so the button is always enabled
					// again.
					setButtonEnabled(true);
				}
	
				/**
				 * Clears the access token for Facebook and shows the login page again.
				 */
				private void resetFacebookAuth() {
					FacebookUtility.clearAccessToken(SaveActivity.this);
					Log.d(TAG, "access-token for Facebook is cleared!!");
	
					FacebookOAuthWebView fbwv = (FacebookOAuthWebView) findViewById(R.id.web_facebook);
					fbwv.setCallBack(SaveActivity.this);
					fbwv.login();
	
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Flipper child 3 holds the Facebook login page.
							viewFlipper.flipTo(3);
						}
					});
				}
	
				private void setButtonEnabled(final boolean enabled) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.btn_facebook_post).setEnabled(enabled);
						}
					});
				}
	
				/**
				 * Send data to Google Analytics.
				 */
				private void onFacebookShared() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// disable the button
							findViewById(R.id.facebook_header).setEnabled(false);
							// The form is hidden and its toggle disabled after a successful post,
							// so the same screen cannot post again.
							findViewById(R.id.vg_facebook).setVisibility(View.GONE);
	
							// track toward Google Analytics
							Tracker tracker = ((MyApplication) getApplication()).getTracker();
							// The tracker may be null, in which case nothing is tracked.
							if (tracker != null) {
								HitBuilders.SocialBuilder builder = new HitBuilders.SocialBuilder()
									.setNetwork(getString(R.string.social_network_facebook))
									.setAction(getString(R.string.social_action_post))
									.setTarget(file.toString());
								tracker.send(builder.build());
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Post to Twitter.
	 */
	private void postToTwitter(final File file) {
		if (file != null) {
			MyToast.createFromResource(SaveActivity.this, R.string.toast_please_wait, Toast.LENGTH_LONG).show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					setButtonEnabled(false);

					final Twitter twitter = TwitterUtility.createTwitter(SaveActivity.this);

					String messageNote = ((EditText) findViewById(R.id.et_twitter_message)).getText().toString();
					// With the field limited to MAX_TITLE_LENGTH (140 - 10 = 130), message plus
					// hashtag stays within 140 characters.
					String message = messageNote + " #CoCoprin";
					final StatusUpdate update = new StatusUpdate(message);
					update.media(file);
					try {
						twitter.updateStatus(update);
						showToast(R.string.toast_succeed_to_post);
						onTwitterShared();
						
					} catch (Exception e) {
						showToast(R.string.toast_failed_to_post);
						if (e instanceof TwitterException) {
							int statusCode = ((TwitterException) e).getStatusCode();
							// Same rule as for Facebook: these codes clear the stored token and
							// restart login.
							if (statusCode == 400 || statusCode == 401 || statusCode == 403) {
								resetTwitterAuth();
							}
						}
						e.printStackTrace();
					}
					
					setButtonEnabled(true);
				}

				/**
				 * Clears the access token for Twitter and shows the login page again.
				 */
				private void resetTwitterAuth() {
					TwitterUtility.clearAccessToken(SaveActivity.this);
					Log.d(TAG, "access-token for Twitter is cleared!!");

					TwitterOAuthWebView twwv = (TwitterOAuthWebView) findViewById(R.id.web_twitter);
					twwv.setCallBack(SaveActivity.this);
					twwv.login();

					handler.post(new Runnable() {
						@Override
						public void run() {
							// Flipper child 2 holds the Twitter login page.
							viewFlipper.flipTo(2);
						}
					});
				}

				private void setButtonEnabled(final boolean enabled) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.btn_twitter_post).setEnabled(enabled);
						}
					});
				}
				
				/**
				 * Send data to Google Analytics.
				 */
				private void onTwitterShared() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// disable the button
							findViewById(R.id.twitter_header).setEnabled(false);
							// Like Facebook, a successful tweet hides the form and disables its
							// toggle.
							findViewById(R.id.vg_twitter).setVisibility(View.GONE);
							
							// track toward Google Analytics
							Tracker tracker = ((MyApplication) getApplication()).getTracker();
							if (tracker != null) {
								HitBuilders.SocialBuilder builder = new HitBuilders.SocialBuilder()
									.setNetwork(getString(R.string.social_network_twitter))
									.setAction(getString(R.string.social_action_tweet))
									.setTarget(file.toString());
								tracker.send(builder.build());
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Sets up the note-selecting web-view on the first call and shows it.
	 * 
	 * @return whether the web-view was set up by this call.
	 */
	private boolean showNoteSelector() {
		// The web-view's enabled state marks whether setup has happened; onCreate disables it, so
		// only the first call registers listeners and loads the page.
		boolean firstTime = !webView.isEnabled();
		if (firstTime) {
			webView.setEnabled(true);

			// register callback-functions on the JavaScript.
			javascriptInterface.setOnBackButtonClickedListener(this);
			javascriptInterface.setOnNoteChosenListener(this);
			javascriptInterface.attachWebView(webView);

			webView.setVerticalScrollbarOverlay(true);
			webView.setHorizontalScrollbarOverlay(true);
			webView.setVerticalFadingEdgeEnabled(false);
			webView.setHorizontalFadingEdgeEnabled(false);

			// register WebViewClient
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// Asks whether the page defines back(), which onBackPressed checks before
					// calling it.
					javascriptInterface.requestDefinedCheck(webView, "back");
				}
			});

			// enable JavaScript
			webView.getSettings().setJavaScriptEnabled(true);

			// load the page
			webView.loadUrl(CoCoprinURL.selectNoteUrl());
		}

		// flip-in.
		viewFlipper.flipTo(1);

		// Later calls only flip to child 1 and return false.
		return firstTime;
	}

	/** called when "back" button is clicked on JavaScript. */
	@Override
	public void onBackButtonClicked() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// flip back.
				viewFlipper.flipTo(0);
			}
		});
	}

	/** called when a note is chosen on the web-page. */
	@Override
	public void onNoteChosen(final int noteId, final String noteName) {
		// View changes go through the handler, which was created on the UI thread.
		final TextView chosenNote = ((TextView) findViewById(R.id.tv_selectbook_title));

		// A null or empty name is not saved. It only hides the label and leaves the note page
		// showing.
		if (null != noteName && !noteName.isEmpty()) {
			UserInfo.saveChosenNote(this, noteId, noteName);

			// show the note-name.
			handler.post(new Runnable() {
				@Override
				public void run() {
					chosenNote.setText(noteName);
					chosenNote.setVisibility(View.VISIBLE);
					// flip back.
					viewFlipper.flipTo(0);
					// show a toast.
					String msg = getString(R.string.status_note_chosen, noteName);
					MyToast.createFromText(SaveActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					chosenNote.setText("");
					chosenNote.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	// ==============================================
	// Events
	// ==============================================
	/** on the OAuth login failed. */
	@Override
	public void onLoginFailed(WebView view) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A failed login returns to the main child 0.
				viewFlipper.flipTo(0);
				MyToast.createFromResource(SaveActivity.this,
						R.string.toast_failed_to_login, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** on the OAuth login succeeded. */
	@Override
	public void onLoginSucceeded(WebView view) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				viewFlipper.flipTo(0);
				MyToast.createFromResource(SaveActivity.this,
						R.string.toast_succeed_to_login, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** on the OAuth authorization failed. */
	@Override
	public void onAuthorizationFailed(WebView view) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Unlike a failed login, a failed authorization leaves the current child showing.
				MyToast.createFromResource(SaveActivity.this,
						R.string.toast_failed_to_login, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** called when an error happened on the web-page. */
	@Override
	public void onError(WebView view, int errorCode, String description) {
		final String abstractErrorDsc = "ErrorCode: " + errorCode + ", ErrorMessage: "
				+ description;
		handler.post(new Runnable() {
			@Override
			public void run() {
				viewFlipper.flipTo(0);
				MyToast.createFromText(SaveActivity.this, abstractErrorDsc, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * Saves the Print image passed by the intent and sets up the views.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// imageFile must be set before getSavedFile, which copies the image out as soon as the
		// activity is created.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print2b_mailto);
		ButterKnife.inject(this);

		playBgm(R.raw.cocoprin_bgm_results);

		// get the imageFile.
		imageFile = PrintClubUtility.getPrintFile(getIntent(), this);
		// save the image.
		getSavedFile();

		// initialize the ProgressDialog
		progressDialog = ProgressDialogFragment.newInstance(1);
		progressDialog.setTitleResId(R.string.uplading_title);
		progressDialog.setMessageResId(R.string.uploading_message);

		soundId = voicePlayer.selectRandomResource(R.raw.voice_saved_long, R.raw.voice_saved_short);

		((EditText) findViewById(R.id.et_email_title)).setOnFocusChangeListener(this);

		Animation in = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
		Animation out = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
		viewFlipper = (BetterViewFlipper) findViewById(R.id.save_content);
		viewFlipper.setInAnimation(in);
		viewFlipper.setOutAnimation(out);

		// disabled until the note-selecting page is set up.
		findViewById(R.id.twb_seletbook).setEnabled(false);

		// initialize the UI.
		UserInfo info = UserInfo.loadUserInfo(this);
		// The note label is shown only when a non-empty note name is stored.
		if (info != null && info.notename != null && !info.notename.isEmpty()) {
			TextView tvNote = (TextView) findViewById(R.id.tv_selectbook_title);
			tvNote.setText(info.notename);
			tvNote.setVisibility(View.VISIBLE);
		}

		// This is the same view that was disabled above; showNoteSelector relies on that disabled
		// state.
		webView = (WebView) findViewById(R.id.twb_seletbook);
		javascriptInterface = new MyJavascriptInterface(this);

		// set the length limit for the Twitter message.
		InputFilter filter = new InputFilter.LengthFilter(MAX_TITLE_LENGTH);
		((EditText) findViewById(R.id.et_twitter_message)).setFilters(new InputFilter[] { filter });
	}

	/** on the focus changed for EditText. */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			// hide soft-keyboard.
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/** consumes the back key on a dialog. */
	@Override
	public final boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
		// Only the back key is consumed, so a dialog using this listener cannot be closed with
		// back; other keys pass through.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			return true;

		} else {
			return false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The bit keeps the image from being loaded again on every restart; it is set only once
		// per instance.
		if ((flags & initialFlag) == 0) {
			// "bit-equals" for only the first-time
			flags |= initialFlag;

			// view the saved image.
			ImageView imgView = (ImageView) findViewById(R.id.iv_complete);
			imgView.setImageURI(Uri.fromFile(imageFile));
		}
	}

	/** send the saved file by e-mail. */
	public void sendMailClicked(Button v) {
		// getSavedFile saves again when there is no saved file, so each tap retries a failed save.
		shareByEmail(getSavedFile());
	}

	/** send to the LINE application. */
	public void sendLineClicked(Button v) {
		shareToLine(getSavedFile());
	}

	/** send to the KakaoTalk application. */
	public void sendKakaoClicked(Button v) {
		// Passes the field without saving again; when it is null, shareToKakao does nothing.
		shareToKakao(savedFile);
	}

	/** send to Facebook. */
	public void sendFacebookClicked(Button v) {
		postToFacebook(getSavedFile());
	}

	/** send to Twitter. */
	public void sendTwitterClicked(Button v) {
		postToTwitter(getSavedFile());
	}

	/** Try to upload the print to the CoCoprin-Server. */
	public void stickToNoteClicked(Button v) {

		// Nothing happens without stored user info. A noteid above 0 means a note has been chosen.
		UserInfo info = UserInfo.loadUserInfo(this);

		if (null != info) {
			int chosenNoteId = info.noteid;
			if (chosenNoteId > 0) {

				// note has been selected.
				if (!progressDialog.isAdded()) {
					// The dialog's added state guards against starting a second upload while one
					// is running.
					progressDialog.showDialog(getSupportFragmentManager());
				} else {
					// The Progress Dialog is already shown. Do nothing...
					return;
				}

				uploadNote(chosenNoteId);
				// click sound.
				voicePlayer.playResource(soundId);

			} else {
				// note hasn't been selected.
				MyDialogFragment.newInstance(2, false).setMessageId(R.string.warn_noselected)
						.showDialog(getSupportFragmentManager());
			}
		}
	}

	/**
	 * Shows or hides the Facebook form, or starts the login when there's no
	 * access token.
	 */
	public void switchFoldingFacebook(View v) {
		if (FacebookUtility.hasAccessToken(this)) {
			View vg = findViewById(R.id.vg_facebook);
			if (vg.getVisibility() == View.GONE) {
				vg.setVisibility(View.VISIBLE);
			} else {
				vg.setVisibility(View.GONE);
			}
		} else {
			FacebookOAuthWebView fbwv = (FacebookOAuthWebView) findViewById(R.id.web_facebook);
			fbwv.setCallBack(this);
			fbwv.login();

			// Without a token, the Facebook login page on child 3 is opened instead of the form.
			viewFlipper.flipTo(3);
		}
	}

	/**
	 * Shows or hides the Twitter form, or starts the login when there's no
	 * access token.
	 */
	public void switchFoldingTwitter(View v) {
		if (TwitterUtility.hasAccessToken(this)) {
			View vg = findViewById(R.id.vg_twitter);
			if (vg.getVisibility() == View.GONE) {
				vg.setVisibility(View.VISIBLE);
			} else {
				vg.setVisibility(View.GONE);
			}
		} else {
			TwitterOAuthWebView twwv = (TwitterOAuthWebView) findViewById(R.id.web_twitter);
			twwv.setCallBack(this);
			twwv.login();

			// Without a token, the Twitter login page on child 2 is opened instead of the form.
			viewFlipper.flipTo(2);
		}
	}

	/** select a note to stick the Print to. */
	public void selectBookClicked(Button v) {
		// The return value is not used; the note page is shown either way.
		showNoteSelector();
	}

	/** move to AfterSaveActivity. */
	public void finishClicked(Button v) {
		// start in a new task, clearing the activities on top of it.
		startActivityForResult(
				new Intent(getApplicationContext(), AfterSaveActivity.class).setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP), 9999);
	}

	/** onPostExecute for upload a note. */
	@Override
	public final void onPostExecute(String jsonStr) {
		// The dialog is dismissed whatever the result.
		if (progressDialog.isAdded()) {
			progressDialog.dismiss();
		}
		if (isResponseOk(jsonStr)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.layout_print2b_mailto).setVisibility(View.GONE);
					findViewById(R.id.print2b_explain_edited).setVisibility(View.VISIBLE);
				}
			});
		} else {
			// On failure the raw server text is shown, or a fixed message when there was no
			// response.
			final String resMsg = (null != jsonStr ? jsonStr : getResources().getString(
					R.string.toast_http_post_fail));
			MyDialogFragment.newInstance(2, false).setMessage(resMsg)
					.showDialog(getSupportFragmentManager());
		}
	}

	/**
	 * Returns the file named after the current date and time.
	 * 
	 * @return the file named after the current date and time.
	 */
	@SuppressLint("SimpleDateFormat")
	private File createSavedFile() {
		// Gives 14 digits; kk runs from 1 to 24, so the midnight hour is written as 24.
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
		String name = sdf.format(date);

		// true allows a same-named file to be overwritten, since the name comes from the clock.
		return saveToExternalStorage(name, true);
	}

	/**
	 * Return the just saved file.
	 * 
	 * @return the just saved file.
	 */
	private File getSavedFile() {
		// The saved file is reused while it still exists. If it was deleted, the image is saved
		// again under a new time-based name.
		if (null != savedFile && savedFile.isFile()) {
			return savedFile;
		} else {
			savedFile = createSavedFile();
			return savedFile;
		}
	}

	@Override
	public void onBackPressed() {
		// Child 0 is the main screen and child 1 the note page; any other child simply flips back
		// to 0.
		final int index = viewFlipper.getDisplayedChild();
		if (0 == index) {
			super.onBackPressed();
		} else if (1 == index && javascriptInterface.isDefined("back")) {
			// call for JavaScript.
			webView.loadUrl("javascript:back();");
		} else {
			// flip back.
			viewFlipper.flipTo(0);
		}
	}
}
