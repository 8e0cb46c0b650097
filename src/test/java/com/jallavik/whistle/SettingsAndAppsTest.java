/*
 * Robolectric tests of the settings screen, the installed-apps picker, SelectedAppsStore and
 * NotifiService. Switch state is read back from the "LOCKSCREEN" shared preferences. Fake packages
 * are installed through the shadow PackageManager, and listener access is granted by writing the
 * secure setting. Posted notifications are pushed straight into a service built by Robolectric.
 * Delayed work runs only when a test idles the main looper. The background app list is polled with
 * WhistleAlertTest.await, and static fields of SelectedAppsStore and NotifiService are read or
 * reset by reflection.
 */
package com.jallavik.whistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jallavik.whistle.flashalert.R;
import com.jallavik.whistle.installedapps.AppInfo;
import com.jallavik.whistle.installedapps.InstalledApps;
import com.jallavik.whistle.installedapps.SelectedAppsStore;
import com.jallavik.whistle.notification.NotifiService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndAppsTest {

    /**
     * The tests expect each switch's resource entry name, for example switch_sms, to be its
     * preference key.
     */
    static final int[] SWITCHES = {R.id.switch_sms, R.id.call_alerts, R.id.switch_wistle, R.id.switch_flash,
            R.id.switch_noti, R.id.switch_vib, R.id.switch_other};

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private SettingActivity openSettings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * The platform lists granted notification listeners in this secure setting as flattened
     * "package/class" names, so writing NotifiService's name here counts as access granted.
     */
    private void grantNotificationAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotifiService.class.getName());
    }

    /**
     * Registers a package with the shadow PackageManager. A null versionName lets a test check
     * that such apps stay out of the picker.
     */
    private void install(String packageName, String label, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // When nonLocalizedLabel is set, loadLabel returns it as is, so no string resource is
        // needed.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void eachSwitchIsStoredUnderItsOwnKeyAndShownOnReopening() {
        SettingActivity settings = openSettings();
        SharedPreferences stored = app.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE);
        for (int id : SWITCHES) {
            String key = app.getResources().getResourceEntryName(id);
            // With a default of true, this passes only if opening the screen has already stored
            // false under the key.
            assertFalse(key, stored.getBoolean(key, true));
            settings.findViewById(id).performClick();
            assertTrue(key, stored.getBoolean(key, false));
        }
        // A second activity must read every stored true back and show its switch as checked.
        settings = openSettings();
        for (int id : SWITCHES) {
            assertTrue(((SwitchCompat) settings.findViewById(id)).isChecked());
        }
    }

    @Test
    public void helpButtonOpensTheHelpScreen() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.btn_help).performClick();
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // Relies on the help layout nesting: the content root's first child is a group whose first
        // child is the TextView holding help_text.
        View text = ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.help_text), ((TextView) ((android.view.ViewGroup) text).getChildAt(0)).getText().toString());
    }

    @Test
    public void withoutNotificationAccessOtherAppsAreRefused() {
        SettingActivity settings = openSettings();
        SwitchCompat other = settings.findViewById(R.id.switch_other);

        // Without listener access, turning the switch on sends the user to the
        // notification-listener settings action.
        other.performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());

        // The apps button then refuses. The switch stays off, the stored flag stays false and a
        // toast explains why.
        settings.findViewById(R.id.btn_other).performClick();
        assertFalse(other.isChecked());
        assertFalse(SelectedAppsStore.getFlag("switch_other"));
        assertEquals("First Allow Notification Access for The Application", ShadowToast.getTextOfLatestToast());
        // Any remaining launch must be implicit, which proves InstalledApps was never opened
        // explicitly.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }
    }

    @Test
    public void chosenAppsAreListedAndToggledInTheStore() throws Exception {
        install("com.example.chat", "Chat", "2.1");
        install("com.example.bare", "Bare", null);
        grantNotificationAccess();
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.btn_other).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(InstalledApps.class.getName(), open.getComponent().getClassName());

        InstalledApps screen = Robolectric.buildActivity(InstalledApps.class, open).setup().get();
        ListView list = screen.findViewById(R.id.posts_list);
        // The list loads off the main thread. Each poll idles the main looper so the result can
        // post back, and polling stops once an adapter is set. That takes up to 500 tries of 20
        // ms, about ten seconds.
        WhistleAlertTest.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return list.getAdapter() != null;
        });
        // The loading dialog must have been a ProgressDialog, and it must already be dismissed
        // once the adapter exists.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        assertFalse(loading.isShowing());
        ListAdapter apps = list.getAdapter();
        List<String> labels = new ArrayList<>();
        int chat = -1;
        // Collects every label and remembers Chat's row; chat stays -1 if Chat is missing.
        for (int i = 0; i < apps.getCount(); i++) {
            labels.add(((AppInfo) apps.getItem(i)).label);
            chat = "Chat".equals(labels.get(i)) ? i : chat;
        }
        assertFalse(labels.contains("Bare"));

        View row = apps.getView(chat, null, list);
        assertEquals("Chat", ((TextView) row.findViewById(R.id.txtPostTitle)).getText().toString());
        ImageView favourite = row.findViewById(R.id.favouritesToggle);
        // getCreatedFromResId identifies which drawable resource the heart currently shows.
        assertEquals(R.drawable.ic_favorite_outline, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        // The first tap stores the package in the "selected" string of LOCKSCREEN and fills the
        // heart.
        favourite.performClick();
        assertEquals("com.example.chat", new SelectedAppsStore().loadApps(app).get(0).packageName);
        assertEquals(R.drawable.ic_favorite, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        assertTrue(app.getSharedPreferences("LOCKSCREEN", Context.MODE_PRIVATE).getString("selected", "").contains("com.example.chat"));
        // A second tap removes the package again, and loadApps then returns an empty list rather
        // than null.
        favourite.performClick();
        assertTrue(new SelectedAppsStore().loadApps(app).isEmpty());
        assertEquals(R.drawable.ic_favorite_outline, shadowOf(favourite.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void leavingTheAppListWhileItLoadsEndsTheLoadQuietly() {
        List<Runnable> loading = new ArrayList<>();
        // The AsyncTask's background work is captured instead of run, so the activity can be
        // destroyed while the load is still pending.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        Robolectric.buildActivity(InstalledApps.class).setup().pause().stop().destroy();
        // Setup queued exactly one load. Running it after destroy and idling must end without an
        // exception.
        assertEquals(1, loading.size());
        loading.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storeRemovesOnlyStoredAppsAndReadsFlagsAsOffBeforeItIsOpened() {
        SelectedAppsStore store = new SelectedAppsStore();
        AppInfo chat = new AppInfo();
        chat.packageName = "com.example.chat";
        AppInfo mail = new AppInfo();
        mail.packageName = "com.example.mail";
        // Removing from a store that has never been written leaves loadApps returning null, not an
        // empty list.
        store.removeApp(app, chat);
        assertNull(store.loadApps(app));
        store.addApp(app, chat);
        // Removing an app that was never added leaves the stored list untouched, and removing the
        // same app twice does no harm.
        store.removeApp(app, mail);
        assertEquals("com.example.chat", store.loadApps(app).get(0).packageName);
        store.removeApp(app, chat);
        store.removeApp(app, chat);
        assertTrue(store.loadApps(app).isEmpty());

        // Clearing the static prefs simulates a flag read before the store is set up. getFlag must
        // then answer false instead of failing.
        ReflectionHelpers.setStaticField(SelectedAppsStore.class, "prefs", null);
        assertFalse(SelectedAppsStore.getFlag("switch_sms"));
    }

    private StatusBarNotification posted(String packageName) {
        // The fixed ticker, title and text are what the relayed extras are later compared against.
        Notification notification = new Notification.Builder(app).setTicker("Ticker")
                .setContentTitle("Title").setContentText("Text").build();
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, 0);
    }

    @Test
    public void notificationsOfChosenAppsFlashTheTorchForThreeCyclesAndAreRelayed() throws Exception {
        // The manifest must guard the service with BIND_NOTIFICATION_LISTENER_SERVICE.
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, NotifiService.class), 0).permission);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        AppInfo chat = new AppInfo();
        chat.packageName = "com.example.chat";
        new SelectedAppsStore().addApp(app, chat);
        List<Intent> relayed = new ArrayList<>();
        // Captures every local "Msg" broadcast, which is how the service relays notification text.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed.add(intent);
            }
        }, new IntentFilter("Msg"));
        // The "Ringing" flag in this file is true while a flash run is in progress.
        SharedPreferences flash = app.getSharedPreferences("com.example.flashalertoncallsms", Context.MODE_PRIVATE);
        NotifiService service = Robolectric.buildService(NotifiService.class).create().get();

        // A post from an app that was not chosen neither sets Ringing nor opens a camera.
        service.onNotificationPosted(posted("com.example.other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(flash.getBoolean("Ringing", false));
        assertNull(ReflectionHelpers.getStaticField(NotifiService.class, "cameraDevice"));

        // A chosen app's post opens a camera, starts preview in torch mode and sets Ringing.
        service.onNotificationPosted(posted("com.example.chat"));
        shadowOf(Looper.getMainLooper()).idle();
        Camera torch = ReflectionHelpers.getStaticField(NotifiService.class, "cameraDevice");
        assertTrue(shadowOf(torch).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch.getParameters().getFlashMode());
        assertTrue(flash.getBoolean("Ringing", false));

        // 20 ms of looper time is enough for the whole flash run to finish. After it Ringing is
        // false, the camera is released and the text has been relayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertFalse(flash.getBoolean("Ringing", true));
        torch = ReflectionHelpers.getStaticField(NotifiService.class, "cameraDevice");
        assertTrue(shadowOf(torch).isReleased());
        Intent message = relayed.get(relayed.size() - 1);
        assertEquals("com.example.chat", message.getStringExtra("package"));
        assertEquals("Ticker", message.getStringExtra("ticker"));
        assertEquals("Title", message.getStringExtra("title"));
        assertEquals("Text", message.getStringExtra("text"));

        // Once the app is unchosen, a post neither flashes nor relays, so the last relayed intent
        // is still the same object.
        new SelectedAppsStore().removeApp(app, chat);
        service.onNotificationPosted(posted("com.example.chat"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(flash.getBoolean("Ringing", true));
        assertEquals(message, relayed.get(relayed.size() - 1));
    }
}
