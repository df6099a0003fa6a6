/*
 * IntentService that starts GpsService unless GpsService's static isRunning flag is set, using
 * startForegroundService on Android O and later and startService before that. handleCounter only
 * numbers handled intents in the log and restarts at zero whenever a new service instance is
 * created.
 */
package com.zaltavex.fskchat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class StarterService extends IntentService {

	public static final String LOGTAG = "fskchatStarterService";
	static int handleCounter=0;

	public StarterService(){
		super("fskchatStarterService");
		// If the process dies mid-handling, the system redelivers the intent.
		setIntentRedelivery(true);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i( LOGTAG, "onCreate");
		handleCounter = 0;
	}

	@Override
	public void onDestroy() {
		Log.i( LOGTAG, "onDestroy");
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(LOGTAG, "onHandleIntent: " + (handleCounter++) );

		if(GpsService.isRunning ) {
			Log.i(LOGTAG, "Gps Service already running");
			return;
		}

		Log.i(LOGTAG, "Gps Service starting...");

		Context appContext = getApplicationContext();
		Intent serviceIntent = new Intent(appContext, GpsService.class);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			appContext.startForegroundService(serviceIntent);
		}
		else {
			appContext.startService(serviceIntent);
		}

  }

}
