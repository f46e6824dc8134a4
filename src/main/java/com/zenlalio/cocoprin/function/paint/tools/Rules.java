package com.zenlalio.cocoprin.function.paint.tools;

/**
 * 用於定義各種工具所要求的規則。
 *
 */
public class Rules {
	/**
	 * 定義繪圖工具所要求的音效規則。
	 *
	 */
	public static enum SoundEffectRule {
		/**
		 * 無音效。
		 */
		NONE,
		/**
		 * 所有音效依序輪流播放。
		 */
		ROTATION_LINEUP,
		/**
		 * 僅播放目前索引值所對應的音效。
		 */
		ROLE_DECIDED;
	}
}
