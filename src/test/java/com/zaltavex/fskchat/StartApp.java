/*
 * The start example (not part of the normal test run): Robolectric plays the host. It grants the permissions
 * the app checks, as the user does at the prompt, launches the manifest's launcher activity, starts the
 * service that the activity asked for, lets the main looper run, and prints what the screen shows.
 * Run: mvn -B -q test -Dtest=StartApp
 */
package com.zaltavex.fskchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class StartApp extends AppTestBase
{
  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception
  {
    grantPermissions();

    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
      (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
    Activity activity = controller.get();

    Intent service = shadowOf(app).getNextStartedService();
    if (service != null)
      Robolectric.buildService(
        (Class<? extends android.app.Service>) Class.forName(service.getComponent().getClassName()), service)
        .create().startCommand(0, 1);

    for (int i = 0; i < 20; i++)
    {
      Thread.sleep(100);
      idle();
    }

    System.out.println("Title: " + activity.getActionBar().getTitle());
    for (int id : new int[]{R.id.tvTxFreqCurr, R.id.tvRxFreqCurr, R.id.tvAfcFreqNarrow, R.id.tvAfcFreqWide})
      System.out.println("Label: " + ((TextView) activity.findViewById(id)).getText());
    ListView list = activity.findViewById(R.id.listView);
    for (int i = 0; (list != null) && (i < list.getAdapter().getCount()); i++)
    {
      TextView row = (TextView) list.getAdapter().getView(i, null, list);
      System.out.println("List: " + row.getText());
    }
    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    System.out.println("Screen closed: " + activity.isFinishing());
    controller.pause().stop().destroy();
  }
}
