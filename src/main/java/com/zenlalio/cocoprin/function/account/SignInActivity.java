/*
 * Signs in from the uid and password fields. Empty input gets an error dialog; otherwise
 * HttpPostTask posts uid, pw and lang to the login URL behind a progress dialog. The reply goes to
 * UserInfo. If UserInfo then reports a signed-in user the top screen opens; otherwise the reply
 * text or a connection error is shown.
 */
package com.zenlalio.cocoprin.function.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenlalio.cocoprin.MyActivityAbstract;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.MyDialogFragment;
import com.zenlalio.cocoprin.fragments.ProgressDialogFragment;
import com.zenlalio.cocoprin.function.index.TopActivity;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Log-in screen for an existing account. The reply is stored like the sign-up one, and the home
 * screen opens signed in.
 */
public class SignInActivity extends MyActivityAbstract implements HttpPostTask.OnPostExecuteListener {

	private ProgressDialogFragment progressDialog;

	public void submitClicked(View view) {
		String uid = ((EditText) findViewById(R.id.sign_in_uid)).getText().toString();
		String pw = ((EditText) findViewById(R.id.sign_in_pw)).getText().toString();
		// Both fields must be non-empty before anything is sent.
		if (uid.isEmpty() || pw.isEmpty()) {
			MyDialogFragment.newInstance(2, true).setMessageResId(R.string.invalid_login).showDialog(getSupportFragmentManager());
			return;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("pw", pw));
		params.add(new BasicNameValuePair("lang", UserInfo.getLanguage(this)));

		// progressDialog is built in onCreate, so this works only after it.
		progressDialog.showDialog(getSupportFragmentManager());
		HttpPostTask task = HttpPostTask.create(CoCoprinURL.loginUrl());
		task.setParams(params);
		task.setOnPostExecuteListener(this);
		task.execute();
	}

	@Override
	public void onPostExecute(String json) {
		progressDialog.dismiss();
		UserInfo.parseAndStore(this, json);
		if (UserInfo.isLoggedIn(this)) {
			// CLEAR_TOP reuses an existing TopActivity and finishes whatever is above it; the
			// request code is 9999.
			startActivityForResult(new Intent(getApplicationContext(), TopActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), 9999);
		} else {
			// A null reply means the post failed; otherwise the server's reply text itself becomes
			// the message.
			if (json == null) {
				json = getString(R.string.connection_error);
			}
			// Not cancellable, so only the OK button closes it.
			MyDialogFragment.newInstance(2, false).setMessage(json).showDialog(getSupportFragmentManager());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		playBgm(R.raw.music_sign_up);

		progressDialog = ProgressDialogFragment.newInstance(1)
				.setTitleResId(R.string.connecting).setMessageResId(R.string.connecting_content);
	}
}
