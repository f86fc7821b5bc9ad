/*
 * Keeps a hosted table going by starting HostKeepAliveService in the foreground, and stores the
 * table snapshot in the private "canasta-host" preferences. start may first ask for notification
 * permission, then starts the service whether or not it was granted. persist saves the snapshot
 * and marks the table active, load reads both back, and stop clears the flag and stops the
 * service.
 */
package com.syveto.canastanet;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
  name = "HostKeepAlive",
  permissions = @Permission(
    alias = "notifications",
    strings = { Manifest.permission.POST_NOTIFICATIONS }
  )
)
public class HostKeepAlivePlugin extends Plugin {
  @PluginMethod
  public void start(PluginCall call) {
    // The prompt appears only on Android 13 and later, only when promptNotifications is not false,
    // and only while the user has not yet decided.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      call.getBoolean("promptNotifications", true)
    ) {
      PermissionState state = getPermissionState("notifications");
      if (
        state == PermissionState.PROMPT ||
        state == PermissionState.PROMPT_WITH_RATIONALE
      ) {
        requestPermissionForAlias("notifications", call, "notificationsResult");
        return;
      }
    }
    startService(call);
  }

  @PermissionCallback
  private void notificationsResult(PluginCall call) {
    startService(call);
  }

  private void startService(PluginCall call) {
    try {
      ContextCompat.startForegroundService(
        getContext(),
        new Intent(getContext(), HostKeepAliveService.class)
      );
      call.resolve();
    } catch (Exception error) {
      call.reject("Could not keep the host active in the background.", error);
    }
  }

  @PluginMethod
  public void persist(PluginCall call) {
    String data = call.getString("data");
    // Snapshots longer than 1,000,000 characters are refused; commit writes synchronously and
    // returns false on failure.
    if (data == null || data.length() > 1_000_000) {
      call.reject("Invalid host snapshot.");
      return;
    }
    boolean saved = getContext()
      .getSharedPreferences("canasta-host", Context.MODE_PRIVATE)
      .edit()
      .putString("snapshot", data)
      .putBoolean("active", true)
      .commit();
    if (!saved) {
      call.reject("Could not save the hosted table.");
      return;
    }
    call.resolve();
  }

  @PluginMethod
  public void load(PluginCall call) {
    SharedPreferences preferences = getContext().getSharedPreferences("canasta-host", Context.MODE_PRIVATE);
    JSObject result = new JSObject();
    result.put("active", preferences.getBoolean("active", false));
    // When nothing has been saved, the result is active false with an empty data string.
    result.put("data", preferences.getString("snapshot", ""));
    call.resolve(result);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // Only the active flag is cleared; the last snapshot stays stored.
    getContext()
      .getSharedPreferences("canasta-host", Context.MODE_PRIVATE)
      .edit()
      .putBoolean("active", false)
      .commit();
    getContext().stopService(new Intent(getContext(), HostKeepAliveService.class));
    call.resolve();
  }
}
