package com.flurry.android;

import android.content.Context;

import com.mivorio.dev598876.app709455.FlurryEventListener;

/**
 * Stand-in for Flurry analytics' FlurryAgent (com.flurry.android.a in the shrunk library), which
 * is not served here. It sends nothing: it keeps what the app hands it.
 */
public class a {
    public static String versionName;
    public static FlurryEventListener listener;
    public static boolean logEnabled;
    public static int logLevel;
    public static Context context;
    public static String apiKey;

    // Sets the version name reported with sessions.
    public static void a(String version) {
        versionName = version;
    }

    // Starts analytics with the builder's settings.
    public static void a(FlurryEventListener listener, boolean logEnabled, int logLevel,
            long continueSessionMillis, boolean captureUncaughtExceptions, boolean pulseEnabled,
            boolean includeBackgroundSessions, boolean sslPinningEnabled, Context context, String apiKey) {
        a.listener = listener;
        a.logEnabled = logEnabled;
        a.logLevel = logLevel;
        a.context = context;
        a.apiKey = apiKey;
    }

    /**
     * Stand-in for FlurryAgent.Builder: its settings, with Flurry's defaults.
     */
    public static class a_2 {
        public static FlurryEventListener a;
        public boolean b = false;
        public int c = 5;
        public long d = 10000;
        public boolean e = true;
        public boolean f = false;
        public boolean g = true;
        public boolean h = false;
    }
}
