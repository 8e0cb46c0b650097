/*
 * Watches phone call state and flashes the light for incoming calls. Each broadcast registers a
 * static PhoneStateListener, which first unregisters the one from the last run. Every state change
 * stores the number in lastCallNumber and sends a local "Msg" broadcast with the number as ticker
 * and title. RINGING with "call_alerts" on sets "Ringing" true and starts FlashController, while
 * IDLE and OFFHOOK set "Ringing" false.
 */
package com.jallavik.whistle.flashlight.smscall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.jallavik.whistle.FlashController;
import com.jallavik.whistle.installedapps.SelectedAppsStore;

/**
 * Receiver to listen incoming phone call
 */
public class ServiceReceiver extends BroadcastReceiver
{
	private SharedPreferences prefs;

	public static String lastCallNumber;//variable to store last call number
	/**
	 * Static so that a later onReceive, on a new receiver instance, can still reach the old
	 * listener and unregister it.
	 */
	private static PhoneStateListener listener;
	     SelectedAppsStore store;
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		store = new SelectedAppsStore();
		// The listener's getFlag("call_alerts") depends on these preferences, so this must run
		// before any state change arrives.
		store.initPrefs(context);
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A call-state listener is registered with LISTEN_CALL_STATE each time this receiver runs,
		// in place of the one from the previous run.
		if (listener != null)
			tm.listen(listener, PhoneStateListener.LISTEN_NONE);
		tm.listen(listener = new PhoneStateListener()
		{
			@Override
			public void onCallStateChanged(int state, String incomingNumber)
			{

				// The IDLE and OFFHOOK branches rely on prefs being assigned here, because they do
				// not assign it themselves.
				prefs = context.getSharedPreferences("com.example.flashalertoncallsms", Context.MODE_PRIVATE);
				
				lastCallNumber=incomingNumber;
				
				// The intent goes through LocalBroadcastManager, so only receivers registered in
				// this process get it, and package and text are always empty.
				Intent i = new Intent("Msg");
				i.putExtra("package", "");
				i.putExtra("ticker", incomingNumber);
				i.putExtra("title", incomingNumber);
				i.putExtra("text", "");
				LocalBroadcastManager.getInstance(context).sendBroadcast(i);

				super.onCallStateChanged(state, incomingNumber);
				switch (state)
				{
				case TelephonyManager.CALL_STATE_RINGING:
				{
					prefs = context.getSharedPreferences("com.example.flashalertoncallsms", Context.MODE_PRIVATE);

					// The flag is read at each ring rather than at registration, so changing it
					// takes effect on the next call.
					if (store.getFlag("call_alerts"))
					{
						prefs.edit().putBoolean("Ringing", true).commit();
						FlashController.startFlash(context.getApplicationContext());
						
					}

					break;
				}
				case TelephonyManager.CALL_STATE_IDLE:
				{
					prefs.edit().putBoolean("Ringing", false).commit();

					break;
				}
				case TelephonyManager.CALL_STATE_OFFHOOK:
				{
					prefs.edit().putBoolean("Ringing", false).commit();

					break;
				}

				}

			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}
}
