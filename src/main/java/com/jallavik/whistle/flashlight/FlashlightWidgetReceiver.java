/*
 * Toggles the flashlight from the home-screen widget on each broadcast, choosing the action by the
 * shared AppGlobals enabled flag. It first redraws the widget image. If the torch is marked lit,
 * it releases its own camera and FlashlightMaster's and calls markOff. Otherwise it opens its own
 * camera, sets torch mode (or flash on with autofocus when torch is missing) and calls markOn. The
 * static camera and parameters are exposed so FlashlightMaster can light or release this same
 * camera.
 */
package com.jallavik.whistle.flashlight;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.RemoteViews;

import com.jallavik.whistle.AppGlobals;
import com.jallavik.whistle.flashalert.R;

import java.util.List;

@SuppressWarnings({"all"})
public class FlashlightWidgetReceiver extends BroadcastReceiver {

    // Static so FlashlightMaster's applyWidgetTorch and releaseWidgetCamera work on the camera
    // opened here.
    static Camera.Parameters cameraParams;
    static Camera camera;

    // An instance field starting at 0, separate from FlashlightMaster's focusState; only this
    // receiver's autofocus callback sets it.
    int focusState = 0;

    private void releaseMasterCamera ()
    {
        FlashlightMaster.getCamera().stopPreview();
        FlashlightMaster.getCamera().release();
        FlashlightMaster.setCamera(null);
        // Unlike releaseWidgetCamera this leaves the flag true; it is cleared by the
        // setEnabled(false) inside the markOff call that follows in onReceive.
        AppGlobals.setEnabled(true);
        focusState = 0;

    }


    private void releaseWidgetCamera ()
    {
        getCamera().stopPreview();
        getCamera().release();
        setCamera(null);
        AppGlobals.setEnabled(false);
        focusState = 0;
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The image is chosen from the flag before toggling: when lit, the torch is about to go
        // off, so R.drawable.on is shown, matching FlashlightMaster.turnOff.
        RemoteViews flashLightWidgetRemoteView =
                new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            if (AppGlobals.getEnabled()) {
                 flashLightWidgetRemoteView.setImageViewResource
                 (R.id.flashlight_widget_imageview, R.drawable.on);
             }

           else {

            flashLightWidgetRemoteView.setImageViewResource
                    (R.id.flashlight_widget_imageview, R.drawable.off);
         }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        ComponentName flashlightWidget =
                new ComponentName(context, FlashlightWidgetProvider.class);

        appWidgetManager.updateAppWidget(flashlightWidget, flashLightWidgetRemoteView);

        // Lit means both cameras are released and the torch marked off; otherwise this receiver
        // lights its own camera.
        if (AppGlobals.getEnabled())
        {
            if (getCamera() != null)
            {

                releaseWidgetCamera();
            }


            if (FlashlightMaster.getCamera() != null)
            {
                releaseMasterCamera();
                // flashlightButton is static and assigned in FlashlightMaster.onCreate.
                FlashlightMaster.flashlightButton.setBackgroundResource(R.drawable.on);
            }

            FlashlightMaster.markOff();
        }

        else
        {
            // If the camera is busy or missing, the exception is printed, camera stays null, and
            // only markOn runs: it lights the activity's camera if one is open, else the torch
            // stays marked off.
            try
            {
                // Get the camera
                setCamera(Camera.open());

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // From here the steps match FlashlightMaster.applyWidgetTorch, applied to the camera
            // just opened.
            if(getCamera() != null)
            {
                // Get all the parameters
                setCameraParams(getCamera().getParameters());

                List<String> flashModes = getCameraParams().getSupportedFlashModes();

                // if flash mode not supported
                if(flashModes == null) {
                    // When there are no flash modes, the opened camera is released and this
                    // returns before markOn, so the torch stays marked off.
                    releaseWidgetCamera();
                    return;
                } else {

                    // With focusState at 0 the flash is forced off and the preview started, so the
                    // mode switch below applies to a running preview.
                    if(focusState == 0) {
                        getCameraParams().setFlashMode
                                (Camera.Parameters.FLASH_MODE_OFF);
                        getCamera().setParameters(getCameraParams());
                        getCamera().startPreview();
                        AppGlobals.setEnabled(true);
                    }

                    // Trace on a device with torch support: the mode is now off, not torch, so
                    // torch is set. Otherwise the mode becomes on and autofocus is started.
                    if(!Camera.Parameters.FLASH_MODE_TORCH.equals
                            (getCameraParams().getFlashMode())) {

                        // at first check if FLASH_MODE_TORCH is supported
                        // if its not supported, then FLASH_MODE_ON
                        if(flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            getCameraParams().setFlashMode
                                    (Camera.Parameters.FLASH_MODE_TORCH);
                            getCamera().setParameters(getCameraParams());
                        } else {

                            getCameraParams().setFlashMode
                                    (Camera.Parameters.FLASH_MODE_ON);
                            getCamera().setParameters(getCameraParams());

                            try {
                                getCamera().autoFocus(new Camera.AutoFocusCallback() {
                                    @Override
                                    public void onAutoFocus(boolean success, Camera camera) {
                                        focusState = 1;
                                    }
                                });
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        AppGlobals.setEnabled(true);
                    }
                }
            }

            // Runs whether or not a camera was opened above; its setEnabled(true) is skipped only
            // if FlashController throws.
            FlashlightMaster.markOn();
        }
    }


    public static Camera getCamera()
    {
        return camera;
    }

    public static void setCameraParams(Camera.Parameters params)
    {
        cameraParams  = params;
    }

    public static void setCamera(Camera cam)
    {
        camera = cam;
    }

    public static Camera.Parameters getCameraParams ()
    {
        return cameraParams;
    }
}
