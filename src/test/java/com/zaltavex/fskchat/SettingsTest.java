/*
 * Drives the settings and beacon screens under Robolectric: it sets spinners, check boxes and text
 * fields, then presses apply or cancel. Each test then reads the hfp_ext_set and hfp_settings
 * preference files, the music stream volume, the GpsService.needReboot flag or the files written
 * under for_beacon. The beacon tests call MainActivity.doInit(app) before they build their screen.
 */
package com.zaltavex.fskchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class SettingsTest extends AppTestBase
{
  /**
   * SPINNERS and KEYS are parallel arrays: the key at an index names the hfp_ext_set entry for the
   * spinner at the same index. The null entry marks the volume spinner, whose value goes to
   * a_volume in hfp_settings.
   */
  static final int[] SPINNERS = {R.id.spinnerSpeed, R.id.spinnerShift, R.id.spinnerTxFreq, R.id.spinnerRxFreq100,
    R.id.spinnerRxFreq10, R.id.spinnerRxFreq1, R.id.spinnerAvolume, R.id.spinnerWfPreamp};
  static final String[] KEYS = {"i_speed", "i_shift", "i_txfreq", "i_rxfreq100", "i_rxfreq10", "i_rxfreq1", null,
    "i_wf_preamp"};

  SharedPreferences ext()
  {
    return app.getSharedPreferences("hfp_ext_set", 0);
  }

  @Test
  public void settingsShowDefaultsAndApplyStoresTheChoices()
  {
    Activity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    // defaults holds the positions each spinner shows with no stored preferences, and chosen holds
    // the new positions, both indexed like SPINNERS.
    int[] defaults = {4, 6, 12, 13, 0, 0, 9, 0};
    int[] chosen = {2, 1, 10, 11, 2, 3, 6, 5};
    for (int i = 0; i < SPINNERS.length; i++)
    {
      Spinner spinner = s.findViewById(SPINNERS[i]);
      assertEquals(defaults[i], spinner.getSelectedItemPosition());
      spinner.setSelection(chosen[i]);
    }
    assertFalse(((CheckBox) s.findViewById(R.id.checkBoxScreenOn)).isChecked());
    ((CheckBox) s.findViewById(R.id.checkBoxScreenOn)).setChecked(true);
    s.findViewById(R.id.setApplyButton).performClick();

    // Each spinner's position is stored as it is, so chosen[i] itself is expected under each key.
    for (int i = 0; i < KEYS.length; i++)
      if (KEYS[i] != null)
        assertEquals(KEYS[i], chosen[i], ext().getInt(KEYS[i], -1));
    // Apply raises ch_counter by one, and a missing counter counts as 1, so one apply leaves 2.
    assertEquals("a missing counter reads 1", 2, ext().getInt("ch_counter", -1));
    SharedPreferences set = app.getSharedPreferences("hfp_settings", 0);
    // The volume spinner's position plus one is stored: chosen position 6 gives 7.
    assertEquals(7, set.getInt("a_volume", -1));
    assertEquals(1, set.getInt("keep_screen", -1));
    AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // The music stream is set on a 15-step scale using integer division. A maximum of 15 takes 7
    // as it is, while a maximum of 10 gives 7*10/15 = 4.
    assertEquals(max == 15 ? 7 : 7 * max / 15, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    // keep_screen went from unset to 1, so a reboot is flagged.
    assertTrue("keep-screen changed", GpsService.needReboot);
    assertTrue(s.isFinishing());
  }

  @Test
  public void storedValuesShowAndTheCounterWraps()
  {
    // Stored values are preset before the screen opens. The speed shows at its stored position 1,
    // but a stored preamp value of 15 shows at position 10.
    ext().edit().putInt("i_speed", 1).putInt("i_wf_preamp", 15).putInt("ch_counter", 10000).commit();
    app.getSharedPreferences("hfp_settings", 0).edit().putInt("keep_screen", 1).commit();
    Activity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    assertEquals(1, ((Spinner) s.findViewById(R.id.spinnerSpeed)).getSelectedItemPosition());
    assertEquals(10, ((Spinner) s.findViewById(R.id.spinnerWfPreamp)).getSelectedItemPosition());
    assertTrue(((CheckBox) s.findViewById(R.id.checkBoxScreenOn)).isChecked());
    s.findViewById(R.id.setApplyButton).performClick();
    // A counter of 10000 wraps to 1 on apply, not 10001.
    assertEquals(1, ext().getInt("ch_counter", -1));
    // keep_screen was stored as 1 and the box stays checked, so nothing asks for a reboot.
    assertFalse("keep-screen unchanged", GpsService.needReboot);
  }

  @Test
  public void settingsCancelStoresNothing()
  {
    Activity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    ((Spinner) s.findViewById(R.id.spinnerSpeed)).setSelection(0);
    s.findViewById(R.id.setCancelrButton).performClick();
    assertTrue(s.isFinishing());
    // The spinner was changed, but cancel leaves hfp_ext_set with no entries at all.
    assertTrue(ext().getAll().isEmpty());
  }

  @Test
  public void beaconSettingsStoreTextsFlagsAndFiles() throws Exception
  {
    MainActivity.doInit(app);
    Activity b = Robolectric.buildActivity(BeaconSettingsActivity.class).setup().get();
    EditText timeout = b.findViewById(R.id.etBeaconTimeout);
    EditText message = b.findViewById(R.id.etBeaconMessage);
    EditText cwId = b.findViewById(R.id.etCwIdMessage);
    // These are the texts the beacon screen shows before anything is stored.
    assertEquals("Hello, world!", message.getText().toString());
    assertEquals("de XX0XXX", cwId.getText().toString());
    assertEquals("30", timeout.getText().toString());

    timeout.setText("120");
    // The blanks around the Cyrillic text check trimming, and the text also checks the single-byte
    // file encoding below.
    message.setText(" Всем привет ");
    cwId.setText("de UA0AAA");
    ((CheckBox) b.findViewById(R.id.checkBoxUseBeacon)).setChecked(true);
    ((CheckBox) b.findViewById(R.id.checkBoxUseCwId)).setChecked(true);
    b.findViewById(R.id.setBeaconApplyButton).performClick();

    SharedPreferences set = app.getSharedPreferences("hfp_settings", 0);
    assertEquals("Всем привет", set.getString("beacon_message", null));
    assertEquals("de UA0AAA", set.getString("cw_id_message", null));
    assertEquals(1, set.getInt("use_cw_id", 0));
    assertEquals(1, ext().getInt("bea_enable", 0));
    assertEquals(120, ext().getInt("bea_timeout", 0));
    // Beacon apply also raises the counter, from a missing 1 to 2.
    assertEquals(2, ext().getInt("ch_counter", -1));
    File dir = new File(app.getFilesDir(), "for_beacon");
    // The file holds exactly the trimmed text in Windows-1251 bytes, with no terminator or
    // newline.
    assertArrayEquals("Всем привет".getBytes("WINDOWS-1251"), Files.readAllBytes(new File(dir, "beacon_body.txt").toPath()));
    assertArrayEquals("de UA0AAA".getBytes("WINDOWS-1251"), Files.readAllBytes(new File(dir, "cw_id.txt").toPath()));
    assertTrue(b.isFinishing());
  }

  @Test
  public void beaconTimeoutIsClampedAndThePauseChecksTheSignature()
  {
    MainActivity.doInit(app);
    // The text "abc" yields nothing and is raised to the floor of 5, while 99999 is cut to 7200.
    // The field is rewritten with the clamped value, and the same value is stored.
    String[] typed = {"abc", "99999"};
    String[] shown = {"5", "7200"};
    for (int i = 0; i < typed.length; i++)
    {
      Activity b = Robolectric.buildActivity(BeaconSettingsActivity.class).setup().get();
      EditText timeout = b.findViewById(R.id.etBeaconTimeout);
      timeout.setText(typed[i]);
      b.findViewById(R.id.setBeaconApplyButton).performClick();
      assertEquals(shown[i], timeout.getText().toString());
      assertEquals(Integer.parseInt(shown[i]), ext().getInt("bea_timeout", 0));
    }
    // A fresh beacon screen is paused without apply, and needReboot must be set once that pause
    // has run.
    Robolectric.buildActivity(BeaconSettingsActivity.class).setup().pause();
    assertTrue(GpsService.needReboot);
  }
}
