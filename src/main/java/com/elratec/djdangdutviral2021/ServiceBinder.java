package com.elratec.djdangdutviral2021;

import android.os.Binder;

/**
 * A binder for local clients that hands back the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * final so a subclass cannot hand back a different object. Binder gives the object back only
     * within the same process.
     */
    public final T getService() {
        return service;
    }
}
