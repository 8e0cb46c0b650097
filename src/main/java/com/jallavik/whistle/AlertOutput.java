/*
 * Holds the device outputs used for an alert in static fields: the ringtone, the vibrator, the
 * camera torch and a status-bar notification. It offers a static start and stop call for each. The
 * constructor must run first, because it stores the context and fills the fields the other methods
 * read. The start and stop methods catch and ignore failures such as a null field, while
 * setVolumeMax and isRingtonePlaying let them reach the caller. All state is static, so every
 * instance shares one set of outputs.
 */
package com.jallavik.whistle;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.jallavik.whistle.flashalert.R;
import com.jallavik.whistle.flashlight.FlashlightMaster;

public class AlertOutput{
    static long[] vibrationPattern;
    static long flashIntervalMs = 300;
    static boolean paused = false;
    /**
     * Set by the constructor; setVolumeMax, loadRingtone, initVibrator and buildNotification all
     * reach system services through it.
     */
    public static Context context;
    public static Vibrator vibrator;
    public static Ringtone ringtone;
    public static Uri ringtoneUri;
    /**
     * flashOff releases this camera and sets it to null, and flashOn opens a fresh one on every
     * call.
     */
    public static Camera camera;
    public static Camera.Parameters cameraParameters;
    static AudioManager audioManager;
    public static NotificationManager notificationManager;
    public static NotificationCompat.Builder notificationBuilder;
    public static RemoteViews notificationView;

    /**
     * The context is stored before the loaders run because three of them read it, and initCamera
     * leaves the camera released when it finishes.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public AlertOutput(Context c){
        context=c;
        loadRingtone();
        initVibrator();
        initCamera();
        buildNotification();
    }

    public static void setVolumeMax(){
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Sets only STREAM_RING to its maximum; flags 0 shows no volume panel and plays no
        // feedback sound.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
    }

    public static void loadRingtone(){
        ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // getRingtone can return null when the URI cannot be resolved; the play and stop calls
        // then fail inside their catch, while isRingtonePlaying throws.
        ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), ringtoneUri);

    }
    public static void initVibrator(){
        // Vibrator patterns alternate off and on durations, starting with off: wait 900 ms,
        // vibrate 0, wait 0, vibrate 900 ms, wait 0, then the pattern repeats.
        vibrationPattern = new long[] { 900, 0 ,0 ,900 ,0};
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
    public static void buildNotification(){
        notificationBuilder = new NotificationCompat.Builder(context);
        // The notification is not removed when tapped, so it stays until hideNotification cancels
        // it.
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setSmallIcon(R.drawable.notification);
        // The timestamp is taken once here, so each later showNotification shows the time the
        // builder was made.
        notificationBuilder.setWhen(System.currentTimeMillis());

        // The Stop button sends STOPPLAYING to LockScreenReceiver, which passes it to ClapService
        // to silence the outputs.
        Intent intent = new Intent(context, LockScreenReceiver.class);
        intent.setAction("STOPPLAYING");
        // Request code 0 is also used for the activity intent below; the two differ because one is
        // a broadcast PendingIntent and the other an activity one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, 0);

        notificationView = new RemoteViews(context.getPackageName(),
                R.layout.notification_layout);
        notificationView.setOnClickPendingIntent(R.id.stop_noti, pendingIntent);

        notificationBuilder.setContent(notificationView);
        // A tap on the notification body opens FlashlightMaster.
        Intent openAppIntent = new Intent(context, FlashlightMaster.class);
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0,
                openAppIntent, 0);
        notificationBuilder.setContentIntent(openAppPendingIntent);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void initCamera(){
        try {
            // On failure the error is logged and camera stays null. Else it is released at once, so
            // other apps can use it until flashOn opens it again.
            camera = Camera.open();
            cameraParameters = camera.getParameters();
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            flashOff();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playRingtone(){
        try {
            ringtone.play();
        }catch (Exception e){

        }
    }
    public static void stopRingtone(){
        try {
            ringtone.stop();
        }catch (Exception e){

        }
    }
    public static boolean isRingtonePlaying(){
        // Unlike the play and stop calls, this has no catch, so a null ringtone throws to the
        // caller.
        return ringtone.isPlaying();
    }

    public static void flashOn(){
        try {
            // A camera is opened anew each time because flashOff released it; if opening fails,
            // the second block still runs and any error it raises is ignored.
            camera = Camera.open();
            cameraParameters = camera.getParameters();
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Torch mode takes effect through setParameters, and the preview is started so the
            // flash lights.
            camera.setParameters(cameraParameters);
            camera.startPreview();
        }catch (Exception e){

        }
    }
    public static void flashOff(){
        try {
            // The null check lets flashOff be called repeatedly, and clearing the field afterwards
            // marks the torch as off.
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }catch (Exception e){

        }
    }

    public static void startVibration(){
        try {
            // Repeat index 0 loops the whole pattern until stopVibration cancels it.
            vibrator.vibrate(vibrationPattern,0);
        }catch (Exception e){

        }
    }
    public static void stopVibration(){
        try {
            vibrator.cancel();
        }catch (Exception e){

        }
    }

    public static void showNotification(){
        try {
            // Id 1221 is shared with hideNotification, so a repeated call replaces the one
            // notification rather than adding another.
            notificationManager.notify(1221, notificationBuilder.build());
        }catch (Exception e){

        }
    }
    public static void hideNotification(){
        try {
            notificationManager.cancel(1221);
        }catch (Exception e){

        }
    }

}
