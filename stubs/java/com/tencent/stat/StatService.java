/*
 * Stand-in for com.tencent.stat.StatService (an analytics SDK, not served here): the two calls the
 * app makes, which only log; nothing is sent anywhere.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Keeps tracked events until they are committed; a commit logs them, as the SDK would send them.
 */
public class StatService {

    private static final String TAG = "StatService";
    private static final List<String> sPendingEvents = new ArrayList<>();

    /** Queues the event with its properties, e.g. replace_template_resource {type=0}. */
    public static synchronized void trackCustomKVEvent(Context context, String name, Properties properties) {
        sPendingEvents.add(name + " " + properties);
    }

    /** Logs and drops up to maxNumber queued events, the oldest first; -1 commits them all. */
    public static synchronized void commitEvents(Context context, int maxNumber) {
        int count = maxNumber < 0 ? sPendingEvents.size() : Math.min(maxNumber, sPendingEvents.size());
        for (int i = 0; i < count; i++) {
            Log.i(TAG, "event " + sPendingEvents.remove(0));
        }
    }
}
