/*
 * Runs the sign-up screen, a view flipper whose page 1 shows the terms web view and page 2 a
 * note-choosing web view. onCreate lets the submit button work only while the agree box is
 * checked. submitClicked checks the name, shows a progress dialog and uploads the print file with
 * form parameters through HttpPostTask. The reply comes back in onPostExecute, where
 * UserInfo.parseAndStore decides between a completion dialog and an error message. Confirming the
 * completion dialog opens page 2, and choosing a note there saves it and offers to leave for
 * TopActivity. Back-key handling depends on the shown page and on whether page 2 was ever set up.
 */
package com.zenlalio.cocoprin.function.account;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenlalio.cocoprin.MyActivityAbstract;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.DialogFragmentListener;
import com.zenlalio.cocoprin.fragments.MyDialogFragment;
import com.zenlalio.cocoprin.fragments.ProgressDialogFragment;
import com.zenlalio.cocoprin.function.index.TopActivity;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;
import com.zenlalio.cocoprin.function.web.MyJavascriptInterface;
import com.zenlalio.cocoprin.util.PrintClubUtility;
import com.zenlalio.cocoprin.widget.BetterViewFlipper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SignUpActivity extends MyActivityAbstract implements DialogInterface.OnKeyListener,
		HttpPostTask.OnPostExecuteListener {

	/**
	 * Created with the activity, so posting to it runs code on the activity's thread; onCreate
	 * uses it to flip views from the terms page's back-button callback.
	 */
	final Handler handler = new Handler();
	BetterViewFlipper viewFlipper;
	private WebView termsWebView;
	WebView signUpWebView;
	/**
	 * Lets onStart set the preview image only once per activity instance.
	 */
	private boolean started = false;
	/**
	 * Stays null until setupSignUpWebView runs, because onCreate uses a local variable of the same
	 * name; onBackPressed relies on this null to know page 2 was never set up.
	 */
	MyJavascriptInterface js;
	private ProgressDialogFragment progressDialog;
	private boolean webViewLoaded = false;

	/**
	 * Posts the print file under the form field "upload-file" together with the parameters from
	 * buildSignUpParams. The call returns at once, and the server reply arrives later in
	 * onPostExecute because this activity is the task's listener.
	 */
	private void sendSignUpRequest() {
		URL url = null;
		try {
			url = new URL(CoCoprinURL.signupUrl());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		File imgFile = PrintClubUtility.getPrintFile(getIntent(), this);
		String key = "upload-file";
		HttpPostTask task = new HttpPostTask(url, imgFile, key);
		task.setParams(buildSignUpParams());
		task.setListener(this);
		task.execute();
	}

	/*
	 * パラメータの初期化
	 */
	private List<NameValuePair> buildSignUpParams() {
		// Sends uname from the name field, lang as the locale's language code, and pid from
		// UserInfo.getDeviceIndividual, which can be null when no device identifier is found.
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// ユーザー固有のパラメータ
		String uname = ((EditText) findViewById(R.id.username)).getText().toString();
		params.add(new BasicNameValuePair("uname", uname)); // uname=ユーザー名
		String lang = getResources().getConfiguration().locale.getLanguage();
		params.add(new BasicNameValuePair("lang", lang)); // lang=ロケール
		// 端末固有のパラメータ
		String key = UserInfo.getDeviceIndividual(this);
		params.add(new BasicNameValuePair("pid", key)); // pid=端末固有の番号
		return params;
	}

	/**
	 * The page-finished callback asks the page whether it defines "back", and onBackPressed reads
	 * that answer through isDefined. The callback uses the js field, which is assigned further
	 * down. This works because the callback fires only after the page has loaded, which happens
	 * after this method returns.
	 */
	final void setupSignUpWebView() {

		webViewLoaded = true;

		signUpWebView = (WebView) findViewById(R.id.sign_up_web_view);
		signUpWebView.loadUrl(CoCoprinURL.firstNoteUrl());
		signUpWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				js.requestDefinedCheck(signUpWebView, "back");
			}
		});

		js = new MyJavascriptInterface(this);
		js.attachWebView(signUpWebView);
		js.setOnNoteChosenListener(new MyJavascriptInterface.OnNoteChosenListener() {
			@Override
			public void onNoteChosen(int id, String name) {
				// The leave dialog appears only if the chosen note was committed to preferences.
				if (UserInfo.saveChosenNote(SignUpActivity.this, id, name)) {
					showLeaveDialog();
				}
			}
		});

		viewFlipper.flipTo(2);
	}

	/**
	 * Only the dialog results 2 and 5 move on to the note page; any other result leaves the screen
	 * as it is.
	 */
	private void showCompleteDialog() {
		MyDialogFragment.newInstance(2, false).setMessageResId(R.string.sign_up_complete).setListener(0, new DialogFragmentListener() {
			@Override
			public void onDialogResult(int requestCode, int which) {
				switch (which) {
					case 2:
					case 5:
						setupSignUpWebView();
						break;
				}
			}
		}).showDialog(getSupportFragmentManager());
	}

	/**
	 * On result 2 it starts TopActivity with CLEAR_TOP, which removes any activities stacked above
	 * an existing TopActivity, including this one. Other results just close the dialog.
	 */
	final void showLeaveDialog() {
		MyDialogFragment.newInstance(0).setMessageResId(R.string.sign_up_leave).setListener(0, new DialogFragmentListener() {
			@Override
			public void onDialogResult(int requestCode, int which) {
				switch (which) {
					case 2:
						Intent intent = new Intent(getApplicationContext(), TopActivity.class).setFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, 9999);
						break;
				}
			}
		}).showDialog(getSupportFragmentManager());
	}

	/**
	 * An empty name shows the invalid-name dialog and sends nothing. The request is sent only
	 * while progressDialog is set, which onCreate always does.
	 */
	@OnClick(R.id.sign_up_submit)
	public void submitClicked(Button button) {
		String name = ((EditText) findViewById(R.id.username)).getText().toString();
		if (name.isEmpty()) {
			MyDialogFragment.newInstance(2, true).setMessageResId(R.string.invalid_name).showDialog(getSupportFragmentManager());
		} else {
			if (progressDialog != null) {
				progressDialog.showDialog(getSupportFragmentManager());
				sendSignUpRequest();
			}
		}
	}

	/**
	 * parseAndStore returns null for a null, empty or unparsable reply. In that case the raw reply
	 * text is shown as the message, or the connection-error string when the reply is null, so a
	 * server error body reaches the user as-is.
	 */
	@Override
	public void onPostExecute(String json) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		UserInfo info = UserInfo.parseAndStore(this, json);
		if (info != null) {
			showCompleteDialog();
		} else {
			if (json == null) {
				json = getResources().getString(R.string.connection_error);
			}
			MyDialogFragment.newInstance(2, false).setMessage(json).showDialog(getSupportFragmentManager());
		}
	}

	/**
	 * Reloads the terms URL on every click before showing page 1.
	 */
	@OnClick(R.id.sign_up_terms_detail)
	public void termsClicked(Button button) {
		termsWebView.loadUrl(CoCoprinURL.termsUrl());
		viewFlipper.flipTo(1);
	}

	/**
	 * On page 0 the default back handling runs. Once page 2 has been set up, back on page 2 calls
	 * the page's own back() if it has one; if no back() is defined, back from any page goes to
	 * TopActivity. Before setup, back returns to page 0. Worked example: on page 1 after setup
	 * with back() defined, neither branch matches and nothing happens.
	 */
	@Override
	public void onBackPressed() {
		int childId = viewFlipper.getDisplayedChild();
		if (childId == 0) super.onBackPressed();
		else if (js != null) {
			boolean backDefined = js.isDefined("back");
			if (childId == 2 && backDefined) {
				signUpWebView.loadUrl("javascript:back();");
			} else if (webViewLoaded && !backDefined) {
				startActivityForResult(new Intent(getApplicationContext(), TopActivity.class).setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), 9999);
			}
		} else if (!webViewLoaded) {
			viewFlipper.flipTo(0);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		ButterKnife.inject(this);

		playBgm(R.raw.music_sign_up);

		progressDialog = ProgressDialogFragment.newInstance(1)
				.setTitleResId(R.string.connecting).setMessageResId(R.string.connecting_content);

		viewFlipper = (BetterViewFlipper) findViewById(R.id.viewflipper);

		// Local instance attached only to the terms web view; its back-button callback may arrive
		// off the main thread, so the flip is posted through handler.
		MyJavascriptInterface js = new MyJavascriptInterface(this);
		js.setOnBackButtonClickedListener(new MyJavascriptInterface.OnBackButtonClickedListener() {
			@Override
			public void onBackButtonClicked() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						viewFlipper.flipTo(0);
					}
				});
			}
		});

		termsWebView = (WebView) findViewById(R.id.sign_up_terms_content);
		js.attachWebView(termsWebView);
		termsWebView.setVerticalScrollbarOverlay(true);
		termsWebView.setHorizontalScrollbarOverlay(true);
		termsWebView.getSettings().setJavaScriptEnabled(true);

		final View view = findViewById(R.id.sign_up_submit);
		CheckBox agreeBox = (CheckBox) findViewById(R.id.sign_up_terms_agree);
		// Matches the submit button's enabled state to the checkbox's starting state before the
		// listener keeps them in step.
		view.setEnabled(agreeBox.isChecked());
		agreeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				view.setEnabled(isChecked);
			}
		});
	}

	/**
	 * Used as a dialog key listener, it returns true for the back key, which marks the key as
	 * handled so the dialog does not react to back; all other keys pass through.
	 */
	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!started) {
			started = true;
			ImageView imageView = (ImageView) findViewById(R.id.sign_up_create_source_view);
			// The preview shows the same file that sendSignUpRequest uploads, located from the
			// launching intent.
			imageView.setImageURI(Uri.fromFile(PrintClubUtility.getPrintFile(getIntent(), this)));
		}
	}
}
