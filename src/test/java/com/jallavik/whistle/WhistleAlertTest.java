/*
 * Robolectric tests of whistle detection. Every AudioRecord created reads scripted 2048-byte
 * buffers, which drive ClapService, AudioRecorder and AudioListenerThread. The tests cover arming
 * on screen-off, disarming on unlock, the loudness gate, the two-in-a-row rule, and the ringtone,
 * vibration, torch and notification from AlertOutput. Services that the code starts are collected
 * from the shadow application and handed to a single ClapService by deliver. Listening runs on its
 * own thread, so results are polled with await.
 */
package com.jallavik.whistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;

import com.jallavik.whistle.flashalert.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayDeque;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WhistleAlertTest {

    /**
     * Each buffer is 2048 bytes, or 1024 little-endian 16-bit samples.
     */
    static final byte[] SILENCE = new byte[2048];
    /**
     * A 2000 Hz sine of amplitude 12000 sampled at 44100 Hz. Each buffer holds 1024 × 2000 / 44100
     * ≈ 46 cycles.
     */
    static final byte[] WHISTLE = samples(i -> 12000 * Math.sin(2 * Math.PI * 2000 * i / 44100.0));
    /**
     * The fixed seed makes every run read the same noise bytes.
     */
    static final byte[] NOISE = noise(new Random(7));

    /** What the stand-in microphone hears next; once empty, it hears {@link #sound}. */
    final ArrayDeque<byte[]> script = new ArrayDeque<>();
    /**
     * These fields are shared between the test thread and the thread reading the microphone, hence
     * volatile.
     */
    volatile byte[] sound = SILENCE;
    volatile AudioRecord microphone;

    Application app;
    ClapService service;

    interface Wave { double at(int i); }

    /**
     * Packs each sample low byte first, with the high byte taken from s >> 8. For example, 200
     * becomes 0xC8, 0x00.
     */
    static byte[] samples(Wave wave) {
        byte[] bytes = new byte[2048];
        for (int i = 0; i < 1024; i++) {
            // The double is narrowed to int and then to 16 bits, so the fraction is dropped.
            short s = (short) wave.at(i);
            bytes[2 * i] = (byte) s;
            bytes[2 * i + 1] = (byte) (s >> 8);
        }
        return bytes;
    }

    static byte[] noise(Random random) {
        return samples(i -> 8000 * random.nextGaussian());
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The stand-in phone has a default ringtone and a microphone that plays the script.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each AudioRecord the code builds is remembered as microphone. Every read takes the next
        // scripted buffer, or the current sound once the script is empty. The lock is the same one
        // the tests hold while filling the script.
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    byte[] next;
                    synchronized (script) {
                        next = script.isEmpty() ? sound : script.poll();
                    }
                    // Copies from the start of the chosen buffer, so a read must ask for at most
                    // 2048 bytes.
                    System.arraycopy(next, 0, data, offset, size);
                    return size;
                }
            };
        });
        // The static output field would otherwise keep its value from an earlier test in the same
        // run.
        ClapService.output = null;
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Stops the listening thread so it does not keep reading into the next test.
            service.stopListening();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, about ten seconds in all. The final assert fails the
        // test if the condition never came true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs what is queued on the main thread and hands the started ClapService its commands. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Every started service must be ClapService. The first intent builds the instance and
        // later ones reuse it, each passed to onStartCommand with flags 0 and startId 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(ClapService.class.getName(), intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(ClapService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    private SettingActivity openSettings(int... switchesToTurnOn) {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : switchesToTurnOn) {
            settings.findViewById(id).performClick();
        }
        // Clicking switches may start ClapService, so its commands are delivered once all clicks
        // are done.
        deliver();
        return settings;
    }

    private void screen(String action) {
        // Screen events are sent as ordinary broadcasts. deliver then runs the receivers and
        // whatever service commands they start.
        app.sendBroadcast(new Intent(action));
        deliver();
    }

    private boolean recording() {
        return microphone != null && microphone.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    @Test
    public void whistleSwitchArmsListeningOnScreenOffAndUnlockStopsIt() throws Exception {
        SettingActivity settings = openSettings(R.id.switch_wistle);
        assertNotNull(service);
        // With no alert ringing, the alert's camera is free for other apps.
        assertNull(AlertOutput.camera);

        screen(Intent.ACTION_SCREEN_OFF);
        // Screen-off moves state to 1 right away. Recording begins on another thread, hence the
        // await.
        assertEquals(1, ClapService.state);
        await(this::recording);

        screen(Intent.ACTION_USER_PRESENT);
        assertEquals(0, ClapService.state);
        assertFalse(recording());
        // Unlock must release the AudioRecord, not just stop it, because a released record reports
        // STATE_UNINITIALIZED.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());

        // Turning the switch off again disarms, so a later screen-off neither changes state nor
        // records.
        settings.findViewById(R.id.switch_wistle).performClick();
        deliver();
        screen(Intent.ACTION_SCREEN_OFF);
        assertEquals(0, ClapService.state);
        assertFalse(recording());
    }

    private void raiseAlert() throws Exception {
        // Arms with every alert output switched on, whistles until the ringtone plays and one
        // notification is shown, then goes back to silence.
        openSettings(R.id.switch_wistle, R.id.switch_vib, R.id.switch_flash, R.id.switch_noti);
        screen(Intent.ACTION_SCREEN_OFF);
        sound = WHISTLE;
        await(AlertOutput::isRingtonePlaying);
        await(() -> notifications().size() == 1);
        sound = SILENCE;
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void whistlingRingsVibratesFlashesAndNotifies() throws Exception {
        raiseAlert();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The alert must raise the ring stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(shadowOf(AlertOutput.camera).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, AlertOutput.camera.getParameters().getFlashMode());
    }

    @Test
    public void notificationStopButtonEndsTheAlert() throws Exception {
        raiseAlert();
        Camera torch = AlertOutput.camera;
        Notification notification = notifications().getAllNotifications().get(0);

        // Inflates the notification's custom view and clicks its stop button; deliver then handles
        // whatever command that click starts.
        notification.contentView.apply(app, null).findViewById(R.id.stop_noti).performClick();
        deliver();

        assertFalse(AlertOutput.isRingtonePlaying());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // The camera grabbed before stopping must be released, not merely switched off.
        assertTrue(shadowOf(torch).isReleased());
        assertEquals(0, notifications().size());
    }

    @Test
    public void loudnessGateLetsThroughOnlyBuffersAveragingThirtyOrMore() {
        AudioRecorder recorder = new AudioRecorder();
        recorder.startRecording();
        // Constant-sample buffers put the threshold between 119 and 120, and readLoudBuffer
        // returns null for a quiet buffer.
        sound = samples(i -> 119);
        assertNull(recorder.readLoudBuffer());
        sound = samples(i -> 120);
        assertNotNull(recorder.readLoudBuffer());
        // 200 is 0x00C8: its low byte has the high bit set.
        sound = samples(i -> 200);
        assertNotNull(recorder.readLoudBuffer());
        recorder.stopRecording();
    }

    @Test
    public void onlyTwoWhistleBuffersInARowCallTheListener() throws Exception {
        AudioRecorder recorder = new AudioRecorder();
        recorder.startRecording();
        AudioListenerThread listener = new AudioListenerThread(recorder);
        AtomicInteger alerts = new AtomicInteger();
        listener.setListener(alerts::incrementAndGet);
        synchronized (script) {
            // No two whistles are next to each other, yet exactly one alert is expected. Silence
            // falls below the loudness gate, so the final whistle, silence, whistle counts as two
            // whistle buffers in a row, while noise between whistles breaks the run.
            for (byte[] buffer : new byte[][] {WHISTLE, NOISE, WHISTLE, NOISE, NOISE, WHISTLE, NOISE, WHISTLE, SILENCE, WHISTLE}) {
                script.add(buffer);
            }
        }
        listener.start();
        await(() -> alerts.get() > 0);
        // By the first alert the whole script must have been read.
        synchronized (script) {
            assertTrue(script.isEmpty());
        }
        // 200 ms more of endless silence checks that no second alert follows.
        Thread.sleep(200);
        listener.stopRunning();
        recorder.stopRecording();
        assertEquals(1, alerts.get());
    }
}
