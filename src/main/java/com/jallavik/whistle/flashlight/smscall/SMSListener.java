/*
 * Flashes the light on an incoming SMS. Only "android.provider.Telephony.SMS_RECEIVED" broadcasts
 * are handled, and only while the "switch_sms" flag in SelectedAppsStore is on. It then sets
 * "Ringing" to true in the shared preferences file, starts FlashController and sets "Ringing" back
 * to false 100 ms later.
 */
package com.jallavik.whistle.flashlight.smscall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.jallavik.whistle.FlashController;
import com.jallavik.whistle.installedapps.SelectedAppsStore;

/**
 * Listener to listen incoming SMS
 * 
 */
public class SMSListener extends BroadcastReceiver
{
	private SharedPreferences prefs;
	static int ringFlag=1;

	SelectedAppsStore store;
	@Override
	public void onReceive(Context context, Intent intent)
	{

		store = new SelectedAppsStore();
		// getFlag reads the preferences loaded here, and before this call it returns false, so no
		// flash would start.
		store.initPrefs(context);

		if (!intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
			return;
		else
		{

			prefs = context.getSharedPreferences("com.example.flashalertoncallsms", Context.MODE_PRIVATE);	
	
			
			if (store.getFlag("switch_sms"))
			{

				prefs.edit().putBoolean("Ringing", true).commit();

				FlashController.startFlash(context.getApplicationContext());


				// The Handler uses the looper of the thread running onReceive, so "Ringing" stays
				// true for only about 100 ms after the flash is started.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run() {
						prefs.edit().putBoolean("Ringing", false).commit();
					}
				}, 100);


			}

		}

	}
}
