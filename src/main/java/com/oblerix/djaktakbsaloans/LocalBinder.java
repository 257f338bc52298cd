package com.oblerix.djaktakbsaloans;

import android.os.Binder;

/**
 * Hands a service in this process to the caller that bound it.
 */
class LocalBinder<T> extends Binder {
    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
