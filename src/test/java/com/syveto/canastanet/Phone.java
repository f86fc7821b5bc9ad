/*
 * Helpers shared by the Robolectric tests. They give a fixed host key and guest id, and set or
 * clear the emulated Wi-Fi address. They also grant notifications and deliver the permission
 * answer. Wrappers turn key and value pairs into plugin calls, including a guest request to the
 * host over loopback.
 */
package com.syveto.canastanet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.net.InetAddress;

/** Test helpers: the phone's Wi-Fi address, and the page's calls to the app. */
final class Phone {
  /**
   * KEY and GUEST are each 36 lowercase hex characters.
   */
  static final String KEY = "0123456789abcdef0123456789abcdef0123";
  static final String GUEST = "fedcba9876543210fedcba9876543210fedc";

  private Phone() {}

  /** Gives the Wi-Fi network this address, or none when it is null. */
  static MainActivity wifi(MainActivity app, String address) throws Exception {
    ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
    for (Network network : manager.getAllNetworks()) {
      // Only networks with the Wi-Fi transport get new properties; an empty LinkProperties leaves
      // such a network with no address.
      if (manager.getNetworkCapabilities(network).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        LinkProperties properties = new LinkProperties();
        if (address != null)
          properties.addLinkAddress(new LinkAddress(InetAddress.getByName(address), 24));
        shadowOf(manager).setLinkProperties(network, properties);
      }
    }
    return app;
  }

  /** The user allows notifications when the app asks. */
  static void allowNotifications(MainActivity app) {
    String[] notifications = { Manifest.permission.POST_NOTIFICATIONS };
    shadowOf(app.getApplication()).grantPermissions(notifications);
    // Request code 1 matches what Plugin.requestPermissionForAlias sends, though BridgeActivity
    // ignores the code.
    app.onRequestPermissionsResult(1, notifications, new int[] { PackageManager.PERMISSION_GRANTED });
  }

  /** Calls a plugin method with the given key, value pairs as its options. */
  static PluginCall call(MainActivity app, String plugin, String method, Object... options) {
    JSObject data = new JSObject();
    // Options must come in pairs; an odd count throws ArrayIndexOutOfBoundsException at the last
    // key.
    for (int i = 0; i < options.length; i += 2)
      data.put((String) options[i], options[i + 1]);
    return app.callPlugin(plugin, method, data);
  }

  /** A guest's request() to the host's server on this machine. */
  static PluginCall guest(MainActivity app, int port, String method, String path, String body) {
    return call(app, "CanastaLan", "request", "host", "127.0.0.1", "port", port, "path", path, "method", method, "body", body);
  }

  /**
   * A join message from GUEST carrying the given key, as JSON text for a POST body.
   */
  static String signal(String key) {
    return new JSObject().put("id", GUEST).put("key", key).put("message", new JSObject().put("join", "Ana")).toString();
  }
}
