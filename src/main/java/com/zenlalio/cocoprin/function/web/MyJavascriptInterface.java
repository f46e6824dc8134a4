/*
 * Exposes methods to page script under the name "android" once attachWebView registers them, and
 * turns those calls into listener callbacks, view changes, stored preferences, activity launches
 * and theme installs. Calls from script arrive off the UI thread, so every view change is posted,
 * either through the WebView or through the handler created with the instance. The owning screen
 * wires in listeners and views through the setters before pages call in. A missing listener or
 * view makes the matching call do nothing. Install requests share the installing flag and
 * pendingInstalls, so a new install starts only when none is marked as running.
 */
package com.zenlalio.cocoprin.function.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zenlalio.cocoprin.function.account.UserInfo;
import com.zenlalio.cocoprin.item_pack.theme.InstallTask;
import com.zenlalio.cocoprin.item_pack.theme.Theme;
import com.zenlalio.cocoprin.monetize.MyCAR;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class MyJavascriptInterface {
	private static final String logTag = MyJavascriptInterface.class.getSimpleName().toString();
	public interface OnBackButtonClickedListener {
		public void onBackButtonClicked();
	}

	public interface OnNoteChosenListener {
		public void onNoteChosen(int noteId, String name);
	}

	public interface PurchaseRequestedListener {
		public void onPurchaseRequested(String productId, String title);
	}

	private OnBackButtonClickedListener backButtonListener;

	private OnNoteChosenListener noteChosenListener;

	private PurchaseRequestedListener purchaseRequestedListener;

	View globalNaviView;

	View bannerView;

	WebView webView;

	/**
	 * Bound to the looper of the thread that constructs this object, so posted work runs on that
	 * thread.
	 */
	private final Handler handler = new Handler();

	final Context context;

	private final SharedPreferences prefs;

	/**
	 * True while an install task runs; later requests wait in pendingInstalls until it finishes.
	 */
	boolean installing = false;

	/**
	 * A stack, so when an install finishes, the most recently queued request runs next rather than
	 * the oldest.
	 */
	final Stack<Pair> pendingInstalls = new Stack<Pair>();

	InstallTask.OnFinishedListener installFinishedListener;

	/**
	 * Holds the answers page script reports back, keyed by the checked expression and filled
	 * asynchronously through answerDefined.
	 */
	private final Map<String, Boolean> definedAnswers = new HashMap<String, Boolean>();

	public MyJavascriptInterface(Context context) {
		this.context = context;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setGlobalNaviView(View view) {
		globalNaviView = view;
	}

	public void attachWebView(WebView webView) {
		webView.addJavascriptInterface(this, "android");
		this.webView = webView;
	}

	public final void requestDefinedCheck(WebView webView, String target) {
		// The target is inserted twice: once as a quoted key and once as a script expression, so
		// it must be an expression without a single quote. For "back", the page runs
		// android.answerDefined('back', !(back === void 0)), which reports true when back is
		// defined.
		String s = "javascript:android.answerDefined('%s', !(%s === void 0));";
		String request = String.format(s, target, target);
		webView.loadUrl(request);
	}

	public void setOnBackButtonClickedListener(OnBackButtonClickedListener listener) {
		backButtonListener = listener;
	}

	public void setOnNoteChosenListener(OnNoteChosenListener listener) {
		noteChosenListener = listener;
	}

	public void setOnPurchaseRequestedListener(PurchaseRequestedListener listener) {
		purchaseRequestedListener = listener;
	}

	public final boolean isDefined(String target) {
		// Returns false until the page's answer arrives, so a check made right after
		// requestDefinedCheck can read false even for a defined name.
		Boolean it = definedAnswers.get(target);
		return it == null ? false : it.booleanValue();
	}

	@JavascriptInterface
	public final void answerDefined(String target, boolean it) {
		definedAnswers.put(target, it);
	}

	public void setBannerView(View view) {
		bannerView = view;
	}

	@JavascriptInterface
	public void back() {
		if (backButtonListener != null) {
			backButtonListener.onBackButtonClicked();
		}
	}

	@JavascriptInterface
	public void clearCache(int maxContentsVersion) {
		if (webView == null) {
			return;
		}
		final String KEY = "web_contents_version";
		// A stored -1 means no version has been saved yet, so the first call always clears the
		// cache. With 3 stored and 4 passed, 4 is saved and the cache is cleared, and a second
		// call with 4 does nothing. Any different number clears the cache, including a lower one.
		int contentsVersion = prefs.getInt(KEY, -1);
		if (contentsVersion != maxContentsVersion) {
			prefs.edit().putInt(KEY, maxContentsVersion).commit();
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.clearCache(true);
				}
			});
		}
	}

	@JavascriptInterface
	public void coinCharge(String productId, String title) {
		if (purchaseRequestedListener != null) {
			purchaseRequestedListener.onPurchaseRequested(productId, title);
		}
	}

	@JavascriptInterface
	public boolean deleteBanner() {
		// The ad-free flag is stored whether or not a banner view exists, and the method always
		// reports true.
		UserInfo.setAdFree(context, true);

		final boolean success = true;

		if (bannerView != null && bannerView.getVisibility() != View.GONE) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					bannerView.setVisibility(View.GONE);
				}
			});
		}

		return success;
	}

	/** zipファイルの配置（インストール）要求 */
	@JavascriptInterface
	public boolean downloadZipItem(int id, String path, long size, String name) {
		// Each request gets its own task and finish listener, so the chain continues from
		// whichever task ends.
		final Theme theme = new Theme(id, name, size, path);

		final InstallTask installTask = new InstallTask(context, false);
		installTask.setOnFinishedListener(new InstallTask.OnFinishedListener() {
			@Override
			public void onFinished(boolean it) {
				if (installFinishedListener != null) {
					installFinishedListener.onFinished(it);
				}

				// The flag is set again only when a queued request starts, so it stays true while
				// the queue is being worked through.
				installing = false;
				if (!pendingInstalls.isEmpty()) {
					installing = true;
					pendingInstalls.pop().executeTask();
				}
			}
		});

		if (!installing) {
			installing = true;
			installTask.execute(theme);
		} else {
			Pair p = new Pair(theme, installTask);
			pendingInstalls.push(p);
		}
		return true;
	}

	/**
	 * Keeps a theme paired with its already-built task until that task's turn comes.
	 */
	class Pair {
		Theme theme;
		InstallTask task;

		public Pair(Theme theme, InstallTask task) {
			this.theme = theme;
			this.task = task;
		}

		public void executeTask() {
			task.execute(theme);
		}
	}

	@JavascriptInterface
	public String getSessionInfo() {
		// A missing login only logs a warning; the host check and the load still run.
		if (!UserInfo.isLoggedIn(context)) {
			Log.w(logTag, "no session data...");
		}
		// Only a page of the app's own hosts gets the session. The page's URL is read on the UI
		// thread, as a WebView's methods need.
		FutureTask<String> pageUrl = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() {
				return webView.getUrl();
			}
		});
		// On the UI thread the task runs inline, because posting it and then waiting in get()
		// would block the very thread that has to run it.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			pageUrl.run();
		} else {
			handler.post(pageUrl);
		}
		try {
			// Blocks until the URL is read. A null URL, a host outside the app's own hosts, or any
			// failure while waiting returns null instead of the session JSON.
			String url = pageUrl.get();
			if (url == null || !WebContentsActivity.isContentsHost(url)) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		return UserInfo.loadUserInfoJson(context);
	}

	@JavascriptInterface
	public void hideGlobalNavi() {
		if (globalNaviView != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					globalNaviView.setVisibility(View.GONE);
				}
			});
		}
	}

	@JavascriptInterface
	public void noteChosen(int noteId, String noteName) {
		if (noteChosenListener != null) {
			noteChosenListener.onNoteChosen(noteId, noteName);
		}
	}

	@JavascriptInterface
	public void openWithBrowser(final String url) {
		if (url != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
				}
			});
		}
	}

	@JavascriptInterface
	public void renameNote(int noteId, String noteName) {
		// Only the currently chosen note is renamed in storage, and any other id is ignored.
		int storedNoteId = UserInfo.loadUserInfo(context).noteid;
		if (noteId == storedNoteId) {
			UserInfo.saveChosenNote(context, storedNoteId, noteName);
		}
	}

	@JavascriptInterface
	public void share(String url) {
		if (url != null && !url.isEmpty()) {
			Intent intent = new Intent(context.getApplicationContext(), ShareActivity.class);
			intent = intent.putExtra("extra_url", url);
			context.startActivity(intent);
		}
	}

	@JavascriptInterface
	public void showCarOfferWall() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				MyCAR.showOfferWall(context);
			}
		});
	}

	@JavascriptInterface
	public void showGlobalNavi() {
		if (globalNaviView != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					globalNaviView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@JavascriptInterface
	public void sideTripToShop() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Opens the shop in another WebContentsActivity with hide_global_navi set, which
				// that activity's onCreate reads to hide the footer.
				String url = CoCoprinURL.shopUrl();
				Intent intent = new Intent(context.getApplicationContext(),
						WebContentsActivity.class)
					.putExtra("url", url)
					.putExtra("hide_global_navi", true);
				context.startActivity(intent);
			}
		});
	}
}
