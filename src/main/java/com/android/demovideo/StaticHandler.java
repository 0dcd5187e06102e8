/*
 * Handler that holds its target only through a weak reference: handleMessage looks the target up,
 * drops the message with a log line once the target has been collected, and otherwise passes the
 * message and the target to the dispatchMessage hook that subclasses override.
 */
package com.android.demovideo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class StaticHandler<T> extends Handler {
    protected WeakReference<T> ref;

    public StaticHandler(T ref, Looper looper) {
        super(looper);
        this.ref = new WeakReference<>(ref);
    }
    @Override
    public void handleMessage(Message msg) {
        final T obj = this.ref.get();
        if (obj == null) {
            DemoVideoHelper.logInfo("StaticHandler", "ref.get is null.");
            return;
        }
        dispatchMessage(msg, obj);
        super.handleMessage(msg);
    }

    protected void dispatchMessage(Message msg, T obj) {
    }
}
