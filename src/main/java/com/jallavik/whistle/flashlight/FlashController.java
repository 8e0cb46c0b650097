/*
 * Lights or darkens the torch by rewriting the flash mode of a Camera that is already open,
 * preferring FlashlightMaster's camera over FlashlightWidgetReceiver's; it never opens, previews
 * or releases a camera itself.
 */
package com.jallavik.whistle.flashlight;

import android.hardware.Camera;

/**
 * Sets the flash mode to torch or off on the Camera that FlashlightMaster holds, else on the one
 * FlashlightWidgetReceiver holds. With neither, switching off does nothing and switching on throws,
 * so markOn leaves the torch marked off.
 */
public class FlashController {

    public void switchTorch(boolean on) {
        Camera camera = FlashlightMaster.getCamera() != null
                ? FlashlightMaster.getCamera() : FlashlightWidgetReceiver.getCamera();
        if (camera == null) {
            if (on) {
                throw new IllegalStateException("No camera is open for the torch");
            }
            return;
        }
        // getParameters hands back a copy, so the mode only takes effect once the edited copy is
        // written back through setParameters.
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
    }
}
