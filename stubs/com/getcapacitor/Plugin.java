// Stand-in for Capacitor's Android bridge (see README): the base of a native plugin.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {
  BridgeActivity activity;
  private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();
  private PluginCall permissionCall;
  private String permissionCallback;

  public Context getContext() {
    return activity;
  }

  /** The page's listener for an event: the call stays open and is resolved with each event. */
  @PluginMethod
  public void addListener(PluginCall call) {
    listeners.computeIfAbsent(call.getString("eventName"), name -> new CopyOnWriteArrayList<>()).add(call);
  }

  protected void notifyListeners(String eventName, JSObject data) {
    for (PluginCall call : listeners.getOrDefault(eventName, List.of()))
      call.resolve(data);
  }

  public PermissionState getPermissionState(String alias) {
    for (String permission : permissions(alias)) {
      // Never reports DENIED, which Capacitor can give for a refused permission.
      if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
        return activity.shouldShowRequestPermissionRationale(permission)
          ? PermissionState.PROMPT_WITH_RATIONALE
          : PermissionState.PROMPT;
    }
    return PermissionState.GRANTED;
  }

  /** Asks the activity; its answer reaches the @PermissionCallback method named callbackName with call. */
  public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    permissionCall = call;
    permissionCallback = callbackName;
    // Asks through Activity.requestPermissions with code 1; Capacitor asks through its own
    // activity result launcher.
    activity.requestPermissions(permissions(alias), 1);
  }

  protected void handleOnDestroy() {}

  void handlePermissionResult() {
    PluginCall call = permissionCall;
    permissionCall = null;
    if (call != null)
      invoke(permissionCallback, call, PermissionCallback.class);
  }

  /** Runs the method of that name carrying the marker annotation; a missing or failing one rejects the call. */
  void invoke(String name, PluginCall call, Class<? extends Annotation> marker) {
    try {
      for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
        for (Method method : type.getDeclaredMethods()) {
          if (method.getName().equals(name) && method.isAnnotationPresent(marker)) {
            method.setAccessible(true);
            method.invoke(this, call);
            return;
          }
        }
      }
      call.reject(name + " is not implemented.");
    } catch (ReflectiveOperationException error) {
      call.reject(name + " failed: " + (error.getCause() != null ? error.getCause() : error), error);
    }
  }

  private String[] permissions(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias))
        return permission.strings();
    }
    return new String[0];
  }
}
