/*
 * Checks the main screen on its own: the permission request on a first start, what opening sets up
 * (title, message list, modem service, screen and volume settings), the overflow menu on long
 * presses, queuing typed text, and the menu entries that open screens, web pages and the help
 * page.
 */
package com.zaltavex.fskchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class MainScreenTest extends AppTestBase
{
  @Test
  public void firstStartWithoutPermissionsAsksForThemAndCloses()
  {
    // setup runs with no permissions granted, unlike openMain.
    main = Robolectric.buildActivity(MainActivity.class).setup();
    idle();
    ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
    assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
    // Without permissions the screen asks for them, shows the restart notice and closes.
    assertEquals(app.getString(R.string.do_reboot_for_settings), ShadowToast.getTextOfLatestToast());
    assertTrue(main.get().isFinishing());
  }

  @Test
  public void opensWithTitleListServiceKeepScreenAndVolume() throws Exception
  {
    // keep_screen 1 asks for the keep-screen-on flag; a_volume 7 is a level on a scale of 15.
    app.getSharedPreferences("hfp_settings", 0).edit().putInt("keep_screen", 1).putInt("a_volume", 7).commit();
    Files.write(new File(msgFolder("0010-RX-TX.MSG"), "20260101-120000-TX.TXT").toPath(), "CQ".getBytes());
    MainActivity a = openMain();

    assertEquals("FSK Chat NG0.98", a.getActionBar().getTitle());
    ListView list = a.findViewById(R.id.listView);
    // Two rows: the message folder and its one file, because the last folder opens at start.
    assertEquals("last folder opened", 2, list.getAdapter().getCount());
    assertEquals(GpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // The level is scaled to the stream's maximum: with a maximum of 25 it is 7 * 25 / 15 = 11,
    // integer division.
    assertEquals(max == 15 ? 7 : 7 * max / 15, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertFalse(a.isFinishing());
  }

  @Test
  public void longPressOnWaterfallOrSendOpensTheMenu()
  {
    // Without a hardware menu key the action bar carries an overflow menu that a long press can
    // open.
    ShadowViewConfiguration.setHasPermanentMenuKey(false);
    MainActivity a = openMain();
    // The action bar is found by the platform's own "action_bar" id.
    Toolbar bar = a.getWindow().getDecorView().findViewById(
      a.getResources().getIdentifier("action_bar", "id", "android"));
    assertTrue(a.findViewById(R.id.iviewWaterFall).performLongClick());
    idle();
    assertTrue(bar.isOverflowMenuShowing());
    bar.hideOverflowMenu();
    idle();
    assertTrue(a.findViewById(R.id.sendButton).performLongClick());
    idle();
    assertTrue(bar.isOverflowMenuShowing());
  }

  @Test
  public void sendQueuesTheTypedTextAndEmptiesTheBox() throws Exception
  {
    MainActivity a = openMain();
    EditText box = a.findViewById(R.id.etTxWindow);
    a.findViewById(R.id.sendButton).performClick();
    // A tap with an empty box leaves the queue folder empty.
    assertEquals("empty text queues nothing", 0, queued());

    box.setText("Привет, 73!");
    a.findViewById(R.id.sendButton).performClick();
    assertEquals("", box.getText().toString());
    File[] queue = MainActivity.fToSendDir.listFiles();
    assertEquals(1, queue.length);
    // Queued text lands in a file named tosend0_ followed by digits and .txt.
    assertTrue(queue[0].getName().matches("tosend0_\\d+\\.txt"));
    // The file holds the text encoded as WINDOWS-1251, not UTF-8.
    assertArrayEquals("Привет, 73!".getBytes("WINDOWS-1251"), Files.readAllBytes(queue[0].toPath()));
  }

  @Test
  public void menuStartsTheScreensAndWebPages()
  {
    MainActivity a = openMain();
    // The three arrays pair up by index: menu item, then the screen it must start.
    int[] screens = {R.id.action_settings, R.id.action_beacon_settings, R.id.action_unlock};
    Class<?>[] classes = {SettingsActivity.class, BeaconSettingsActivity.class, RegActivity.class};
    for (int i = 0; i < screens.length; i++)
    {
      shadowOf(a).clickMenuItem(screens[i]);
      assertEquals(classes[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
    // Each page item must start ACTION_VIEW on the URL from the matching string resource.
    int[] pages = {R.id.action_about, R.id.action_buy, R.id.action_contact_us};
    int[] urls = {R.string.url_about, R.string.url_buy, R.string.url_contact};
    for (int i = 0; i < pages.length; i++)
    {
      shadowOf(a).clickMenuItem(pages[i]);
      Intent view = shadowOf(a).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(a.getString(urls[i]), view.getDataString());
    }
  }

  @Test
  public void helpCopiesThePageAndOpensItThroughTheProvider() throws Exception
  {
    MainActivity a = openMain();
    shadowOf(a).clickMenuItem(R.id.action_help);
    // With no app for HTML, the help page is still copied into the app's external files folder but
    // nothing starts.
    assertNull("no viewer, nothing started", shadowOf(a).getNextStartedActivity());
    File help = new File(a.getExternalFilesDir(null), "help.html");
    byte[] asset = a.getAssets().open("help.html").readAllBytes();
    assertArrayEquals(asset, Files.readAllBytes(help.toPath()));

    // A made-up viewer for text/html lets the second tap find an app to start.
    ComponentName viewer = new ComponentName("org.example.browser", "org.example.browser.View");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("text/html");
    shadowOf(a.getPackageManager()).addActivityIfNotPresent(viewer);
    shadowOf(a.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    shadowOf(a).clickMenuItem(R.id.action_help);
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals("text/html", view.getType());
    // The page goes out as a content URI from the app's provider, which the test then reads back.
    assertEquals("content", view.getData().getScheme());
    assertEquals("com.zaltavex.fskchat.nogg.provider", view.getData().getAuthority());
    assertArrayEquals(asset, a.getContentResolver().openInputStream(view.getData()).readAllBytes());
  }
}
