// Stand-in for the analytics library's hit builders (see GoogleAnalytics): build() gives the hit's
// fields, the custom dimensions and metrics by index, and the extra map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder> {
        protected final Map<String, String> fields = new HashMap<String, String>();

        HitBuilder(String hitType) {
            fields.put("hitType", hitType);
        }

        /**
         * Fields are stored under plain names such as "category" or "dimension2", whereas the
         * library keys hits by its own parameter names.
         */
        protected T set(String name, String value) {
            fields.put(name, value);
            return (T) this;
        }

        public T setCategory(String category) {
            return set("category", category);
        }

        public T setLabel(String label) {
            return set("label", label);
        }

        public T setValue(long value) {
            return set("value", String.valueOf(value));
        }

        public T setCustomDimension(int index, String dimension) {
            return set("dimension" + index, dimension);
        }

        public T setCustomMetric(int index, float metric) {
            return set("metric" + index, String.valueOf(metric));
        }

        public T setAll(Map<String, String> params) {
            if (params != null) {
                fields.putAll(params);
            }
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setVariable(String variable) {
            return set("variable", variable);
        }
    }
}
