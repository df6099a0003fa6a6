/*
 * Runs the main screen of a text messaging client whose modem engine runs outside this activity
 * and talks to it over local datagram sockets and a command socket. onCreate and onResume bind
 * three receive sockets and start RxInputLoop. RxInputLoop is a background thread that polls those
 * sockets, copies status packets into shared byte arrays and waterfall rows into a shared pixel
 * buffer, and posts onRxState, onTxState, onAfcState, onWfUpdated, onMessageSaved or onExitCmd to
 * the UI thread through myHandler. Outgoing text is written as files into the to-send folder, and
 * buttons send ASCII commands through NativeLib to REMOTE_SOCKET1. onPause, onStop and onDestroy
 * stop the thread and close the sockets, and a permission gap or failed signature check leads to
 * onNeedRestart, which stops the service and finishes.
 */
package com.zaltavex.fskchat;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends Activity implements DeleteFolderAlertDialogFragment.OnKeyListener, ListAlertDialogFragment.OnItemClickListener {

    public static String LOGTAG                             = "fskchatMainActivity";
    /**
     * Set from BuildConfig.APPLICATION_ID in doInit; every socket name below is built from it, so
     * all of them stay null until doInit has run.
     */
    public static String PACKAGE_ID;

    /**
     * Set when permissions are missing; the next onResume sees it and finishes the activity
     * through onNeedRestart instead of starting the receive loop.
     */
    public static boolean NeedRebootNow = false;
    /**
     * Socket names built in doInit. The plain names are bound here as datagram receivers, the
     * '@'-prefixed variants are the strings handed to NativeLib, and REMOTE_SOCKET1 is the target
     * of every command string.
     */
    public static String DATA_SOCKET;
    public static String DATA_TX_SOCKET;
    public static String RX_INFO_SOCKET;
    public static String RX_INFO_SOCKET1;
    public static String RX_WF_SOCKET;
    public static String GPS_IN_SOCKET;
    public static String GPS_IN_SOCKET1;
    public static String REMOTE_SOCKET1;

    /**
     * Command strings sent as ASCIIZ datagrams to REMOTE_SOCKET1; the play-voice one ends in '='
     * so a value can be appended to it.
     */
    public static final String REMOTE_SOCKET_EXIT_CMD      = "com.zaltavex.fskchat.cmd.exit";
    public static final String REMOTE_SOCKET_TUNE_RX_CMD   = "com.zaltavex.fskchat.cmd.tune.rx";
    public static final String REMOTE_SOCKET_ABORT_TX_CMD  = "com.zaltavex.fskchat.cmd.txabort";
    public static final String REMOTE_SOCKET_BEACON_NOW_CMD    = "com.zaltavex.fskchat.cmd.beacon.now";
    public static final String REMOTE_SOCKET_PLAY_VOICE_CMD    = "com.zaltavex.fskchat.cmd.play.voice=";

    /**
     * Created in doInit: fOutputDir holds the message folders listed on screen, fWorkDir is the
     * app's internal files dir, and fToSendDir receives files written by SaveFileToSend. While
     * fOutputDir is null, readSDCard returns an empty list and getMsgDirCount returns 0.
     */
    public static File fOutputDir = null;
    public static File fWorkDir   = null;
    public static File fToSendDir = null;


    /**
     * Assigned in doInit; spSettings holds UI preferences and the gate counter, spSettingsExt
     * holds the modem settings read in onCreate and written by onWfUpdated. GetGateMessNumber
     * falls back to 301 while spSettings is still null.
     */
    private static SharedPreferences spSettings = null;
    private static SharedPreferences spSettingsExt = null;
    public static final       String    HFP_PREFERENCES        = "hfp_ext_set";
    public static final       String    APP_PREFERENCES = "hfp_settings";
    public static final       String    APP_PREFERENCES_KEEP_SCREEN = "keep_screen";
    public static final       String    APP_PREFERENCES_AVOLUME = "a_volume";
    public static final       String    INIT_PREFERENCES = "init_ext_set";

    public static final String APP_PREFERENCES_TOSTR = "tostr";
    public static final String APP_PREFERENCES_MSGSTR = "msgstr";

    public static String[] strMessages = {" ", " "};

    public static boolean needAccountChooser = true;

    public static boolean devIdExists = false;

    public static int hfpSpeed    = 2;   // values:  0=75, 1=150, 2=300, 3=600, 4=1200, 5=2400, 6=4800
    public static int hfpFec      = 1;   // values:  0=No, 1=Yes
    public static int hfpRxFreq   = 2100;   // values:  0..3000 (300...30000) - Hz
    public static int hfpTxFreq   = 2100;   // values:  0..3000 (300...30000) - Hz
    public static int hfpShift     = 2;   // values:  0=170, 1=425, 2=850 Hz (default), 3=1700, 4=200, 5=122, 6=240 Hz
    /**
     * Last known waterfall view width in pixels; onWfUpdated compares it with the real view width
     * and persists any change to wf_width.
     */
    public static int hfpWfWidth   = 432;

    /**
     * Lamp states passed to SetTxLamps, which shows the gray image only for RX_LAMP_GRAY and the
     * red image for every other value.
     */
    public static final int RX_LAMP_GRAY     = 0x00;
    public static final int RX_LAMP_BUSY     = 0x01;
    public static final int RX_LAMP_YELLOW   = 0x02;
    public static final int RX_LAMP_GREEN    = 0x03;
    public static final int RX_LAMP_RED      = 0x04;
    public static final int RX_LAMP_GREEN_AT_GRAY = 0x05;

    public static final byte  RX_FLAG_HEADER_MSG    = 0x01;
    public static final byte  RX_FLAG_HEADER_BEACON = 0x02;
    public static final byte  RX_FLAG_HEADER_ACK    = 0x03;
    public static final byte  RX_FLAG_BODY_BEACON   = 0x04;
    public static final byte  RX_FLAG_BODY_MSG_GOOD = 0x05;
    public static final byte  RX_FLAG_BODY_MSG_BAD  = 0x06;

    /**
     * Palette size matches the 0..255 range of one unsigned byte, so iPalette[b & 0xff] is always
     * in range.
     */
    public static final int WATER_FALL_PALETTE_LEN = 256;
    private        int[]          iPalette          = null;
    /**
     * 2048 x 100 ARGB values shared by RxInputLoop, which writes rows, and onWfUpdated, which
     * copies them into the bitmap; both lock on this array, so WaterFallPaletteInit must allocate
     * it before the loop starts.
     */
    private        int[]          waterFallPixels   = null;

    /**
     * AskLoopFlag asks RxInputLoop to keep running; LoopRunningFlag is raised by the thread itself
     * while run() is active. Both are volatile because the UI thread and the loop thread read and
     * write them.
     */
    private volatile boolean      AskLoopFlag       = false;
    private volatile boolean      LoopRunningFlag   = false;

    private ImageView      ivWaterFall        = null;
    private ImageView      ivTxLamps          = null;
    private ImageView      ivSyncLamps        = null;
    private ImageView      ivTxFreqSet        = null;
    private ImageView      ivTxFreqReset      = null;
    private ImageView      ivRxFreqReset      = null;
    private ImageView      ivAfcFreqNarrow    = null;
    private ImageView      ivAfcFreqWide      = null;

    private TextView       tvRxFreqCurr;
    private TextView       tvTxFreqCurr;
    private TextView       tvAfcFreqNarrow;
    private TextView       tvAfcFreqWide;

    /**
     * Last displayed frequencies in 0.1 Hz units, decoded from RxState. onRxState rewrites a label
     * only when its value changes, and the click handlers send these values as commands. onResume
     * zeroes them so the first status packet refreshes every label.
     */
    private int            iDcHzTxFreqCurr    = 0;
    private int            iDcHzRxFreqCurr    = 0;
    private int            iDcHzAfcFreqNarrow = 0;
    private int            iDcHzAfcFreqWide   = 0;
    /**
     * Debounce for the five frequency icons: a click lights its icon, records iconTimer and blocks
     * further clicks until onRxState sees more than 300 ms elapsed, so the release depends on Rx
     * status packets arriving.
     */
    private boolean        iconPressed        = false;
    private long           iconTimer          = 0;

    /**
     * Bitmap reused between waterfall frames; onWfUpdated recreates it only when the view size
     * differs from waterFallWidth and waterFallHeight, and the initial -1 values force creation on
     * the first frame.
     */
    private Bitmap         imBitmap           = null;
    private int            waterFallWidth     = -1;
    private int            waterFallHeight    = -1;

    /**
     * Copies of the latest status datagrams, written by RxInputLoop and read on the UI thread.
     * Only the bytes actually received are overwritten, so a shorter packet leaves bytes from
     * earlier packets in place.
     */
    private byte[]         RxState              = new byte[256];
    private byte[]         TxState              = new byte[256];
    private byte[]         AfcState             = new byte[8];
    private EditText       etRxWindow;
    private EditText       etTxWindow;
    private EditText       etTxProgress;
    /**
     * Last state drawn for each indicator; -1 means nothing has been drawn yet, so the first real
     * value always updates the view.
     */
    private int LampState   = - 1;
    private int TxLampState = - 1;
    private int DcdState    = - 1;
    private int soundVol    = - 1;

    /**
     * Number of .MSG folders found by the last readSDCard; RefreshFileList compares it with a
     * fresh count to choose between a plain refresh and a full rebuild.
     */
    private int msgDirCounter = 0;
    private ListAdapter adapter = null;
    private boolean FileListEnabled = true;

    /**
     * Created on the UI thread, so runnables posted by RxInputLoop run there and may touch views.
     */
    final Handler myHandler = new Handler();

    /**
     * Datagram sockets bound in onCreate or onResume and closed in onPause, onStop or onDestroy; a
     * bind failure leaves the field null, and RxInputLoop then skips that socket.
     */
    LocalSocket ls_data = null;
    LocalSocket ls_info = null;

    LocalSocket ls_wf = null;

    ListView mList = null;

    private RxInputLoop RxLoop = null;

    /**
     * Returns the next gate message number in 301..999 and persists it. The stored value defaults
     * to 300, so the first call yields 301; after 999 the increment gives 1000, which is out of
     * range and wraps back to 301.
     */
    public static int GetGateMessNumber() {
        int iRet = 301;
        if ( spSettings == null ) {
            return iRet;
        }
        iRet = spSettings.getInt("gate_mess_number", 300);
        iRet++;
        if ( (iRet < 301) || (iRet > 999)  ) iRet = 301;
        SharedPreferences.Editor ed = spSettings.edit();
        ed.putInt("gate_mess_number", iRet);
        ed.commit();
        return iRet;
    }


    /**
     * Deletes a file and swallows any exception; the boolean result of delete is discarded, so
     * callers cannot tell whether the file went away.
     */
    public static void deleteFile (File file) {
        try {
            file.delete();
        } catch ( Exception ignored ) {
        }
    }

    /**
     * Fills in every static path and socket name, so it must run before any socket, settings or
     * file helper is used; onCreate calls it first. It creates a folder under the public Documents
     * directory with a 0010-RX-TX.MSG folder inside, plus the internal to_send folder, and records
     * the three paths in the INIT_PREFERENCES file.
     */
    public static void doInit( Context ctx ) {
        PACKAGE_ID = BuildConfig.APPLICATION_ID;
        DATA_SOCKET = PACKAGE_ID + ".rx.data";
        RX_INFO_SOCKET = PACKAGE_ID + ".rx.info";
        RX_INFO_SOCKET1 = "@" + RX_INFO_SOCKET;
        DATA_TX_SOCKET = PACKAGE_ID + ".tx.data";

        RX_WF_SOCKET = PACKAGE_ID + ".rx.wf";
        GPS_IN_SOCKET = PACKAGE_ID + ".gps.in";
        GPS_IN_SOCKET1 = "@" + GPS_IN_SOCKET;

        REMOTE_SOCKET1 = "@" + PACKAGE_ID + ".rx.in";

        spSettings = ctx.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        spSettingsExt = ctx.getSharedPreferences(HFP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences pref            = null;
        SharedPreferences.Editor ed;
        pref = ctx.getSharedPreferences(INIT_PREFERENCES, Context.MODE_PRIVATE);
        ed = pref.edit();
        File fDoc = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        ed.putString("extpath", fDoc.getAbsolutePath());
        fOutputDir = new File(fDoc, "FSKchat");
        fOutputDir.mkdirs();
        File ff = new File(fOutputDir, "0010-RX-TX.MSG");
        ff.mkdirs();
        Log.i(LOGTAG, "output folder: " + fOutputDir.getAbsolutePath());
        ed.putString("outpath", fOutputDir.getAbsolutePath());
        fWorkDir = ctx.getApplicationContext().getFilesDir();
        fWorkDir.mkdirs();
        ed.putString("intpath", fWorkDir.getAbsolutePath());
        fToSendDir = new File(fWorkDir, "to_send");
        fToSendDir.mkdirs();
        Log.i(LOGTAG, "to send folder: " + fToSendDir.toString());
        ed.commit();
        // devIdExists becomes true only when ANDROID_ID is longer than five characters; a null
        // result or an exception leaves the one-character placeholder, which counts as absent.
        String sAndroidId = "x";
        try {
            sAndroidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch ( Exception ex ) {
            Log.e(LOGTAG, "ANDROID_ID exception: " + ex.toString());
        }
        if ( sAndroidId == null ) sAndroidId = "x";
        int len = sAndroidId.length();
        if ( len > 5 ) {
            devIdExists = true;
        } else {
            devIdExists = false;
        }
    }

    void printBuildValues() {
        Log.i(LOGTAG, "DEBUG:  " + BuildConfig.DEBUG);
        Log.i(LOGTAG, "APPLICATION_ID:  " + BuildConfig.APPLICATION_ID);
        Log.i(LOGTAG, "BUILD_TYPE:  " + BuildConfig.BUILD_TYPE);
        Log.i(LOGTAG, "FLAVOR:  " + BuildConfig.FLAVOR);
        Log.i(LOGTAG, "VERSION_CODE:  " + BuildConfig.VERSION_CODE);
        Log.i(LOGTAG, "VERSION_NAME:  " + BuildConfig.VERSION_NAME);
    }

    /**
     * Binds views and wires handlers. If any permission is missing, it requests them and returns
     * at once with NeedRebootNow set, leaving the views unbound; the following onResume then
     * finishes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOGTAG, "onCreate ... ");
        setContentView(R.layout.activity_main);

        doInit( this );

        NeedRebootNow = false;

        int iRet = checkAndSetPermissions();
        Log.i(LOGTAG, "checkAndSetPermissions: " + iRet);
        if ( iRet != 0 ) {
            NeedRebootNow = true;
            return;
        }

        // Only resets loop state; the thread itself is started in onResume.
        AskLoopFlag = false;
        RxLoop = null;
        LoopRunningFlag = false;

        // Must run before RxInputLoop starts, because the loop locks on waterFallPixels and writes
        // into it.
        WaterFallPaletteInit();

        ivWaterFall = findViewById(R.id.iviewWaterFall);
        ivWaterFall.setClickable(true);
        ivWaterFall.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        MainActivity.this.openOptionsMenu();
                        return true;
                    }
                }
        );

        Display display = getWindowManager().getDefaultDisplay();
        //noinspection deprecation
        int width = display.getWidth();
        Log.i(LOGTAG, "Display width: " + width);

        tvTxFreqCurr    = findViewById(R.id.tvTxFreqCurr);
        tvTxFreqCurr.setSingleLine();
        tvRxFreqCurr    = findViewById(R.id.tvRxFreqCurr);
        tvRxFreqCurr.setSingleLine();
        tvAfcFreqNarrow = findViewById(R.id.tvAfcFreqNarrow);
        tvAfcFreqNarrow.setSingleLine();
        tvAfcFreqWide   = findViewById(R.id.tvAfcFreqWide);
        tvAfcFreqWide.setSingleLine();


        ivTxLamps   = findViewById(R.id.iviewTxLamps);
        ivSyncLamps = findViewById(R.id.iviewSync);

        ivTxFreqSet = findViewById(R.id.ivTxFreqSet);
        // Copies the current RX frequency to TX. iDcHzRxFreqCurr is in 0.1 Hz, so a displayed
        // RX:1537.0 sends txfreq=15370; before the first Rx status packet after onResume the value
        // sent is 0.
        ivTxFreqSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!iconPressed) {
                    ivTxFreqSet.setImageResource(R.drawable.icon_v_light);
                    iconTimer = System.currentTimeMillis();
                    iconPressed = true;
                    String st1="com.zaltavex.fskchat.cmd.txfreq=" + iDcHzRxFreqCurr;
                    NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, st1);
                }
            }
        });
        ivTxFreqReset = findViewById(R.id.ivTxFreqReset);
        ivTxFreqReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!iconPressed) {
                    ivTxFreqReset.setImageResource(R.drawable.icon_x_light);
                    iconTimer = System.currentTimeMillis();
                    iconPressed = true;
                    // Restores TX to the stored setting. (500 + 100 * i_txfreq) * 10 gives 0.1 Hz
                    // units, so the default 12 gives (500 + 1200) * 10 = 17000, that is 1700.0 Hz.
                    int i1 = 500;
                    int i100 = spSettingsExt.getInt("i_txfreq", 12);
                    int iHz = (i1 + 100 * i100) * 10;
                    String st1="com.zaltavex.fskchat.cmd.txfreq=" + iHz;
                    NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, st1);
                }
            }
        });
        ivRxFreqReset = findViewById(R.id.ivRxFreqReset);
        ivRxFreqReset.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  if(!iconPressed) {
                      ivRxFreqReset.setImageResource(R.drawable.icon_x_light);
                      iconTimer = System.currentTimeMillis();
                      iconPressed = true;
                      // Rebuilds the stored RX frequency from its three digit settings above a 400
                      // Hz base, times 10 for 0.1 Hz units. Hundreds 11, tens 3 and ones 7 give
                      // (400 + 30 + 7 + 1100) * 10 = 15370, the reverse of the split done in
                      // onAfcState.
                      int i1 = 400;
                      int i100 = spSettingsExt.getInt("i_rxfreq100", 13);
                      int i10 = spSettingsExt.getInt("i_rxfreq10", 0);
                      int i1h = spSettingsExt.getInt("i_rxfreq1", 0);
                      int iHz = (i1 + i10 * 10 + i1h + i100 * 100) * 10;
                      String st1="com.zaltavex.fskchat.cmd.rxfreq=" + iHz;
                      NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, st1);
                  }
              }
          });
        ivAfcFreqNarrow = findViewById(R.id.ivAfcFreqNarrow);
        ivAfcFreqNarrow.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  if(!iconPressed) {
                      ivAfcFreqNarrow.setImageResource(R.drawable.icon_v_light);
                      iconTimer = System.currentTimeMillis();
                      iconPressed = true;
                      // Sends the narrow AFC estimate from the last Rx status as the new RX
                      // frequency, in the same 0.1 Hz units.
                      String st1="com.zaltavex.fskchat.cmd.rxfreq=" + iDcHzAfcFreqNarrow;
                      NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, st1);
                  }
              }
          });
        ivAfcFreqWide = findViewById(R.id.ivAfcFreqWide);
        ivAfcFreqWide.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  if(!iconPressed) {
                      ivAfcFreqWide.setImageResource(R.drawable.icon_v_light);
                      iconTimer = System.currentTimeMillis();
                      iconPressed = true;
                      // Same as the narrow case, but sends the wide AFC estimate.
                      String st1="com.zaltavex.fskchat.cmd.rxfreq=" + iDcHzAfcFreqWide;
                      NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, st1);
                  }
              }
          });

        etTxProgress    = findViewById(R.id.etTxProgress);
        etRxWindow    = findViewById(R.id.etRxWindow);
        etTxWindow    = findViewById(R.id.etTxWindow);
        // The progress field and RX window are display-only: TYPE_NULL and the non-clickable
        // settings keep the keyboard away, while the TX window keeps normal multi-line text input.
        etTxProgress.setClickable(false);
        etTxProgress.setInputType(InputType.TYPE_NULL);
        etTxProgress.setSingleLine();
        etRxWindow.setClickable(false);
        etRxWindow.setFocusable(false);
        etRxWindow.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
        etTxWindow.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);

        // keep the screen on if configured
        int iKeepScreen = spSettings.getInt(APP_PREFERENCES_KEEP_SCREEN, 0);
        if ( iKeepScreen != 0 ) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Read with defaults and, while the background service is not running, written straight
        // back, so every key is stored with at least its default value.
        int iSpeed        = spSettingsExt.getInt("i_speed", 4);
        int iTxFreq       = spSettingsExt.getInt("i_txfreq", 12);
        int iRxFreq100    = spSettingsExt.getInt("i_rxfreq100", 13);
        int iRxFreq10     = spSettingsExt.getInt("i_rxfreq10", 0);
        int iRxFreq1      = spSettingsExt.getInt("i_rxfreq1", 0);

        int iChCounter    = spSettingsExt.getInt("ch_counter", 1);
        int iWfWidth      = spSettingsExt.getInt("wf_width", 432);
        int iBeaTimeout   = spSettingsExt.getInt("bea_timeout", 30);

        // May raise GpsService.needReboot; RxInputLoop checks that flag and turns it into
        // onNeedRestart on the UI thread.
        checkAppSignature( this );

        if ( ! GpsService.isRunning ) {
            SharedPreferences.Editor edit = spSettingsExt.edit();
            edit.putInt("i_speed", iSpeed);
            edit.putInt("i_txfreq", iTxFreq);
            edit.putInt("i_rxfreq100", iRxFreq100);
            edit.putInt("i_rxfreq10", iRxFreq10);
            edit.putInt("i_rxfreq1", iRxFreq1);
            edit.putInt("wf_width", iWfWidth);
            edit.putInt("bea_timeout", iBeaTimeout);
            edit.putInt("ch_counter", iChCounter);
            edit.commit();
        }
        // Seeds the remembered width so that onWfUpdated persists only a width that really
        // changed.
        hfpWfWidth    = iWfWidth;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            String title = "FSK Chat NG" + version;
            getActionBar().setTitle( title );
        } catch ( PackageManager.NameNotFoundException ignore ) {
        }

        // Binds the three receive sockets now; onResume binds again only those still null, and any
        // failure leaves the field null.
        if ( ls_data == null ) {
            try {
                ls_data = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress lsa = new LocalSocketAddress(DATA_SOCKET);
                ls_data.bind(lsa);
            } catch (IOException e) {
                ls_data = null;
            } catch (Exception iox) {
                ls_data = null;
            } catch (Throwable th) {
                ls_data = null;
            }
        }
        if ( ls_info == null ) {
            try {
                ls_info = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress lsa = new LocalSocketAddress(RX_INFO_SOCKET);
                ls_info.bind(lsa);
            } catch (IOException e) {
                ls_info = null;
            } catch (Exception iox) {
                ls_info = null;
            } catch (Throwable th) {
                ls_info = null;
            }
        }
        if ( ls_wf == null ) {
            try {
                ls_wf = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress lsa = new LocalSocketAddress(RX_WF_SOCKET);
                ls_wf.bind(lsa);
            } catch (IOException e) {
                ls_wf = null;
            } catch (Exception iox) {
                ls_wf = null;
            } catch (Throwable th) {
                ls_wf = null;
            }
        }

        // Send encodes the TX window text as WINDOWS-1251 into a new to-send file and clears the
        // window; empty text writes nothing. onRxState disables this button while the noise byte
        // exceeds 4.
        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        String str = etTxWindow.getText().toString();
                        etTxWindow.setText("");
                        SaveFileToSend( str, "WINDOWS-1251" );
                    }
                }
        );
        sendButton.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        MainActivity.this.openOptionsMenu();
                        return true;
                    }
                }
        );
    } // onCreate


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Dispatches menu items. Some open other activities or links taken from string resources,
     * abort and beacon send a command to REMOTE_SOCKET1, exit stops the service and finishes, and
     * help copies the bundled HTML to a file and opens it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(LOGTAG, "onOptionsItemSelected ...");
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_unlock) {
            Intent intent = new Intent(getBaseContext(), RegActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_send_text_file) {
            doSendTextFromFile();
            return true;
        }
        if (id == R.id.action_beacon_settings) {
            Intent intent = new Intent(getBaseContext(), BeaconSettingsActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_abort_tx) {
            NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_ABORT_TX_CMD);
            return true;
        }
        if (id == R.id.action_send_beacon) {
            NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_BEACON_NOW_CMD);
            return true;
        }
        if (id == R.id.action_about) {
            String urlAbout = getString( R.string.url_about );
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlAbout)));
            return true;
        }
        if (id == R.id.action_buy) {
            String urlBuy = getString( R.string.url_buy );
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlBuy)));
            return true;
        }
        if (id == R.id.action_contact_us) {
            String urlContact = getString( R.string.url_contact );
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlContact)));
            return true;
        }
        // doStopService can block for about five seconds while it waits for the service, and the
        // extra 100 ms pause comes before finish.
        if (id == R.id.action_exit) {
            doStopService();
            Sleep(100);
            finish();
            return true;
        }
        if (id == R.id.action_help) {
            StringBuffer fileName = new StringBuffer();
            int ret;
            String cname;
            // Copies the help asset named in resources to help.html under the external files dir;
            // fileName receives the full path, and a non-zero result skips opening.
            ret = CopyFromAssetToLocal( getString( R.string.help_file_name ).trim(), "help.html", fileName );
            if ( ret == 0 ) {
                try {
                    File file = new File(fileName.toString());
                    // Above Android M the file is shared through FileProvider with authority
                    // PACKAGE_ID + ".provider" and a read grant, while older versions use a plain
                    // file Uri. In both cases nothing starts if no app can view HTML.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        String pkg = PACKAGE_ID;
                        Uri fileUri = FileProvider.getUriForFile(
                                getApplicationContext(), pkg + ".provider", file);
                        Intent target = new Intent(Intent.ACTION_VIEW);
                        target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        target.setDataAndType(fileUri, "text/html");
                        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (target.resolveActivity( getPackageManager() ) != null) {
                            startActivity(target);
                        }
                    } else {
                        Uri uri = Uri.fromFile( file );
                        cname = uri.toString();
                        Log.i(LOGTAG, "URI: [" + cname + "]");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType( uri, "text/html" );
                        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                        if (intent.resolveActivity( getPackageManager() ) != null) {
                            startActivity(intent);
                        }
                    }
                } catch ( Throwable th ) {
                    Log.i(LOGTAG, "THROW: " + th.toString() );
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the loop to stop and waits at most one second for it before closing the sockets, so the
     * loop normally exits before its sockets disappear. onStop and onDestroy repeat the same
     * steps, and their close steps are skipped once the fields are null.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(LOGTAG, "onPause ...");
        AskLoopFlag = false;
        if ( LoopRunningFlag ) {
            if ( RxLoop != null ) {
                try {
                    RxLoop.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if ( ls_data != null ) {
            try {
                ls_data.close();
            } catch ( Exception ignored ) {
            }
            ls_data = null;
        }
        if ( ls_info != null ) {
            try {
                ls_info.close();
            } catch ( Exception ignored ) {
            }
            ls_info = null;
        }
        if ( ls_wf != null ) {
            try {
                ls_wf.close();
            } catch ( Exception ignored ) {
            }
            ls_wf = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOGTAG, "onStop ...");
        AskLoopFlag = false;
        if ( LoopRunningFlag ) {
            if ( RxLoop != null ) {
                try {
                    RxLoop.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if ( ls_data != null ) {
            try {
                ls_data.close();
            } catch ( Exception ignored ) {
            }
            ls_data = null;
        }
        if ( ls_info != null ) {
            try {
                ls_info.close();
            } catch ( Exception ignored ) {
            }
            ls_info = null;
        }
        if ( ls_wf != null ) {
            try {
                ls_wf.close();
            } catch ( Exception ignored ) {
            }
            ls_wf = null;
        }
    }

    /**
     * Runs on every return to the foreground. It finishes if a restart is pending, rechecks
     * permissions, rebinds sockets, rebuilds the message list, starts RxInputLoop if none is
     * running and starts the background service.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOGTAG, "onResume ...");
        if ( NeedRebootNow ) {
            if ( ! isFinishing() ) {
                onNeedRestart();
            }
            return;
        }
        int iRet = checkAndSetPermissions();
        Log.i(LOGTAG, "checkAndSetPermissions: " + iRet);
        if ( iRet != 0 ) {
            NeedRebootNow = true;
            return;
        }

        // Zeroing forces onRxState to redraw all four frequency labels when the first status
        // packet arrives.
        iDcHzTxFreqCurr = 0;
        iDcHzRxFreqCurr = 0;
        iDcHzAfcFreqNarrow = 0;
        iDcHzAfcFreqWide = 0;

        // The stored volume is on a 0..15 scale with default 10; setVolume rescales it to the
        // device range.
        int a_volume = spSettings.getInt(APP_PREFERENCES_AVOLUME, 10);
        setVolume( a_volume );

        if ( ls_data == null ) {
            try {
                ls_data = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress lsa = new LocalSocketAddress(DATA_SOCKET);
                ls_data.bind(lsa);
            } catch (IOException e) {
                ls_data = null;
            } catch (Exception iox) {
                ls_data = null;
            } catch (Throwable th) {
                ls_data = null;
            }
        }
        if ( ls_info == null ) {
            try {
                ls_info = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress lsa = new LocalSocketAddress(RX_INFO_SOCKET);
                ls_info.bind(lsa);
            } catch (IOException e) {
                ls_info = null;
            } catch (Exception iox) {
                ls_info = null;
            } catch (Throwable th) {
                ls_info = null;
            }
        }
        if ( ls_wf == null ) {
            try {
                ls_wf = new LocalSocket(LocalSocket.SOCKET_DGRAM);
                LocalSocketAddress lsa = new LocalSocketAddress(RX_WF_SOCKET);
                ls_wf.bind(lsa);
            } catch (IOException e) {
                ls_wf = null;
            } catch (Exception iox) {
                ls_wf = null;
            } catch (Throwable th) {
                ls_wf = null;
            }
        }

        ReBuildList();

        // Starts a fresh thread only when none is running, then waits up to ten 100 ms steps for
        // it to raise LoopRunningFlag; if the flag never rises, the wait simply ends.
        if ( ! LoopRunningFlag ) {
            Log.i(LOGTAG, "Starting new thread ...");
            RxLoop = new RxInputLoop();
            AskLoopFlag = true;
            RxLoop.start();
            int i = 0;
            while ( i < 10 ) {
                Log.i(LOGTAG, "Wait LoopRunningFlag firing ...");
                if ( LoopRunningFlag ) break;
                Sleep(100);
                i++;
            }
        }
        // From Android O the service is started with startForegroundService; older versions use
        // startService.
        if ( ! GpsService.isRunning ) {
            Intent intent = new Intent(getBaseContext(), GpsService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService( intent );
            } else {
                startService( intent );
            }
        }

        // Runs the same list refresh used when the info socket reports a saved message.
        onMessageSaved();
    }

    /**
     * Returns a bitmask of missing permissions: 1 read storage, 2 write storage, 4 record audio, 8
     * modify audio, 0x100 wake lock, 0x800 internet, and 0x200 foreground service from Android P;
     * 0 means all are granted. Any non-zero mask triggers one request for the whole fixed list,
     * and both callers treat a non-zero return as needing a restart.
     */
    private int checkAndSetPermissions() {
        int iPermNeedSet = 0;
        int iRet;
        iRet = ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE );
        if ( iRet != PackageManager.PERMISSION_GRANTED ) {
            iPermNeedSet |= 1;
        }
        iRet = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        if ( iRet != PackageManager.PERMISSION_GRANTED ) {
            iPermNeedSet |= 2;
        }
        iRet = ContextCompat.checkSelfPermission( this, Manifest.permission.RECORD_AUDIO );
        if ( iRet != PackageManager.PERMISSION_GRANTED ) {
            iPermNeedSet |= 4;
        }
        iRet = ContextCompat.checkSelfPermission( this, Manifest.permission.MODIFY_AUDIO_SETTINGS );
        if ( iRet != PackageManager.PERMISSION_GRANTED ) {
            iPermNeedSet |= 8;
        }
        iRet = ContextCompat.checkSelfPermission( this, Manifest.permission.WAKE_LOCK );
        if ( iRet != PackageManager.PERMISSION_GRANTED ) {
            iPermNeedSet |= 0x100;
        }
        iRet = ContextCompat.checkSelfPermission( this, Manifest.permission.INTERNET );
        if ( iRet != PackageManager.PERMISSION_GRANTED ) {
            iPermNeedSet |= 0x800;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            iRet = ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE);
            if (iRet != PackageManager.PERMISSION_GRANTED) {
                iPermNeedSet |= 0x200;
            }
        }

        if ( iPermNeedSet == 0 ) {
            return 0;
        }
        ActivityCompat.requestPermissions(
                this,
                new String[]{ Manifest.permission.RECORD_AUDIO,
                              Manifest.permission.READ_EXTERNAL_STORAGE,
                              Manifest.permission.WRITE_EXTERNAL_STORAGE,
                              Manifest.permission.MODIFY_AUDIO_SETTINGS,
                              Manifest.permission.SYSTEM_ALERT_WINDOW,
                              Manifest.permission.WAKE_LOCK,
                              Manifest.permission.INTERNET,
                              Manifest.permission.FOREGROUND_SERVICE
                        },
                1317108553);
        return iPermNeedSet;
    }

    /**
     * Lists only the directories directly under fOutputDir whose names end in .MSG, sorted by
     * pathname so numeric prefixes appear in order, and wraps each in a FileItem. msgDirCounter is
     * reset to 0 first and stays 0 when the directory is missing or cannot be listed.
     */
    private ArrayList<Item> readSDCard() {
        ArrayList<Item> items = new ArrayList<Item>();
        msgDirCounter = 0;
        if ( fOutputDir == null ) return items;
        File[] files = fOutputDir.listFiles(
                new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        if ( pathname.isDirectory() ) {
                            String name = pathname.getName();
                            return name.endsWith(".MSG");
                        }
                        return false;
                    }
                }
        );
        if ( files == null ) return items;
        msgDirCounter = files.length;
        Arrays.sort(files);
        for ( File f : files ) {
            items.add(new FileItem(f));
        }
        return items;
    }

    /**
     * Uses the same filter as readSDCard but only counts, so RefreshFileList can detect added or
     * removed folders without rebuilding.
     */
    private int getMsgDirCount() {
        if ( fOutputDir == null ) return 0;
        File[] files = fOutputDir.listFiles(
                new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        if ( pathname.isDirectory() ) {
                            String name = pathname.getName();
                            return name.endsWith(".MSG");
                        }
                        return false;
                    }
                }
        );
        if ( files == null ) return 0;
        return files.length;
    }

    /**
     * Items shown in mList, replaced on every ReBuildList.
     */
    ArrayList<Item> items;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(LOGTAG, "onDestroy ...");
        AskLoopFlag = false;
        if ( LoopRunningFlag ) {
            if ( RxLoop != null ) {
                try {
                    RxLoop.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if ( ls_data != null ) {
            try {
                ls_data.close();
            } catch ( Exception ignored ) {
            }
            ls_data = null;
        }
        if ( ls_info != null ) {
            try {
                ls_info.close();
            } catch ( Exception ignored ) {
            }
            ls_info = null;
        }
        if ( ls_wf != null ) {
            try {
                ls_wf.close();
            } catch ( Exception ignored ) {
            }
            ls_wf = null;
        }
    }

    /**
     * Handles the delete-folder confirmation, and only key 1 with operation delete_folder acts.
     * Index is the list position as a string; after deleting and refreshing, the list scrolls back
     * near it when more than three items remain, clamped to the last one, so position 9 with 6
     * items scrolls to 5. An unparsable Index still deletes but skips the scroll.
     */
    @Override
    public void OnDfDialogKeyPressed(int keyNumber, File currentFile, String operationCode, String Index, String OtherData) {
        if ( !FileListEnabled ) {
            return;
        }
        if ( keyNumber != 1 ) {
            return;
        }
        if ( operationCode == null ) {
            return;
        }
        if ( operationCode.equals("delete_folder") ) {
            int idx = -1;
            try {
                idx = Integer.decode( Index );
            } catch ( Exception ignored ) {
            }
            DeleteFolder( currentFile );
            RefreshFileList( );
            if ( idx >= 0 ) {
                int c = adapter.getCount();
                if ( c > 3 ) {
                    if ( idx > ( c - 1 ) ) idx = c - 1;
                    if ( mList != null ) {
                        mList.smoothScrollToPosition(idx);
                    }
                }
            }
        }
    }

    /**
     * Deletes only the readable regular files inside the folder; subfolders and the folder itself
     * are kept. A null, missing or non-directory argument does nothing.
     */
    public static void DeleteFolder(File whatFolder) {

        if ( whatFolder == null ) return;
        if ( ! whatFolder.exists() ) return;
        if ( ! whatFolder.isDirectory() ) return;

        File[] files = whatFolder.listFiles(
                new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        if ( pathname.isDirectory() ) {
                            return false;
                        }
                        if ( pathname.canRead() ) return true;
                        return false;
                    }
                }
        );

        if ( files == null ) return;
        for ( File f : files ) {
            try {
                deleteFile(f);
            } catch ( Exception ignored ) {
            }
        }

    }

    /**
     * Defaults to WINDOWS-1251 decoding and at most 512 bytes.
     */
    public static String getTextFromFile( File fromFile ) {
        return getTextFromFile( fromFile,"WINDOWS-1251",512 );
    }
    public static String getTextFromFile( File fromFile, String codeTable ) {
        return getTextFromFile( fromFile, codeTable,512 );
    }

    /**
     * Returns at most maxLen bytes of the file decoded with codeTable, taken from a single read
     * call, so the result may be shorter than the file. Directories, unreadable files, open or
     * read failures and empty files give an empty string, and an unknown charset gives the
     * question-mark placeholder.
     */
    public static String getTextFromFile( File fromFile, String codeTable, int maxLen ) {
        if ( fromFile.isDirectory() ) return "";
        if (!fromFile.canRead()) return "";
        FileInputStream in = null;
        try {
            in = new FileInputStream( fromFile );
        } catch ( Exception ignored ) {
        }
        if ( in == null ) return "";
        byte[] buf = new byte[maxLen];
        int len;
        try {
            len = in.read(buf);
            in.close();
        } catch ( Exception ignored ) {
            len = 0;
        }
        if ( len < 1 ) return "";
        String str = "????????";
        try {
            str = new String(buf, 0, len, codeTable );
        } catch ( Exception ignored ) {
        }
        return str;
    }

    /**
     * Fills buf with one read and returns the byte count, or a negative code: -5 missing, -1
     * directory, -2 unreadable, -3 open failed, -4 read failed. An empty file also yields -1 from
     * the read itself, so callers treat any value below 1 as nothing to send.
     */
    public static int getDataFromFile( File fromFile, byte[] buf ) {
        if ( ! fromFile.exists() ) {
            return -5;
        }
        if ( fromFile.isDirectory() ) return -1;

        if (!fromFile.canRead()) return -2;
        FileInputStream in = null;
        try {
            in = new FileInputStream( fromFile );
        } catch ( Exception ignored ) {
        }
        if ( in == null ) return -3;
        int len;
        try {
            len = in.read(buf);
            in.close();
        } catch ( Exception ignored ) {
            len = -4;
        }
        return len;
    }

    /**
     * Scales a 0..15 level to the music stream's real maximum with integer division, so level 10
     * on a device with maximum 25 gives 10 * 25 / 15 = 16, and sets it without UI flags. It also
     * routes the hardware volume keys to the music stream while this activity is shown.
     */
    public void setVolume( int volume ) {
        AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        MainActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        int maxVolume = aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i( LOGTAG, "Max audio volume: " + maxVolume );
        if ( maxVolume != 15 ) {
            volume = volume * maxVolume / 15;
        }
        aManager.setStreamVolume( AudioManager.STREAM_MUSIC, volume, 0 );
        int currVolume = aManager.getStreamVolume( AudioManager.STREAM_MUSIC );
        Log.i( LOGTAG, "New volume: " + currVolume );
    }

    /**
     * Draws the shared pixel buffer into the waterfall view on the UI thread, and returns early
     * until the view has been laid out.
     */
    public void onWfUpdated( ) {
        final int w = ivWaterFall.getWidth();
        final int h = ivWaterFall.getHeight();
        if ( ( w < 1 ) || ( h < 1 ) ) {
            return;
        }
        // A width change is saved to wf_width, and then, after a 100 ms pause on the UI thread,
        // ch_counter is incremented, with 10000 wrapping back to 1.
        if ( hfpWfWidth != w ) {
            hfpWfWidth = w;
            SharedPreferences.Editor edit = spSettingsExt.edit();
            edit.putInt( "wf_width", hfpWfWidth );
            edit.apply();
            Sleep(100);
            int iChCounter    = spSettingsExt.getInt("ch_counter", 1);
            iChCounter++;
            if ( iChCounter > 10000 ) iChCounter = 1;
            edit = spSettingsExt.edit();
            edit.putInt( "ch_counter", iChCounter );
            edit.apply();
        }

        if ( (imBitmap == null) || (w != waterFallWidth) || (h != waterFallHeight) ) {
            waterFallWidth = w;
            waterFallHeight = h;
            imBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

        // Copies the top-left w x h region using row stride 2048 under the same lock the loop
        // holds while scrolling; an exception from setPixels is logged and the bitmap keeps its
        // previous contents.
        synchronized ( waterFallPixels ) {
            try {
                imBitmap.setPixels(waterFallPixels, 0, 2048, 0, 0, w, h);
            } catch ( Exception ex ) {
                Log.e(LOGTAG, "setPixels exeption: ", ex);
            }
        }
        ivWaterFall.setImageBitmap(imBitmap);
    }

    public void onMessageSaved( ) {
        RefreshFileList( );
    }

    /**
     * Decodes the latest Rx status packet. Byte 4 feeds SetDcdLamp, byte 9 feeds SetVolLamp, byte
     * 11 gates the send button, bytes 16..23 hold four frequencies and bytes 24..151 hold the RX
     * window text.
     */
    public void onRxState( ) {
        final int iSignal   = RxState[4] & 0xff;

        final int iVol   = RxState[9] & 0xff;

        final int iNoise = RxState[11] & 0xff;

        // Send stays disabled while the noise byte is above 4 and is re-enabled at 4 or less; the
        // isEnabled checks avoid redundant view updates.
        if ( sendButton != null ) {
            if ( iNoise > 4 ) {
                if ( sendButton.isEnabled() ) {
                    sendButton.setEnabled(false);
                }
            } else {
                if ( ! sendButton.isEnabled() ) {
                    sendButton.setEnabled(true);
                }
            }
        }

        // frequencies in 0.1 Hz units, little-endian
        int iHzTxFreqCurr = (RxState[22] & 0xff) + (RxState[23] & 0xff) * 256;
        // Example: bytes 0x02 and 0x3C at offsets 16 and 17 give 2 + 60 * 256 = 15362, displayed
        // as RX:1536.2. Two bytes cap each value at 65535, that is 6553.5 Hz.
        int iHzRxFreqCurr = (RxState[16] & 0xff) + (RxState[17] & 0xff) * 256;
        int iHzAfcFreqNarrow = (RxState[18] & 0xff) + (RxState[19] & 0xff) * 256;
        int iHzAfcFreqWide = (RxState[20] & 0xff) + (RxState[21] & 0xff) * 256;

        if( iDcHzTxFreqCurr != iHzTxFreqCurr ) {
            iDcHzTxFreqCurr = iHzTxFreqCurr;
            // A null Locale makes String.format apply no localization, so the decimal separator is
            // always a dot.
            SetTextView(tvTxFreqCurr, String.format( (java.util.Locale) null, "TX:%1$.1f", iHzTxFreqCurr * 0.1 ) );
        }
        if( iDcHzRxFreqCurr != iHzRxFreqCurr ) {
            iDcHzRxFreqCurr = iHzRxFreqCurr;
            SetTextView(tvRxFreqCurr, String.format( (java.util.Locale) null, "RX:%1$.1f", iHzRxFreqCurr * 0.1 ) );
        }
        if( iDcHzAfcFreqNarrow != iHzAfcFreqNarrow ) {
            iDcHzAfcFreqNarrow = iHzAfcFreqNarrow;
            SetTextView(tvAfcFreqNarrow, String.format((java.util.Locale) null, "%1$.1f", iHzAfcFreqNarrow * 0.1));
        }
        if( iDcHzAfcFreqWide != iHzAfcFreqWide ) {
            iDcHzAfcFreqWide = iHzAfcFreqWide;
            SetTextView(tvAfcFreqWide, String.format((java.util.Locale) null, "%1$.1f", iHzAfcFreqWide * 0.1));
        }

        SetDcdLamp( iSignal );

        SetVolLamp( iVol );
        String str = "????????";
        try {
            // Always decodes a fixed 128 bytes from offset 24, whatever the packet length, then
            // moves the cursor to the end of the text.
            str = new String(RxState, 24, 128, "WINDOWS-1251");
        } catch ( Exception ignored ) {
        }
        etRxWindow.setText(str);
        etRxWindow.setSelection(str.length());

        // Restores every frequency icon once the last click is more than 300 ms old; this is the
        // only place iconPressed is cleared.
        if( iconPressed && (System.currentTimeMillis() - iconTimer) > 300){
            iconPressed = false;
            ivTxFreqSet.setImageResource(R.drawable.icon_v);
            ivTxFreqReset.setImageResource(R.drawable.icon_x);
            ivRxFreqReset.setImageResource(R.drawable.icon_x);
            ivAfcFreqNarrow.setImageResource(R.drawable.icon_v);
            ivAfcFreqWide.setImageResource(R.drawable.icon_v);
        }

    }

    /**
     * Takes a frequency in whole Hz from AFC bytes 4..5, little-endian. Only values in 400..2699
     * are announced and stored as the RX frequency, split into hundreds, tens and ones above 400:
     * 1537 becomes 1137, so i_rxfreq100 = 11, i_rxfreq10 = 3 and i_rxfreq1 = 7, which
     * ivRxFreqReset reassembles. After a 150 ms pause ch_counter is incremented, with 10000
     * wrapping to 1.
     */
    public void onAfcState( ) {
        Log.d(LOGTAG, "onAfcState ");
        int iRxFreq = (AfcState[4] & 0xff) + (AfcState[5] & 0xff) * 256;
        if ( iRxFreq < 400 ) return;
        if ( iRxFreq > 2699 ) return;

        Toast.makeText(getApplicationContext(), getString(R.string.new_rx_freq) + ": " + iRxFreq + " Hz", Toast.LENGTH_LONG).show();
        iRxFreq -= 400;
        int i100 = iRxFreq / 100;
        int i10 = (iRxFreq - i100 * 100) / 10;
        int i1 = (iRxFreq - i100 * 100) % 10;
        SharedPreferences pref = getSharedPreferences(HFP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt("i_rxfreq100", i100);
        ed.putInt("i_rxfreq10", i10);
        ed.putInt("i_rxfreq1", i1);
        ed.commit();
        Sleep(150);
        int iChCounter    = pref.getInt("ch_counter", 1);
        iChCounter++;
        if ( iChCounter > 10000 ) iChCounter = 1;
        ed = pref.edit();
        ed.putInt("ch_counter", iChCounter);
        ed.commit();
    }

    /**
     * Shows the restart notice, stops the service and finishes. It is called from onResume when
     * NeedRebootNow is set and posted by RxInputLoop when GpsService.needReboot is raised.
     */
    public void onNeedRestart( ) {
        Log.i(LOGTAG, "onNeedRestart");
        Toast.makeText(getApplicationContext(), getString(R.string.do_reboot_for_settings), Toast.LENGTH_LONG).show();
        Sleep(300);
        doStopService();
        Sleep(100);
        finish();
    }

    /**
     * Reaction to the exit packet on the data socket; it does the same shutdown as the Exit menu
     * item.
     */
    public void onExitCmd( ) {
        doStopService();
        Sleep(100);
        finish();
    }

    /**
     * Shows gray when the value is 0 and yellow otherwise. DcdState is cleared before the size
     * check, so if the view has no size yet nothing is drawn and the next call with the same value
     * tries again.
     */
    private void SetDcdLamp( int iDcd ) {

        if ( iDcd == DcdState ) return;
        DcdState = - 1;
        final int w = ivSyncLamps.getWidth();
        final int h = ivSyncLamps.getHeight();
        if ( ( w < 1 ) || ( h < 1 ) )  {
            return;
        }

        if ( iDcd == 0 ) {
            ivSyncLamps.setImageResource(R.drawable.sync_gray);
        } else {
            ivSyncLamps.setImageResource(R.drawable.sync_yellow);
        }

        DcdState = iDcd;
    }

    /**
     * Maps the low four bits of the level through av_volumes to 0..8, so 12 gives 5, and redraws
     * only when that differs from soundVol. Level 8 swaps in the green/red drawable and level 7
     * the green/yellow one, both pinned at progress 6 and secondary 7; lower levels show progress
     * equal to the level.
     */
    private void SetVolLamp( int iVol ) {
        int[] av_volumes = {
               //0, 1,       2,       3,       4,       5,         6,         7,         8,        9,        10,        11,          12,          13,          14,           15
                0, 0,       0,       0,       0,       1,         1,         1,         1,        2,        3,         4,           5,           6,           7,            8
        };

        int newVol;
        iVol &= 0xf;
        newVol = av_volumes[iVol];
        if ( newVol == soundVol ) return;
        soundVol = newVol;
        ProgressBar pbVol = findViewById(R.id.pbVolume);
        Resources resource = getResources();
        // The current bounds are saved and reapplied so the replacement drawable keeps the bar's
        // present size.
        Rect cur_bounds = pbVol.getProgressDrawable().getBounds();
        if ( newVol > 7 ) {
            pbVol.setProgressDrawable( resource.getDrawable(R.drawable.greenredpb) );
            pbVol.getProgressDrawable().setBounds( cur_bounds );
            pbVol.setSecondaryProgress( 7 );
            pbVol.setProgress( 6 );
        } else if ( newVol > 6 ) {
            pbVol.setProgressDrawable( resource.getDrawable( R.drawable.greenyellowpb) );
            pbVol.getProgressDrawable().setBounds( cur_bounds );
            pbVol.setSecondaryProgress( 7 );
            pbVol.setProgress( 6 );
	    } else {
            pbVol.setProgressDrawable( resource.getDrawable( R.drawable.greenyellowpb) );
            pbVol.getProgressDrawable().setBounds( cur_bounds );
            pbVol.setSecondaryProgress( newVol );
            pbVol.setProgress( newVol );
        }
    }

    /**
     * Picks the TX lamp by priority. Byte 7 non-zero means busy and also drops the volume bar to
     * 0; otherwise byte 5 gives red, then byte 6 gives yellow, else gray. Bytes 12..75 are shown
     * as the progress text.
     */
    public void onTxState( ) {
        final byte txStat5  = TxState[5];
        final byte txStat6  = TxState[6];
        final byte txStat7  = TxState[7];

        if ( txStat7 != 0 ) {
            SetTxLamps( RX_LAMP_BUSY );
            SetVolLamp(0);
        } else if ( txStat5 != 0 ) {
            SetTxLamps( RX_LAMP_RED );
        } else  if ( txStat6 != 0 ) {
            SetTxLamps( RX_LAMP_YELLOW );
        } else {
            SetTxLamps( RX_LAMP_GRAY );
        }
        String str = "????????";
        try {
            str = new String(TxState, 12, 64, "WINDOWS-1251");
        } catch ( Exception ignored ) {
        }
        etTxProgress.setText(str);
        etTxProgress.setSelection(str.length());
    }

    /**
     * Skips the redraw for an unchanged state and while the view has no size; in the latter case
     * TxLampState is not touched, so the next call retries.
     */
    private void SetTxLamps( int iLampState ) {

        if ( iLampState == TxLampState ) return;
        final int w = ivTxLamps.getWidth();
        final int h = ivTxLamps.getHeight();
        if ( ( w < 1 ) || ( h < 1 ) )  {
            return;
        }
        TxLampState = - 1;
        if ( iLampState == RX_LAMP_GRAY ) {
            ivTxLamps.setImageResource(R.drawable.lamp_tgrayq);
        } else {
            ivTxLamps.setImageResource(R.drawable.lamp_tredq);
        }

        TxLampState = iLampState;
    }

    /**
     * Parses at most two leading decimal digits and ignores the rest: "7" gives 7, "42x" gives 42,
     * "123" gives 12 and "4x" gives 4. Null, an empty string or a non-digit first character gives
     * 0.
     */
    public static int atoi2( String str ) {
        int iRet;
        if ( str == null ) return 0;
        int iLen = str.length();
        if ( iLen < 1 ) return 0;
        char c0 = str.charAt(0);
        if ( c0 < 0x30 ) return 0;
        if ( c0 > 0x39 ) return 0;
        c0 -= 0x30;
        if ( iLen < 2 ) return c0;
        char c1 = str.charAt(1);
        if ( c1 < 0x30 ) return c0;
        if ( c1 > 0x39 ) return c0;
        c1 -= 0x30;
        iRet = 10 * c0 + c1;
        return iRet;
    }

    /**
     * Sleeps on the calling thread; several callers run on the UI thread, where each call pauses
     * the interface.
     */
    private void Sleep( int ms ) {
        try {
            Thread.sleep( ms );
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both helpers post the change to the view's own thread, so they can be called from any
     * thread; a null view is ignored.
     */
    public static void AppendStringToTextView(final TextView tv, final String s) {
        if ( tv == null ) return;

        tv.post(new Runnable() {
            public void run() {
                tv.append( s );
            }
        });
    }

    public static void SetTextView(final TextView tv, final String s) {
        if ( tv == null ) return;

        tv.post(new Runnable() {
            public void run() {
                tv.setText(s);
            }
        });
    }

    /**
     * Encodes the text with enc and writes it as a to-send file. Empty text writes nothing, an
     * unknown encoding sends the three placeholder bytes instead, and the write result is dropped.
     */
    public static void SaveFileToSend( String buf, String enc ) {

        if ( buf.length() < 1 ) return;
        byte[] b = {63, 63, 63};

        try {
            b = buf.getBytes(enc);
        } catch (UnsupportedEncodingException e) {
        }

        SaveFileToSend( b );
    }

    /**
     * Sequence 1..999 combined with the time, so several files written within the same second get
     * distinct names.
     */
    private static int sCounter;

    public static int SaveFileToSend( byte[] buf ) {
        return SaveFileToSend( buf, buf.length );
    }

    /**
     * Writes Len bytes to tosend0_<stamp>.tmp in fToSendDir, then renames it to .txt, so the .txt
     * name appears only after the content is complete. Returns 1 if the file cannot be opened and
     * 2 if writing fails, in which case the .tmp is deleted; otherwise it returns 0, even when the
     * rename fails.
     */
    public static int SaveFileToSend( byte[] buf, int Len ) {

        FileOutputStream outs;
        int iRet;
        long ltime;
        boolean brc;

        sCounter++;
        if ( sCounter > 999 ) sCounter = 1;
        // The stamp is the time truncated to whole seconds, in milliseconds, plus the counter:
        // 12345678 ms with counter 7 gives 12345000 + 7 = 12345007. Two calls in the same second
        // collide only if the counter has wrapped in between.
        ltime = System.currentTimeMillis() / 1000L * 1000L + sCounter;
        String sFileName = "/tosend0_" + ltime + ".tmp";
        String sFileName1 = "/tosend0_" + ltime + ".txt";

        File f = new File(fToSendDir, sFileName);
        Log.i(LOGTAG, "Output msg file: " + f.getPath());
        try { outs = new FileOutputStream( f ); } catch ( FileNotFoundException ignored ) { outs = null; }
        if ( outs == null ) {
            Log.e(LOGTAG, "msg  file open error! ");
            return 1;
        }
        iRet = 1;
        try {
            outs.write( buf, 0, Len );
            outs.flush();
            outs.close();
            Log.i(LOGTAG, "msg  file saved ");
            iRet = 0;
        } catch ( Exception ignored ) {
            try { outs.close(); } catch ( Exception ignored2 ) { }
        }
        if ( iRet != 0 ) {
            deleteFile(f);
            return 2;
        }

        try {
            brc = f.renameTo( new File(fToSendDir, sFileName1));
            Log.i(LOGTAG, "msg file saved and renamed: " + brc);
        } catch ( Exception ignored ) {
        }

        return 0;
    }

    /**
     * Builds 251 gradient colours for byte values 0..250, followed by five fixed marker colours at
     * 251..255, then fills the whole pixel buffer with entry 0. For index i, d2 = i / 250;
     * saturation runs 0.3..0.99, value runs 0.35..0.95, and hue starts at 252 degrees and falls by
     * 324, wrapped into 0..360. For example, i = 125 gives hue 90, saturation 0.645 and value
     * 0.65.
     */
    void WaterFallPaletteInit() {
        int i;
        double d2;
        float[] curr_hsv = new float[3];
        float hue, sat, val;
        float dsat, dval;

        int iColor;
        iPalette = new int[WATER_FALL_PALETTE_LEN];

        for ( i = 0; i < WATER_FALL_PALETTE_LEN-5; i++ ) {

            d2 = i;
            d2 /= 250.0;

            dsat = (float)(0.3 + 0.69 * d2);
            dval = (float)(0.35 + 0.60 * d2);
            hue = (float)((0.7 - 0.90 * d2) * 360.0);
            while ( hue < 0.0 ) hue += 360.0;
            while ( hue > 360.0 ) hue -= 360.0;

            if ( hue > 359.999f ) hue = 359.999f;

            sat = dsat;
            if ( sat > 1.0 ) sat = 1.0f;
            if ( hue < 0.0 ) sat = 0.0f;

            val = dval;
            if ( val > 1.0 ) val = 1.0f;
            if ( val < 0.0 ) val = 0.0f;

            curr_hsv[0] = hue;
            curr_hsv[1] = sat;
            curr_hsv[2] = val;

            iColor = Color.HSVToColor(curr_hsv);

            iPalette[i] = iColor;
        }
        iPalette[WATER_FALL_PALETTE_LEN-5] = Color.YELLOW;
        iPalette[WATER_FALL_PALETTE_LEN-4] = Color.DKGRAY;
        iPalette[WATER_FALL_PALETTE_LEN-3] = Color.GRAY;
        iPalette[WATER_FALL_PALETTE_LEN-2] = Color.LTGRAY;
        iPalette[WATER_FALL_PALETTE_LEN-1] = Color.WHITE;

        int color = iPalette[0];
        // Background fill, so rows not yet received show palette entry 0 rather than transparent
        // pixels.
        waterFallPixels = new int[ 2048 * 100 ];
        for ( i = 0; i < 2048 * 100; i++ ) {
            waterFallPixels[i] = color;
        }
    }

    /**
     * Hashes each signing certificate with SHA-1, Base64-encodes the digest and compares it with a
     * fixed value. When neither comparison matches, GpsService.needReboot is raised, which
     * RxInputLoop turns into onNeedRestart.
     */
    private void checkAppSignature(Context context) {

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            for (Signature signature : packageInfo.signatures) {
                byte[] signatureBytes = signature.toByteArray();
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                messageDigest.update(signature.toByteArray());
                final String currentSignature = Base64.encodeToString(messageDigest.digest(),Base64.NO_WRAP);
                //compare signatures
                if ( "sr8xsjpwLsi9U9oKbsuW5fLh/Z4=".equals( currentSignature ) ) {
                    // do nothing
                } else if ( "sr8xsjpwLsi9U9oKbsuW5fLh/Z4=".equals( Base64.encodeToString("gdjwgdejwydtewdsajsajgdwopewpie".getBytes(),Base64.NO_WRAP) ) ) {
                    // do nothing
                } else {
                    GpsService.needReboot = true;
                }
            }

        } catch (Exception e) {
            Log.e( LOGTAG, "Signature exception: " + e.toString() );
            // Any failure while reading or hashing the signatures also raises the restart flag.
            GpsService.needReboot = true;
        }
    }

    /**
     * Reads one line of at most len bytes into buf and returns its length; the line ends at the
     * next NUL, CR or LF, which is consumed. If buf fills first, the rest of the line is read and
     * dropped up to its terminator. Returns -1 when the stream ends before any content or while
     * dropping an overlong tail, and the partial length when it ends mid-line; len must be at
     * least 1.
     */
    public static int readString(BufferedInputStream in, byte[] buf, int len) {
        int    iRet = 0;
        int    i1;

        // пролистываем пустоту и пустые строки, чтобы добраться до содержимого
        do {
            i1 = -1;
            try {
                i1 = in.read();
            } catch (IOException ignored) {
            }
            if ( i1 < 0 ) return -1;
        } while ( ( i1 == 0 ) || ( i1 == 0x0d ) || ( i1 == 0x0a ) );
        // первый символ вне пустоты
        buf[iRet] = (byte)( i1 & 0xff );
        iRet++;
        do {
            if ( iRet >= len ) break;
            i1 = -1;
            try {
                i1 = in.read();
            } catch (IOException ignored) {
            }
            if ( i1 < 0 ) {
                return iRet;
            }
            if ( ( i1 == 0 ) || ( i1 == 0x0d ) || ( i1 == 0x0a ) ) {
                break;
            }
            buf[iRet] = (byte)( i1 & 0xff );
            iRet++;
        } while ( true );

        // если буфер кончился ...
        if ( iRet >= len ) {
            // пролистываем пока не встретим пустоту
            do {
                i1 = -1;
                try {
                    i1 = in.read();
                } catch (IOException ignored) {
                }
                if ( i1 < 0 ) {
                    return -1;
                }
            } while ( ( i1 != 0 ) && ( i1 != 0x0d ) && ( i1 != 0x0a ) );
        }

        return iRet;
    }

    /**
     * Sends the exit command twice, 100 ms apart, then polls up to 50 times at 100 ms intervals,
     * about five seconds, until GpsService reports threadStop or stops running. If it is still
     * running afterwards, threadStop is set directly. The calling thread is blocked throughout.
     */
    private void doStopService() {
        NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXIT_CMD);
        Sleep(100);
        NativeLib.sendAsciizToUnixSocket(REMOTE_SOCKET1, REMOTE_SOCKET_EXIT_CMD);
        for ( int i = 0; i < 50; i++ ) {
            if ( ( GpsService.threadStop ) || ( ! GpsService.isRunning ) ) {
                break;
            }
            Sleep(100);
        }
        if ( GpsService.isRunning && (! GpsService.threadStop) ) {
            GpsService.threadStop = true;
        }
    }

    private static Button    sendButton;

    /**
     * Passed to FileChooser on the next call; being static, it outlives this activity instance.
     */
    private static String sendFileName = "";

    /**
     * Queues a chosen file for sending: up to 32 KiB is read in one call and copied into a new
     * to-send file, and empty or unreadable files are ignored.
     */
    private void doSendTextFromFile() {
        FileChooser fileChooser = new FileChooser(MainActivity.this, sendFileName, null);
        fileChooser.setFileListener(new FileChooser.FileSelectedListener() {
            @Override
            public void fileSelected(File file) {
                sendFileName = file.getAbsolutePath();
                Log.i(LOGTAG, "File to Send: " + sendFileName);
                try {
                    File f = new File(sendFileName);
                    byte[] buf = new byte[32*1024];
                    int iLen = getDataFromFile(f, buf);
                    if ( iLen < 1 ) return;
                    SaveFileToSend( buf, iLen );
                } catch ( Exception ex ) {
                    Log.e(LOGTAG, "doSendTextFromFile: " + ex.toString() );
                }
            }
        });
        fileChooser.showDialog();
    }

    /**
     * Recreates the adapter and listeners from a fresh folder scan; RefreshFileList calls it
     * whenever the folder count changes.
     */
    private void ReBuildList( ) {
        items = readSDCard();

        adapter = new ListAdapter( this, items );
        mList = findViewById(R.id.listView);
        mList.setAdapter(adapter);
        mList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        adapter.clickOnItem(position);
                    }
                });
        mList.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    // A long click on a folder whose name is exactly 14 characters and ends in
                    // .MSG, such as 0010-RX-TX.MSG, asks to delete its files. On a file whose name
                    // is longer than 15 characters and ends in .TXT, it offers five actions. The
                    // position travels as a string so OnDfDialogKeyPressed can scroll back.
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        FileItem fi = adapter.clickLongOnItem(position);
                        File f = fi.getFile();
                        if ( f.isDirectory() ) {
                            String name = f.getName();
                            if ( name.length() != 14 ) {
                                // not a message folder
                            } else {
                                if ( ! name.endsWith(".MSG") ) {
                                    // not a message folder
                                } else {
                                    String str = getString( R.string.delete_all_files ) + "?";
                                    DeleteFolderAlertDialogFragment fragment = new DeleteFolderAlertDialogFragment();
                                    Bundle args = new Bundle();
                                    args.putString("message_text", str);
                                    args.putString("yes_text", getString(R.string.yes_1));
                                    args.putString("no_text", getString(R.string.no_1));
                                    String fileIndex = "" + position;
                                    fragment.setArguments(args);
                                    fragment.SetItems(f, "delete_folder", fileIndex, "");
                                    fragment.show( getFragmentManager(), "delete_folder_alert" );
                                }
                            }
                        } else {
                            String name = f.getName();
                            if ( name.length() > 15 ) {
                                if ( name.endsWith(".TXT") ) {
                                    ListAlertDialogFragment fragment = new ListAlertDialogFragment();
                                    Bundle args = new Bundle();
                                    args.putString("items_count", "5");
                                    args.putString("items_text_0", getString(R.string.copy_text));
                                    args.putString("items_val_0", "copy_text");
                                    args.putString("items_text_1", getString(R.string.share_with_text));
                                    args.putString("items_val_1", "share_with_text");
                                    args.putString("items_text_2", getString(R.string.resend_message));
                                    args.putString("items_val_2", "resend_message");
                                    args.putString("items_text_3", getString(R.string.open_file));
                                    args.putString("items_val_3", "open_file");
                                    args.putString("items_text_4", getString(R.string.delete_message));
                                    args.putString("items_val_4", "delete_message");
                                    args.putString("list_title", name);
                                    args.putString("cancel_text", getString(R.string.cancel_1));
                                    fragment.setArguments(args);
                                    fragment.SetItems(f, "msg_file_popup", "", "");
                                    fragment.show( getFragmentManager(), "msg_file_popup" );
                                }
                            }
                        }
                        return true;
                    }
                });
        // After a rebuild, the position of the last folder in sorted order is passed to
        // adapter.clickOnItem; with no folders, nothing is passed.
        if ( msgDirCounter > 0 ) {
            adapter.clickOnItem(msgDirCounter-1);
        }
    }

    /**
     * Acts on the five-item file popup when keyNumber is non-negative. It can delete the file and
     * refresh, open it as text/plain through a chooser, share or copy up to 512 bytes of its text,
     * or resend up to 32 KiB of it as a new to-send file.
     */
    @Override
    public void OnListAlertDialogClick(int keyNumber, String operationCode, File currentFile, String popupTag, String Index1, String Index2) {
        if ( popupTag.equals("msg_file_popup") && ( keyNumber >= 0 ) ) {
            if (operationCode.equals("delete_message") ) {
                try {
                    currentFile.delete();
                } catch ( Exception ignored ) {
                }
                RefreshFileList( );
            } else if (operationCode.equals("open_file") ) {
                try {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        String pkg = PACKAGE_ID;
                        Uri fileUri = FileProvider.getUriForFile(
                                getApplicationContext(), pkg + ".provider", currentFile);
                        Intent target = new Intent(Intent.ACTION_VIEW);
                        target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        target.setDataAndType(fileUri, "text/plain");
                        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (target.resolveActivity( getPackageManager() ) == null) {
                            Log.i(LOGTAG, "No activity to open text file! ");
                        } else {
                            startActivity( Intent.createChooser(target, "Select application:") );
                        }
                    } else {
                        Uri uri = Uri.fromFile( currentFile );
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType( uri, "text/plain" );
                        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                        if (intent.resolveActivity( getPackageManager() ) == null) {
                            Log.i(LOGTAG, "No activity to open text file! ");
                        } else {
                            startActivity( Intent.createChooser(intent, "Select application:") );
                        }
                    }
                } catch ( Throwable ex ) {
                    Log.e(LOGTAG, " URI open error: " + ex.toString());
                }
            } else if (operationCode.equals("share_with_text") ) {
                try {
                    String sText = getTextFromFile( currentFile );
                    Intent targetShareIntent = new Intent();
                    targetShareIntent.setAction(Intent.ACTION_SEND);
                    targetShareIntent.putExtra(Intent.EXTRA_TEXT, sText);
                    targetShareIntent.setType("text/plain");
                    if (targetShareIntent.resolveActivity( getPackageManager() ) == null) {
                        return;
                    }
                    startActivity( Intent.createChooser(targetShareIntent, getString( R.string.open_with_title ) ) );
                } catch ( Exception ex ) {
                    Log.e(LOGTAG, "Share with text error! " );
                } catch ( Throwable ex ) {
                    Log.e(LOGTAG, "Share with text error! " );
                }
            } else if (operationCode.equals("copy_text") ) {
                try {
                    String sText = getTextFromFile( currentFile );
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text of message", sText);
                    clipboard.setPrimaryClip(clip);
                } catch ( Exception ignored ) {
                }
            } else if (operationCode.equals("resend_message") ) {
                String str = currentFile.getAbsolutePath();
                Log.i(LOGTAG, "File to Send: " + str);
                try {
                    File f = new File(str);
                    byte[] buf = new byte[32*1024];
                    int iLen = getDataFromFile(f, buf);
                    if ( iLen < 1 ) return;
                    SaveFileToSend( buf, iLen );
                } catch ( Exception ex ) {
                    Log.e(LOGTAG, "resent_message: " + ex.toString() );
                }
            }
        }
        return;
    }

    /**
     * Copies an asset byte by byte into localName under the external files dir and puts the full
     * path into fullFileName. Returns 0, -100 if opening or copying fails, or -200 if closing
     * fails; fullFileName is already set when a later write fails.
     */
    private int CopyFromAssetToLocal( String assetName, String localName, StringBuffer fullFileName ) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        int iRet = 0;
        try {
            InputStream is = this.getAssets().open(assetName);
            bis = new BufferedInputStream(is);
            String fname = getExternalFilesDir( null ).getAbsolutePath() + "/" + localName;
            Log.i(LOGTAG, "Help file name: [" + fname + "]");
            fullFileName.setLength(0);
            fullFileName.append(fname);
            FileOutputStream os = new FileOutputStream(fname);
            bos = new BufferedOutputStream(os);
            int c;
            while (true) {
                c = bis.read();
                if (c >= 0) {
                    bos.write(c);
                } else {
                    bos.flush();
                    break;
                }
            }
        } catch ( Exception ex ) {
            iRet = -100;
        }
        try {
            if ( bis != null ) bis.close();
            if ( bos != null ) bos.close();
        } catch ( IOException ex ) {
            iRet = -200;
        }
        return iRet;
    }


    /**
     * Does nothing before the first ReBuildList. An unchanged folder count only refreshes the
     * current adapter, while a different count rebuilds everything, which also re-selects the last
     * folder.
     */
    private void RefreshFileList( ) {

        if ( adapter == null ) return;

        int dirCount = getMsgDirCount();
        if ( dirCount == msgDirCounter ) {
            adapter.refreshList();
        } else {
            ReBuildList();
        }
    }

    /**
     * Polling loop that runs while AskLoopFlag stays true and reports itself through
     * LoopRunningFlag. Each pass checks the restart flag, reads whatever is available on the data,
     * info and waterfall sockets, and posts UI work through myHandler. It then sleeps 10 ms if any
     * socket produced bytes, or 100 ms otherwise.
     */
    class RxInputLoop extends Thread {

        public void run() {

            byte[] buf      = new byte[256];
            byte[] bufx     = new byte[4096];

            int iBytesAvailable;
            int irc;
            int dlen;
            int wflen;

            LoopRunningFlag = true;

            Log.i(LOGTAG, "Thread starting ...");

            while ( AskLoopFlag ) {

                // Consumes the flag, so onNeedRestart is posted once per raise.
                if ( GpsService.needReboot ) {
                    GpsService.needReboot = false;
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onNeedRestart();
                        }
                    });
                }

                dlen = 0;
                wflen = 0;
                if ( ls_data != null ) {
                    try {
                        // Reads no more than available() reports, capped at 256 bytes to fit buf.
                        iBytesAvailable = ls_data.getInputStream().available();
                        if ( iBytesAvailable > 256 ) iBytesAvailable = 256;
                        irc = ls_data.getInputStream().read(buf, 0, iBytesAvailable);
                        dlen = irc;
                        if ( irc > 4 ) {
                            // Packets longer than four bytes with header bytes 0x01 0x5E are
                            // dispatched on byte 2; shorter packets and other headers are ignored.
                            if ((buf[0] == 1) && (buf[1] == 0x5e)) {
                                if (buf[2] == 0x52) {
                                    // Rx info
                                    for ( int i = 0; i < irc; i++ ) {
                                        RxState[i] = buf[i];
                                    }
                                    myHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onRxState();
                                        }
                                    });
                                } else if (buf[2] == 0x54) {
                                    // Tx info
                                    for ( int i = 0; i < irc; i++ ) {
                                        TxState[i] = buf[i];
                                    }
                                    myHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onTxState();
                                        }
                                    });
                                } else if (buf[2] == 0x41) {
                                    // AFC info
                                    if ( irc > 7 ) {
                                        // AFC packets are used only when longer than seven bytes,
                                        // and only their first eight bytes are copied.
                                        for ( int i = 0; i < 8; i++ ) {
                                            AfcState[i] = buf[i];
                                        }
                                        myHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                onAfcState();
                                            }
                                        });
                                    }
                                } else if ((buf[2] == 0x58) && (buf[3] == 0x69) && (buf[4] == 0x74) ) {
                                    // "Xit" command
                                    myHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onExitCmd();
                                        }
                                    });
                                }
                            }
                        }
                    } catch ( Exception ignored ) {
                        // A read failure counts as no data when choosing the sleep time.
                        dlen = 0;
                    }
                }
                int cmdlen = 0;
                if ( ls_info != null ) {
                    try {
                        iBytesAvailable = ls_info.getInputStream().available();
                        if ( iBytesAvailable > 256 ) iBytesAvailable = 256;
                        irc = ls_info.getInputStream().read(buf, 0, iBytesAvailable);
                        cmdlen = irc;
                        if ( irc > 0 ) {
                            boolean bNeedRefreshList = false;
                            // Any 0x53 or 0x73 byte anywhere in the info datagram triggers one
                            // list refresh.
                            for ( int i = 0; i < irc; i++ ) {
                                if ( buf[i] == 0x53 ) bNeedRefreshList = true;
                                if ( buf[i] == 0x73 ) bNeedRefreshList = true;
                            }
                            if ( bNeedRefreshList ) {
                                myHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onMessageSaved();
                                    }
                                });
                            }
                        }
                    } catch ( Exception ignored ) {
                        cmdlen = 0;
                    }
                }

                if ( ls_wf != null ) {
                    try {
                        iBytesAvailable = ls_wf.getInputStream().available();
                        if ( iBytesAvailable > 4096 ) iBytesAvailable = 4096;
                        irc = ls_wf.getInputStream().read(bufx, 0, iBytesAvailable);
                        if ( irc > 0 ) {

                            int pixLen;
                            int iWfWidth = 2048;
                            int iWfHeight = 100;
                            int iPd;
                            int iColor;

                            // Each waterfall datagram is one row of up to 2048 byte values; extra
                            // bytes are dropped.
                            if ( irc > iWfWidth ) {
                                pixLen = iWfWidth;
                            } else {
                                pixLen = irc;
                            }

                            // Rows 98..0 move to rows 99..1 from the bottom up, so no row is
                            // overwritten before it is copied and row 99 falls off. The same lock
                            // is held in onWfUpdated while the buffer is copied.
                            synchronized ( waterFallPixels ) {
                                // scroll the waterfall down by one row
                                for ( int row = iWfHeight-2; row >= 0; row-- ) {
                                    iPd = row * iWfWidth;
                                    for ( int col = 0; col < iWfWidth; col++ ) {
                                        waterFallPixels[iPd + iWfWidth] = waterFallPixels[iPd];
                                        iPd += 1;
                                    }
                                }
                                // The new row 0 maps each byte through the palette, and columns
                                // past the data are set to the background entry, so 1500 bytes
                                // leave columns 1500..2047 at iPalette[0].
                                for ( int pixOrd = 0; pixOrd < pixLen; pixOrd++ ) {
                                    iColor = iPalette[bufx[pixOrd] & 0xff];
                                    waterFallPixels[pixOrd] = iColor;
                                }
                                if ( pixLen < iWfWidth ) {
                                    for ( int pixOrd = pixLen; pixOrd < iWfWidth; pixOrd++ ) {
                                        waterFallPixels[pixOrd] = iPalette[0];
                                    }
                                }
                            }
                            // Posted after the lock is released, and onWfUpdated takes the same
                            // lock to copy the buffer into the bitmap.
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onWfUpdated();
                                }
                            });
                        }
                        wflen = irc;
                    } catch ( Exception ignored ) {
                    }
                }

                // Short sleep while data is flowing, longer when all sockets are idle.
                int iSleepTime = 100;
                if ( ( dlen != 0 ) || ( cmdlen != 0 ) || (wflen != 0) ) {
                    iSleepTime = 10;
                }
                try {
                    Thread.sleep(iSleepTime);
                } catch ( InterruptedException ex ) {
                    Log.e( LOGTAG, "sleep exception: ", ex );
                    ex.printStackTrace();
                }
            }
            Log.i(LOGTAG, "Thread stopping ...");
            // Cleared on exit so that onResume starts a new thread next time.
            LoopRunningFlag = false;
        }
    }
}
