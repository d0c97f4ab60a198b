/*
 * Keeps listeners that a broadcast receiver notifies on each Wi-Fi state or network state
 * broadcast, and builds a configuration to add and join a network. The receiver is registered by
 * EsyUtils.init with a filter for exactly those two actions, so it does not check the action
 * itself. It copies the list under its lock and calls the listeners outside it, so a listener may
 * add or remove listeners during its callback. addNetWork reads EsyUtils.app, so init must have
 * run first.
 */
package com.synonix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

/**
 * Wi-Fi helpers: listeners told of Wi-Fi state and connection changes (the receiver is registered
 * by EsyUtils.init), and joining a network.
 */
public class EsyWifiUtils {
    public static final int TYPE_OPEN = 0;
    public static final int TYPE_WEP = 1;
    public static final int TYPE_WPA = 2;

    public interface OnWifiStateChangedListener {
        void onWifiStateChanged();
    }

    /**
     * Guarded by its own monitor and holds each listener once, in the order it was added.
     */
    private static final ArrayList<OnWifiStateChangedListener> listenerList = new ArrayList<>();

    static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<OnWifiStateChangedListener> listeners;
            synchronized (listenerList) {
                listeners = new ArrayList<>(listenerList);
            }
            for (OnWifiStateChangedListener listener : listeners) {
                listener.onWifiStateChanged();
            }
        }
    };

    public static void addOnWifiStateChangedListener(OnWifiStateChangedListener listener) {
        synchronized (listenerList) {
            // indexOf compares with equals, so adding an equal listener a second time changes
            // nothing.
            if (listenerList.indexOf(listener) == -1) {
                listenerList.add(listener);
            }
        }
    }

    public static void removeOnWifiStateChangedListener(OnWifiStateChangedListener listener) {
        synchronized (listenerList) {
            listenerList.remove(listener);
        }
    }

    /**
     * Adds the network and connects to it. type is TYPE_OPEN, TYPE_WEP or TYPE_WPA.
     */
    public static void addNetWork(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // The platform takes the SSID and the keys in double quotes, e.g. plant is stored as
        // "plant".
        config.SSID = "\"" + ssid + "\"";
        if (type == TYPE_WPA) {
            config.preSharedKey = "\"" + password + "\"";
        } else {
            // Open and WEP networks both use no key management; WEP puts the key in slot 0 and
            // sends with that slot.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if (type == TYPE_WEP) {
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
            }
        }
        WifiManager wifiManager = (WifiManager) EsyUtils.app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int networkId = wifiManager.addNetwork(config);
        // With true, the other configured networks are disabled, so the device attaches to this
        // one.
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
    }
}
