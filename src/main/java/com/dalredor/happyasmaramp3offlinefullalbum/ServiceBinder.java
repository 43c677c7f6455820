package com.dalredor.happyasmaramp3offlinefullalbum;

import android.os.Binder;

/**
 * A Binder that hands back the service that created it, for clients in the same process.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
