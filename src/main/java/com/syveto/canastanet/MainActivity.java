/*
 * Starts the Capacitor bridge activity, registering the LAN and keep-alive plugins before
 * super.onCreate so the bridge includes them.
 */
package com.syveto.canastanet;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CanastaLanPlugin.class);
        registerPlugin(HostKeepAlivePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
