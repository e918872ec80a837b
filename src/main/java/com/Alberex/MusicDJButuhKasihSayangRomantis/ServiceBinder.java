package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the app's bound services hand back; clients take the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Held weakly so the binder does not keep the service alive; serviceRef.get() returns null
        // once the service is collected.
        this.serviceRef = new WeakReference<>(service);
    }
}
