package com.cynelia.ghostsoundsuarahantuoffline;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; a bound client gets the service from it.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * A client gets this object only in the service's own process; a client in another process
     * gets a proxy that is not a ServiceBinder.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
