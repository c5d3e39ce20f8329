/*
 * Stand-in for Google Analytics' HitBuilders (not served whole by the registry): builds the hit's parameter map.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class HitBuilder<T extends HitBuilder<T>> {
		protected final Map<String, String> params = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		public T setCustomDimension(int index, String value) {
			// Keys here lack the leading & of the real builder's parameter names (such as &cd1,
			// &t, &ec), so a lookup by a real key finds nothing.
			params.put("cd" + index, value);
			return (T) this;
		}

		@SuppressWarnings("unchecked")
		public T setCustomMetric(int index, float value) {
			params.put("cm" + index, Float.toString(value));
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			params.put("t", "screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			params.put("t", "event");
		}

		public EventBuilder setCategory(String category) {
			params.put("ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			params.put("ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			params.put("el", label);
			return this;
		}
	}
}
