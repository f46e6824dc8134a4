/*
 * Shows a progress dialog that is kept to one visible instance per fragment tag and reports its
 * outcome to a DialogFragmentListener. The factory methods store flags in the argument bundle. The
 * setters write title, message and max into that bundle and, once a dialog exists, also into its
 * views, so values set before showing are applied in onCreateDialog. showDialog and show first
 * dismiss a showing dialog under the same tag, then add this fragment. A dismissal requested while
 * not resumed is deferred to onResume. The listener receives 0 on dismiss, 1 on cancel and 5 when
 * the button is pressed.
 */
package com.zenlalio.cocoprin.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlalio.cocoprin.R;

public class ProgressDialogFragment extends DialogFragment implements View.OnClickListener {

	private static final String logTag = ProgressDialogFragment.class.getSimpleName();

   /**
    * Through the next overload the flags become 2, so this gives the indeterminate layout, no
    * button and a dialog that cannot be cancelled.
    */
   public static final ProgressDialogFragment newInstance() {
      return newInstance(0);
   }

   // Flag 2 hides the button.
   public static final ProgressDialogFragment newInstance(final int flags) {
      // Bit 1 selects the determinate layout, and this overload always ORs in bit 2 and passes
      // false. For example, flags 1 yields 3: a determinate bar, no button, and not cancellable.
      return newInstance(flags | 2, false);
   }

   /**
    * Only this overload can show the button or make the dialog cancellable. Title, message and max
    * are added afterwards through the setters.
    */
   public static final ProgressDialogFragment newInstance(final int flags, final boolean cancellable) {
      final Bundle args = new Bundle();
      args.putInt("flags", flags);
      final ProgressDialogFragment fragment = new ProgressDialogFragment();
      fragment.setArguments(args);
      fragment.setCancelable(cancellable);
      return fragment;
   }

   /**
    * Notified with requestCode from onCancel, onDismiss and the button click; it may stay null,
    * and each caller checks for that.
    */
   private DialogFragmentListener listener;
   private int requestCode;
   /**
    * Stops a second button press from reporting twice; it is reset each time the dialog is shown.
    */
   private boolean clicked = false;
   /**
    * Set when dismiss is called while the fragment is not resumed; onResume then carries out the
    * dismissal.
    */
   private boolean dismissPending = false;
   /**
    * Tag used to find and replace an earlier dialog. show overwrites it with the caller's tag,
    * which later showDialog calls then reuse.
    */
   private String dialogTag = "exclusive_progress_dialog";

   /**
    * getString needs an attached fragment, so resource ids are kept and converted here. For
    * example, a stored titleResId becomes a "title" string and the id key is removed; if the
    * fragment is not added, nothing changes.
    */
   private void resolveResourceArgument(final String key, final String altKey) {
      final Bundle args = getArguments();
      if (isAdded() && args.containsKey(key)) {
         args.putString(altKey, getString(args.getInt(key)));
         args.remove(key);
      }
   }

   /**
    * Only a dialog that is currently showing is dismissed, and its onPreDismiss hook runs first.
    */
   private void dismissExisting(final FragmentManager fm) {
      final ProgressDialogFragment oldFragment = (ProgressDialogFragment) fm.findFragmentByTag(dialogTag);
      if (oldFragment != null) {
         final Dialog dialog = oldFragment.getDialog();
         if (dialog != null && dialog.isShowing()) {
            oldFragment.onPreDismiss();
            oldFragment.dismiss();
         }
      }
   }

   public ProgressDialogFragment setListener(final int requestCode, final DialogFragmentListener listener) {
      this.requestCode = requestCode;
      this.listener = listener;
      return this;
   }

   /**
    * Stored in the arguments so onCreateDialog can apply it later. Removing titleResId keeps a
    * stale id from overriding this text.
    */
   public ProgressDialogFragment setTitle(final String title) {
      getArguments().putString("title", title);
      getArguments().remove("titleResId");
      final Dialog dialog = getDialog();
      if (dialog != null) {
         final View v = dialog.findViewById(R.id.progressbar_title);
         if (v instanceof TextView) {
            ((TextView) v).setText(title);
         }
      }
      return this;
   }

   /**
    * commitAllowingStateLoss lets this run after the host has saved its state, where commit would
    * throw. The add still happens asynchronously.
    */
   public final void showDialog(final FragmentManager fm) {
      dismissExisting(fm);
      clicked = false;
      final FragmentTransaction ft = fm.beginTransaction();
      ft.add(this, dialogTag);
      ft.commitAllowingStateLoss();
   }

   /**
    * getString cannot be called before attachment, so the id is kept and resolved in
    * onCreateDialog.
    */
   public ProgressDialogFragment setTitleResId(final int titleResId) {
      if (isAdded()) {
         setTitle(getString(titleResId));
      } else {
         getArguments().putInt("titleResId", titleResId);
         getArguments().remove("title");
      }
      return this;
   }

   public ProgressDialogFragment setMessage(final String message) {
      getArguments().putString("message", message);
      getArguments().remove("messageResId");
      final Dialog dialog = getDialog();
      if (dialog != null) {
         final View v = dialog.findViewById(R.id.progressbar_message);
         if (v instanceof TextView) {
            ((TextView) v).setText(message);
         }
      }
      return this;
   }


   /**
    * True when progress equals max, for example max 100 and progress 100. It is false when there
    * is no dialog or no bar.
    */
   public boolean isMax() {
      boolean max = false;
      Dialog dialog = getDialog();
      if(dialog == null) {
      	Log.w(logTag, "Because dialog was null, #isMax returns false.");
      } else {
      	final ProgressBar sb = (ProgressBar) dialog.findViewById(R.id.progressbar);
      	
      	if(sb != null) {
      		max = (sb.getMax() == sb.getProgress());
      	}
      }

      return max;
   }

   public ProgressDialogFragment setMessageResId(final int messageResId) {
      if (isAdded()) {
         setMessage(getString(messageResId));
      } else {
         getArguments().putInt("messageResId", messageResId);
         getArguments().remove("message");
      }
      return this;
   }

   /**
    * Subclass hook, run just before dismissExisting dismisses an older instance that is still
    * showing.
    */
   protected void onPreDismiss() {
   }

   /**
    * onCreateDialog reads the stored value; on a live dialog this only changes the bar's maximum.
    */
   public ProgressDialogFragment setMax(final int max) {
      getArguments().putInt("max", max);
      final Dialog dialog = getDialog();
      if (dialog != null) {
         final View v = dialog.findViewById(R.id.progressbar);
         if (v instanceof ProgressBar) {
            ((ProgressBar) v).setMax(max);
         }
      }
      return this;
   }

   @Override
   public void dismiss() {
      // super.dismiss is avoided when the fragment is not resumed; the flag hands the work to
      // onResume.
      if (isResumed()) {
         super.dismiss();
      } else {
         dismissPending = true;
      }
   }

   /**
    * Progress is not stored in the arguments, so increments made before the dialog exists have no
    * effect.
    */
   public void incrementProgress(final int amount) {
      final Dialog dialog = getDialog();
      if (dialog != null) {
         final View v = dialog.findViewById(R.id.progressbar);
         if (v instanceof ProgressBar) {
            ((ProgressBar) v).incrementProgressBy(amount);
         }
      }
   }

   @Override
   public void onCancel(final DialogInterface di) {
      // Cancelling a dialog normally dismisses it too, so after this 1 the listener can also
      // receive 0 from onDismiss.
      super.onCancel(di);
      if (listener != null) {
         listener.onDialogResult(requestCode, 1);
      }
   }

   @Override
   public void onClick(final View v) {
      // The flag is set before the id check, so any click blocks later clicks until the next show.
      if (!clicked) {
         clicked = true;
         switch (v.getId()) {
            case (R.id.button1): {
               if (listener != null) {
                  listener.onDialogResult(requestCode, 5);
               }
               dismiss();
               break;
            }
         }
      }
   }

   @Override
   public Dialog onCreateDialog(final Bundle savedInstanceState) {
      final Bundle args = getArguments();
      // For example, flags 3 gives determinate true and hideButton true.
      final int flags = args.getInt("flags");
      final boolean determinate = ((flags & 1) != 0);
      final boolean hideButton = ((flags & 2) != 0);
      // Must run before the views are filled, because they read only the "title" and "message"
      // keys.
      resolveResourceArgument("titleResId", "title");
      resolveResourceArgument("messageResId", "message");

      final Dialog dialog = super.onCreateDialog(savedInstanceState);
      if (determinate) {
    	  dialog.setContentView(R.layout.progress_dialog_fragment_determinate);
      } else {
    	  dialog.setContentView(R.layout.progress_dialog_fragment);
      }
      // Touches outside never cancel the dialog, even when the fragment is cancellable.
      dialog.setCanceledOnTouchOutside(false);
      final Window window = dialog.getWindow();
      // Fullscreen with a transparent window background, so only the layout's own content is
      // drawn.
      window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      View v = dialog.findViewById(R.id.progressbar_title);
      if (v instanceof TextView) {
         if (!args.containsKey("title")) {
            v.setVisibility(View.GONE);
         } else {
            ((TextView) v).setText(args.getString("title"));
         }
      }
      v = dialog.findViewById(R.id.progressbar_message);
      if (v instanceof TextView) {
         if (!args.containsKey("message")) {
            v.setVisibility(View.GONE);
         } else {
            ((TextView) v).setText(args.getString("message"));
         }
      }
      // A hidden button gets no click listener, so onClick cannot fire.
      v = dialog.findViewById(R.id.button1);
      if (v != null) {
         if (hideButton) {
            v.setVisibility(View.GONE);
         } else {
            v.setOnClickListener(this);
         }
      }
      v = dialog.findViewById(R.id.progressbar);
      // The determinate layout's bar is left as laid out. The other hides its bar unless a max was
      // stored. A later setMax does not unhide it.
      if (v != null && !determinate) {
         if (!args.containsKey("max")) {
            v.setVisibility(View.GONE);
         } else if (v instanceof ProgressBar) {
            ((ProgressBar) v).setMax(args.getInt("max"));
            ((ProgressBar) v).setIndeterminate(false);
         }
      }
      return dialog;
   }

   @Override
   public void onDismiss(final DialogInterface di) {
      super.onDismiss(di);
      if (listener != null) {
         listener.onDialogResult(requestCode, 0);
      }
   }

   @Override
   public void onResume() {
      // The dialog is looked up by tag, dismissed and explicitly removed before the flag is
      // cleared. If nothing is found, the flag stays set for the next resume.
      if (dismissPending) {
         final Fragment f = getFragmentManager().findFragmentByTag(dialogTag);
         if (f instanceof DialogFragment) {
            ((DialogFragment) f).dismiss();
            getFragmentManager().beginTransaction().remove(f).commit();
            dismissPending = false;
         }
      }
      super.onResume();
   }

   @Override
   public final void show(final FragmentManager fm, final String tag) {
      // The caller's tag replaces dialogTag, so dismissExisting and later lookups use it.
      dialogTag = tag;
      dismissExisting(fm);
      clicked = false;
      final FragmentTransaction ft = fm.beginTransaction();
      ft.add(this, tag);
      ft.commitAllowingStateLoss();
   }
}
