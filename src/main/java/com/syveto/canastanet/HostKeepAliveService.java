/*
 * Runs as a sticky foreground service. Each start command registers a low-importance notification
 * channel, then puts the service in the foreground with an ongoing notification titled with the
 * app name. Binding is not offered.
 */
package com.syveto.canastanet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the hosting app running in the foreground, with a notification on its own channel, until
 * HostKeepAlivePlugin stops it.
 */
public class HostKeepAliveService extends Service {
  private static final String CHANNEL = "host-keep-alive";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Creating a channel whose id already exists only updates it, so repeated starts are harmless.
    getSystemService(NotificationManager.class).createNotificationChannel(
      new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
    );
    Notification notification = new Notification.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_host_notification)
      .setContentTitle(getString(R.string.app_name))
      .setOngoing(true)
      .build();
    // startForeground needs a nonzero notification id.
    startForeground(1, notification);
    // START_STICKY asks the system to recreate the service after it is killed, passing a null
    // intent.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
