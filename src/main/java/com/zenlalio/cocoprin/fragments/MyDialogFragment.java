/*
 * Builds a small message dialog whose mode and texts live in the fragment arguments, and reports
 * each outcome to a listener as an int. A factory stores the mode and cancelability, chained
 * setters store a string resource id under a key or literal text under key + "Text", and
 * onCreateDialog fills the layout's title, message and two buttons from those keys. Button clicks,
 * cancel and dismiss each call onDialogResult with the request code given to setListener; a click
 * also dismisses, so 0 follows it.
 */
package com.zenlalio.cocoprin.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenlalio.cocoprin.R;

/**
 * Message dialog. Mode 0 asks yes (result 2) or no (3), mode 2 has one button (2), mode 10 has a
 * positive (2) and a negative (4) button. Cancel reports 1, dismiss reports 0.
 */
public class MyDialogFragment extends DialogFragment implements View.OnClickListener {

   public static MyDialogFragment newInstance() {
      return newInstance(0, true);
   }

   public static MyDialogFragment newInstance(final int mode) {
      return newInstance(mode, true);
   }

   public static MyDialogFragment newInstance(final boolean cancellable) {
      return newInstance(0, cancellable);
   }

   /**
    * Every other factory ends here; the setters below write into getArguments() without a null
    * check, so they need the Bundle made here.
    */
   public static MyDialogFragment newInstance(final int mode, final boolean cancellable) {
      final Bundle args = new Bundle();
      args.putInt("mode", mode);
      final MyDialogFragment fragment = new MyDialogFragment();
      fragment.setArguments(args);
      fragment.setCancelable(cancellable);
      return fragment;
   }

   public static MyDialogFragment newInstanceWithMode(final int mode) {
      return newInstance(mode, true);
   }

   public static MyDialogFragment newConfirmDialog() {
      return newInstance(0, true);
   }

   // An alert has one button unless another mode is given.
   public static MyDialogFragment newAlertDialog(final int mode) {
      // For example newAlertDialog(0) builds mode 2, while newAlertDialog(10) keeps 10.
      return newInstance(mode == 0 ? 2 : mode, true);
   }

   public static MyDialogFragment newMessageDialog(final int mode) {
      return newInstance(mode, true);
   }

   public static MyDialogFragment newDialog(final int mode, final boolean cancellable) {
      return newInstance(mode, cancellable);
   }

   public static MyDialogFragment create(final int mode, final boolean cancellable) {
      return newInstance(mode, cancellable);
   }

   /**
    * Plain fields, not arguments, so a fragment the system recreates from its arguments has no
    * listener and reports nothing until setListener is called again.
    */
   private DialogFragmentListener listener;
   private int requestCode;

   public MyDialogFragment setListener(final int requestCode, final DialogFragmentListener listener) {
      this.requestCode = requestCode;
      this.listener = listener;
      return this;
   }

   /**
    * Keeps one form per key: storing a resource id drops any literal text, just as
    * setMessage(String) drops the id.
    */
   private MyDialogFragment putRes(final String key, final int resId) {
      getArguments().putInt(key, resId);
      getArguments().remove(key + "Text");
      return this;
   }

   public MyDialogFragment setMessage(final String message) {
      getArguments().putString("messageText", message);
      getArguments().remove("message");
      return this;
   }

   public MyDialogFragment setMessage(final int resId) {
      return putRes("message", resId);
   }

   public MyDialogFragment setMessageResId(final int resId) {
      return putRes("message", resId);
   }

   public MyDialogFragment setMessageId(final int resId) {
      return putRes("message", resId);
   }

   public MyDialogFragment setTitle(final int resId) {
      return putRes("title", resId);
   }

   public MyDialogFragment setTitleId(final int resId) {
      return putRes("title", resId);
   }

   public MyDialogFragment setTitleResId(final int resId) {
      return putRes("title", resId);
   }

   public MyDialogFragment setPositiveResId(final int resId) {
      return putRes("positive", resId);
   }

   public MyDialogFragment setNegativeResId(final int resId) {
      return putRes("negative", resId);
   }

   public MyDialogFragment setPositiveLabel(final int resId) {
      return putRes("positive", resId);
   }

   public MyDialogFragment setNegativeLabel(final int resId) {
      return putRes("negative", resId);
   }

   /**
    * commitAllowingStateLoss does not throw when the activity has already saved its state; every
    * dialog is added under the same tag.
    */
   public void show(final FragmentManager fm) {
      fm.beginTransaction().add(this, "my_dialog").commitAllowingStateLoss();
   }

   public void showDialog(final FragmentManager fm) {
      show(fm);
   }

   /** 0 means the default layout. */
   protected int getLayoutId() {
      return 0;
   }

   /**
    * A resource id under key wins, then literal text under key + "Text". With neither, only the
    * title and message views are hidden; the buttons keep the layout's own text. Missing or
    * non-text views are skipped.
    */
   private void setText(final Dialog dialog, final int viewId, final String key) {
      final View v = dialog.findViewById(viewId);
      if (!(v instanceof TextView)) {
         return;
      }
      final Bundle args = getArguments();
      if (args.containsKey(key)) {
         ((TextView) v).setText(args.getInt(key));
      } else if (args.containsKey(key + "Text")) {
         ((TextView) v).setText(args.getString(key + "Text"));
      } else if (viewId == R.id.dialog_title || viewId == R.id.dialog_message) {
         v.setVisibility(View.GONE);
      }
   }

   @Override
   public Dialog onCreateDialog(final Bundle savedInstanceState) {
      final int mode = getArguments().getInt("mode");
      final Dialog dialog = super.onCreateDialog(savedInstanceState);
      // Must come before setContentView, since a window feature cannot be requested once content
      // is set.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // A subclass layout needs the same view ids for the texts and buttons to be filled.
      dialog.setContentView(getLayoutId() != 0 ? getLayoutId() : R.layout.my_dialog_fragment);
      // Mode 2 gets an OK label unless one was given; it is written into the arguments, so it
      // stays for a rebuilt dialog.
      if (mode == 2 && !getArguments().containsKey("positive") && !getArguments().containsKey("positiveText")) {
         getArguments().putInt("positive", R.string.dialog_ok);
      }
      setText(dialog, R.id.dialog_title, "title");
      setText(dialog, R.id.dialog_message, "message");
      setText(dialog, R.id.dialog_positive, "positive");
      setText(dialog, R.id.dialog_negative, "negative");
      View v = dialog.findViewById(R.id.dialog_positive);
      if (v != null) {
         v.setOnClickListener(this);
      }
      v = dialog.findViewById(R.id.dialog_negative);
      if (v != null) {
         // Mode 2 has one button, so the negative button is hidden and never reports.
         if (mode == 2) {
            v.setVisibility(View.GONE);
         } else {
            v.setOnClickListener(this);
         }
      }
      return dialog;
   }

   @Override
   public void onClick(final View v) {
      if (listener != null) {
         final int mode = getArguments().getInt("mode");
         // The positive button gives 2; the negative gives 4 in mode 10 and 3 in every other mode.
         listener.onDialogResult(requestCode, v.getId() == R.id.dialog_positive ? 2 : (mode == 10 ? 4 : 3));
      }
      // dismiss() leads to onDismiss, so the listener receives 0 right after this result.
      dismiss();
   }

   @Override
   public void onCancel(final DialogInterface di) {
      super.onCancel(di);
      if (listener != null) {
         listener.onDialogResult(requestCode, 1);
      }
   }

   @Override
   public void onDismiss(final DialogInterface di) {
      super.onDismiss(di);
      if (listener != null) {
         listener.onDialogResult(requestCode, 0);
      }
   }
}
