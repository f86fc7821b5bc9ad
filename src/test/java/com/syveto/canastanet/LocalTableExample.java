/*
 * Walks one host session end to end and prints each step's result or rejection. The host starts,
 * and a signal listener replies with seat 2 to whichever guest signals. A guest then signals and
 * polls that reply. After that the snapshot is persisted and loaded, and the keep-alive service is
 * started, allowed, stopped, and the host stops. The listener has to be added before the guest
 * signals; otherwise no reply would be queued and the poll would come back empty.
 */
package com.syveto.canastanet;

import static com.syveto.canastanet.Phone.GUEST;
import static com.syveto.canastanet.Phone.KEY;
import static com.syveto.canastanet.Phone.call;
import static com.syveto.canastanet.Phone.guest;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: runs the app as the page's JavaScript does on a phone, and prints each result. */
@RunWith(RobolectricTestRunner.class)
public class LocalTableExample {
  @Test
  public void hostJoinAndKeepAlive() throws Exception {
    MainActivity app = Phone.wifi(Robolectric.buildActivity(MainActivity.class).setup().get(), "10.0.2.15");
    PluginCall host = print("startHost", call(app, "CanastaLan", "startHost", "key", KEY, "port", 0));
    int port = host.getResult().getInt("port");
    // The listener runs while the signal request is handled, so the reply is queued before the
    // guest polls.
    app.callPlugin("CanastaLan", "addListener", new JSObject().put("eventName", "signal"), event -> {
      print("signal event", event);
      String id = event.getResult().optString("id");
      print("reply", call(app, "CanastaLan", "reply", "id", id, "message", new JSObject().put("seat", 2)));
    });
    print("guest signal", guest(app, port, "POST", "/signal", Phone.signal(KEY)));
    print("guest poll", guest(app, port, "GET", "/poll?id=" + GUEST + "&key=" + KEY, ""));

    print("persist", call(app, "HostKeepAlive", "persist", "data", "{\"round\":1}"));
    print("load", call(app, "HostKeepAlive", "load"));
    // start stays pending until allowNotifications answers, so its result is printed only
    // afterwards.
    PluginCall keepAlive = call(app, "HostKeepAlive", "start");
    System.out.println("asked for: " + shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
    Phone.allowNotifications(app);
    print("keep alive", keepAlive);
    System.out.println("service started: " + shadowOf(app).getNextStartedService().getComponent().getClassName());
    print("stop keep alive", call(app, "HostKeepAlive", "stop"));
    print("stopHost", call(app, "CanastaLan", "stopHost"));
  }

  /**
   * Returns the call so a step's result can be reused, as the host port is.
   */
  private static PluginCall print(String step, PluginCall call) {
    String error = call.getErrorMessage();
    System.out.println(step + ": " + (error != null ? "rejected: " + error : call.getResult()));
    return call;
  }
}
