/*
 * Lets a client bound in the same process call the service object directly through getService,
 * typed by T.
 */
package com.brivoro.StrayKidsSongOffline;

import android.os.Binder;

/**
 * Binder for clients in this process: it hands them the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
