/*
 * Robolectric tests of the HostKeepAlive plugin. start asks for POST_NOTIFICATIONS unless told not
 * to or already granted, and only then resolves and starts HostKeepAliveService. persist and load
 * keep a snapshot string together with an active flag. stop clears the flag, keeps the snapshot
 * and stops the service. JUnit builds a new instance, and so a fresh MainActivity, for each test.
 */
package com.syveto.canastanet;

import static com.syveto.canastanet.Phone.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostKeepAlivePluginTest {
  private static final String NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;
  private final MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();

  private JSObject load() {
    return call(app, "HostKeepAlive", "load").getResult();
  }

  @Test
  public void startAsksForNotificationsThenRunsTheForegroundService() {
    PluginCall start = call(app, "HostKeepAlive", "start");
    // No result yet: the call waits for the permission answer.
    assertNull(start.getResult());
    assertEquals(NOTIFICATIONS, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
    // allowNotifications grants the permission and then delivers the answer, which resolves the
    // waiting call.
    Phone.allowNotifications(app);
    assertNotNull(start.getResult());
    Intent started = shadowOf(app).getNextStartedService();
    // Robolectric only records the started intent, so the service is built from it and sent one
    // start command to produce its notification.
    HostKeepAliveService service = Robolectric.buildService(HostKeepAliveService.class, started).create().startCommand(0, 1).get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(R.drawable.ic_host_notification, notification.getSmallIcon().getResId());
    assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
  }

  @Test
  public void startAsksNothingWhenNotPromptingOrAlreadyGranted() {
    // With promptNotifications false, start resolves at once although the permission is not
    // granted.
    assertNotNull(call(app, "HostKeepAlive", "start", "promptNotifications", false).getResult());
    shadowOf(app.getApplication()).grantPermissions(NOTIFICATIONS);
    assertNotNull(call(app, "HostKeepAlive", "start").getResult());
    // Neither call asked for a permission.
    assertNull(shadowOf(app).getLastRequestedPermission());
    // Each of the two calls recorded its own started-service intent.
    assertNotNull(shadowOf(app).getNextStartedService());
    assertNotNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void persistSavesTheSnapshotAndRefusesMissingOrTooLargeData() throws Exception {
    assertEquals("Invalid host snapshot.", call(app, "HostKeepAlive", "persist").getErrorMessage());
    // Missing data and 1,000,001 characters both get this message.
    assertEquals("Invalid host snapshot.", call(app, "HostKeepAlive", "persist", "data", "x".repeat(1_000_001)).getErrorMessage());
    assertNotNull(call(app, "HostKeepAlive", "persist", "data", "{\"round\":3}").getResult());
    // A successful persist also sets the active flag.
    assertTrue(load().getBoolean("active"));
    assertEquals("{\"round\":3}", load().getString("data"));
  }

  @Test
  public void loadWithNothingSavedIsInactiveAndEmpty() throws Exception {
    assertFalse(load().getBoolean("active"));
    assertEquals("", load().getString("data"));
  }

  @Test
  public void stopClearsActiveKeepsTheSnapshotAndStopsTheService() throws Exception {
    call(app, "HostKeepAlive", "persist", "data", "{\"round\":3}");
    assertNotNull(call(app, "HostKeepAlive", "stop").getResult());
    // Only the flag is cleared; the snapshot stays readable.
    assertFalse(load().getBoolean("active"));
    assertEquals("{\"round\":3}", load().getString("data"));
    // The stop request names HostKeepAliveService.
    assertEquals(HostKeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }
}
