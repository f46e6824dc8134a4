/*
 * Shows a campaign dialog, in one of two layouts chosen by the Content argument, and only when
 * three checks pass: the device language is Japanese, a fixed deadline has not passed, and at
 * least three days have gone by since the dialog was last dismissed with its checkbox ticked.
 * showIfEligible runs those checks and then shows the dialog. The direct show overloads are final
 * and deprecated to steer callers to showIfEligible. A listener keeps checkboxChecked in step with
 * the checkbox, and dismiss writes the current time under a per-Content key in the same
 * preferences file that showIfEligible reads back.
 */
package com.zenlalio.cocoprin.campaign;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.DialogFragmentListener;
import com.zenlalio.cocoprin.fragments.MyDialogFragment;
import com.zenlalio.cocoprin.function.account.UserInfo;

import java.util.Calendar;

public class DecoPriContestDialogFragment extends MyDialogFragment implements DialogFragmentListener {

	private final static String logTag = DecoPriContestDialogFragment.class
			.getSimpleName();

    private SharedPreferences prefs;
    /**
     * Mirrors the dialog's checkbox; seeded in onCreateDialog, updated by OnCheckboxChanged and
     * read in dismiss.
     */
    boolean checkboxChecked = false;
    
    /**
     * The Content argument must be set through here, since getLayoutId, getDismissedTimeKey and
     * onDialogResult all read it back from the arguments.
     */
    public final static DecoPriContestDialogFragment newInstance(Content content) {
    	DecoPriContestDialogFragment f = new DecoPriContestDialogFragment();        
    	Bundle b = new Bundle();
        b.putSerializable("content", content);
        f.setArguments(b);
    	return f;
    }
    
    private final static Calendar getDeadline() {
    	Calendar c = Calendar.getInstance();
    	// clear() zeroes the time fields, so the deadline is midnight at the start of the set day
    	// and now.after() already counts any moment of that day as past.
    	c.clear();
    	c.set(2014, 0, 25);
    	return c;
    }
    
    private String getDismissedTimeKey() {
    	Content r = (Content) getArguments().getSerializable("content");    
    	// Keyed by enum ordinal, so each Content keeps its own dismissal time; for example, TYPE2
    	// gives "decopri_type1_dismissed_time", and reordering the enum would change which stored
    	// value is read.
    	return "decopri_type" + r.ordinal() + "_dismissed_time";
    }
    
    @Override
    protected int getLayoutId() {
    	Content r = (Content) getArguments().getSerializable("content");
    	int l = 0;
    	switch (r) {
    	case TYPE1:
    		l = R.layout.campaign_decopri_type1;
    		break;
    	case TYPE2:
    		l = R.layout.campaign_decopri_type2;
    		break;
    	}
        return l;
    }

	@Override
	public void onDialogResult(int id, int button) {
        switch (button) {
        case 2:
        	// Only TYPE2 reacts to button code 2, by opening the campaign page in whatever app
        	// handles ACTION_VIEW; TYPE1 ignores every button.
        	if (((Content) getArguments().getSerializable("content")) == Content.TYPE2) {
        		Uri uri = Uri.parse("http://campaign.example/photocon2013/entry/");
        		Intent i = new Intent(Intent.ACTION_VIEW, uri);
        		startActivity(i);
        	}
        	break;
        }
	}
    
    /**
	 * Set this dialog fragment to appear on user's screen only if certain 
	 * conditions are satisfied.
     */
    public void showIfEligible(Context context, FragmentManager mgr) {
    	
    	// Only shown when the language the device uses is Japanese.
    	if (!UserInfo.getLanguage(context).equalsIgnoreCase("ja")) {
    		Log.d(logTag, "Used language on the user device is NOT Japanese. Campaign dialog to be not shown.");
    		return;
    	}
    	
    	// Once deadline passes, it won't show a dialog.
    	Calendar now = Calendar.getInstance();
    	if (now.after(getDeadline())) {
    		Log.d(logTag, "Deadline passed. Campaign dialog to be not shown.");
    		return;
    	}

    	// Check last time that this dialog has been dismissed.
		SharedPreferences prefs = 
				context.getSharedPreferences("decopri_info_dialog", Context.MODE_PRIVATE);
		// Defaults to 0 when no ticked dismissal has been stored, so survivedTime equals the
		// current epoch millis and passes the three-day check.
		long prevTime = prefs.getLong(getDismissedTimeKey(), 0);
		long nowMillis = System.currentTimeMillis();
		long survivedTime = nowMillis - prevTime;
		
		// 3 * 24 * 3600 * 1000 = 259,200,000 ms; the L suffix keeps the product in long
		// arithmetic.
		if (survivedTime < (3L * 24 * 3600 * 1000)) { // 3 days
			Log.d(logTag, "Determined time has NOT been passed since the dialog " +
					"had been dismissed with its checkbox checked. Campaign dialog "+"" +
							"to be not shown.");
			return;
		}
		
		// At last, show it on the screen.
        show(mgr, "decopri_contest");
	}
    
    /** Use {@link #showIfEligible(Context, FragmentManager)} instead. */
	@Deprecated
	@Override
	public final void show(FragmentManager mgr) {
		super.show(mgr);
	}
	
    /** Use {@link #showIfEligible(Context, FragmentManager)} instead. */
	@Deprecated
	@Override
	public final int show(FragmentTransaction transaction, String tag) {
		return super.show(transaction, tag);
	}

	@Override
	public void dismiss() {
		super.dismiss();
        // Only a ticked checkbox records the time; an unticked dismissal leaves any earlier value
        // in place, so the next eligible call can show the dialog again. Relies on prefs having
        // been set in onCreate.
        if (checkboxChecked) {
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putLong(getDismissedTimeKey(), System.currentTimeMillis()).commit();
        }
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Context appContext = getActivity().getApplicationContext();
        prefs = appContext.getSharedPreferences("decopri_info_dialog", 
        		Context.MODE_PRIVATE);
        
        // Sets to listen to dialog's result
        setListener(0, this);
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		
		CheckBox cb = (CheckBox) d.findViewById(R.id.campaign_checkbox);
		// Reads the initial state so checkboxChecked matches the layout's default even if the user
		// never toggles it.
		checkboxChecked = cb.isChecked();
		cb.setOnCheckedChangeListener(new OnCheckboxChanged(this));
		
		return d;
    }

	public enum Content
	{
	    TYPE1,
	    TYPE2
	}

	static class OnCheckboxChanged
		implements CompoundButton.OnCheckedChangeListener {
		final DecoPriContestDialogFragment fragment;

		OnCheckboxChanged(DecoPriContestDialogFragment fragment) {
			this.fragment = fragment;
		}
	
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
				fragment.checkboxChecked = isChecked;
		}
	}
}
