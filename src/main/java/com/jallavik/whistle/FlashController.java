/*
 * Drives the camera torch through a Handler loop that polls a stored flag. startFlash loads the
 * preferences and posts pollRunnable, provided the device reports a camera. Each pass releases the
 * previous camera, then either opens the torch again or calls stopFlash, and reposts itself 300 ms
 * later. stopFlash removes pending passes and releases the camera.
 */
package com.jallavik.whistle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;

/**
 * Higher-level interface class for the flashlight.
 * The app starts or stops the flashlight with these two static methods.
 */
public class FlashController {
    public static boolean flashActive = false;
    private static Camera camera;
    private static Camera.Parameters cameraParameters;
    private static SharedPreferences preferences;
    /**
     * new Handler() binds to the looper of the thread that first initializes this class.
     */
    private static Handler handler = new Handler();

    public static void stopFlash() {
        handler.removeCallbacks(pollRunnable);

        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
    }

    public static void startFlash(Context context) {
        preferences = context.getSharedPreferences("com.example.flashalertoncallsms", Context.MODE_PRIVATE);
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Log.e("err", "Device has no camera!");
        } else {
             handler.post(pollRunnable);
        }
    }

    private static Runnable pollRunnable = new Runnable() {
        public void run() {
            try {
                if (camera != null) {
                    camera.release();
                }
                // The Ringing flag defaults to true, so with no stored value the torch keeps being
                // switched on.
                if (preferences.getBoolean("Ringing", true)) {
                    turnOnTorch();
                } else {
                    stopFlash();
                }
                // An exception in a pass skips this repost, so the loop then ends.
                handler.postDelayed(pollRunnable, 300);
            } catch (Exception e) {

            }
        }
    };

    private static void turnOnTorch() {
        try {
            camera = Camera.open();
            cameraParameters = camera.getParameters();
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParameters);
            camera.startPreview();
        } catch (Exception e) {

        }
    }
}
