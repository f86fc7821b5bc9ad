// Stand-in for Capacitor's Android bridge (see README): a JSONObject whose put throws no checked exception.
package com.getcapacitor;

import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public static JSObject fromJSONObject(JSONObject object) {
    JSObject copy = new JSObject();
    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
      String key = keys.next();
      copy.put(key, object.opt(key));
    }
    return copy;
  }

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, int value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException error) {
      // A bad value throws here; Capacitor's JSObject ignores the failure.
      throw new IllegalArgumentException(error);
    }
    return this;
  }
}
