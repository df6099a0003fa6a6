/*
 * Lets the user enter a registration name and code and shows whether the code passes
 * FchatUtils.checkRegData. onResume loads both from the hfp_settings preferences and shows the
 * current state; Apply trims and saves them, checks the code, reports the result in a toast and
 * closes. Cancel closes without saving.
 */
package com.zaltavex.fskchat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class RegActivity extends Activity
{
  public static final String LOGTAG = "fskchatRegActivity";

  private EditText etRegName;
  private EditText etRegCode;
  private TextView tvRegState;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reg);

    etRegName = findViewById(R.id.etRegName);
    etRegCode = findViewById(R.id.etRegCode);
    tvRegState = findViewById(R.id.tvRegState);

    findViewById(R.id.regCancelButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });

    findViewById(R.id.regApplyButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String regName = etRegName.getText().toString().trim();
        String regCode = etRegCode.getText().toString().trim();

        SharedPreferences sharedPref = getSharedPreferences("hfp_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("reg_name", regName);
        editor.putString("reg_code", regCode);
        // commit writes at once, so the stored code is in place before the check and the next
        // onResume read.
        editor.commit();

        // Only the code is passed to the check; the name is stored but not checked.
        int iRet = FchatUtils.checkRegData(regCode, RegActivity.this);
        Log.i(LOGTAG, "checkRegData: " + iRet);
        Toast.makeText(getApplicationContext(), regStateText(iRet), Toast.LENGTH_LONG).show();
        finish();
      }
    });
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    Log.i(LOGTAG, "onResume ...");
    SharedPreferences sharedPref = getSharedPreferences("hfp_settings", Context.MODE_PRIVATE);
    etRegName.setText(sharedPref.getString("reg_name", ""));
    String regCode = sharedPref.getString("reg_code", "");
    etRegCode.setText(regCode);
    // Runs on every return to this screen, so the state line follows the stored code.
    tvRegState.setText(regStateText(FchatUtils.checkRegData(regCode, this)));
  }

  private String regStateText(int iRet)
  {
    // 0 means registered; any other value, say 3, shows as the not-registered text followed by "
    // (3)".
    if(iRet == 0)
      return getString(R.string.registered);
    return getString(R.string.not_registered) + " (" + iRet + ")";
  }
}
