/*
 * Toast that shows text inside an inflated custom layout: the constructor inflates and installs
 * the view, and setText writes into that layout's toast_msg_box TextView.
 */
package com.zenlalio.cocoprin.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlalio.cocoprin.R;

public class MyToast extends Toast {
	
	private final View view;
	
	private final Context context;
	
	public MyToast(Context context) {
		super(context);
		this.context = context;
		// Inflated before setView and kept in a field, so getView and setText always work on this
		// same view.
		view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.layout_toast, null, false);
		setView(view);
	}

	public static Toast createFromResource(Context context, int resId, int duration) {
		return createFromText(context, context.getString(resId), duration);
	}
	
	public static MyToast createFromText(Context context, CharSequence text, int duration) {
		MyToast toast = new MyToast(context);
		toast.setText(text);
		toast.setDuration(duration);
		
		return toast;
	}
	
	@Override
	public View getView() {
		return view;
	}
	
	@Override
	@Deprecated
	public void setView(View v) {
		super.setView(v);
	}
	
	@Override
	public void setText(CharSequence s) {
		// The layout must contain this id; otherwise tv is null and the call throws.
		TextView tv = (TextView)view.findViewById(R.id.toast_msg_box);
		tv.setText(s);
	}
	
	@Override
	public void setText(int resId) {
		setText(context.getString(resId));
	}
}
