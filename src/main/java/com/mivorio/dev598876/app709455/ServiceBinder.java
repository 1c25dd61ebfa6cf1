/*
 * A bound client reaches its local service through serviceRef.get(), which returns null once the
 * service has been garbage collected.
 */
package com.mivorio.dev598876.app709455;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; serviceRef yields the bound service instance without keeping
 * it alive.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
