/*
 * Lets a logged-in user change their login id, password or user name on the server. Either confirm
 * button sends one POST holding the current credentials, all three new fields and the device
 * value, then clears the inputs that button covers. On success the reply is stored through
 * UserInfo.parseAndStore and the shown user name is refreshed. In every case a dialog reports the
 * outcome, and lastRequestTime throttles repeated clicks.
 */
package com.zenlalio.cocoprin.function.config;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.MyDialogFragment;
import com.zenlalio.cocoprin.function.account.HttpPostTask;
import com.zenlalio.cocoprin.function.account.UserInfo;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Time of the last accepted request in milliseconds. Starting at 0 lets the first click
     * through.
     */
    private long lastRequestTime = 0L;

    final View findView(int id) {
        return getView().findViewById(id);
    }

    private void sendUpdateRequest() {
        final Context applicationContext = getActivity().getApplicationContext();
        final long currentRequestTime = System.currentTimeMillis();

        // Ignore requests made within five seconds of the previous one.
        if (currentRequestTime - lastRequestTime > 5000L) {
            lastRequestTime = currentRequestTime;

            // The time is recorded before this check, so a click while logged out still starts the
            // wait, and nothing is sent or shown.
            if (UserInfo.isLoggedIn(applicationContext)) {
                final UserInfo userInfo = UserInfo.loadUserInfo(applicationContext);
                final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("uid", userInfo.uid));
                nameValuePairs.add(new BasicNameValuePair("pw", userInfo.pw));
                nameValuePairs.add(new BasicNameValuePair("lang", userInfo.lang));
                // These pairs read their field or device value each time getValue is called, not
                // when the pair is added. The value used is the field's text at the moment it is
                // read.
                nameValuePairs.add(new NameValuePair() {
                    @Override
                    public String getName() {
                        return "nuid";
                    }

                    @Override
                    public String getValue() {
                        return ((EditText) findView(R.id.uid_input)).getText().toString();
                    }
                });
                nameValuePairs.add(new NameValuePair() {
                    @Override
                    public String getName() {
                        return "npw";
                    }

                    @Override
                    public String getValue() {
                        return ((EditText) findView(R.id.pw_input)).getText().toString();
                    }
                });
                nameValuePairs.add(new NameValuePair() {
                    @Override
                    public String getName() {
                        return "nuname";
                    }

                    @Override
                    public String getValue() {
                        return ((EditText) findView(R.id.uname_input)).getText().toString();
                    }
                });
                nameValuePairs.add(new NameValuePair() {
                    @Override
                    public String getName() {
                        return "pid";
                    }

                    @Override
                    public String getValue() {
                        return UserInfo.getDeviceIndividual(applicationContext);
                    }
                });

                URL serviceUrl = null;
                try {
                    serviceUrl = new URL(CoCoprinURL.reinfoUrl());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                final HttpPostTask httpPostTask = new HttpPostTask(serviceUrl);
                httpPostTask.setParams(nameValuePairs);
                httpPostTask.setOnPostExecuteListener(new HttpPostTask.OnPostExecuteListener() {
                    @Override
                    public void onPostExecute(String result) {
                        // A non-null result from parseAndStore counts as success, and the reply
                        // text is then replaced by the done message.
                        boolean success = UserInfo.parseAndStore(applicationContext, result) != null;
                        if (success) {
                            result = getString(R.string.reinfo_done);
                            showUserName();
                        } else if (result == null || result.isEmpty()) {
                            result = getString(R.string.activity_signup_toast_register_failed);
                        }
                        // A failure with a non-empty reply shows the server's text as is. Only a
                        // null or empty reply falls back to the register-failed message.
                        MyDialogFragment.newMessageDialog(2)
                                .setMessage(result)
                                .setTitleId(R.string.reinfo)
                                .show(getFragmentManager());
                    }
                });
                httpPostTask.execute();

                // Each pair's getValue is called again here to build the log entry, in list order.
                StringBuilder sb = new StringBuilder("Sending request to server with following values.");
                for (NameValuePair pair : nameValuePairs) {
                    String name = pair.getName();
                    // Passwords are kept out of the log.
                    String value = "pw".equals(name) || "npw".equals(name) ? "****" : pair.getValue();
                    sb.append("\n").append("NAME: ").append(name)
                            .append(", ").append("VALUE: ").append(value);
                }
                Log.d("ReInfo", sb.toString());
            }
        }
    }

    final void showUserName() {
        final UserInfo userInfo = UserInfo.loadUserInfo(getActivity().getApplicationContext());
        // With no stored user name the label keeps its previous text.
        if (userInfo.uname != null) {
            ((TextView) findView(R.id.uname)).setText(getString(R.string.current_uname, userInfo.uname));
        }
    }

    @Override
    public void onClick(View v) {
        Editable editable;
        switch (v.getId()) {
            // Both buttons send the same full set of fields. The button only decides which inputs
            // are cleared afterwards: here the id and password.
            case R.id.confirm_uid:
                sendUpdateRequest();

                editable = ((EditText) findView(R.id.uid_input)).getEditableText();
                if (editable != null) editable.clear();
                editable = ((EditText) findView(R.id.pw_input)).getEditableText();
                if (editable != null) editable.clear();
                break;
            // Only the user-name field is cleared for this button.
            case R.id.confirm_uname:
                sendUpdateRequest();

                editable = ((EditText) findView(R.id.uname_input)).getEditableText();
                if (editable != null) editable.clear();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reinfo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the stored user name as soon as the view exists, before any request has been made.
        showUserName();
        view.findViewById(R.id.confirm_uid).setOnClickListener(this);
        view.findViewById(R.id.confirm_uname).setOnClickListener(this);
    }
}
