/*
 * Lets the user share an image whose URL arrives in the "extra_url" intent extra. onCreate
 * downloads the image on a background thread into a public external-storage folder, keeps it in
 * sharedFile and shows it; finish deletes it again. Click handlers bound by the injector pass that
 * file to one of five routes. Email and two messaging apps are reached through intents. Facebook
 * and Twitter are posted to on worker threads, using the text typed in each section plus a
 * hashtag. A view flipper switches between the share page and two OAuth login pages, and the
 * OAuthCallback methods flip back. Worker threads reach the UI only through the shared handler.
 */
package com.zenlalio.cocoprin.function.web;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenlalio.cocoprin.MyActivityAbstract;
import com.zenlalio.cocoprin.MyApplication;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.MyDialogFragment;
import com.zenlalio.cocoprin.social.FacebookOAuthWebView;
import com.zenlalio.cocoprin.social.FacebookUtility;
import com.zenlalio.cocoprin.social.OAuthCallback;
import com.zenlalio.cocoprin.social.TwitterOAuthWebView;
import com.zenlalio.cocoprin.social.TwitterUtility;
import com.zenlalio.cocoprin.util.FileUtility;
import com.zenlalio.cocoprin.widget.BetterViewFlipper;
import com.zenlalio.cocoprin.widget.MyToast;

import facebook4j.Facebook;
import facebook4j.FacebookException;
import facebook4j.Media;
import facebook4j.PhotoUpdate;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ShareActivity extends MyActivityAbstract implements OAuthCallback {
	static final String TAG = ShareActivity.class.getSimpleName();
	/**
	 * Reserves room for the hashtag appended before posting, so the tweet stays within 140
	 * characters: " #CoCoprin" is 10 characters, leaving 130 for the user's text.
	 */
	private static final int MAX_TEXT_LENGTH = 140 - " #CoCoprin".length();
	/**
	 * Child 0 is the share page; flipTo(1) is used with the Twitter login view and flipTo(2) with
	 * the Facebook one.
	 */
	BetterViewFlipper viewFlipper;

	/**
	 * Written by the download thread and read by the click handlers and finish. It stays null
	 * until a download succeeds, and every share route checks for null, so the buttons do nothing
	 * before then.
	 */
	File sharedFile;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * worker threads run where views may be touched.
	 */
	final Handler handler = new Handler();
	/**
	 * Name of the last completed download; saveImage returns that file again without
	 * re-downloading when asked for the same name.
	 */
	private String savedFileName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		// Must follow setContentView, because the injector looks up the views of the inflated
		// layout.
		ButterKnife.inject(this);
		playBgm(R.raw.map_bgm);
		viewFlipper = (BetterViewFlipper) findViewById(R.id.layout_flipper);
		((EditText) findViewById(R.id.input_twitter)).setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(MAX_TEXT_LENGTH) });

		final String url = getIntent().getStringExtra("extra_url");
		// The network download cannot run on the main thread, so it runs here; displaying the
		// result is posted back through handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// deleteIfExists is true, so a leftover file with the same name is overwritten by
				// a fresh download.
				sharedFile = saveImage(url, "Pri", true);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// the download may have failed
						if (sharedFile == null) {
							return;
						}
						Drawable drawable = BitmapDrawable.createFromPath(sharedFile.toString());
						((ImageView) findViewById(R.id.pri_picture)).setImageDrawable(drawable);
					}
				});
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		// On a login page, Back returns to the share page instead of closing the activity.
		if (viewFlipper.getDisplayedChild() == 0) {
			super.onBackPressed();
		} else {
			viewFlipper.flipTo(0);
		}
	}

	@Override
	public void finish() {
		// Removes the downloaded copy from public storage when the activity finishes.
		if (sharedFile != null && sharedFile.isFile()) {
			boolean deleted = sharedFile.delete();
			if (deleted) {
				Log.d(TAG, "Removed a file: " + sharedFile.getName());
			}
		}
		super.finish();
	}

	/**
	 * Returns the image file for picUrl, named priName plus the extension FileUtility takes from
	 * the URL. It downloads the file unless that name was already saved here, or, with
	 * deleteIfExists false, unless the file already exists. It returns null if storage is not
	 * mounted writable, the folder cannot be made, or the download throws.
	 */
	private File saveImage(final String picUrl, String priName, boolean deleteIfExists) {
		File savedFile = null;
		String status = Environment.getExternalStorageState();
		// A read-only mount reports a different state from MEDIA_MOUNTED, so only writable storage
		// gets past this check.
		if (status.equals(Environment.MEDIA_MOUNTED)
				&& !status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			File dir = Environment.getExternalStoragePublicDirectory(getString(2131623956));
			// Continues if the folder already exists or mkdir creates it; mkdir creates only the
			// last path level.
			if (!dir.isDirectory() && !dir.mkdir()) {
				Log.e("Error", "dir: " + getString(2131623956)
						+ " couldn't be created and didn't exist.");
			} else {
				if (picUrl != null) {
					priName += FileUtility.getExtension(picUrl, true);
				}
				File priFile = new File(dir, priName);
				Log.d(TAG, "try to save '" + priName + "' on the dir: " + dir);
				if (priName.equals(savedFileName)) {
					return priFile;
				} else if (!deleteIfExists && priFile.isFile()) {
					Log.w(TAG, "Oops, " + priFile.toString() + " already exists!! ...ok, no problem!!");
					savedFile = priFile;
				} else {
					// download a file from the Pri URL
					try {
						URL url = new URL(picUrl);
						InputStream input = url.openStream();
						FileOutputStream output = null;
						try {
							output = new FileOutputStream(priFile);
							// reads starts at 0, so the first pass writes nothing; each later pass
							// writes what the previous read returned, and the loop stops when read
							// returns -1. For example, reads of 256 and then 44 bytes give writes
							// of 0, 256 and 44.
							int reads = 0;
							byte[] buffer = new byte[256];
							while (reads != -1) {
								output.write(buffer, 0, reads);
								reads = input.read(buffer);
							}
						} finally {
							// The input is closed even if opening the output failed; output can be
							// null only in that case.
							input.close();
							if (output != null) {
								output.close();
							}
						}

						if (priFile.exists()) {
							Log.d(TAG, "Succeed to save the Pri as '" + priFile + "' onto user storage.");
						} else {
							Log.e(TAG, "Failed to save the Pri onto user storage.");
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
						// savedFile is still null here, so any download failure hands the caller
						// null and leaves savedFileName unchanged.
						return savedFile;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return savedFile;
					} catch (IOException e) {
						e.printStackTrace();
						return savedFile;
					}

					/*
					 * notify the media scanner
					 */
					String targets[] = new String[] { priFile.toString(), priFile.getParent() };
					// Registers the new image and its folder with the media scanner so other apps
					// can find it; the callback only logs the outcome.
					MediaScannerConnection.scanFile(getApplicationContext(),
							targets, null, new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
									if (uri == null) {
										Log.e("MediaScannerConnection", "scanning the media is failed!!");
									} else {
										Log.d("MediaScannerConnection", path + " is scanned.");
									}
								}
							});
					// Set only after a completed download, so a later call with the same name
					// returns early.
					savedFileName = priName;
					savedFile = priFile;
				}
			}
		} else {
			// Storage is not writable: show a dialog with the storage message, and the method
			// returns null.
			MyDialogFragment dialogFragment = MyDialogFragment.newInstance(
					2, false);
			dialogFragment.setMessage(this.getString(R.string.label_external_storage_cannot_mounted)).show(
					getSupportFragmentManager());
		}
		return savedFile;
	}

	/**
	 * The Button argument is required by the injector's signature and is not used by any of the
	 * send handlers.
	 */
	public void sendMailClicked(Button v) {
		shareByEmail(sharedFile);
	}

	public void sendLineClicked(Button v) {
		shareToLine(sharedFile);
	}

	public void sendKakaoClicked(Button v) {
		shareToKakao(sharedFile);
	}

	public void sendFacebookClicked(Button v) {
		shareToFacebook(sharedFile);
	}

	public void sendTwitterClicked(Button v) {
		shareToTwitter(sharedFile);
	}

	private void shareByEmail(File targetFile) {
		if (targetFile != null) {
			// Builds a plain-text send intent with the file attached as a file URI; recipients and
			// subject are left empty for the user's mail app to fill in.
			Intent intent = new Intent().setAction(Intent.ACTION_SEND)
					.putExtra(Intent.EXTRA_EMAIL, new String[] {})
					.putExtra(Intent.EXTRA_SUBJECT, "")
					.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_mail_description))
					.setType("text/plain")
					.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(targetFile));
			startActivity(intent);
		}
	}

	private void shareToLine(File imageFile) {
		if (imageFile != null) {
			// Looks through installed applications by process name to decide whether to open the
			// app's own URI scheme or its website.
			boolean installedLINE = false;
			List<ApplicationInfo> list = getPackageManager().getInstalledApplications(
					PackageManager.GET_META_DATA);
			for (ApplicationInfo info : list) {
				if (info.processName.equals("jp.naver.line.android")) {
					installedLINE = true;
					break;
				}
			}

			Uri uri;
			if (installedLINE) {
				uri = Uri.parse("line://msg/image" + imageFile);
			} else {
				uri = Uri.parse("http://line.naver.jp/");
			}
			Intent intent = new Intent()
					.setAction(Intent.ACTION_VIEW)
					.setData(uri);
			startActivity(intent);
		}
	}

	private void shareToKakao(File imageFile) {
		if (imageFile != null) {
			boolean installedKakao = false;
			List<ApplicationInfo> list = getPackageManager().getInstalledApplications(
					PackageManager.GET_META_DATA);
			for (ApplicationInfo info : list) {
				if (info.processName.equals("com.kakao.talk")) {
					installedKakao = true;
					break;
				}
			}
			// If the app is installed, the send intent is limited to that package with setPackage;
			// otherwise its website opens in a viewer.
			Intent intent = new Intent();
			if (installedKakao) {
				intent.setAction(Intent.ACTION_SEND)
						.setType("image/jpeg")
						.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile))
						.setPackage("com.kakao.talk");
			} else {
				intent.setAction(Intent.ACTION_VIEW)
						.setData(Uri.parse("http://kakao.com"));
			}
			startActivity(intent);
		}
	}

	private void shareToFacebook(final File targetFile) {
		if (targetFile != null) {
			// The toast appears right away; the post itself runs on a worker thread because it
			// does network I/O.
			MyToast.createFromResource(this, R.string.state_while_posting, Toast.LENGTH_LONG).show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The post button stays disabled until this attempt ends, whether it succeeds
					// or fails.
					setShareEnabled(false);

					// get target-text
					Facebook facebook = FacebookUtility.createFacebook(ShareActivity.this);
					EditText edit_facebook = (EditText) findViewById(R.id.input_facebook);
					// The hashtag is appended here; unlike the Twitter field, this input gets no
					// length filter in onCreate.
					String targetText = edit_facebook.getText().toString() + " #CoCoprin";

					/*
					 * post the Pri and text to Facebook
					 */
					Media media = new Media(targetFile);
					try {
						facebook.postPhoto(new PhotoUpdate(media).message(targetText).noStory(false));
						showToast(R.string.state_posted);
						onPostDone();
					} catch (Exception e) {
						showToast(R.string.msg_error_occured);
						// These three status codes are treated as an unusable token: it is cleared
						// and login is started. Any other error only shows the error toast.
						if (e instanceof FacebookException) {
							/*
							 * 400 = Bad Request
							 * 401 = Unauthorized
							 * 403 = Forbidden
							 */
							int statusCode = ((FacebookException) e).getStatusCode();
							if (statusCode == 400
									|| statusCode == 401
									|| statusCode == 403) {
								clearFacebookToken();
							}
						}
						e.printStackTrace();
					}
					setShareEnabled(true);
				}

				// Runs on the worker thread: it clears the stored token, starts the Facebook login
				// view, then posts the flip to page 2 through handler.
				private void clearFacebookToken() {
					FacebookUtility.clearAccessToken(ShareActivity.this); // remove an obsolete token
					Log.d(TAG, "access-token for Facebook is cleared!!");
					FacebookOAuthWebView facebookView = (FacebookOAuthWebView) findViewById(2131427613);
					facebookView.setCallBack(ShareActivity.this);
					facebookView.login();
					handler.post(new Runnable() {
						@Override
						public void run() {
							viewFlipper.flipTo(2);
						}
					});
				}

				// Posts to handler because the button may only be changed on the main thread.
				private void setShareEnabled(final boolean enabled) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.btn_facebook_post).setEnabled(enabled);
						}
					});
				}

				// After a successful post, hides the Facebook section and disables its header, so
				// the header no longer reopens it. If the application supplies an analytics
				// tracker, it sends a social hit naming the posted file.
				private void onPostDone() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.facebook_header).setEnabled(false);
							findViewById(R.id.layout_for_facebook).setVisibility(View.GONE);
							MyApplication application = (MyApplication) getApplication();
							Tracker tracker = application.getTracker();
							if (tracker != null) {
								HitBuilders.SocialBuilder builder = new HitBuilders.SocialBuilder();
								tracker.send(builder
										.setNetwork(getString(R.string.analytics_share_facebook))
										.setAction(getString(2131624244))
										.setTarget(targetFile.toString())
										.build());
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Follows the same flow as shareToFacebook, but uses the Twitter client, the Twitter views and
	 * login page 1.
	 */
	private void shareToTwitter(final File targetFile) {
		if (targetFile != null) {
			MyToast.createFromResource(this, R.string.state_while_posting, Toast.LENGTH_LONG).show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					setShareEnabled(false);

					// get target-text
					Twitter twitter = TwitterUtility.createTwitter(ShareActivity.this);
					EditText editTwitter = (EditText) findViewById(R.id.input_twitter);
					String targetText = editTwitter.getText().toString() + " #CoCoprin";

					/*
					 * post the picture and text to Twitter
					 */
					StatusUpdate status = new StatusUpdate(targetText);
					// Attaches the image file to the status, so the tweet carries both the text
					// and the image.
					status.media(targetFile);
					try {
						twitter.updateStatus(status);
						showToast(R.string.state_posted);
						onPostDone();
					} catch (Exception e) {
						showToast(R.string.msg_error_occured);
						if (e instanceof TwitterException) {
							/*
							 * 400 = Bad Request
							 * 401 = Unauthorized
							 * 403 = Forbidden
							 */
							int statusCode = ((TwitterException) e).getStatusCode();
							if (statusCode == 400
									|| statusCode == 401
									|| statusCode == 403) {
								clearTwitterToken();
							}
						}
						e.printStackTrace();
					}
					setShareEnabled(true);
				}

				// Same recovery as for Facebook: clears the token, starts the Twitter login view
				// and flips to page 1 on the main thread.
				private void clearTwitterToken() {
					TwitterUtility.clearAccessToken(ShareActivity.this); // remove an obsolete token
					Log.d(TAG, "access-token for Twitter is cleared!!");
					TwitterOAuthWebView twitterView = (TwitterOAuthWebView) findViewById(R.id.auth_twitter);
					twitterView.setCallBack(ShareActivity.this);
					twitterView.login();
					handler.post(new Runnable() {
						@Override
						public void run() {
							viewFlipper.flipTo(1);
						}
					});
				}

				private void setShareEnabled(final boolean enabled) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.btn_twitter_post).setEnabled(enabled);
						}
					});
				}

				private void onPostDone() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.twitter_header).setEnabled(false);
							findViewById(R.id.layout_for_twitter).setVisibility(View.GONE);
							MyApplication application = (MyApplication) getApplication();
							Tracker tracker = application.getTracker();
							if (tracker != null) {
								HitBuilders.SocialBuilder builder = new HitBuilders.SocialBuilder();
								tracker.send(builder
										.setNetwork(getString(R.string.analytics_share_twitter))
										.setAction(getString(2131624243))
										.setTarget(targetFile.toString())
										.build());
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Lets worker threads show a short toast by posting it to the main thread.
	 */
	private void showToast(final int resId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				MyToast.createFromResource(ShareActivity.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onLoginSucceeded(WebView webView) {
		// Login callbacks may arrive off the main thread, so the flip back to the share page and
		// the toast are posted through handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				viewFlipper.flipTo(0);
				MyToast.createFromResource(ShareActivity.this, 2131624091, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onError(WebView webView, final int errorCode, final String description) {
		// Shows the web view's error code and description to the user, after returning to the
		// share page.
		final String message = "ErrorCode: " + errorCode + ", ErrorMessage: " + description;
		handler.post(new Runnable() {
			@Override
			public void run() {
				viewFlipper.flipTo(0);
				MyToast.createFromText(ShareActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onLoginFailed(WebView webView) {
		// Unlike the other callbacks, this one only shows a toast and leaves the current page
		// showing.
		handler.post(new Runnable() {
			@Override
			public void run() {
				MyToast.createFromResource(ShareActivity.this, 2131624091, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onAuthorizationFailed(WebView webView) {
		// Returns to the share page and reports that authorization failed.
		handler.post(new Runnable() {
			@Override
			public void run() {
				viewFlipper.flipTo(0);
				MyToast.createFromResource(ShareActivity.this, 2131624257, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * ボタンがクリックされた時
	 *
	 * @param v VIEW
	 */
	public void switchFoldingFacebook(View v) {
		// With a stored token, toggles the Facebook section between GONE and VISIBLE. Without one,
		// sets this activity as the login callback, starts the OAuth web view and shows page 2.
		if (FacebookUtility.hasAccessToken(this)) {
			View content = findViewById(R.id.layout_for_facebook);
			if (content.getVisibility() == View.GONE) {
				content.setVisibility(View.VISIBLE);
			} else {
				content.setVisibility(View.GONE);
			}
		} else {
			FacebookOAuthWebView facebookOAuthWebView = (FacebookOAuthWebView) findViewById(2131427613);
			facebookOAuthWebView.setCallBack(this);
			facebookOAuthWebView.login();
			viewFlipper.flipTo(2);
		}
	}

	/**
	 * ボタンがクリックされた時
	 *
	 * @param v VIEW
	 */
	public void switchFoldingTwitter(View v) {
		// With a stored token, toggles the Twitter section. Without one, starts the Twitter OAuth
		// login with this activity as callback and shows page 1.
		if (TwitterUtility.hasAccessToken(this)) {
			View content = findViewById(R.id.layout_for_twitter);
			if (content.getVisibility() == View.GONE) {
				content.setVisibility(View.VISIBLE);
			} else {
				content.setVisibility(View.GONE);
			}
		} else {
			TwitterOAuthWebView twitterOAuthWebView = (TwitterOAuthWebView) findViewById(R.id.auth_twitter);
			twitterOAuthWebView.setCallBack(this);
			twitterOAuthWebView.login();
			viewFlipper.flipTo(1);
		}
	}
}
