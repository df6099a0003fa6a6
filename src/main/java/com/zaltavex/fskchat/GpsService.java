/*
 * Runs the modem as a foreground service. onCreate marks the app running, prepares shared state
 * through MainActivity.doInit, posts a low-importance notification and starts a thread that blocks
 * in NativeLib.runModem. When that call returns, the thread raises threadStop and stops the
 * service; onDestroy raises the same flag. The static flags are read by other classes and threads,
 * hence volatile.
 */
package com.zaltavex.fskchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

// The foreground service that hosts the modem (NativeLib.runModem) while the app runs.
public class GpsService extends Service
{
  public static final String LOGTAG = "fskchatGpsService";
  private static final String CHANNEL_ID = "fskchat_modem";

  /**
   * Set in onCreate and cleared in onDestroy, so it reads true only while a service instance
   * lives.
   */
  public static volatile boolean isRunning = false;
  public static volatile boolean needReboot = false;
  public static volatile boolean threadStop = false;

  @Override
  public void onCreate()
  {
    super.onCreate();
    Log.i(LOGTAG, "onCreate");
    isRunning = true;
    threadStop = false;
    MainActivity.doInit(this);

    Notification.Builder builder;
    // A notification channel exists only from API 26; older versions build without one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
        NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(this, CHANNEL_ID);
    }
    else
    {
      builder = new Notification.Builder(this);
    }
    startForeground(1, builder.setContentTitle(getString(R.string.app_name))
      .setSmallIcon(android.R.drawable.stat_sys_upload).build());

    // The modem runs on its own thread, so onCreate returns at once instead of blocking the main
    // thread.
    new Thread(new Runnable() {
      public void run()
      {
        int iRet = NativeLib.runModem(GpsService.this);
        Log.i(LOGTAG, "runModem: " + iRet);
        threadStop = true;
        stopSelf();
      }
    }).start();
  }

  @Override
  public void onDestroy()
  {
    Log.i(LOGTAG, "onDestroy");
    threadStop = true;
    isRunning = false;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
}
