package com.syveto.canastanet;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.net.InetAddress;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: the app started on a phone whose Wi-Fi has an address, and the page's calls to it. */
final class Phone {
  static final String KEY = "0123456789abcdef0123456789abcdef0123";
  static final String GUEST = "fedcba9876543210fedcba9876543210fedc";

  private Phone() {}

  static ActivityController<MainActivity> start() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    ConnectivityManager manager = controller.get().getSystemService(ConnectivityManager.class);
    for (Network network : manager.getAllNetworks()) {
      if (manager.getNetworkCapabilities(network).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress(InetAddress.getByName("10.0.2.15"), 24));
        shadowOf(manager).setLinkProperties(network, properties);
      }
    }
    return controller;
  }

  /** Calls a plugin method with the given key, value pairs as its options. */
  static PluginCall call(MainActivity app, String plugin, String method, Object... options) {
    JSObject data = new JSObject();
    for (int i = 0; i < options.length; i += 2)
      data.put((String) options[i], options[i + 1]);
    return app.callPlugin(plugin, method, data);
  }

  /** A guest's request() to the host's server on this machine. */
  static PluginCall guest(MainActivity app, int port, String method, String path, String body) {
    return call(app, "CanastaLan", "request", "host", "127.0.0.1", "port", port, "path", path, "method", method, "body", body);
  }
}
