/*
 * Turns screen and control broadcasts into preference writes and commands for ClapService.
 * Unlocking stops listening, and screen-off starts it only when the whistle switch is on. START
 * and STOP from the settings screen update that switch; STOP also stops listening. STOPPLAYING
 * from the notification button is passed on to silence the alert.
 */
package com.jallavik.whistle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jallavik.whistle.installedapps.SelectedAppsStore;

public class LockScreenReceiver extends BroadcastReceiver{
    SelectedAppsStore prefs;
    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = new SelectedAppsStore();
        prefs.initPrefs(context);
        if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
            prefs.putFlag("isScreenOff",false);
            Intent in =new Intent(context,ClapService.class);
            in.setAction("STOP");
            context.startService(in);
        }else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
            prefs.putFlag("isScreenOff",true);
            if (prefs.getFlag("switch_wistle")){
                Intent in =new Intent(context,ClapService.class);
                in.setAction("START");
                context.startService(in);
            }else {
                Intent in =new Intent(context,ClapService.class);
                in.setAction("STOP");
                context.startService(in);
            }
        }else if (intent.getAction().equals("START")){
            // START only records the switch; listening begins at the next screen-off.
            prefs.putFlag("switch_wistle",true);
        }else if (intent.getAction().equals("STOP")){
            prefs.putFlag("switch_wistle",false);
            Intent in =new Intent(context,ClapService.class);
            in.setAction("STOP");
            context.startService(in);
        }else if (intent.getAction().equals("STOPPLAYING")){
            Intent in =new Intent(context,ClapService.class);
            in.setAction("STOPPLAYING");
            context.startService(in);
        }

    }

}
