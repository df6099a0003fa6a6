/*
 * Edits and stores the chat modem's settings. onResume loads saved spinner indexes from the
 * hfp_ext_set preferences and the screen and volume values from hfp_settings, clamps them and
 * selects them in the widgets. Apply reads the selections back, writes them to the same two files,
 * bumps a change counter, applies the volume and closes the screen. Cancel closes it without
 * saving. aVol and iScreenOn hold the values onResume last loaded, so Apply compares against them
 * to tell whether volume or screen settings changed.
 */
package com.zaltavex.fskchat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

public class SettingsActivity extends Activity {

	public static final String LOGTAG = "fskchatSettingsActivity";

	private Spinner spinSpeed;
	private Spinner spinShift;
	private Spinner spinTxFreq;
	private Spinner spinRxFreq100;
	private Spinner spinRxFreq10;
	private Spinner spinRxFreq1 ;
	private Spinner spinAvolume ;
	private Spinner spinWfPreamp ;
	private CheckBox cbScreenOn ;

	/**
	 * Volume level 1 to 15 as last loaded or applied; -1 until onResume runs.
	 */
	private int aVol = -1;
	/**
	 * Stored keep-screen flag, 0 or nonzero, compared with the checkbox on Apply.
	 */
	private int iScreenOn = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		cbScreenOn = findViewById(R.id.checkBoxScreenOn);

		spinSpeed = findViewById(R.id.spinnerSpeed);
		spinShift = findViewById(R.id.spinnerShift);
		spinTxFreq = findViewById(R.id.spinnerTxFreq);
		spinRxFreq100 = findViewById(R.id.spinnerRxFreq100);
		spinRxFreq10 = findViewById(R.id.spinnerRxFreq10);
		spinRxFreq1 = findViewById(R.id.spinnerRxFreq1);
		spinAvolume = findViewById(R.id.spinnerAvolume);
		spinWfPreamp= findViewById(R.id.spinnerWfPreamp);
		
		Button btnCancel = findViewById(R.id.setCancelrButton);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); 
			}	
		});
		
		Button btnApply = findViewById(R.id.setApplyButton);
		btnApply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				int i;
				int i_speed;
				int i_shift;
				int i_txfreq;	
				int i_rxfreq100;	
				int i_rxfreq10;	
				int i_rxfreq1 ;	
				int indexWfPreamp;
				
				if(cbScreenOn.isChecked())
					i = 1;
				else
					i = 0;
				
				// Changing the keep-screen choice only raises a flag on GpsService; the new value
				// itself is saved further down.
				if(i != iScreenOn) {
					GpsService.needReboot = true;
				}
				
				i_speed   = (int) spinSpeed.getSelectedItemId();
				Log.i(LOGTAG, "speedIndex=" + i_speed);
				
				i_shift   = (int) spinShift.getSelectedItemId();
				Log.i(LOGTAG, "shiftIndex=" + i_shift);
				
				indexWfPreamp = (int) spinWfPreamp.getSelectedItemId();
				// Keeps the preamp index within 0 to 10, the same range onResume enforces on load.
				if(indexWfPreamp > 10)
					indexWfPreamp = 10;
				else if(indexWfPreamp < 0)
					indexWfPreamp = 0;
				Log.i(LOGTAG, "indexWfPreamp=" + indexWfPreamp);


				// Masks the index to 0..255. The log maps it to a frequency: index 12 gives 500 +
				// 12*100 = 1700 Hz.
				i_txfreq  = (int) spinTxFreq.getSelectedItemId() & 0xFF;
				Log.i(LOGTAG, "TxFreq: " + (500 + i_txfreq * 100) + " Hz  Index=" + i_txfreq);

				i_rxfreq100  = (int) spinRxFreq100.getSelectedItemId() & 0xFF;
				i_rxfreq10 = (int)  spinRxFreq10.getSelectedItemId() & 0xFF;
				i_rxfreq1 = (int)  spinRxFreq1.getSelectedItemId() & 0xFF;
				// Three spinners form the receive frequency digit by digit: indexes 13, 2, 5 give
				// 400 + 1300 + 20 + 5 = 1725 Hz.
				Log.i(LOGTAG, "RxFreq: " + (400 + i_rxfreq100*100 + i_rxfreq10*10 + i_rxfreq1) +
						" Hz  Indexes: " + i_rxfreq100+ " "+ i_rxfreq10 + " "+ i_rxfreq1);


				// Save data in preferences
				SharedPreferences prefs = getSharedPreferences("hfp_ext_set", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefedit = prefs.edit();
				prefedit.putInt("i_speed", i_speed);
				prefedit.putInt("i_shift", i_shift);
				prefedit.putInt("i_txfreq", i_txfreq);
				prefedit.putInt("i_rxfreq100", i_rxfreq100);
				prefedit.putInt("i_rxfreq10", i_rxfreq10);
				prefedit.putInt("i_rxfreq1", i_rxfreq1);
				prefedit.putInt("i_wf_preamp", indexWfPreamp);
				// commit writes synchronously, so these values are stored before the counter
				// update that follows.
				prefedit.commit();

				try {Thread.sleep(150);} catch (InterruptedException e) {e.printStackTrace();}

				// Counter bumped on every Apply, wrapping from 10001 back to 1; with no stored
				// value the first Apply writes 2.
				int nCh = prefs.getInt("ch_counter", 1);
				nCh++;
				if(nCh > 10000) nCh = 1;
				SharedPreferences.Editor prefedit2 = prefs.edit();
				prefedit2.putInt("ch_counter", nCh);
				prefedit2.commit();

				prefs   = getSharedPreferences("hfp_settings", Context.MODE_PRIVATE);
				prefedit = prefs.edit();
				prefedit.putInt("keep_screen", i);

				// Spinner index 0..14 maps to volume 1..15; the stream is set and saved only when
				// this differs from aVol, so an unchanged selection leaves the device volume
				// alone.
				i = (int) spinAvolume.getSelectedItemId() & 0xFF;
				if ( aVol != (i+1) ){
					aVol = i+1;
					prefedit.putInt("a_volume", aVol);
					setVolume(aVol);
				}
				prefedit.commit();
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		int i;

		Log.i( LOGTAG, "onResume ...");

		SharedPreferences prefs = getSharedPreferences("hfp_ext_set", Context.MODE_PRIVATE);
		// Defaults used before the first Apply; these are spinner positions, not physical values.
		int i_speed = prefs.getInt("i_speed", 4);
		int i_shift = prefs.getInt("i_shift", 6);
		int i_txfreq = prefs.getInt("i_txfreq", 12);
		int i_rxfreq100 = prefs.getInt("i_rxfreq100", 13);
		int i_rxfreq10 = prefs.getInt("i_rxfreq10", 0);
		int i_rxfreq1 = prefs.getInt("i_rxfreq1", 0);
		int iWfPreamp = prefs.getInt("i_wf_preamp", 0);
		if(iWfPreamp > 10)
			iWfPreamp= 10;
		else if(iWfPreamp < 0)
			iWfPreamp= 0;

		spinSpeed.setSelection(i_speed);
		spinShift.setSelection(i_shift);
		spinTxFreq.setSelection(i_txfreq);
		spinRxFreq100.setSelection(i_rxfreq100);
		spinRxFreq10.setSelection(i_rxfreq10);
		spinRxFreq1.setSelection(i_rxfreq1);
		spinWfPreamp.setSelection(iWfPreamp);
		
		prefs = getSharedPreferences("hfp_settings", Context.MODE_PRIVATE);

		aVol = prefs.getInt("a_volume",10);
		// Turns the stored volume back into a spinner index clamped to 0..14; the default 10
		// selects index 9.
		i = aVol - 1;
		if(i<0) i=0;
		if(i>14) i=14;

		spinAvolume.setSelection(i);

		iScreenOn = prefs.getInt("keep_screen",0);
		if(iScreenOn != 0){
			cbScreenOn.setChecked(true);
		}else{
			cbScreenOn.setChecked(false);
		}
	}

	/**
	 * Sets the music stream from a 1..15 scale, rescaling when the device maximum isn't 15: level
	 * 10 with max 25 gives 10*25/15 = 16 after integer division. Also makes the hardware volume
	 * keys control the music stream while this activity is shown.
	 */
	public void setVolume(int volume) {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		Log.i(LOGTAG, "Max audio volume: "+ max);

		if( max != 15 )
			volume = volume * max / 15;

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		Log.i(LOGTAG, "New volume: "+ audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

}
