package com.drarivex.saahosongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 * The reference is weak so that a client holding the binder does not keep a destroyed service.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
