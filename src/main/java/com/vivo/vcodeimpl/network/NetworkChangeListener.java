/*
 * Callback for connectivity changes, called from NetworkChangeNotifier's broadcast receiver.
 */
package com.vivo.vcodeimpl.network;

import android.os.Bundle;

public interface NetworkChangeListener {
    /**
     * @param bundle "network_type": 0 none, 1 Wi-Fi, 2 mobile
     */
    void onNetworkChanged(Bundle bundle);
}
