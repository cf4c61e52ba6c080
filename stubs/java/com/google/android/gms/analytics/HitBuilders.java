/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders (play-services-analytics, not
 * served): builders of the parameter maps Tracker.send takes.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {
        final Map<String, String> mParams = new HashMap<>();

        @SuppressWarnings("unchecked")
        T set(String key, String value) {
            if (value == null) {
                mParams.remove(key);
            } else {
                mParams.put(key, value);
            }
            return (T) this;
        }

        /**
         * Dimension index 1 and up; a null value clears it.
         */
        public T setCustomDimension(int index, String dimension) {
            return set("cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("el", label);
        }

        public EventBuilder setValue(long value) {
            return set("ev", Long.toString(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("t", "screenview");
        }

        /**
         * Keeps the campaign URL with the hit; "" clears it.
         */
        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            // This stub keeps the whole URL under one key, unlike Google Analytics, which parses
            // the URL's utm campaign parameters into separate hit fields.
            return set("campaign_url", url == null || url.isEmpty() ? null : url);
        }
    }
}
