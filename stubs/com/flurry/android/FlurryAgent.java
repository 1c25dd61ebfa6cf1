/*
 * Only stores in static fields what setVersionName and init receive, dropping init's session and
 * flag arguments; the real Flurry agent starts sessions and sends analytics.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import com.mivorio.dev598876.app709455.FlurryEventListener;

/**
 * Stand-in for Flurry analytics' FlurryAgent, which is not served here. It sends nothing: it
 * keeps what the app hands it.
 */
public class FlurryAgent {
    public static String versionName;
    public static FlurryEventListener listener;
    public static boolean logEnabled;
    public static int logLevel;
    public static Context context;
    public static String apiKey;

    // Sets the version name reported with sessions.
    public static void setVersionName(String version) {
        versionName = version;
    }

    // Starts analytics with the builder's settings.
    public static void init(FlurryEventListener listener, boolean logEnabled, int logLevel,
            long continueSessionMillis, boolean captureUncaughtExceptions, boolean pulseEnabled,
            boolean includeBackgroundSessions, boolean sslPinningEnabled, Context context, String apiKey) {
        FlurryAgent.listener = listener;
        FlurryAgent.logEnabled = logEnabled;
        FlurryAgent.logLevel = logLevel;
        FlurryAgent.context = context;
        FlurryAgent.apiKey = apiKey;
    }

    /**
     * Stand-in for FlurryAgent.Builder: its settings, with Flurry's defaults.
     */
    public static class Builder {
        public static FlurryEventListener listener;
        public boolean logEnabled = false;
        public int logLevel = Log.WARN;
        public long continueSessionMillis = 10000;
        public boolean captureUncaughtExceptions = true;
        public boolean pulseEnabled = false;
        public boolean includeBackgroundSessions = true;
        public boolean sslPinningEnabled = false;
    }
}
