// Stand-in for Google Analytics' HitBuilders: builds a hit as a map of its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	static class HitBuilder {
		/**
		 * Keys here lack the & that the library's HitBuilders puts before each field name, such as
		 * &t or &ec.
		 */
		final Map<String, String> fields = new HashMap<String, String>();

		HitBuilder(String type) {
			fields.put("t", type);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}

	public static class EventBuilder extends HitBuilder {
		public EventBuilder() {
			super("event");
		}

		/** Category. */
		public EventBuilder setCategory(String category) {
			fields.put("ec", category);
			return this;
		}

		/** Action. */
		public EventBuilder setAction(String action) {
			fields.put("ea", action);
			return this;
		}

		/** Label. */
		public EventBuilder setLabel(String label) {
			fields.put("el", label);
			return this;
		}

		/** Value. */
		public EventBuilder setValue(long value) {
			fields.put("ev", Long.toString(value));
			return this;
		}
	}

	public static class SocialBuilder extends HitBuilder {
		public SocialBuilder() {
			super("social");
		}

		/** Network. */
		public SocialBuilder setNetwork(String network) {
			fields.put("sn", network);
			return this;
		}

		/** Action. */
		public SocialBuilder setAction(String action) {
			fields.put("sa", action);
			return this;
		}

		/** Target. */
		public SocialBuilder setTarget(String target) {
			fields.put("st", target);
			return this;
		}
	}
}
