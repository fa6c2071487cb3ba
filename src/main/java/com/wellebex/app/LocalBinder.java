/*
 * Holds the service passed in and returns that same object, typed by T, so a same-process client
 * can call it directly.
 */
package com.wellebex.app;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind: it hands the bound client the service itself.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service)
        { this.service = service; }

    public T getService()
        { return service; }
}   // class LocalBinder
