/*
 * Robolectric tests that incoming calls and SMS messages flash the torch only when their switches
 * are on. Phone-state broadcasts register listeners first. Calls are then driven by setting the
 * call state on the shadow TelephonyManager, and SMS by broadcasting SMS_RECEIVED. The torch is
 * watched through the static camera field of com.jallavik.whistle.FlashController, read by
 * reflection, together with the "Ringing" flag in the com.example.flashalertoncallsms preferences.
 * Time advances only through the paused main looper.
 */
package com.jallavik.whistle.flashlight.smscall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.jallavik.whistle.FlashController;
import com.jallavik.whistle.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallAndSmsTest {

    Application app;
    SharedPreferences flash;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        flash = app.getSharedPreferences("com.example.flashalertoncallsms", Context.MODE_PRIVATE);
    }

    /**
     * Uses a new SettingActivity each time and clicks a switch that starts off, which turns it on.
     * Idling then runs any work the click queued.
     */
    private void turnOn(int switchId) {
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(switchId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Camera torch() {
        return ReflectionHelpers.getStaticField(FlashController.class, "camera");
    }

    private static boolean lit(Camera camera) {
        return shadowOf(camera).isPreviewing()
                && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    /**
     * Moves the main looper's clock forward by millis and runs everything due by then, so wait(0)
     * runs only tasks already due.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void ringingCallBlinksTheTorchUntilAnsweredOnlyWithCallAlertsOn() {
        List<String> numbers = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                numbers.add(intent.getStringExtra("title"));
            }
        }, new IntentFilter("Msg"));
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Each earlier call's broadcast leaves one listener behind, not one more each.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        // With call alerts still off, a ringing call is relayed but does not flash.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        wait(0);
        assertFalse(flash.getBoolean("Ringing", false));
        assertEquals("5550100", numbers.get(numbers.size() - 1));
        assertEquals(1, Collections.frequency(numbers, "5550100"));

        // After call alerts are turned on, a ringing call flashes at once and keeps going.
        turnOn(com.jallavik.whistle.flashalert.R.id.call_alerts);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550101");
        wait(0);
        assertTrue(flash.getBoolean("Ringing", false));
        Camera first = torch();
        assertTrue(lit(first));
        // Blinking reopens the camera, so within 300 ms the first camera is released and a new one
        // is lit.
        wait(300);
        assertTrue(shadowOf(first).isReleased());
        assertTrue(lit(torch()));
        assertEquals("5550101", numbers.get(numbers.size() - 1));

        int relayed = numbers.size();
        // Answering clears Ringing at once, and within 300 ms the current camera is released.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550101");
        assertFalse(flash.getBoolean("Ringing", true));
        wait(300);
        assertTrue(shadowOf(torch()).isReleased());
        // Going off hook is relayed exactly once more.
        assertEquals(relayed + 1, numbers.size());
    }

    @Test
    public void smsFlashesBrieflyOnlyWithTheSmsSwitchOn() {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
        // With the SMS switch off, nothing at all is stored under Ringing.
        assertFalse(flash.contains("Ringing"));

        turnOn(com.jallavik.whistle.flashalert.R.id.switch_sms);
        // SMSListener ignores an action other than SMS_RECEIVED.
        new SMSListener().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
        assertFalse(flash.contains("Ringing"));

        app.sendBroadcast(sms);
        wait(0);
        assertTrue(flash.getBoolean("Ringing", false));
        assertTrue(lit(torch()));
        // Ringing is cleared by 100 ms while the torch is still lit. By 300 ms the camera has been
        // released.
        wait(100);
        assertFalse(flash.getBoolean("Ringing", true));
        assertTrue(lit(torch()));
        wait(200);
        assertTrue(shadowOf(torch()).isReleased());
    }
}
