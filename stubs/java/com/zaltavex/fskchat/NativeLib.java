/*
 * STAND-IN: NativeLib. In the full product this class is the Java face of a native library, the FSK modem
 * (audio, DSP, radio), which can't be had here. This stand-in has no audio, no radio and no DSP: it does the
 * real work of the members the app calls and plays the modem's side of the socket protocol (README, "Stand-ins
 * and placeholders"): commands in, 'R' and 'T' packets out, the send queue put on air and saved as message files.
 */
package com.zaltavex.fskchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class NativeLib
{
  public static final String LOGTAG = "fskchatNativeLib";
  private static final String CMD_PREFIX = "com.zaltavex.fskchat.cmd.";
  private static final int CHARS_PER_CYCLE = 8;

  // C's atoi: leading blanks, an optional sign, digits up to the first non-digit; 0 when none.
  public static int atoi(String str)
  {
    if(str == null)
      return 0;
    int i = 0;
    int len = str.length();
    while((i < len) && (" \t\n\u000b\f\r".indexOf(str.charAt(i)) >= 0))
      i++;
    boolean negative = false;
    if((i < len) && ((str.charAt(i) == '+') || (str.charAt(i) == '-')))
      negative = (str.charAt(i++) == '-');
    int value = 0;
    while((i < len) && (str.charAt(i) >= '0') && (str.charAt(i) <= '9'))
      value = value * 10 + (str.charAt(i++) - '0');
    return negative ? -value : value;
  }

  // One datagram with the text and a closing 0; a leading '@' names the abstract namespace.
  public static int sendAsciizToUnixSocket(String name, String text)
  {
    try
    {
      byte[] b = text.getBytes(StandardCharsets.US_ASCII);
      return sendDatagram(name, Arrays.copyOf(b, b.length + 1));
    }
    catch (Throwable th)
    {
      return -1;
    }
  }

  // Runs until the exit command or GpsService.threadStop.
  public static int runModem(Context ctx)
  {
    LocalSocket cmdSocket = new LocalSocket(LocalSocket.SOCKET_DGRAM);
    try
    {
      cmdSocket.bind(address(MainActivity.REMOTE_SOCKET1));
    }
    catch (IOException e)
    {
      Log.e(LOGTAG, "command socket: " + e);
      return -1;
    }
    SharedPreferences prefs = ctx.getSharedPreferences(MainActivity.HFP_PREFERENCES, Context.MODE_PRIVATE);
    String dataSocket = "@" + MainActivity.DATA_SOCKET;
    int chCounter = Integer.MIN_VALUE;
    int txFreq = 0;
    int rxFreq = 0;
    byte[] onAir = null;
    File onAirFile = null;
    int sent = 0;
    byte[] buf = new byte[256];
    boolean exit = false;

    while(!exit && !GpsService.threadStop)
    {
      try
      {
        InputStream in = cmdSocket.getInputStream();
        int n;
        while((n = in.read(buf, 0, Math.min(in.available(), buf.length))) > 0)
        {
          String cmd = new String(buf, 0, n, StandardCharsets.US_ASCII);
          if(cmd.indexOf(0) >= 0)
            cmd = cmd.substring(0, cmd.indexOf(0));
          Log.i(LOGTAG, "command: " + cmd);
          if(!cmd.startsWith(CMD_PREFIX))
            continue;
          cmd = cmd.substring(CMD_PREFIX.length());
          if(cmd.equals("exit"))
            exit = true;
          else if(cmd.startsWith("txfreq="))
            txFreq = atoi(cmd.substring(7));
          else if(cmd.startsWith("rxfreq="))
            rxFreq = atoi(cmd.substring(7));
          else if(cmd.equals("txabort") && (onAir != null))
          {
            if(onAirFile != null)
              MainActivity.deleteFile(onAirFile);
            onAir = null;
            sendTxState(dataSocket, false, null, 0, 0);
          }
          else if(cmd.equals("beacon.now") && (onAir == null))
          {
            onAir = readMessage(new File(new File(MainActivity.fWorkDir, "for_beacon"), "beacon_body.txt"));
            onAirFile = null;
            sent = 0;
          }
        }
      }
      catch (IOException e)
      {
        Log.e(LOGTAG, "command read: " + e);
      }

      int ch = prefs.getInt("ch_counter", 1);
      if(ch != chCounter)
      {
        chCounter = ch;
        txFreq = (500 + 100 * prefs.getInt("i_txfreq", 12)) * 10;
        rxFreq = (400 + 100 * prefs.getInt("i_rxfreq100", 13) + 10 * prefs.getInt("i_rxfreq10", 0)
          + prefs.getInt("i_rxfreq1", 0)) * 10;
      }

      if(onAir == null)
      {
        File[] queue = MainActivity.fToSendDir.listFiles(new FileFilter() {
          public boolean accept(File f)
          {
            return f.getName().endsWith(".txt");
          }
        });
        if((queue != null) && (queue.length > 0))
        {
          Arrays.sort(queue);
          onAirFile = queue[0];
          onAir = readMessage(onAirFile);
          sent = 0;
        }
      }

      if(onAir != null)
      {
        sent = Math.min(sent + CHARS_PER_CYCLE, onAir.length);
        int from = Math.max(0, sent - 64);
        sendTxState(dataSocket, true, onAir, from, sent - from);
        if(sent == onAir.length)
        {
          saveMessage(onAir);
          if(onAirFile != null)
            MainActivity.deleteFile(onAirFile);
          onAir = null;
          sendDatagram(MainActivity.RX_INFO_SOCKET1, new byte[]{'S'});
          sendTxState(dataSocket, false, null, 0, 0);
        }
      }

      byte[] rx = new byte[152];
      rx[0] = 1;
      rx[1] = 0x5e;
      rx[2] = 'R';
      putFreq(rx, 16, rxFreq);
      putFreq(rx, 18, rxFreq);
      putFreq(rx, 20, rxFreq);
      putFreq(rx, 22, txFreq);
      Arrays.fill(rx, 24, 152, (byte) ' ');
      sendDatagram(dataSocket, rx);

      try
      {
        Thread.sleep(100);
      }
      catch (InterruptedException e)
      {
        break;
      }
    }

    sendDatagram(dataSocket, new byte[]{1, 0x5e, 'X', 'i', 't'});
    try
    {
      cmdSocket.close();
    }
    catch (IOException ignored)
    {
    }
    return 0;
  }

  private static LocalSocketAddress address(String name)
  {
    if(name.startsWith("@"))
      return new LocalSocketAddress(name.substring(1));
    return new LocalSocketAddress(name, LocalSocketAddress.Namespace.FILESYSTEM);
  }

  private static int sendDatagram(String name, byte[] data)
  {
    LocalSocket ls = new LocalSocket(LocalSocket.SOCKET_DGRAM);
    try
    {
      ls.connect(address(name));
      ls.getOutputStream().write(data);
      return 0;
    }
    catch (Throwable th)
    {
      return -2;
    }
    finally
    {
      try
      {
        ls.close();
      }
      catch (IOException ignored)
      {
      }
    }
  }

  // 'T' packet: [5] on air, [12..75] the last characters sent, padded with blanks
  private static void sendTxState(String dataSocket, boolean onAir, byte[] text, int from, int len)
  {
    byte[] tx = new byte[76];
    tx[0] = 1;
    tx[1] = 0x5e;
    tx[2] = 'T';
    tx[5] = (byte) (onAir ? 1 : 0);
    Arrays.fill(tx, 12, 76, (byte) ' ');
    if(text != null)
      System.arraycopy(text, from, tx, 12, len);
    sendDatagram(dataSocket, tx);
  }

  private static void putFreq(byte[] packet, int at, int freq)
  {
    packet[at] = (byte) (freq & 0xff);
    packet[at + 1] = (byte) ((freq >> 8) & 0xff);
  }

  private static byte[] readMessage(File f)
  {
    byte[] b = new byte[32 * 1024];
    int len = MainActivity.getDataFromFile(f, b);
    if(len < 1)
      return null;
    return Arrays.copyOf(b, len);
  }

  private static void saveMessage(byte[] msg)
  {
    File dir = new File(MainActivity.fOutputDir, "0010-RX-TX.MSG");
    dir.mkdirs();
    // a message that ends in the same second as the one before takes the next free second
    long time = System.currentTimeMillis();
    File file;
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
    while((file = new File(dir, format.format(new Date(time)) + "-TX.TXT")).exists())
      time += 1000;
    try
    {
      FileOutputStream out = new FileOutputStream(file);
      out.write(msg);
      out.close();
    }
    catch (IOException e)
    {
      Log.e(LOGTAG, "message save: " + e);
    }
  }
}
