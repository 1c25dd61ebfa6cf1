/*
 * Application subclass that, at process start, installs multidex, creates an event bus, keeps
 * static resource and context references, and starts analytics and startup singletons.
 */
package com.mivorio.dev598876.app709455;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.otto.Bus;

public class MivorioApplication extends AirBopApplication {
    private static Resources resources;
    static Context appContext;

    private Bus eventBus;

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);

        // MultiDex.install runs here, before onCreate, so classes from secondary dex files can be
        // loaded afterwards.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The Bus belongs to this application instance and is kept only in a private field.
        eventBus = new Bus();

        resources = getResources();

        // A static, package-visible reference that other classes can use once onCreate has run.
        appContext = getApplicationContext();

        // Reading the singletons makes sure they are created at startup.
        AppConfig config = AppConfig.Holder.INSTANCE;

        FlurryAgent.setVersionName("5.0.10");
        FlurryAgent.Builder builder = new FlurryAgent.Builder();
        builder.logEnabled = false;
        builder.logLevel = Log.VERBOSE;
        FlurryAgent.Builder.listener = new FlurryEventListener();
        FlurryAgent.init(FlurryAgent.Builder.listener, builder.logEnabled, builder.logLevel, builder.continueSessionMillis,
                builder.captureUncaughtExceptions, builder.pulseEnabled, builder.includeBackgroundSessions,
                builder.sslPinningEnabled, this, "YOUR_FLURRY_API_KEY");

        AdLoader.load();
        EventManager events = EventManager.Holder.INSTANCE;
    }
}
