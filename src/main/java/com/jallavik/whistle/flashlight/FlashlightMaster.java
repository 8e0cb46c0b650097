/*
 * Runs the main flashlight screen, where a button toggles the camera flash. The on/off state lives
 * in AppGlobals' enabled flag, which this activity and FlashlightWidgetReceiver both read and
 * write. Two static cameras may be held at once, this class's and the receiver's. Turning on opens
 * this class's camera if needed, applies torch mode to each held camera and calls markOn; turning
 * off releases each held camera and calls markOff. Both paths redraw the home-screen widget.
 * onCreate and onResume shut off a torch found lit, and the screen also loads ads, requests
 * permissions and offers settings, privacy and share buttons.
 */
package com.jallavik.whistle.flashlight;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jallavik.whistle.AdConfig;
import com.jallavik.whistle.AppGlobals;
import com.jallavik.whistle.SettingActivity;
import com.jallavik.whistle.flashalert.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.IOException;
import java.util.List;

@SuppressWarnings({"all"})
public class FlashlightMaster extends Activity implements SurfaceHolder.Callback {

    ImageView settingsButton;
    // Static so FlashlightWidgetReceiver can change the button image directly.
    static ImageView flashlightButton;
    ImageButton privacyButton;
    ImageButton shareButton;

    SurfaceView preview;
    SurfaceHolder surfaceHolder;

    Camera.Parameters cameraParams;
    // Static and shared with FlashlightWidgetReceiver, which can release it; null whenever this
    // class holds no camera.
    static Camera camera;

    // Starts at 0 and becomes 1 only in the autofocus callback, which runs only when the flash
    // lacks torch mode. While it is 0, applying the torch first restarts the preview with flash
    // off. turnOff resets it to 0.
    int focusState = 0;
    private boolean touched = false;

    boolean torchOn = false;

    public static String privacyUrl = "https://app.example/privacy";


    // Static so the widget receiver can call it too; if FlashController throws, the trace is
    // printed and the flag is left unchanged.
    static void markOn(){
        try {
            FlashController flashController = new FlashController();
            flashController.switchTorch(true);
            AppGlobals.setEnabled(true);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // Replaces the RemoteViews of every instance of the widget provider with a layout in which
    // only this image is set.
    private void updateWidgetIcon (int imageResource)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        RemoteViews flashLightWidgetRemoteView =
                new RemoteViews(getPackageName(), R.layout.widget_layout);

        ComponentName flashlightWidget =
                new ComponentName(this, FlashlightWidgetProvider.class);

        flashLightWidgetRemoteView.setImageViewResource
                (R.id.flashlight_widget_imageview, imageResource);

        appWidgetManager.updateAppWidget(flashlightWidget, flashLightWidgetRemoteView);
    }

    public static void setCamera(Camera cam)
    {
        camera = cam;
    }


    static void markOff(){
        try {
            FlashController flashController = new FlashController();
            flashController.switchTorch(false);
            AppGlobals.setEnabled(false);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static Camera getCamera()
    {
        return camera;
    }


    // This method turns on the torch light
    // by opening the camera and by enabling
    // flash feature if available
    private void turnOn() {
        // While the torch is lit the widget shows R.drawable.off; turnOff switches it back to
        // R.drawable.on.
        updateWidgetIcon(R.drawable.off);

        // A camera is opened here only if onCreate's open failed or turnOff released it. Any
        // exception leaves the camera null, so applyTorchMode is skipped.
        if(getCamera() == null) {
            try {
                surfaceHolder.addCallback(this);

                // Before Honeycomb a preview surface had to be declared as push buffers; later
                // versions set the type themselves.
                if (!(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB))
                {
                    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                }

                setCamera(Camera.open());
                try {
                    if (surfaceHolder != null) {
                        getCamera().setPreviewDisplay(surfaceHolder);

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Without a camera only the widget's camera, if any, is lit, and markOn still runs.
        if(getCamera() != null) {
            applyTorchMode();
        }

        // The receiver's own camera, if it still holds one, is put in torch mode as well.
        if (FlashlightWidgetReceiver.getCamera() != null)
        {
            applyWidgetTorch();
        }

        markOn();
    }

    private void applyTorchMode ()
    {
        // Parameters are read fresh each time and stored in cameraParams; every setParameters call
        // below writes back that whole object.
        setCameraParams(getCamera().getParameters());

        List<String> flashModes = getCameraParams().getSupportedFlashModes();

        // check if flash mode supported
        if(flashModes == null) {
            // With no flash modes nothing is changed here, but turnOn still calls markOn
            // afterwards.
            return;
        } else {

            // First pass after a reset: the flash is forced off and the preview started, so the
            // mode switch below always applies to a running preview.
            if(focusState == 0) {
                getCameraParams().setFlashMode
                        (Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(getCameraParams());
                preview = (SurfaceView) findViewById(R.id.preview);
                surfaceHolder = preview.getHolder();
                surfaceHolder.addCallback(this);
                try {
                    getCamera().startPreview();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                AppGlobals.setEnabled(true);
            }

            // Trace on a device with torch support: the step above leaves the mode at off, which
            // is not torch, so torch is set. Without torch support the mode becomes on and
            // autofocus is started.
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
                        // Once the callback has set focusState to 1, later calls skip the preview
                        // restart until turnOff resets it.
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

    // Same steps as applyTorchMode, but on FlashlightWidgetReceiver's static camera and parameters
    // and without rebinding a preview surface. It reads and sets this activity's focusState, not
    // the receiver's.
    private void applyWidgetTorch()
    {
        FlashlightWidgetReceiver.setCameraParams(FlashlightWidgetReceiver.getCamera().getParameters());

        List<String> flashModes = FlashlightWidgetReceiver.getCameraParams().getSupportedFlashModes();

        // check if flash mode supported
        if(flashModes == null) {
            return;
        } else {

            if(focusState == 0) {
                FlashlightWidgetReceiver.getCameraParams().setFlashMode
                        (Camera.Parameters.FLASH_MODE_OFF);
                FlashlightWidgetReceiver.getCamera().setParameters(FlashlightWidgetReceiver.getCameraParams());
                try {
                    FlashlightWidgetReceiver.getCamera().startPreview();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                AppGlobals.setEnabled(true);
            }

            if(!Camera.Parameters.FLASH_MODE_TORCH.equals
                    (FlashlightWidgetReceiver.getCameraParams().getFlashMode())) {

                // at first check if FLASH_MODE_TORCH is supported
                // if its not supported, then FLASH_MODE_ON
                if(flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    FlashlightWidgetReceiver.getCameraParams().setFlashMode
                            (Camera.Parameters.FLASH_MODE_TORCH);
                    FlashlightWidgetReceiver.getCamera().setParameters(FlashlightWidgetReceiver.getCameraParams());
                } else {

                    FlashlightWidgetReceiver.getCameraParams().setFlashMode
                            (Camera.Parameters.FLASH_MODE_ON);
                    FlashlightWidgetReceiver.getCamera().setParameters(FlashlightWidgetReceiver.getCameraParams());

                    try {
                        FlashlightWidgetReceiver.getCamera().autoFocus(new Camera.AutoFocusCallback() {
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

    // This method turns off the torch light
    // by releasing the camera which in turn
    // turns off the flash feature
    private void turnOff() {

        // Each camera is released only if it is held, so a second call finds both null and only
        // resets images and calls markOff.
        flashlightButton.setBackgroundResource(R.mipmap.main_pressed);

        updateWidgetIcon(R.drawable.on);

        if(getCamera() != null) {
            focusState=0;
            releaseCamera();
        }

        if (FlashlightWidgetReceiver.getCamera() != null)
        {
            focusState=0;
            releaseWidgetCamera();
        }

        markOff();
    }


    // Expects a non-null camera; callers check before calling.
    private void releaseCamera ()
    {
        getCamera().stopPreview();
        getCamera().release();
        setCamera(null);
        AppGlobals.setEnabled(false);
    }

    private void releaseWidgetCamera ()
    {
        FlashlightWidgetReceiver.getCamera().stopPreview();
        FlashlightWidgetReceiver.getCamera().release();
        FlashlightWidgetReceiver.setCamera(null);
        AppGlobals.setEnabled(false);
    }

    private void loadBannerAd() {

        AdView adView = (AdView) findViewById(R.id.adViewm);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    public void setCameraParams(Camera.Parameters params)
    {
        this.cameraParams  = params;
    }

    public Camera.Parameters getCameraParams ()
    {
        return cameraParams;
    }

    InterstitialAd interstitialAd;

    // The overridden onAdClosed() asks for another interstitial, so a new one is requested every time it
    // fires.
    public void loadInterstitialAd(){
        // Created on each onCreate; requestInterstitial and the settings click both use this
        // field, so it must be set first.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AdConfig.adUnitId);

        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed(){
                requestInterstitial();
            }
        });

        requestInterstitial();
    }

    protected void requestInterstitial(){

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    public void requestPermissions() {
        //If android version is below 6.0 no need of runtime permission
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) return;
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_APN_SETTINGS,
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.RECORD_AUDIO
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                // The rationale step is skipped and the system request is shown again at once.
                token.continuePermissionRequest();

            }

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // Only permanent denials trigger the toast; other denials pass silently.
                if(report.isAnyPermissionPermanentlyDenied()){
                    Toast.makeText(FlashlightMaster.this,"for proper working Permissions must be granted",Toast.LENGTH_SHORT).show();
                }
            }
        }).check();
    }

    @Override
    public void onBackPressed(){
        // Leaving by Back always runs turnOff first, unlike onPause, which leaves a lit torch
        // running.
        turnOff();
        finish();
    }


    // Lifecycle methods
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);


        // Must follow setContentView, because the banner is looked up in R.layout.main.
        loadBannerAd();
        loadInterstitialAd();
        requestPermissions();

        preview = (SurfaceView) findViewById(R.id.preview);
        settingsButton = (ImageView) findViewById(R.id.text_settings);
        privacyButton = (ImageButton) findViewById(R.id.button_priv);
        shareButton = (ImageButton) findViewById(R.id.button_share);
        surfaceHolder = preview.getHolder();

        // A torch found lit at launch, whether lit by the widget or by an earlier instance, is
        // shut off: each held camera is released, the widget icon is reset and the torch marked
        // off.
        if(AppGlobals.getEnabled())
        {
            if(FlashlightWidgetReceiver.getCamera() != null)
            {
                releaseWidgetCamera();
                updateWidgetIcon(R.drawable.on);
            }

            if(getCamera() != null)
            {
                try {
                    releaseCamera();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                updateWidgetIcon(R.drawable.on);
            }

            focusState=0;
            markOff();
        }

        // Opened up front so turnOn finds a camera and only applies the flash mode; if this fails,
        // turnOn tries to open it again.
        try
        {
            setCamera(Camera.open());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        flashlightButton = (ImageView) findViewById(R.id.flashlight_button);



        // The toggle follows the shared AppGlobals flag, so a torch lit from the widget is turned
        // off by the next tap.
        flashlightButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // toggles the torch depending on
                // whether it is currently enabled

                if(AppGlobals.getEnabled())
                {
                    turnOff();
                }
                else
                {
                    flashlightButton.setBackgroundResource(R.mipmap.main_normal);
                    turnOn();
                }
                touched = true;
            }
        });



        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FlashlightMaster.this,SettingActivity.class));
                // The settings screen opens regardless. The interstitial is shown on top only when
                // interstitialAd.isLoaded() is true.
                if(interstitialAd.isLoaded()){
                    interstitialAd.show();
                }

            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                startActivity(i);
            }
        });



        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, "Check out this Beatiful Application I Found this on Play Store\nhttps://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName());
                startActivity(Intent.createChooser(i, "Share link using"));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While the torch is marked lit the camera stays open in the background; otherwise turnOff
        // releases the camera opened in onCreate.
        if(!AppGlobals.getEnabled())
        {
            turnOff();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back to the screen with the torch lit turns it off, as onCreate does. No camera
        // is reopened here, so the next turnOn opens one.
        if(AppGlobals.getEnabled())
        {
            if(FlashlightWidgetReceiver.getCamera() != null)
            {
                releaseWidgetCamera();
                updateWidgetIcon(R.drawable.on);
            }

            if(getCamera() != null)
            {
                try {
                    releaseCamera();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                updateWidgetIcon(R.drawable.on);
            }

            focusState=0;
            markOff();
        }

        // The button image follows the flag as it stands after the block above: main_normal while
        // lit, main_pressed otherwise.
        if(AppGlobals.getEnabled())
        {
            flashlightButton.setBackgroundResource(R.mipmap.main_normal);
        }
        else
        {
            if(!AppGlobals.getEnabled()) {
                flashlightButton.setBackgroundResource(R.mipmap.main_pressed);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Surface holder callback implementing functions

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Rebinds the open camera's preview whenever the surface changes; surfaceCreated does the
        // same when it first appears.
        surfaceHolder = holder;
        surfaceHolder.addCallback(this);

        if(getCamera() != null) {
            try {
                getCamera().setPreviewDisplay(surfaceHolder);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        surfaceHolder = holder;
        surfaceHolder.addCallback(this);

        if(getCamera() != null) {
            try {
                getCamera().setPreviewDisplay(surfaceHolder);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Cleared when the surface goes away; surfaceCreated sets it again.
        surfaceHolder = null;
    }
}
