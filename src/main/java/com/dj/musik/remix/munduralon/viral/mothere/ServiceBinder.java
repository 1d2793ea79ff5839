package com.dj.musik.remix.munduralon.viral.mothere;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service it connected to; the reference is weak so a client that
 * outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // Clients must check get() for null, because the reference empties once the service is
        // collected.
        serviceReference = new WeakReference<T>(service);
    }
}
