package com.obrimex.songs.ikhits;

import android.os.Binder;

/**
 * Hands a service to a client bound to it in the same process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * Only a client in the service's own process gets this object back from onBind.
     */
    public T getService() {
        return service;
    }
}
