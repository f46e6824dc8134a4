/*
 * Lets the user ask the server to remove their account, behind a typed check code, and also holds
 * the hidden switch for developer mode. A random four-digit code is shown. Typing it opens a
 * confirm dialog, whose YES opens a second confirm, whose YES posts the stored uid, pw and lang to
 * the call-off URL. A reply containing OK runs Global.deleteAllData, and closing the success alert
 * ends the app. Typing the developer code instead stores a flag in the default preferences that
 * shows the developer button.
 */
package com.zenlalio.cocoprin.function.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlalio.cocoprin.Global;
import com.zenlalio.cocoprin.MyActivityAbstract;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.develop.DevelopersActivity;
import com.zenlalio.cocoprin.fragments.DialogFragmentListener;
import com.zenlalio.cocoprin.fragments.MyDialogFragment;
import com.zenlalio.cocoprin.function.account.HttpPostTask;
import com.zenlalio.cocoprin.function.account.UserInfo;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CallOffFragment extends Fragment implements View.OnClickListener {

    /**
     * Default shared preferences, set in onCreate. onResume and the developer-code branch read it,
     * so neither may run before onCreate.
     */
    private SharedPreferences prefs;

    /**
     * Shared by both confirm dialogs: request code 0 is the first dialog and 1 the alternate one.
     * Result codes 1, 3 and 5 all clear the input and draw a fresh code, so leaving a dialog
     * forces a new code to be typed. Result codes other than 1, 2, 3 and 5 do nothing.
     */
    private final DialogFragmentListener dialogListener = new DialogFragmentListener() {
        @Override
        public void onDialogResult(int requestCode, int resultCode) {
            switch (resultCode) {
                case 1:
                case 3:
                case 5:
                    resetCodeInput();
                    break;
                case 2:
                    if (requestCode == 0) {
                        // First confirm dialog result.
                        // User selection: First confirm dialog - YES
                        showAlternateConfirmDialog();
                    } else if (requestCode == 1) {
                        // Alternate confirm dialog result.
                        // User selection: Alternate confirm dialog - YES
                        submitRequest();
                    }
                    break;
            }
        }
    };

    /**
     * getView() is null before onCreateView returns and after the view is destroyed, so this may
     * only be called while the view exists.
     */
    private View findView(int id) {
        return getView().findViewById(id);
    }

    private void showConfirmDialog() {
        MyDialogFragment.newConfirmDialog()
                .setTitleId(R.string.confirm)
                .setMessageId(R.string.call_off_confirm_message)
                .setListener(0, dialogListener)
                .show(getFragmentManager());
    }

    final void showAlternateConfirmDialog() {
        MyDialogFragment.newConfirmDialog()
                .setTitleId(R.string.confirm)
                .setMessageId(R.string.alternate_confirm_message)
                .setListener(1, dialogListener)
                .show(getFragmentManager());
    }

    /**
     * Builds the POST from the saved account data and runs it asynchronously. When the task
     * finishes, the listener picks between an error dialog and the success path.
     */
    final void submitRequest() {
        HttpPostTask task = HttpPostTask.create(CoCoprinURL.calloffUrl());
        task.setParams(buildRequestParams());
        task.setOnPostExecuteListener(new HttpPostTask.OnPostExecuteListener() {
            @Override
            public void onPostExecute(String result) {
                // The server answers "OK" once the account is gone. Any other reply is shown, and
                // the local data stays.
                if (result == null || !result.contains("OK")) {
                    // The check is a substring test, so a reply passes if it contains OK anywhere.
                    // A null or empty reply is shown as the connection-error text; any other reply
                    // shows the server's own text.
                    MyDialogFragment.newMessageDialog(2)
                            .setMessage(result == null || result.isEmpty() ? getString(R.string.connection_error) : result)
                            .setTitleId(R.string.confirm)
                            .show(getFragmentManager());
                    return;
                }
                showResultDialog();
            }
        });
        task.execute();
    }

    /**
     * Local data is deleted before the alert is shown, so it is gone even if the user never closes
     * the alert.
     */
    final void showResultDialog() {
        Global.deleteAllData();

        // show dialog
        MyDialogFragment.newAlertDialog(0)
                .setTitleId(R.string.confirm)
                .setMessageId(R.string.call_off_success_message)
                .setListener(0, new DialogFragmentListener() {
                    @Override
                    public void onDialogResult(
                            int requestCode, int resultCode) {
                        // Only result code 0 ends the app, and only when the host activity is a
                        // MyActivityAbstract. Otherwise the dialog just closes.
                        if (resultCode == 0) {
                            FragmentActivity activity = getActivity();
                            if (activity instanceof MyActivityAbstract) {
                                ((MyActivityAbstract) activity).finishAndExit();
                            }
                        }
                    }
                })
                .show(getActivity().getSupportFragmentManager());
    }

    @SuppressLint("DefaultLocale")
    private void generateCode() {
        TextView codeView = (TextView) findView(R.id.code_view);
        Random random = new Random();
        // nextInt(10000) yields 0 to 9999 and %04d pads it, e.g. 42 becomes 0042, so the shown
        // code is always four digits.
        codeView.setText(String.format("%04d", random.nextInt(10000)));
    }

    /**
     * Both the typed text and the shown code are replaced, so a code can't be reused after a
     * dialog was dismissed.
     */
    final void resetCodeInput() {
        ((EditText) findView(R.id.code_input)).setText("");
        generateCode();
    }

    /**
     * Reads uid, pw and lang from the stored UserInfo at the moment of the request.
     */
    private List<NameValuePair> buildRequestParams() {
        FragmentActivity activity = getActivity();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        UserInfo info = UserInfo.loadUserInfo(activity);
        params.add(new BasicNameValuePair("uid", info.uid));
        params.add(new BasicNameValuePair("pw", info.pw));
        params.add(new BasicNameValuePair("lang", info.lang));
        return params;
    }

    private void updateDeveloperVisibility() {
        // The flag defaults to false, so the button stays hidden until the developer code has been
        // entered once.
        int visibility = prefs.getBoolean("is_developer", false) ? View.VISIBLE : View.GONE;
        findView(R.id.btn_developer).setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.take_it_down):
                String code = ((TextView) findView(R.id.code_view)).getText().toString();
                String input = ((EditText) findView(R.id.code_input)).getText().toString();

                // The shown code is checked first, so the developer code only takes effect when it
                // differs from the code on screen. A wrong entry only draws a new code and leaves
                // the typed text in place.
                if (input.equals(code)) {
                    // If code input matches display code, show the first confirm dialog.
                    showConfirmDialog();
                } else if (input.equals(getString(R.string.developer_code))) {
                    // if developer code is entered correctly, enable developers activity
                    prefs.edit().putBoolean("is_developer", true).commit();
                    // commit() writes the flag synchronously, and the button is shown at once
                    // instead of waiting for the next onResume.
                    updateDeveloperVisibility();
                    // show dialog notifying the user he/she has just enabled developer mode.
                    Global.vibrateIfEnabled(1000L);
                    // The input still holds the developer code here, so it is cleared and a new
                    // code is drawn before the alert appears.
                    resetCodeInput();
                    MyDialogFragment.newAlertDialog(0)
                            .setTitleId(R.string.comment_box_title)
                            .setMessageId(R.string.developer_enabled_msg)
                            .show(getFragmentManager());
                } else {
                    // wrong code was entered.
                    generateCode();
                }
                break;
            case (R.id.btn_developer):
                startActivity(new Intent(getActivity().getApplicationContext(), DevelopersActivity.class));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getActivity().getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_off, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDeveloperVisibility();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new code is drawn each time the view is created.
        generateCode();
        view.findViewById(R.id.take_it_down).setOnClickListener(this);
        view.findViewById(R.id.btn_developer).setOnClickListener(this);
    }
}
