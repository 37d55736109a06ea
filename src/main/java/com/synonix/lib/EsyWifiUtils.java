/*
 * One static receiver serves all listeners: adding the first registers it on the application
 * context for the Wi-Fi state, network state and signal strength broadcasts, and removing the last
 * unregisters it. Every broadcast runs each listener's callback without arguments, so listeners
 * read the state they need themselves. addNetwork builds a WifiConfiguration and hands it to
 * WifiManager.
 */
package com.synonix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

/**
 * Adds Wi-Fi networks and tells its listeners when the Wi-Fi state, the connection or the signal
 * changes; the system is listened to while any listener is registered.
 */
public class EsyWifiUtils {
    /**
     * Any other type value adds an open network.
     */
    public static final int TYPE_WPA = 2;

    public interface OnWifiStateChangedListener {
        void onWifiStateChanged();
    }

    private static final ArrayList<OnWifiStateChangedListener> listenerList = new ArrayList<>();
    /**
     * Non-null exactly while the receiver is registered; it is the context used to unregister.
     */
    private static Context receiverContext = null;
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Listeners are called on a copy outside the lock, so one may remove itself in its
            // callback.
            ArrayList<OnWifiStateChangedListener> listeners;
            synchronized (listenerList) {
                listeners = new ArrayList<>(listenerList);
            }
            for (OnWifiStateChangedListener listener : listeners) listener.onWifiStateChanged();
        }
    };

    public static void addOnWifiStateChangedListener(OnWifiStateChangedListener listener) {
        synchronized (listenerList) {
            if (listenerList.indexOf(listener) == -1) listenerList.add(listener);
            if (receiverContext == null) {
                // Registered on the application context, not on the activity.
                receiverContext = EsyUtils.app.getApplicationContext();
                IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
                receiverContext.registerReceiver(receiver, filter);
            }
        }
    }

    public static void removeOnWifiStateChangedListener(OnWifiStateChangedListener listener) {
        synchronized (listenerList) {
            listenerList.remove(listener);
            // Unregisters only while something is registered, so an extra remove on an empty list
            // does nothing.
            if (listenerList.isEmpty() && receiverContext != null) {
                receiverContext.unregisterReceiver(receiver);
                receiverContext = null;
            }
        }
    }

    /**
     * Adds the network and lets the system connect to it; TYPE_WPA, else an open network.
     * Returns the new network id, or -1.
     */
    public static int addNetwork(String ssid, String password, int type) {
        WifiManager wifiManager = (WifiManager) EsyUtils.app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // The quotes mark the SSID and the key as text rather than hex.
        config.SSID = "\"" + ssid + "\"";
        if (type == TYPE_WPA) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int networkId = wifiManager.addNetwork(config);
        // true disables the other saved networks, so the system moves to this one; -1 means
        // WifiManager refused the configuration.
        if (networkId != -1) wifiManager.enableNetwork(networkId, true);
        return networkId;
    }
}
