/*
 * Keeps one HandlerThread named vcode-worker, started at construction, and hands out its Looper. A
 * caller tests its Handler with checkHandler and, when that reports a dead thread, calls
 * recreateHandler, which starts a new thread only if the current one is no longer alive. The
 * holder's lock orders every thread swap against every looper read.
 */
package com.vivo.vcodeimpl.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Owns the SDK's worker thread, and starts a new one when the old one has died.
 */
public class LooperHolder {
    private HandlerThread thread;

    public LooperHolder() {
        start();
    }

    private void start() {
        thread = new HandlerThread("vcode-worker");
        thread.start();
    }

    public synchronized Looper getLooper() {
        // HandlerThread.getLooper waits until the started thread has made its looper, and gives
        // null once that thread has died.
        return thread.getLooper();
    }

    /**
     * @return true when the handler's thread is no longer alive and it must be recreated
     */
    public synchronized boolean checkHandler(Handler handler) {
        // A null handler counts as dead, so a caller with no handler yet also goes through
        // recreateHandler.
        return handler == null || !handler.getLooper().getThread().isAlive();
    }

    public synchronized Handler recreateHandler(Handler old) {
        if (!thread.isAlive()) {
            start();
        }
        return new Handler(thread.getLooper());
    }

    public synchronized void quit() {
        thread.quitSafely();
    }
}
