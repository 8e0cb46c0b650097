/*
 * Robolectric tests of the torch, lit from the FlashlightMaster button and from the home-screen
 * widget, and of the main screen's settings, privacy and share buttons. setUp gives the back
 * camera torch support and clears AppGlobals' enabled flag. It also clears the static cameras of
 * FlashlightMaster and FlashlightWidgetReceiver, because those survive from test to test, and
 * places one FlashlightWidgetProvider widget. A torch counts as lit when its camera is previewing
 * in torch mode. The widget icon is R.drawable.off while lit and R.drawable.on while dark.
 */
package com.jallavik.whistle.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.jallavik.whistle.AppGlobals;
import com.jallavik.whistle.SettingActivity;
import com.jallavik.whistle.flashalert.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Installs HomeScreen in place of the default AppWidgetManager shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlashlightTest.HomeScreen.class)
public class FlashlightTest {

    /** The stand-in phone's home screen: an update sent to the provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends an update addressed to a provider to each of that provider's widget ids, so
            // getViewFor shows the new views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private ShadowAppWidgetManager widgets;
    /**
     * The single widget placed in setUp, whose views every icon check reads.
     */
    private int widgetId;

    @Before
    public void setUp() {
        // The stand-in phone's back camera has a torch.
        Camera camera = Camera.open();
        // Camera.open with no argument opens the first back camera. The tests rely on the flash
        // modes set here still being reported after the camera is released and reopened.
        Camera.Parameters params = camera.getParameters();
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(params);
        camera.release();
        AppGlobals.setEnabled(false);
        FlashlightMaster.setCamera(null);
        FlashlightWidgetReceiver.setCamera(null);
        widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Placing the widget runs the provider's onUpdate, which wires the image's click.
        widgetId = widgets.createWidget(FlashlightWidgetProvider.class, R.layout.widget_layout);
    }

    private static boolean torchLit(Camera camera) {
        // Null counts as dark, so this can be called right after a camera has been dropped.
        return camera != null && shadowOf(camera).isPreviewing()
                && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    private int widgetIcon() {
        ImageView icon = widgets.getViewFor(widgetId).findViewById(R.id.flashlight_widget_imageview);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void flashlightButtonTogglesTorchAndBackPutsItOut() {
        FlashlightMaster activity = Robolectric.buildActivity(FlashlightMaster.class).setup().get();

        // The first press opens a camera, lights it, sets the enabled flag and flips the widget
        // icon.
        activity.findViewById(R.id.flashlight_button).performClick();
        Camera camera = FlashlightMaster.getCamera();
        assertTrue(torchLit(camera));
        assertTrue(AppGlobals.getEnabled());
        assertEquals(R.drawable.off, widgetIcon());

        // The second press releases that camera, clears the static reference and flips the icon
        // back.
        activity.findViewById(R.id.flashlight_button).performClick();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(FlashlightMaster.getCamera());
        assertFalse(AppGlobals.getEnabled());
        assertEquals(R.drawable.on, widgetIcon());

        activity.findViewById(R.id.flashlight_button).performClick();
        camera = FlashlightMaster.getCamera();
        assertTrue(torchLit(camera));
        // Going back while the torch is lit must release the camera, clear the flag and finish the
        // activity.
        activity.onBackPressed();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(AppGlobals.getEnabled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void widgetTapsLightAndPutOutTheTorch() {
        // Clicking the widget's image fires its broadcast, and idling delivers it to
        // FlashlightWidgetReceiver.
        widgets.getViewFor(widgetId).findViewById(R.id.flashlight_widget_imageview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Camera camera = FlashlightWidgetReceiver.getCamera();
        assertTrue(torchLit(camera));
        assertTrue(AppGlobals.getEnabled());
        assertEquals(R.drawable.off, widgetIcon());

        widgets.getViewFor(widgetId).findViewById(R.id.flashlight_widget_imageview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(FlashlightWidgetReceiver.getCamera());
        assertFalse(AppGlobals.getEnabled());
        assertEquals(R.drawable.on, widgetIcon());
    }

    @Test
    public void widgetTapOnACameraWithoutFlashGivesTheCameraBack() {
        Camera camera = Camera.open();
        Camera.Parameters params = camera.getParameters();
        // Removing flash-mode-values leaves the camera reporting no supported flash modes.
        params.remove("flash-mode-values");
        camera.setParameters(params);
        camera.release();

        widgets.getViewFor(widgetId).findViewById(R.id.flashlight_widget_imageview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no torch available, the receiver must keep no camera and stay disabled.
        assertNull(FlashlightWidgetReceiver.getCamera());
        assertFalse(AppGlobals.getEnabled());
    }

    @Test
    public void buttonsOpenSettingsPrivacyAndShare() {
        FlashlightMaster activity = Robolectric.buildActivity(FlashlightMaster.class).setup().get();
        // Discards launches queued while the activity was set up, so each click is checked against
        // its own intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        activity.findViewById(R.id.text_settings).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.button_priv).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(FlashlightMaster.privacyUrl, privacy.getDataString());

        activity.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser intent carries the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("details?id=com.jallavik.whistle.flashalert"));
    }
}
