package com.mivorio.dev598876.app709455;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

public class MivorioApplication extends AirBopApplication {
    private static Resources resources;
    static Context appContext;

    private Bus eventBus;

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);

        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        eventBus = new Bus();

        // Static copies give code without a Context access to resources; they are set again on
        // each process start.
        resources = getResources();

        appContext = getApplicationContext();

        // Reading the singletons makes sure they are created at startup.
        AppConfig config;

        config = AppConfig.Holder.INSTANCE;
        config = AppConfig.Holder.INSTANCE;
        config = AppConfig.Holder.INSTANCE;
        config = AppConfig.Holder.INSTANCE;

        com.flurry.android.a.a("5.0.10");
        com.flurry.android.a.a_2 builder = new com.flurry.android.a.a_2();
        builder.b = false;
        builder.c = 2;
        com.flurry.android.a.a_2.a = new FlurryEventListener();
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, builder.b, builder.c, builder.d, builder.e, builder.f,
                builder.g, builder.h, this, "YOUR_FLURRY_API_KEY");

        AdLoader.load();
        EventManager events;
        events = EventManager.Holder.INSTANCE;
        events = EventManager.Holder.INSTANCE;
    }
}
