// Stand-in for Capacitor's Android bridge (see README): one call from the page, its arguments and its answer.
package com.getcapacitor;

import java.util.function.Consumer;
import org.json.JSONObject;

public class PluginCall {
  private final String methodName;
  private final JSObject data;
  private final Consumer<PluginCall> callback;
  private volatile JSObject result;
  private volatile String errorMessage;

  public PluginCall(String methodName, JSObject data, Consumer<PluginCall> callback) {
    this.methodName = methodName;
    this.data = data;
    this.callback = callback;
  }

  public String getMethodName() {
    return methodName;
  }

  public String getString(String key) {
    return getString(key, null);
  }

  public String getString(String key, String defaultValue) {
    Object value = data.opt(key);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Integer getInt(String key) {
    return getInt(key, null);
  }

  public Integer getInt(String key, Integer defaultValue) {
    Object value = data.opt(key);
    return value instanceof Integer ? (Integer) value : defaultValue;
  }

  public Boolean getBoolean(String key, Boolean defaultValue) {
    Object value = data.opt(key);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public JSObject getObject(String key) {
    JSONObject value = data.optJSONObject(key);
    return value == null ? null : JSObject.fromJSONObject(value);
  }

  public JSObject getResult() {
    return result;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject data) {
    result = data;
    answered();
  }

  public void reject(String message) {
    reject(message, null);
  }

  /**
   * The exception is ignored here; Capacitor logs it with the rejection.
   */
  public void reject(String message, Exception error) {
    errorMessage = message;
    answered();
  }

  private void answered() {
    if (callback != null)
      callback.accept(this);
  }
}
