// Stand-in for AppMetrica (the real SDK refuses the app's API key): keeps and logs the reported events.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class YandexMetrica {

    private static final String TAG = "YandexMetrica";
    private static final List<Event> EVENTS = new CopyOnWriteArrayList<>();

    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return name + " " + values;
        }
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i(TAG, "activate " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "enableActivityAutoTracking");
    }

    public static void reportEvent(String name) {
        reportEvent(name, null);
    }

    /**
     * Unlike AppMetrica, which sends events to its service, this stub only stores a copy in a
     * process-wide list and logs it.
     */
    public static void reportEvent(String name, Map<String, Object> values) {
        Map<String, Object> copy = new HashMap<>();
        if (values != null) copy.putAll(values);
        Event event = new Event(name, Collections.unmodifiableMap(copy));
        EVENTS.add(event);
        Log.i(TAG, "reportEvent " + event);
    }

    public static List<Event> getReportedEvents() {
        return Collections.unmodifiableList(EVENTS);
    }
}
