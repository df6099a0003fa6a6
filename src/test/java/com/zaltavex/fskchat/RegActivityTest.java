/*
 * Checks the registration screen under Robolectric. A helper fills in the name and code fields and
 * presses apply. The tests then read back the stored preferences, the latest toast and a freshly
 * built screen.
 */
package com.zaltavex.fskchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegActivityTest extends AppTestBase
{
  Activity apply(String name, String code)
  {
    // setup() takes the activity through create, start and resume, so its views exist before the
    // fields are filled.
    Activity r = Robolectric.buildActivity(RegActivity.class).setup().get();
    ((EditText) r.findViewById(R.id.etRegName)).setText(name);
    ((EditText) r.findViewById(R.id.etRegCode)).setText(code);
    r.findViewById(R.id.regApplyButton).performClick();
    return r;
  }

  @Test
  public void unlockStoresTheEntryAndShowsTheVerdict()
  {
    // The blanks around the code check that it is trimmed before it is stored as "ABC".
    Activity r = apply("Test Operator", " ABC ");
    SharedPreferences prefs = app.getSharedPreferences("hfp_settings", 0);
    assertEquals("Test Operator", prefs.getString("reg_name", null));
    assertEquals("ABC", prefs.getString("reg_code", null));
    assertEquals(app.getString(R.string.not_registered) + " (-2)", ShadowToast.getTextOfLatestToast());
    assertTrue(r.isFinishing());

    // A second, new activity shows that the stored name, code and verdict are loaded back into its
    // views, not only kept in the first instance.
    Activity shown = Robolectric.buildActivity(RegActivity.class).setup().get();
    assertEquals("Test Operator", ((EditText) shown.findViewById(R.id.etRegName)).getText().toString());
    assertEquals("ABC", ((EditText) shown.findViewById(R.id.etRegCode)).getText().toString());
    assertEquals(app.getString(R.string.not_registered) + " (-2)",
      ((TextView) shown.findViewById(R.id.tvRegState)).getText().toString());
  }

  @Test
  public void aFullLengthCodeWithAWrongChecksumIsRefused()
  {
    // The code has five dash-separated groups of five characters, and its verdict is -3, not the
    // -2 that the short code above gets.
    apply("Test Operator", "23456-789AB-CDEFG-HJKLM-NPQRS");
    assertEquals(app.getString(R.string.not_registered) + " (-3)", ShadowToast.getTextOfLatestToast());
  }
}
