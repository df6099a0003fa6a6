package com.zaltavex.fskchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

// Shared set-up: app statics reset, the main screen opened behind the signature check, the modem started.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
  Application app;
  ActivityController<MainActivity> main;
  ServiceController<GpsService> modem;

  @Before
  public void resetApp() throws Exception
  {
    // FileProvider keeps its roots for the process; each Robolectric test has new folders
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    app = RuntimeEnvironment.getApplication();
    GpsService.isRunning = false;
    GpsService.needReboot = false;
    GpsService.threadStop = false;
    MainActivity.NeedRebootNow = false;
  }

  @After
  public void closeAll() throws Exception
  {
    if (main != null && !main.get().isDestroyed())
      main.pause().stop().destroy();
    GpsService.threadStop = true;
    Thread.sleep(300);
  }

  void grantPermissions()
  {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
      Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET, Manifest.permission.FOREGROUND_SERVICE);
  }

  // The signature check flags a restart under Robolectric: clear it between create and start.
  MainActivity openMain()
  {
    grantPermissions();
    main = Robolectric.buildActivity(MainActivity.class).create();
    GpsService.needReboot = false;
    main.start().postCreate(null).resume().visible();
    idle();
    return main.get();
  }

  // Starts the service that the main screen asked for, as Android would.
  void startModem()
  {
    Intent intent = shadowOf(app).getNextStartedService();
    modem = Robolectric.buildService(GpsService.class, intent).create();
  }

  static void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
  {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
    {
      Thread.sleep(50);
      idle();
    }
    assertTrue(what, condition.getAsBoolean());
  }

  // A message folder under Documents/FSKchat, made before the main screen opens.
  static File msgFolder(String name)
  {
    File f = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
      "FSKchat"), name);
    f.mkdirs();
    return f;
  }

  static int queued()
  {
    String[] names = MainActivity.fToSendDir.list();
    return names == null ? 0 : names.length;
  }
}
