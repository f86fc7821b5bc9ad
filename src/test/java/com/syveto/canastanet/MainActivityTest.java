/*
 * Checks that MainActivity registers both plugins and shows the bundled index.html in a WebView. A
 * call to an unregistered plugin is rejected, which would leave the result null.
 */
package com.syveto.canastanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startRegistersBothPluginsAndShowsThePage() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNotNull(Phone.call(activity, "CanastaLan", "stopHost").getResult());
    assertNotNull(Phone.call(activity, "HostKeepAlive", "load").getResult());
    // The WebView is the first child of the content view.
    WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("file:///android_asset/public/index.html", shadowOf(page).getLastLoadedUrl());
  }
}
