/*
 * Lets the user edit the beacon settings (interval, message text, optional call-sign message and
 * two on/off switches) and store them. onResume fills the fields from the "hfp_settings" and
 * "hfp_ext_set" preference files, and Apply checks and clamps the input, writes both files, copies
 * both texts into files under the work folder through SaveMessageBody, bumps a change counter and
 * closes the screen. Each time the screen pauses, the app's signing certificate is checked and
 * GpsService.needReboot is set on a mismatch.
 */
package com.zaltavex.fskchat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class BeaconSettingsActivity extends Activity
{
  public static final String LOGTAG = "fskchatBeaconSettings";

  private Activity bsetActivity = null;
  final Handler myBeaSetHandler = new Handler();
  private EditText etBeaTimeout;
  private EditText etBeaMessage;
  private EditText etCwIdMessage;
  private CheckBox cbBeaEnable;
  private CheckBox cbUseCwId;
  public static Button testVoiceButton;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setbeacon);
    bsetActivity = this;

    etBeaTimeout = findViewById(R.id.etBeaconTimeout);
    etBeaMessage = findViewById(R.id.etBeaconMessage);
    etCwIdMessage = findViewById(R.id.etCwIdMessage);
    cbBeaEnable = findViewById(R.id.checkBoxUseBeacon);
    cbUseCwId = findViewById(R.id.checkBoxUseCwId);
    
    // Cancel closes the screen without writing preferences or files, so the stored values stay as
    // they were.
    findViewById(R.id.setBeaconCancelButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });

    findViewById(R.id.setBeaconApplyButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        int bea_timeout_int = 30;
        String bea_timeout_s = etBeaTimeout.getText().toString().trim();
        // The starting value of 30 is always overwritten here, and the result is then clamped to
        // 5..7200, so "3" is stored as 5 and "9000" as 7200.
        bea_timeout_int = NativeLib.atoi(bea_timeout_s);
        if(bea_timeout_int < 5)
          bea_timeout_int = 5;
        if(bea_timeout_int > 7200)
          bea_timeout_int = 7200;
        // Writing the clamped values back to the fields shows the user what was actually stored.
        etBeaTimeout.setText("" + bea_timeout_int);
        
        String bea_message = etBeaMessage.getText().toString().trim();
        if(bea_message.length() > 10000)
          bea_message = bea_message.substring(0,10000);
        // Trimmed again because the cut at 10000 characters can leave spaces at the new end.
        bea_message = bea_message.trim();
        etBeaMessage.setText(bea_message);
        
        String cwIdm = etCwIdMessage.getText().toString().trim();
        if(cwIdm.length() > 1000)
          cwIdm = cwIdm.substring(0,1000);
        cwIdm = cwIdm.trim();
        etCwIdMessage.setText(cwIdm);
        
        final int bea_enable = cbBeaEnable.isChecked() ? 1 : 0;
        final int use_cw_id = cbUseCwId.isChecked() ? 1 : 0;

        // Message texts and the call-sign switch go to "hfp_settings", while the beacon switch and
        // interval go to "hfp_ext_set", the same split onResume reads back.
        SharedPreferences sharedPref = getSharedPreferences("hfp_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("beacon_message", bea_message);
        editor.putString("cw_id_message", cwIdm);
        editor.putInt("use_cw_id", use_cw_id);
        editor.commit();
        // The files are written after commit(), so preferences and files hold the same trimmed
        // text, and a failed file write does not undo the stored preference.
        SaveMessageBody(bea_message, "beacon_body.txt");
        SaveMessageBody(cwIdm, "cw_id.txt");
        
        sharedPref = getSharedPreferences("hfp_ext_set", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putInt("bea_enable", bea_enable);
        editor.putInt("bea_timeout", bea_timeout_int);
        editor.commit();

        try {
          // Pauses the UI thread for 150 ms after the settings commit and before the counter is
          // bumped.
          Thread.sleep(150);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
    
        // The counter goes up by one on every Apply and wraps from 10001 back to 1, so it stays in
        // 1..10000.
        int chStrNum = sharedPref.getInt("ch_counter", 1);
        chStrNum++;
        if(chStrNum > 10000)
          chStrNum = 1;
  
        editor = sharedPref.edit();
        editor.putInt("ch_counter", chStrNum);
        editor.commit();
        
        finish();
      }
    });

  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    Log.i(LOGTAG, "onPause ...");
    // Runs on every pause, also when the screen is being closed by Cancel or Apply.
    checkAppSignature(this);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    Log.i(LOGTAG, "onResume ...");
    SharedPreferences sharedPref = getSharedPreferences("hfp_settings", Context.MODE_PRIVATE);
    // Defaults apply only when a key has never been stored.
    String s1 = sharedPref.getString("beacon_message", "Hello, world!");
    etBeaMessage.setText(s1);
    s1 = sharedPref.getString("cw_id_message", "de XX0XXX");
    etCwIdMessage.setText(s1);
    int use_cw_id = sharedPref.getInt("use_cw_id", 0);
    if(use_cw_id != 0)
      cbUseCwId.setChecked(true);
    else
      cbUseCwId.setChecked(false);

    sharedPref = getSharedPreferences("hfp_ext_set", Context.MODE_PRIVATE);
    int chbox_val = sharedPref.getInt("bea_enable", 0);
    if(chbox_val != 0)
      cbBeaEnable.setChecked(true);
    else
      cbBeaEnable.setChecked(false);
    
    int bea_timeout_int = sharedPref.getInt("bea_timeout", 30);
    // Same 5..7200 clamp as Apply, so a stored value outside that range is shown already
    // corrected.
    if(bea_timeout_int < 5)
      bea_timeout_int = 5;
    if(bea_timeout_int > 7200)
      bea_timeout_int = 7200;
    etBeaTimeout.setText(""+bea_timeout_int);
  }
  
  /**
   * Returns -1 when there is no work folder, -2 when the text cannot be converted, 1 when the temp
   * file cannot be opened, 2 when writing fails and 0 otherwise; the outcome of the final rename
   * is only logged and does not change the result.
   */
  public static int SaveMessageBody(String message, String fileName) {
    if(MainActivity.fWorkDir == null)
    {
      return -1;
    }
    
    String destDirPath = "for_beacon";
    File fDestDir = new File(MainActivity.fWorkDir, destDirPath);
    fDestDir.mkdirs();

    boolean convFError = false;

    int msgLen = message.length();
    byte[] msgBytes = {0, 0};
    if(msgLen > 0)
    {
      try
      {
        // The text is stored as single-byte WINDOWS-1251, so the file length in bytes equals the
        // number of characters.
        msgBytes = message.getBytes("WINDOWS-1251");
      }
      catch (UnsupportedEncodingException e)
      {
        convFError = true;
      }
    }
    if(convFError)
    {
      Log.e(LOGTAG, "Beacon message text conversion error! ");
      return -2;
    }

    String wrFName = "~~~beacon.tmp";
    // The text is first written to a temp file and only then renamed to the target name, so a
    // failed write never leaves a partly written target file.
    File fWRF = new File(fDestDir, wrFName);
    MainActivity.deleteFile(fWRF);
    FileOutputStream fOutSt = null;
    try
    {
      fOutSt = new FileOutputStream(fWRF);
    }
    catch (FileNotFoundException e)
    {
    }

    if(fOutSt == null)
    {
      Log.e(LOGTAG, "Beacon message file open error! ");
      return 1;
    }

    boolean wrError = false;
    try
    {
      // An empty message leaves an empty file, because the two-byte default array is never
      // written.
      if(msgLen > 0)
        fOutSt.write(msgBytes, 0, msgBytes.length);
  
      fOutSt.flush();
      fOutSt.close();
      Log.i(LOGTAG, "Beacon message saved to temp file ");
    }
    catch (Exception fwrEx)
    {
      wrError = true;
      try { fOutSt.close(); } catch (Exception ignored) { }
    }
    
    if(wrError)
    {
      return 2;
    }
    
    File fWF = new File(fDestDir, fileName);
    // The old target is deleted first, because renameTo may fail when the target already exists.
    MainActivity.deleteFile(fWF);
    
    boolean succren = false;
    try 
    {
      succren = fWRF.renameTo(fWF);
      Log.i(LOGTAG, "Beacon message renamed: " + succren);
    }
    catch (Exception fwrEx)
    {
    }

    return 0;
  }

  // Flags a restart when the signing certificate hash does not match the expected one
  private void checkAppSignature(Context context)
  {
    try
    {
      // Each certificate the package is signed with is checked on its own, and any one that fails
      // sets the flag.
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
        PackageManager.GET_SIGNATURES);
      for (Signature signature : packageInfo.signatures)
      {
        byte[] signatureBytes = signature.toByteArray();
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(signature.toByteArray());
        // The digest is compared as a Base64 string with no line breaks, the same form as
        // BuildConfig.sid.
        final String currentSignature = new String(Base64.encodeToString(md.digest(), Base64.NO_WRAP));
        if (BuildConfig.sid.equals(currentSignature))
        {
        }
        else
        {
          String sid_orig = new String("gdjwgdejwydtewdsajsajgdwopewpie");
          byte[] sid_bytes = sid_orig.getBytes();
          // When the certificate does not match, the flag is still not set if BuildConfig.sid
          // equals the Base64 form of this fixed string.
          String sid64 = Base64.encodeToString(sid_bytes, Base64.NO_WRAP);
          if (BuildConfig.sid.equals(sid64))
          {
          }
          else
          {
            GpsService.needReboot = true;
          }
        }
      }
    }
    catch (Exception ex)
    {
      Log.i(LOGTAG, "Signature exception: " + ex.toString());
      // Any failure while reading the package info or building the digest sets the flag as well.
      GpsService.needReboot = true;
    }
  }
  
}
