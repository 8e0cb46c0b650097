/*
 * Runs as a started background service that owns the audio pipeline and drives the alert outputs.
 * onCreate registers a LockScreenReceiver for screen and control actions, then creates the shared
 * AlertOutput and the preference store. onStartCommand maps START, STOP and STOPPLAYING to
 * startListening, stopListening or silencing the outputs. When the AudioListenerThread reports a
 * detection, onDone raises the ring volume and starts the ringtone. It adds whichever of
 * vibration, torch and notification the stored switches allow. The recorder, listener thread and
 * state are static, so they outlive any one service instance.
 */
package com.jallavik.whistle;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.jallavik.whistle.installedapps.SelectedAppsStore;

public class ClapService extends Service implements DoneListener {
    private static LockScreenReceiver screenReceiver;
    private static IntentFilter screenFilter;
    private static AudioRecorder audioRecorder;
    private static AudioListenerThread listenerThread;
    private boolean receiverRegistered;
    public static AlertOutput output;
    /**
     * Set to 1 by startListening and to 0 by stopListening.
     */
    public static int state = 0;
    SelectedAppsStore prefs;


    public void startListening(){
        state = 1;
        // The null checks make a repeated START reuse the running recorder and thread instead of
        // creating second ones.
        if (audioRecorder == null) {
            audioRecorder = new AudioRecorder();
            audioRecorder.start();
        }
        if (listenerThread ==null){
            // The thread is built after the recorder because its constructor reads the recorder's
            // AudioRecord format.
            listenerThread = new AudioListenerThread(audioRecorder);
            listenerThread.setListener(this);
            listenerThread.start();
        }
        Log.d("Click Occured","Start Listening");
    }

    public void stopListening(){
        if (audioRecorder != null) {
            // Both references are cleared so the next startListening builds a new recorder and
            // thread.
            audioRecorder.stopRecording();
            audioRecorder = null;
        }
        if (listenerThread !=null) {
            listenerThread.stopRunning();
            listenerThread = null;
        }
        // Each output is stopped only if its switch is on at this moment; the ringtone is stopped
        // only while it is playing.
        if (AlertOutput.isRingtonePlaying()){
            AlertOutput.stopRingtone();
            if (prefs.getFlag("switch_vib"))
                AlertOutput.stopVibration();
            if (prefs.getFlag("switch_flash"))
                AlertOutput.flashOff();
            if (prefs.getFlag("switch_noti"))
                AlertOutput.hideNotification();
        }else{
            if (prefs.getFlag("switch_vib"))
                AlertOutput.stopVibration();
            if (prefs.getFlag("switch_flash"))
                AlertOutput.flashOff();
            if (prefs.getFlag("switch_noti"))
                AlertOutput.hideNotification();
        }

        state = 0;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    @Override
    public void onCreate() {

        screenReceiver = new LockScreenReceiver();
        screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction("START");
        screenFilter.addAction("STOP");
        screenFilter.addAction("STOPPLAYING");
        registerReceiver(screenReceiver, screenFilter);
        // Lets onDestroy unregister only a receiver that was registered.
        receiverRegistered = true;
        // Created once per process; later service instances reuse it along with the context it was
        // given.
        if (output == null){
            output = new AlertOutput(this);
        }
        prefs = new SelectedAppsStore();
        prefs.initPrefs(this);
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        if (receiverRegistered)
            unregisterReceiver(screenReceiver);
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent, as when the system restarts a sticky service, throws here, and the
            // catch then starts listening.
            if (intent.getAction().equals("START")) {
                startListening();
            }else if (intent.getAction().equals("STOP")){
                stopListening();
            }else if (intent.getAction().equals("STOPPLAYING")){
                // With the vibration switch on, the torch is also turned off here; the ringtone is
                // stopped whatever the switches say.
                if (prefs.getFlag("switch_vib")){
                    AlertOutput.stopVibration();
                    AlertOutput.flashOff();
                }
                if (prefs.getFlag("switch_flash"))
                    AlertOutput.flashOff();
                if (prefs.getFlag("switch_noti"))
                    AlertOutput.hideNotification();
                AlertOutput.stopRingtone();
            }
        } catch (Exception e) {
            e.printStackTrace();
            startListening();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent path above.
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onDone(){
        // Does nothing while the ringtone is already playing, so repeated detections do not
        // restart the alert.
        if (!AlertOutput.isRingtonePlaying()){
            AlertOutput.setVolumeMax();
            // Only the ringtone starts on a new thread; the other outputs are started directly on
            // the listener thread that called onDone.
            new Thread(new Runnable() {
                public void run() {
                    AlertOutput.playRingtone();
                }
            }).start();
            if (prefs.getFlag("switch_vib"))
                AlertOutput.startVibration();
            if (prefs.getFlag("switch_flash"))
                AlertOutput.flashOn();
            // The notification is limited to Jelly Bean and later, the level AlertOutput's
            // constructor targets.
            if (prefs.getFlag("switch_noti") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                AlertOutput.showNotification();
            }
        }
    }

}
