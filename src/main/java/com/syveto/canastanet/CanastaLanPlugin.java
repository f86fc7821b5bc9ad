/*
 * Lets one device host a card table over Wi-Fi and lets other devices reach it, using a small HTTP
 * server as a relay between guests and the host's JavaScript page. startHost binds a LanServer and
 * reports the host's Wi-Fi IPv4 address and port, and guests call request to POST /signal or GET
 * /poll on that address. Each accepted signal is raised to the page as a "signal" event, the page
 * answers through reply, and the answer waits in that guest's queue until the guest's next poll
 * drains it. Signals and polls are refused unless they carry the invitation key given to
 * startHost.
 */
package com.syveto.canastanet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "CanastaLan")
public class CanastaLanPlugin extends Plugin {
  /**
   * Size cap: in characters for reply messages and request bodies, in bytes for POST /signal
   * bodies, and responses may reach LIMIT + 8192 = 128192 bytes to leave room for headers.
   */
  private static final int LIMIT = 120000;
  /**
   * At most one server runs at a time; startHost replaces it, and stopHost and handleOnDestroy
   * stop and clear it.
   */
  private LanServer server;

  /**
   * Accepts exactly 36 lowercase hex characters and is used for both the invitation key and guest
   * ids, so uppercase text or null is refused.
   */
  private static boolean isValidKey(String value) {
    return value != null && value.matches("[a-f0-9]{36}");
  }

  private static boolean isLocalAddress(String value) {
    try {
      // The pattern admits only digits and dots, 7 to 15 characters long, so host names never
      // reach getByName; any parse failure lands in the catch and counts as not local.
      if (value == null || !value.matches("[0-9.]{7,15}"))
        return false;
      InetAddress address = InetAddress.getByName(value);
      // Only IPv4 addresses in the private ranges, 169.254 link-local or 127 loopback count as
      // local.
      return address instanceof Inet4Address
        && (address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress());
    } catch (Exception ignored) {
      return false;
    }
  }

  @PluginMethod
  public void startHost(PluginCall call) {
    try {
      String secret = call.getString("key");
      if (!isValidKey(secret)) throw new IllegalArgumentException("Invalid local invitation key.");
      // Port 0, the default, lets the system pick a free port, and getListeningPort later reports
      // the one actually bound.
      int requestedPort = call.getInt("port", 0);
      if (requestedPort < 0 || requestedPort > 65535)
        throw new IllegalArgumentException("Invalid local port.");

      ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      String address = null;
      // Takes the first non-loopback private or link-local IPv4 address on any Wi-Fi network; the
      // inner break and the outer null check stop the search at the first match.
      for (Network network : manager.getAllNetworks()) {
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
          continue;
        LinkProperties properties = manager.getLinkProperties(network);
        if (properties == null)
          continue;
        for (LinkAddress item : properties.getLinkAddresses()) {
          InetAddress candidate = item.getAddress();
          if (
            candidate instanceof Inet4Address &&
            !candidate.isLoopbackAddress() &&
            isLocalAddress(candidate.getHostAddress())
          ) {
            address = candidate.getHostAddress();
            break;
          }
        }
        if (address != null)
          break;
      }
      if (address == null)
        throw new IllegalStateException("Connect the host to Wi-Fi before starting a local table.");

      // Stopping the old server discards its guest queues, so replies still waiting for guests of
      // the earlier table are lost.
      if (server != null)
        server.stop();
      server = new LanServer(secret, requestedPort);
      // NanoHTTPD's 5000 ms socket read timeout; the server thread is not a daemon.
      server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
      JSObject result = new JSObject();
      result.put("host", address);
      result.put("port", server.getListeningPort());
      call.resolve(result);
    } catch (Exception error) {
      call.reject(error.getMessage(), error);
    }
  }

  @PluginMethod
  public void stopHost(PluginCall call) {
    if (server != null) {
      server.stop();
      server = null;
    }
    call.resolve();
  }

  @PluginMethod
  public void reply(PluginCall call) {
    String id = call.getString("id");
    JSObject message = call.getObject("message");
    // Refused when no server runs, the id is not a 36-hex key, or the serialized message is longer
    // than LIMIT characters.
    if (
      server == null ||
      !isValidKey(id) ||
      message == null ||
      message.toString().length() > LIMIT
    ) {
      call.reject("Invalid local signaling reply.");
      return;
    }
    // At most four replies wait per guest until its next poll. The map's lock keeps a poll from
    // draining and removing the queue between the check and the add.
    synchronized (server.queues) {
      ConcurrentLinkedQueue<String> queue = server.queues.get(id);
      // A missing queue means the guest never signaled or its last poll already took the replies,
      // so it must signal again before more replies can be queued.
      if (queue == null || queue.size() >= 4) {
        call.reject("The local guest is no longer waiting.");
        return;
      }
      queue.add(message.toString());
    }
    call.resolve();
  }

  @PluginMethod
  public void request(PluginCall call) {
    try {
      String host = call.getString("host");
      String path = call.getString("path");
      String method = call.getString("method", "GET");
      String body = call.getString("body", "");
      Integer port = call.getInt("port");
      // Only /poll with a query string or /signal to a local IPv4 host is allowed, with a path of
      // at most 256 characters and GET or POST.
      if (
        !isLocalAddress(host) ||
        port == null ||
        port < 1 ||
        port > 65535 ||
        path == null ||
        path.length() > 256 ||
        (!path.startsWith("/poll?") && !path.equals("/signal")) ||
        (!method.equals("GET") && !method.equals("POST")) ||
        body.length() > LIMIT
      ) {
        throw new IllegalArgumentException("Invalid local network request.");
      }
      // Content-Length must count UTF-8 bytes rather than characters, so the header is built from
      // this array.
      byte[] payload = body.getBytes(StandardCharsets.UTF_8);

      Network selected = null;
      ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      // Picks the first network with Wi-Fi transport; unlike startHost, it does not check which
      // addresses that network has.
      for (Network network : manager.getAllNetworks()) {
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
          selected = network;
          break;
        }
      }
      if (selected == null) throw new IllegalStateException("Connect to the same Wi-Fi as the host.");

      // Plain HTTP/1.0 over a socket bound to Wi-Fi, so the request never leaves through mobile data.
      try (Socket socket = new Socket()) {
        selected.bindSocket(socket);
        // The connect and every later read each wait at most 4000 ms, and a stalled host ends in
        // an exception and a rejected call.
        socket.connect(new InetSocketAddress(host, port), 4000);
        socket.setSoTimeout(4000);
        OutputStream output = socket.getOutputStream();
        // Connection: close asks the host to close the socket after answering, so the read loop
        // below ends at end of stream.
        output.write((
          method + " " + path + " HTTP/1.0\r\n" +
          "Host: " + host + "\r\n" +
          "Content-Type: application/json\r\n" +
          "Content-Length: " + payload.length + "\r\n" +
          "Connection: close\r\n\r\n"
        ).getBytes(StandardCharsets.US_ASCII));
        output.write(payload);
        output.flush();

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        InputStream input = socket.getInputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
          received.write(buffer, 0, read);
          // Body limit plus room for the response headers.
          if (received.size() > LIMIT + 8192)
            throw new IllegalStateException("Local response was too large.");
        }
        // Decodes headers and body together as UTF-8; the status line must report 200 under
        // HTTP/1.1 or 1.0, and the body starts after the first blank line, so a split at index 80
        // gives substring(84).
        String response = received.toString("UTF-8");
        int split = response.indexOf("\r\n\r\n");
        if (!response.startsWith("HTTP/1.1 200") && !response.startsWith("HTTP/1.0 200")) {
          throw new IllegalStateException("The host rejected the local connection.");
        }
        if (split < 0) throw new IllegalStateException("Invalid local response.");
        JSObject result = new JSObject();
        result.put("body", response.substring(split + 4));
        call.resolve(result);
      }
    } catch (Exception error) {
      call.reject(error.getMessage(), error);
    }
  }

  @Override
  protected void handleOnDestroy() {
    // Stops the listener when the plugin is destroyed so the server does not keep running without
    // it.
    if (server != null) {
      server.stop();
      server = null;
    }
  }

  /**
   * Embedded NanoHTTPD server where queues maps a guest id to the replies waiting for it; reply
   * locks the same map, so its check-and-add never interleaves with a poll's drain.
   */
  private final class LanServer extends NanoHTTPD {
    final Map<String, ConcurrentLinkedQueue<String>> queues = new ConcurrentHashMap<>();
    final String secret;

    LanServer(String secret, int port) {
      super(port);
      this.secret = secret;
    }

    /**
     * Every API answer is JSON with caching disabled; error cases send an empty object and rely on
     * the status code alone.
     */
    private Response json(Response.Status status, String body) {
      Response response = newFixedLengthResponse(status, "application/json; charset=utf-8", body);
      response.addHeader("Cache-Control", "no-store");
      return response;
    }

    @Override
    public Response serve(IHTTPSession session) {
      try {
        String uri = session.getUri();
        // The bundled page and adapter script are served from app assets without any key check;
        // every other path or method falls through to the API branches.
        if (
          session.getMethod() == Method.GET &&
          (uri.equals("/") || uri.equals("/index.html") || uri.equals("/android-adapter.js"))
        ) {
          String asset = uri.equals("/android-adapter.js")
            ? "public/android-adapter.js"
            : "public/index.html";
          InputStream input = getContext().getAssets().open(asset);
          Response response = newChunkedResponse(
            Response.Status.OK,
            uri.endsWith(".js") ? "text/javascript; charset=utf-8" : "text/html; charset=utf-8",
            input
          );
          response.addHeader("Cache-Control", "no-store");
          return response;
        }
        if (session.getMethod() == Method.GET && uri.equals("/poll")) {
          String id = session.getParms().get("id");
          String supplied = session.getParms().get("key");
          // A wrong key or a malformed id gets 403 before any queue is touched.
          if (!secret.equals(supplied) || !isValidKey(id)) return json(Response.Status.FORBIDDEN, "{}");
          ConcurrentLinkedQueue<String> queue = queues.get(id);
          JSONArray items = new JSONArray();
          // Draining under the map's lock pairs with reply; the queue is removed only when
          // something was taken, so an empty poll keeps the guest registered, while a non-empty
          // one forces a fresh signal before more replies can be queued.
          if (queue != null) synchronized (queues) {
            String item;
            while ((item = queue.poll()) != null) items.put(new JSONObject(item));
            if (items.length() > 0) queues.remove(id, queue);
          }
          return json(Response.Status.OK, new JSONObject().put("messages", items).toString());
        }
        if (session.getMethod() == Method.POST && uri.equals("/signal")) {
          // The declared Content-Length is checked before parseBody reads anything; a missing
          // header gives 0 and a 400, and non-numeric text throws and reaches the 400 catch.
          long requested = Long.parseLong(session.getHeaders().getOrDefault("content-length", "0"));
          if (requested <= 0 || requested > LIMIT) return json(Response.Status.BAD_REQUEST, "{}");
          Map<String, String> files = new HashMap<>();
          session.parseBody(files);
          // NanoHTTPD stores a non-form POST body under "postData"; when it is absent, the empty
          // string fails JSON parsing and the request gets 400.
          JSONObject body = new JSONObject(files.getOrDefault("postData", ""));
          String id = body.optString("id");
          String supplied = body.optString("key");
          JSONObject message = body.optJSONObject("message");
          // At most 64 guest ids can hold queues at once; a new id beyond that gets 403, while an
          // id that already has a queue still passes.
          if (
            !secret.equals(supplied) ||
            !isValidKey(id) ||
            message == null ||
            (!queues.containsKey(id) && queues.size() >= 64)
          ) {
            return json(Response.Status.FORBIDDEN, "{}");
          }
          // The queue is created before the page is notified, so a reply sent in response finds
          // it.
          queues.computeIfAbsent(id, ignored -> new ConcurrentLinkedQueue<>());
          JSObject event = new JSObject();
          event.put("id", id);
          event.put("message", JSObject.fromJSONObject(message));
          notifyListeners("signal", event);
          return json(Response.Status.OK, "{}");
        }
        return json(Response.Status.NOT_FOUND, "{}");
      } catch (Exception ignored) {
        return json(Response.Status.BAD_REQUEST, "{}");
      }
    }
  }
}
