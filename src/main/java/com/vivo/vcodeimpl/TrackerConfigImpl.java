/*
 * A process-wide singleton that holds one Context for other SDK classes; it stays null until
 * setContext is called.
 */
package com.vivo.vcodeimpl;

import android.content.Context;

/**
 * Holds the application context that the SDK's parts read.
 */
public class TrackerConfigImpl {
    public static final long IMPL_VERSION = 1;
    private static final TrackerConfigImpl INSTANCE = new TrackerConfigImpl();
    /**
     * volatile so that a context set on one thread is seen by reads on other threads, such as
     * EventStore's report thread.
     */
    private volatile Context context;

    public static TrackerConfigImpl getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
