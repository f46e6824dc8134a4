package com.zenlalio.cocoprin.function.index;

class TopActivity$4 implements TopActivity$OnAttentionDismissed {

	TopActivity$4(TopActivity activity) {
		this.activity = activity;
	}
	
	final TopActivity activity;
				
	@Override
	public void run() {
		// Saves the flag before starting the main flow, so the overlay never returns.
		activity.prefs.edit().putBoolean("attention_finished", true).commit();
		activity.startMainFlow();
	}
	
}
