/*
 * Checks the link between the screen and the modem. Some tests start the real modem service;
 * others send datagrams straight to the app's local sockets, built by packet and put16, and read
 * back what the screen shows or what the app sends. Covered are frequency and AFC icons, beacon
 * and message sending with abort and exit, RX and TX state packets, AFC packets, waterfall rows,
 * list refresh, exit and restart requests, and the starter service.
 */
package com.zaltavex.fskchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ModemTest extends AppTestBase
{
  MainActivity a;

  String text(int id)
  {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  int image(int id)
  {
    // The resource id the icon was drawn from, so tests compare against R.drawable ids.
    return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  void click(int id) throws InterruptedException
  {
    a.findViewById(id).performClick();
    // A tapped icon changes, then returns to icon_v or icon_x; the wait makes sure it is back
    // before the next step.
    waitFor("icon pressed and back", () -> image(id) == R.drawable.icon_v || image(id) == R.drawable.icon_x);
  }

  // A packet as the radio side sends it to one of the app's sockets.
  static void radio(String socket, byte[] packet) throws IOException
  {
    // A datagram socket that connects, writes once and is left for the test to end.
    LocalSocket ls = new LocalSocket(LocalSocket.SOCKET_DGRAM);
    ls.connect(new LocalSocketAddress(socket));
    ls.getOutputStream().write(packet);
  }

  static byte[] packet(char type, int len)
  {
    byte[] p = new byte[len];
    // Every packet starts with bytes 1 and 0x5e, then a letter for its type; the other bytes stay
    // zero until set.
    p[0] = 1;
    p[1] = 0x5e;
    p[2] = (byte) type;
    return p;
  }

  static void put16(byte[] p, int at, int value)
  {
    // Low byte first: 15005 becomes 157 then 58, since 58 * 256 + 157 = 15005.
    p[at] = (byte) value;
    p[at + 1] = (byte) (value >> 8);
  }

  int listCount()
  {
    return ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount();
  }

  @Test
  public void frequencyIconsReachTheModemAndComeBack() throws Exception
  {
    a = openMain();
    startModem();
    // With default settings the modem reports 1700.0 for TX, RX and narrow AFC.
    waitFor("modem reports the settings", () -> text(R.id.tvTxFreqCurr).equals("TX:1700.0")
      && text(R.id.tvRxFreqCurr).equals("RX:1700.0") && text(R.id.tvAfcFreqNarrow).equals("1700.0"));

    // new settings that the modem has not been told of: the reset icons send them
    app.getSharedPreferences("hfp_ext_set", 0).edit().putInt("i_txfreq", 10).putInt("i_rxfreq100", 11)
      .putInt("i_rxfreq10", 2).putInt("i_rxfreq1", 3).commit();
    click(R.id.ivTxFreqReset);
    // The test pairs i_txfreq 10 with TX 1500.0.
    waitFor("TX reset", () -> text(R.id.tvTxFreqCurr).equals("TX:1500.0"));
    click(R.id.ivRxFreqReset);
    // The three RX parts 11, 2 and 3 come out as RX 1523.0.
    waitFor("RX reset", () -> text(R.id.tvRxFreqCurr).equals("RX:1523.0"));
    click(R.id.ivTxFreqSet);
    // The set icon copies the current RX value to TX.
    waitFor("TX = RX", () -> text(R.id.tvTxFreqCurr).equals("TX:1523.0"));
  }

  @Test
  public void afcIconsSendTheAfcValuesAsRx() throws Exception
  {
    a = openMain();
    LocalSocket modemSide = new LocalSocket(LocalSocket.SOCKET_DGRAM);
    // Plays the modem's command side: binds the address the app sends commands to, taken as
    // REMOTE_SOCKET1 without its first character.
    modemSide.bind(new LocalSocketAddress(MainActivity.REMOTE_SOCKET1.substring(1)));
    byte[] rx = packet('R', 152);
    // Offsets 18 and 20 carry the narrow and wide AFC in tenths of a hertz, so 16010 shows as
    // 1601.0.
    put16(rx, 18, 15005);
    put16(rx, 20, 16010);
    radio(MainActivity.DATA_SOCKET, rx);
    waitFor("AFC shown", () -> text(R.id.tvAfcFreqWide).equals("1601.0"));

    byte[] buf = new byte[64];
    a.findViewById(R.id.ivAfcFreqNarrow).performClick();
    int n = modemSide.getInputStream().read(buf, 0, 64);
    // The command sends the raw tenth-hertz value and ends with a zero byte.
    assertEquals("com.zaltavex.fskchat.cmd.rxfreq=15005\0", new String(buf, 0, n, StandardCharsets.US_ASCII));
    a.findViewById(R.id.ivAfcFreqWide).performClick();
    // While the icons are pressed, a second tap sends nothing.
    assertEquals("pressed icons wait", 0, modemSide.getInputStream().available());
    Thread.sleep(350);
    radio(MainActivity.DATA_SOCKET, rx);
    // After a pause and a fresh RX packet the icons are back and accept taps again.
    waitFor("icons back", () -> image(R.id.ivAfcFreqNarrow) == R.drawable.icon_v);
    a.findViewById(R.id.ivAfcFreqWide).performClick();
    n = modemSide.getInputStream().read(buf, 0, 64);
    assertEquals("com.zaltavex.fskchat.cmd.rxfreq=16010\0", new String(buf, 0, n, StandardCharsets.US_ASCII));
    modemSide.close();
  }

  @Test
  public void beaconIsSentAndSavedAbortDropsAMessageExitStopsAll() throws Exception
  {
    a = openMain();
    startModem();
    waitFor("modem up", () -> text(R.id.tvTxFreqCurr).equals("TX:1700.0"));
    // The stored beacon body is what the beacon menu item sends.
    BeaconSettingsActivity.SaveMessageBody("CQ CQ de TEST", "beacon_body.txt");
    shadowOf(a).clickMenuItem(R.id.action_send_beacon);
    // Two rows: the current folder and the saved beacon message.
    waitFor("beacon saved and listed", () -> listCount() == 2);
    File folder = new File(MainActivity.fOutputDir, "0010-RX-TX.MSG");
    File[] saved = folder.listFiles();
    // Saved messages are named date-time followed by -TX.TXT.
    assertTrue(saved[0].getName().matches("\\d{8}-\\d{6}-TX\\.TXT"));
    assertEquals("CQ CQ de TEST", new String(Files.readAllBytes(saved[0].toPath())));

    // sent back to back, they end within the same second: each keeps its own file
    for (String msg : new String[]{"CQ CQ de UA3TEST pse k", "\u0401\u043b\u043a\u0430 73!", "QRZ?"})
      MainActivity.SaveFileToSend(msg, "WINDOWS-1251");
    // Folder row plus four saved messages.
    waitFor("all saved and listed", () -> listCount() == 5);
    Set<String> texts = new HashSet<>();
    for (File f : folder.listFiles())
    {
      assertTrue(f.getName().matches("\\d{8}-\\d{6}-TX\\.TXT"));
      texts.add(new String(Files.readAllBytes(f.toPath()), "WINDOWS-1251"));
    }
    assertEquals(new HashSet<>(Arrays.asList("CQ CQ de TEST", "CQ CQ de UA3TEST pse k",
      "\u0401\u043b\u043a\u0430 73!", "QRZ?")), texts);

    // 3000 characters keep the modem on air long enough to abort.
    char[] longText = new char[3000];
    Arrays.fill(longText, 'A');
    MainActivity.SaveFileToSend(new String(longText), "WINDOWS-1251");
    waitFor("on air", () -> image(R.id.iviewTxLamps) == R.drawable.lamp_tredq
      && text(R.id.etTxProgress).startsWith("AAAA"));
    shadowOf(a).clickMenuItem(R.id.action_abort_tx);
    waitFor("off air", () -> image(R.id.iviewTxLamps) == R.drawable.lamp_tgrayq);
    // Aborting removes the queued file.
    assertEquals("queue file dropped", 0, queued());
    // The aborted message is not saved, so the folder still holds four.
    assertEquals("nothing saved", 4, folder.listFiles().length);

    shadowOf(a).clickMenuItem(R.id.action_exit);
    // Exit raises the stop flag at once and closes the screen.
    assertTrue(GpsService.threadStop);
    assertTrue(a.isFinishing());
    // The modem thread ends and the service stops itself.
    waitFor("service stopped itself", () -> shadowOf(modem.get()).isStoppedBySelf());
  }

  @Test
  public void rxAndTxPacketsChangeTheScreen() throws Exception
  {
    a = openMain();
    byte[] rx = packet('R', 152);
    // With bytes 4, 9 and 11 set as below, the test expects yellow sync, level 6 with secondary 7,
    // and Send disabled.
    rx[4] = 1;
    rx[9] = 15;
    rx[11] = 5;
    // Offset 16 is RX and offset 22 TX, both in tenths of a hertz: 12345 shows as 1234.5.
    put16(rx, 16, 12345);
    put16(rx, 22, 14000);
    byte[] rxText = "RYRYRY de TEST".getBytes(StandardCharsets.US_ASCII);
    // Received text starts at offset 24.
    System.arraycopy(rxText, 0, rx, 24, rxText.length);
    radio(MainActivity.DATA_SOCKET, rx);
    waitFor("RX state shown", () -> text(R.id.tvRxFreqCurr).equals("RX:1234.5"));
    assertEquals("TX:1400.0", text(R.id.tvTxFreqCurr));
    assertEquals(R.drawable.sync_yellow, image(R.id.iviewSync));
    ProgressBar level = a.findViewById(R.id.pbVolume);
    assertEquals(6, level.getProgress());
    assertEquals(7, level.getSecondaryProgress());
    assertTrue(text(R.id.etRxWindow).startsWith("RYRYRY de TEST"));
    assertFalse("noisy channel disables Send", a.findViewById(R.id.sendButton).isEnabled());

    // Clearing bytes 4 and 11 gives gray sync and enables Send again.
    rx[4] = 0;
    rx[11] = 0;
    radio(MainActivity.DATA_SOCKET, rx);
    waitFor("quiet again", () -> a.findViewById(R.id.sendButton).isEnabled());
    assertEquals(R.drawable.sync_gray, image(R.id.iviewSync));

    // A TX packet is 76 bytes; byte 5 set lights the red TX lamp and text from offset 12 shows as
    // progress.
    byte[] tx = packet('T', 76);
    tx[5] = 1;
    System.arraycopy("SENDING".getBytes(StandardCharsets.US_ASCII), 0, tx, 12, 7);
    radio(MainActivity.DATA_SOCKET, tx);
    waitFor("TX lamp red", () -> image(R.id.iviewTxLamps) == R.drawable.lamp_tredq);
    assertTrue(text(R.id.etTxProgress).startsWith("SENDING"));
  }

  @Test
  public void afcPacketStoresTheNewRxFrequency() throws Exception
  {
    a = openMain();
    SharedPreferences prefs = app.getSharedPreferences("hfp_ext_set", 0);
    int counter = prefs.getInt("ch_counter", 1);
    byte[] afc = packet('A', 8);
    // 3000 Hz is out of range and must be ignored.
    put16(afc, 4, 3000);
    radio(MainActivity.DATA_SOCKET, afc);
    Thread.sleep(300);
    idle();
    put16(afc, 4, 1523);
    radio(MainActivity.DATA_SOCKET, afc);
    // The default 13 differs from the expected 11, so the wait ends only once the value is stored.
    waitFor("stored", () -> prefs.getInt("i_rxfreq100", 13) == 11);
    assertEquals(2, prefs.getInt("i_rxfreq10", 0));
    assertEquals(3, prefs.getInt("i_rxfreq1", 0));
    // Each stored change raises ch_counter by one.
    assertEquals(counter + 1, prefs.getInt("ch_counter", 1));
    assertEquals(app.getString(R.string.new_rx_freq) + ": 1523 Hz", ShadowToast.getTextOfLatestToast());
    // One toast in all: the out-of-range packet showed none.
    assertEquals("out of range ignored", 1, ShadowToast.shownToastCount());
  }

  @Test
  public void waterfallRowSavedNoticeAndExitPacket() throws Exception
  {
    a = openMain();
    // A waterfall row is 2048 bytes; all 255 draws a white first pixel.
    byte[] row = new byte[2048];
    Arrays.fill(row, (byte) 255);
    radio(MainActivity.RX_WF_SOCKET, row);
    ImageView wf = a.findViewById(R.id.iviewWaterFall);
    waitFor("row drawn", () -> wf.getDrawable() instanceof BitmapDrawable);
    assertEquals(Color.WHITE, ((BitmapDrawable) wf.getDrawable()).getBitmap().getPixel(0, 0));

    Files.write(new File(msgFolder("0010-RX-TX.MSG"), "20260101-120000-RX.TXT").toPath(), "QSL".getBytes());
    // A single 'S' on the info socket makes the list reread its folder, now holding one more
    // message.
    radio(MainActivity.RX_INFO_SOCKET, new byte[]{'S'});
    waitFor("list refreshed", () -> listCount() == 2);

    // An 'X' packet followed by "it" closes the screen.
    radio(MainActivity.DATA_SOCKET, new byte[]{1, 0x5e, 'X', 'i', 't'});
    waitFor("screen closed", () -> a.isFinishing());
  }

  @Test
  public void restartOnDemandClosesTheScreen() throws Exception
  {
    a = openMain();
    // Setting the flag from outside closes the screen with the restart notice.
    GpsService.needReboot = true;
    waitFor("closed", () -> a.isFinishing());
    assertEquals(app.getString(R.string.do_reboot_for_settings), ShadowToast.getTextOfLatestToast());
    main.pause().stop().destroy();

    grantPermissions();
    // setup does not clear needReboot between create and start as openMain does, so the signature
    // check closes this screen.
    main = Robolectric.buildActivity(MainActivity.class).setup();
    waitFor("unsigned copy closed by the signature check", () -> main.get().isFinishing());
  }

  @Test
  public void starterServiceStartsTheModemServiceOnlyWhenNotRunning() throws Exception
  {
    // With the modem not running, the starter service starts GpsService.
    Robolectric.buildIntentService(StarterService.class, new Intent()).create().handleIntent().destroy();
    assertEquals(GpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    GpsService.isRunning = true;
    Robolectric.buildIntentService(StarterService.class, new Intent()).create().handleIntent().destroy();
    // With isRunning true, it starts nothing.
    assertNull(shadowOf(app).getNextStartedService());
    // Waits for the intent service's worker thread to end, so it does not outlive this test.
    waitFor("worker threads end with their services", () -> Thread.getAllStackTraces().keySet().stream()
      .noneMatch(t -> t.getName().equals("IntentService[fskchatStarterService]")));
  }
}
