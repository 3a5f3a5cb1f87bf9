/*
 * Wraps a service in a Binder so that a client bound in the same process can reach it;
 * serviceRef.get() returns null once the service has been collected.
 */
package com.jalrora.nurseryrhymes;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients in the same process read the service
 * from serviceRef. The reference is weak, so a binder kept by the system does not hold a
 * destroyed service in memory.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
