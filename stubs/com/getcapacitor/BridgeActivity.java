// Stand-in for Capacitor's Android bridge (see README): makes the registered plugins, shows the page
// in a WebView and hands the page's calls, permission answers and the end of the activity to the plugins.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.activity = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException(error);
      }
    }
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    setContentView(webView);
    // Loads the page from a file URL here; Capacitor serves it from a localhost address instead.
    webView.loadUrl("file:///android_asset/public/index.html");
  }

  /** A call from the page: the answer, and each later one of a listener, also reaches callback. */
  public PluginCall callPlugin(String pluginName, String methodName, JSObject options, Consumer<PluginCall> callback) {
    PluginCall call = new PluginCall(methodName, options, callback);
    // The plugin method runs at once on the calling thread here; Capacitor runs it on its own
    // plugin thread.
    Plugin plugin = plugins.get(pluginName);
    if (plugin == null)
      call.reject(pluginName + " is not implemented.");
    else
      plugin.invoke(call.getMethodName(), call, PluginMethod.class);
    return call;
  }

  public PluginCall callPlugin(String pluginName, String methodName, JSObject options) {
    return callPlugin(pluginName, methodName, options, null);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    for (Plugin plugin : plugins.values())
      plugin.handlePermissionResult();
  }

  @Override
  public void onDestroy() {
    for (Plugin plugin : plugins.values())
      plugin.handleOnDestroy();
    super.onDestroy();
  }
}
