/*
 * Settings screen showing one switch per stored flag, with each change written back through
 * SelectedAppsStore. Turning the whistle switch on or off broadcasts START or STOP to
 * LockScreenReceiver. onResume sends the matching command to ClapService, so the service follows
 * the stored flag whenever this screen returns to the front. The other-apps switch checks whether
 * this app is among the enabled notification listeners and sends the user to system settings when
 * it is not. The other-apps button opens InstalledApps only once that access is present. A banner
 * ad is also loaded.
 */
package com.jallavik.whistle;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jallavik.whistle.flashalert.R;
import com.jallavik.whistle.installedapps.InstalledApps;
import com.jallavik.whistle.installedapps.SelectedAppsStore;

public  class SettingActivity extends AppCompatActivity  implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    SelectedAppsStore prefs;
    SwitchCompat switchSms,switchCallAlerts,switchWistle,switchNoti,switchVib,switchFlash,switchOther;
    Button otherButton,helpButton;
    AdView adView;
    /**
     * Set only in onCheckedChanged and never cleared, so after one positive check the button skips
     * the settings lookup for the life of this activity.
     */
    Boolean notificationAccessGranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        bindSwitches();
        setupAds();
    }

    private void bindSwitches(){
        prefs = new SelectedAppsStore();
        prefs.initPrefs(this);
        // Inflates the layout a second time, replacing the one from onCreate; the views looked up
        // below belong to this second inflation.
        setContentView(R.layout.activity_setting);

        switchSms = (SwitchCompat) findViewById(R.id.switch_sms);
        switchCallAlerts = (SwitchCompat) findViewById(R.id.call_alerts);
        switchWistle = (SwitchCompat) findViewById(R.id.switch_wistle);
        switchFlash = (SwitchCompat) findViewById(R.id.switch_flash);
        switchNoti = (SwitchCompat) findViewById(R.id.switch_noti);
        switchVib = (SwitchCompat) findViewById(R.id.switch_vib);
        switchOther = (SwitchCompat) findViewById(R.id.switch_other);
        otherButton = (Button) findViewById(R.id.btn_other);
        helpButton = (Button) findViewById(R.id.btn_help);
        // Listeners are attached before setChecked restores stored values. Each setChecked that
        // changes a switch therefore calls onCheckedChanged, which rewrites the flag and, for the
        // whistle switch, sends START or STOP.
        switchWistle.setOnCheckedChangeListener(this);
        switchSms.setOnCheckedChangeListener(this);
        switchCallAlerts.setOnCheckedChangeListener(this);
        switchFlash.setOnCheckedChangeListener(this);
        switchNoti.setOnCheckedChangeListener(this);
        switchVib.setOnCheckedChangeListener(this);
        switchOther.setOnCheckedChangeListener(this);
        otherButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        switchCallAlerts.setChecked(prefs.getFlag("call_alerts"));
        switchSms.setChecked(prefs.getFlag("switch_sms"));
        switchWistle.setChecked(prefs.getFlag("switch_wistle"));
        switchFlash.setChecked(prefs.getFlag("switch_flash"));
        switchNoti.setChecked(prefs.getFlag("switch_noti"));
        switchVib.setChecked(prefs.getFlag("switch_vib"));
        switchOther.setChecked(prefs.getFlag("switch_other"));
    }

    private void setupAds(){
        adView = (AdView)findViewById(R.id.adViews);
        // A plain request with no extra targeting; the listener below only shows a toast on load
        // and makes the view visible if it was gone.
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        adView.setAdListener( new AdListener() {
            private void showToast( String message )
            {
                Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onAdLoaded(){
                showToast("Ad loaded.");
                if ( adView.getVisibility() == View.GONE )
                    adView.setVisibility(View.VISIBLE);//if view is gone then make it visible
            }

            @Override
            public void onAdFailedToLoad(int i){}

            @Override
            public void b(){ }

            @Override
            public void onAdClosed(){  }

            @Override
            public void d(){}
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.switch_sms:
                prefs.putFlag("switch_sms", isChecked);
                break;
            case R.id.switch_wistle:
                prefs.putFlag("switch_wistle", isChecked);
                // START only sets the flag in LockScreenReceiver, while STOP also tells
                // ClapService to stop listening.
                if (isChecked){
                    Intent intent = new Intent(this, LockScreenReceiver.class);
                    intent.setAction("START");
                    sendBroadcast(intent);
                }else {
                    Intent intent = new Intent(this, LockScreenReceiver.class);
                    intent.setAction("STOP");
                    sendBroadcast(intent);
                }

                break;
            case R.id.call_alerts:
                prefs.putFlag("call_alerts", isChecked);
                break;
            case R.id.switch_flash:
                prefs.putFlag("switch_flash", isChecked);
                break;
            case R.id.switch_noti:
                prefs.putFlag("switch_noti", isChecked);
                break;
            case R.id.switch_vib:
                prefs.putFlag("switch_vib", isChecked);
                break;
            case R.id.switch_other:
                prefs.putFlag("switch_other", isChecked);
                // Below Android M the flag is stored but no access check is made.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    break;
                }
                // Lists the enabled listener components; null means none are set, which also sends
                // the user to the settings screen.
                String enabledListener = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
                String packageName = getPackageName();
                if (enabledListener == null || !enabledListener.contains(packageName)) {
                    // Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK
                    // because it is not an activity.
                    this.getApplicationContext().startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    String enabledNotificationListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
                    if (enabledNotificationListeners.contains(getApplicationContext().getPackageName())) {
                     this.notificationAccessGranted = true;
                    }
                }
                break;
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_other:
                // Below Android M the button does nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    break;
                }
                if (notificationAccessGranted) {
                    prefs.putFlag("switch_other", true);
                    Intent intent = new Intent(this, InstalledApps.class);
                    startActivity(intent);
                } else {
                    String enabledNotificationListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
                    // On the path where access was never cached, the setting is read fresh.
                    // Unchecking the switch on failure fires onCheckedChanged, which stores
                    // switch_other as false if it was on.
                    if (enabledNotificationListeners != null && enabledNotificationListeners.contains(getApplicationContext().getPackageName())) {
                        Intent intent = new Intent(this, InstalledApps.class);
                        startActivity(intent);
                    } else {
                        switchOther.setChecked(false);
                        Toast.makeText(SettingActivity.this, "First Allow Notification Access for The Application", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.btn_help:
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops ClapService only when the whistle switch is off; otherwise the service keeps
        // running after this screen closes.
        if (!prefs.getFlag("switch_wistle"))
            stopService(new Intent(this, ClapService.class));
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        prefs.initPrefs(this);
        // Each return to this screen sends START or STOP so the service matches the stored whistle
        // flag.
        if (prefs.getFlag("switch_wistle")){
            Intent intent = new Intent(this, ClapService.class);
            intent.setAction("START");
            startService(intent);
        }else {
            Intent intent = new Intent(this, ClapService.class);
            intent.setAction("STOP");
            startService(intent);
        }
        // Clears any alert notification. If AlertOutput was never created, the null manager fails
        // inside hideNotification's catch.
        AlertOutput.hideNotification();
    }
}
