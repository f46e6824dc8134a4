// Stand-in for Google Analytics' HitBuilders: builds a hit as a map of its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	static class Builder {
		final Map<String, String> fields = new HashMap<String, String>();

		Builder(String type) {
			fields.put("t", type);
		}

		public Map<String, String> a() {
			return new HashMap<String, String>(fields);
		}

		public Map<String, String> build() {
			return a();
		}
	}

	public static class EventBuilder extends Builder {
		public EventBuilder() {
			super("event");
		}

		/** Category. */
		public EventBuilder a(String category) {
			fields.put("ec", category);
			return this;
		}

		/** Action. */
		public EventBuilder b(String action) {
			fields.put("ea", action);
			return this;
		}

		/** Label. */
		public EventBuilder c(String label) {
			fields.put("el", label);
			return this;
		}

		/** Value. */
		public EventBuilder a(long value) {
			fields.put("ev", Long.toString(value));
			return this;
		}
	}

	public static class SocialBuilder extends Builder {
		public SocialBuilder() {
			super("social");
		}

		/** Network. */
		public SocialBuilder a(String network) {
			fields.put("sn", network);
			return this;
		}

		/** Action. */
		public SocialBuilder b(String action) {
			fields.put("sa", action);
			return this;
		}

		/** Target. */
		public SocialBuilder c(String target) {
			fields.put("st", target);
			return this;
		}
	}
}
