/*
 * Robolectric tests of the CanastaLan plugin, driven through MainActivity with the Wi-Fi address
 * set to 10.0.2.15. They cover starting and stopping the local HTTP server, the files it serves,
 * the key check on /signal and /poll, the signal, reply and poll round trip, and the guest-side
 * request call. Each test hosts on port 0 and reads back the port actually bound. stop() ends any
 * host after every test, so each test begins with the port free.
 */
package com.syveto.canastanet;

import static com.syveto.canastanet.Phone.GUEST;
import static com.syveto.canastanet.Phone.KEY;
import static com.syveto.canastanet.Phone.call;
import static com.syveto.canastanet.Phone.guest;
import static com.syveto.canastanet.Phone.signal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CanastaLanPluginTest {
  /**
   * Differs from KEY only in its first character, so it keeps KEY's length and lowercase hex form.
   * The tests expect a 403 for it, not the bad-key refusal that startHost gives.
   */
  private static final String WRONG_KEY = "f" + KEY.substring(1);
  private static final String POLL = "/poll?id=" + GUEST + "&key=" + KEY;
  private ActivityController<MainActivity> controller;
  private MainActivity app;

  @Before
  public void start() throws Exception {
    // setup() runs the activity through create, start and resume, so the bridge has built its
    // plugins before any call.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    app = Phone.wifi(controller.get(), "10.0.2.15");
  }

  @After
  public void stop() {
    // stopHost resolves even when no host runs, as MainActivityTest also relies on, so this is
    // harmless after a test that never hosted.
    call(app, "CanastaLan", "stopHost");
  }

  private int host() throws Exception {
    // Port 0 leaves the choice to the host; the resolved port is the bound one, used for every
    // HTTP call that follows.
    return call(app, "CanastaLan", "startHost", "key", KEY, "port", 0).getResult().getInt("port");
  }

  private PluginCall reply() {
    return call(app, "CanastaLan", "reply", "id", GUEST, "message", new JSObject().put("seat", 2));
  }

  /**
   * Writing a body connects at once. Otherwise the connection opens at getResponseCode or
   * getInputStream, which is where the stop test expects ConnectException.
   */
  private static HttpURLConnection open(int port, String method, String path, String body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    connection.setRequestMethod(method);
    connection.setRequestProperty("Content-Type", "application/json");
    if (body != null) {
      connection.setDoOutput(true);
      connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
    return connection;
  }

  private static String asset(String name) throws Exception {
    // The path is relative to the module directory, Gradle's working directory for unit tests.
    return Files.readString(Path.of("src/main/assets/public", name));
  }

  @Test
  public void startHostReportsWifiAddressAndReplacesTheServer() throws Exception {
    JSObject first = call(app, "CanastaLan", "startHost", "key", KEY, "port", 0).getResult();
    assertEquals("10.0.2.15", first.getString("host"));
    int port = first.getInt("port");
    // Binding the same port a second time succeeds only if startHost closed the first server
    // before opening the new one.
    assertEquals(port, call(app, "CanastaLan", "startHost", "key", KEY, "port", port).getResult().getInt("port"));
  }

  @Test
  public void startHostRefusesBadKeyBadPortAndNoWifiAddress() throws Exception {
    // The key is refused in uppercase, so only lowercase is accepted.
    assertEquals("Invalid local invitation key.", call(app, "CanastaLan", "startHost", "key", KEY.toUpperCase()).getErrorMessage());
    // 65536 is one above the highest TCP port.
    assertEquals("Invalid local port.", call(app, "CanastaLan", "startHost", "key", KEY, "port", 65536).getErrorMessage());
    // With no address left on the Wi-Fi link, the host has no address to report and refuses to
    // start.
    Phone.wifi(app, null);
    assertEquals(
      "Connect the host to Wi-Fi before starting a local table.",
      call(app, "CanastaLan", "startHost", "key", KEY).getErrorMessage()
    );
  }

  @Test
  public void serverStopsOnStopHostAndWhenTheActivityEnds() throws Exception {
    int port = host();
    call(app, "CanastaLan", "stopHost");
    // ConnectException means nothing listens on the port any more.
    assertThrows(ConnectException.class, () -> open(port, "GET", "/", null).getResponseCode());
    int again = host();
    // destroy() reaches the plugin through BridgeActivity.onDestroy, which has to close the server
    // just as stopHost does.
    controller.destroy();
    assertThrows(ConnectException.class, () -> open(again, "GET", "/", null).getResponseCode());
  }

  @Test
  public void servesPageAndAdapterWithoutKeyAndNothingElse() throws Exception {
    int port = host();
    for (String path : new String[] { "/", "/index.html", "/android-adapter.js" }) {
      String body = new String(open(port, "GET", path, null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // Both / and /index.html return index.html byte for byte, and none of these three paths
      // needs the key.
      assertEquals(asset(path.endsWith(".js") ? "android-adapter.js" : "index.html"), body);
    }
    // A GET on /signal gets 404, so it is not served like the static files.
    assertEquals(404, open(port, "GET", "/signal", null).getResponseCode());
  }

  @Test
  public void guestSignalsHostRepliesAndGuestPollsItOnce() throws Exception {
    int port = host();
    List<JSObject> events = new CopyOnWriteArrayList<>();
    // addListener keeps its call open; every signal event resolves it again, and the lambda
    // collects each result.
    app.callPlugin("CanastaLan", "addListener", new JSObject().put("eventName", "signal"), event -> events.add(event.getResult()));
    // The signal event has already been delivered when the request resolves, since events.get(0)
    // is read straight after.
    assertEquals("{}", guest(app, port, "POST", "/signal", signal(KEY)).getResult().getString("body"));
    assertEquals(GUEST, events.get(0).getString("id"));
    assertEquals("Ana", events.get(0).getJSONObject("message").getString("join"));
    assertNull(reply().getErrorMessage());
    // The queued reply arrives once inside the messages array; the second poll finds the queue
    // drained.
    assertEquals("{\"messages\":[{\"seat\":2}]}", guest(app, port, "GET", POLL, "").getResult().getString("body"));
    assertEquals("{\"messages\":[]}", guest(app, port, "GET", POLL, "").getResult().getString("body"));
  }

  @Test
  public void signalAndPollRefuseWrongKeyAndMissingLength() throws Exception {
    int port = host();
    assertEquals(403, open(port, "POST", "/signal", signal(WRONG_KEY)).getResponseCode());
    assertEquals(403, open(port, "GET", "/poll?id=" + GUEST + "&key=" + WRONG_KEY, null).getResponseCode());
    // An empty POST body gets 400 before any key check.
    assertEquals(400, open(port, "POST", "/signal", "").getResponseCode());
  }

  @Test
  public void replyNeedsASignalledGuestAndAtMostFourWaiting() throws Exception {
    int port = host();
    // Before any signal the guest id is unknown, so reply is refused.
    assertEquals("The local guest is no longer waiting.", reply().getErrorMessage());
    guest(app, port, "POST", "/signal", signal(KEY));
    // After one signal, four replies to that guest are accepted and the fifth is refused with the
    // same message. At most four messages can therefore wait unpolled.
    for (int i = 0; i < 4; i++)
      assertNull(reply().getErrorMessage());
    assertEquals("The local guest is no longer waiting.", reply().getErrorMessage());
  }

  @Test
  public void requestRefusesBeforeConnectingAndRejectsNon200() throws Exception {
    int port = host();
    String refused = "Invalid local network request.";
    PluginCall remote = call(app, "CanastaLan", "request", "host", "203.0.113.5", "port", port, "path", "/signal");
    assertEquals(refused, remote.getErrorMessage());
    assertEquals(refused, guest(app, port, "GET", "/", "").getErrorMessage());
    assertEquals(refused, guest(app, port, "PUT", "/signal", "").getErrorMessage());
    // The host answers this key with 403, and request turns the non-200 status into this
    // rejection.
    assertEquals("The host rejected the local connection.", guest(app, port, "POST", "/signal", signal(WRONG_KEY)).getErrorMessage());
  }
}
