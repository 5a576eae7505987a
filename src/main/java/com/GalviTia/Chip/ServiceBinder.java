/*
 * Wraps a service in a weak reference for its binder; clients call service.get(), which returns
 * null once the service has been collected.
 */
package com.GalviTia.Chip;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients, so they call the service directly. The service is
 * held weakly: a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T s) { service = new WeakReference<>(s); }
}
