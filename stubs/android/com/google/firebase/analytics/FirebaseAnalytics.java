// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics): events are only logged.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

    /**
     * Any event name is accepted here, while Firebase Analytics drops invalid event names.
     */
    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", "logEvent " + name + " " + params);
    }

    public static class Param {
        public static final String SCREEN_CLASS = "screen_class";
    }
}
