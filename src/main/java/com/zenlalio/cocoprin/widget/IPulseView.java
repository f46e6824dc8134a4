/*
 * Views that run a repeating pulse animation from start until stop.
 */
package com.zenlalio.cocoprin.widget;

public interface IPulseView {

	public void start();
	
	public void stop();
}
