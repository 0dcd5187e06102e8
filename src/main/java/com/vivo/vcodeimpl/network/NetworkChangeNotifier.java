/*
 * Registers one static receiver for connectivity broadcasts with the tracker's context when the
 * first listener arrives. On each broadcast it builds a Bundle with the current network type and
 * hands that same Bundle to every listener in order. Listeners are never removed, and the receiver
 * stays registered for the life of the process.
 */
package com.vivo.vcodeimpl.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners of each connectivity change, with the new network type.
 */
public class NetworkChangeNotifier {
    /**
     * CopyOnWriteArrayList lets onReceive iterate while another thread registers, with no lock,
     * and each loop sees the list as it was when the loop began.
     */
    private static final List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = new Bundle();
            bundle.putInt("network_type", NetworkUtils.getNetWorkType(context));
            for (NetworkChangeListener listener : listeners) {
                // All listeners share one Bundle, so a listener that changes it changes what later
                // listeners see.
                listener.onNetworkChanged(bundle);
            }
        }
    };

    public static synchronized void register(NetworkChangeListener listener) {
        // The emptiness check runs inside the synchronized method, so the receiver is registered
        // only once; a listener added twice is called twice per change.
        if (listeners.isEmpty()) {
            TrackerConfigImpl.getInstance().getContext().registerReceiver(receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        listeners.add(listener);
    }
}
