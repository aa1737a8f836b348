/*
 * Runs Robolectric tests of the background parts: the repeating log-notification alarm and its
 * service, the pack download service, the backup agent, and the update screen that opens the
 * store. Every test starts from GameServer.reset so that users and requests from earlier tests do
 * not leak in. ownProfile signs in, builds Drawer and taps its home button, settling pending jobs
 * after each step. The assertions then read GameServer's recorded requests, the shadows of system
 * services and the preferences the app writes.
 */
package com.rensabex.celebrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import gameserver.GameServer;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app writes, so the tests can read what it stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("tocoopcelebrity", 0);

    @Before
    public void server() {
        GameServer.reset();
    }

    /** Registers a user on the stand-in, stores its code, and opens the own profile from Drawer's sheet. */
    private Drawer ownProfile() throws Exception {
        // Jobs.settle after each step runs the pending background work, so the next step sees its
        // results.
        Jobs.signIn("me");
        Drawer drawer = Robolectric.buildActivity(Drawer.class).setup().get();
        Jobs.settle();
        drawer.findViewById(R.id.bb_ho).performClick();
        Jobs.settle();
        return drawer;
    }

    @Test
    public void logNotificationPostsTheNewLogs() throws Exception {
        // a new process: Drawer sets its alarm once per process
        Field alarm = Drawer.class.getDeclaredField("alarmManager");
        alarm.setAccessible(true);
        // Nulling the static field makes Drawer schedule its alarm again; otherwise a value left
        // by an earlier test would skip the scheduling.
        alarm.set(null, null);
        ownProfile();
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
        assertEquals(15 * 60 * 1000L, scheduled.getIntervalMs());
        assertEquals(LogNotification.class.getName(), shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName());
        // The last log position stored before the new requests, which the service must send back
        // as "cr".
        String seen = prefs.getString("lo_cr", null);
        // Two new users, made with device ids "a" and "b", each send a friend request to 100001,
        // which gives two new logs.
        for (String did : new String[] {"a", "b"})
            GameServer.call("friend.jsp", "on", "1", "uc", GameServer.call("user.jsp", "on", "1", "did", did), "uco", "100001");

        // Runs one start of the service, as the alarm would.
        Robolectric.buildService(LogNotification.class, new Intent()).create().startCommand(0, 1);
        Jobs.settle();
        // Proves the log query carried the previously stored position.
        assertTrue(GameServer.requests("log.jsp", "2").stream().anyMatch(r -> r.get("cr").equals(seen)));
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // One notification per new log, in the order of the logs.
        assertEquals(2, posted.size());
        Notification last = posted.get(1);
        assertEquals(app.getString(R.string.app_name) + " - Friend request", shadowOf(last).getContentTitle());
        assertEquals("100003 sent you a friend request", shadowOf(last).getContentText());
        // Tapping the notification opens Drawer.
        assertEquals(Drawer.class.getName(), shadowOf(last.contentIntent).getSavedIntent().getComponent().getClassName());
        // The stored position moves past the old one, so the next run does not post these logs
        // again.
        assertTrue(Long.parseLong(prefs.getString("lo_cr", null)) > Long.parseLong(seen));
    }

    @Test
    public void downloadPackNextLevelLoadsTheLevelsPack() throws Exception {
        // Installs the bundled packs, so level 1's pack is found on the device.
        new DBHelper(app).initPacks(app);
        Robolectric.buildService(DownloadPackNextLevel.class, new Intent().putExtra("le", "1")).create().startCommand(0, 1);
        Jobs.settle();
        assertEquals(15, new DBHelper(app).getPack("713931").getInt("lco"));
        // No request at all: level 1 is served from the local packs, its icon included.
        assertEquals(0, GameServer.requests().size());
        assertTrue(new File(app.getDir("com.rensabex.celebrity", 0), "ic-71393101.png").exists());

        // Stores the server's pack list under "pcs" so the service can find which pack to fetch
        // for level 2.
        prefs.edit().putString("pcs", GameServer.call("pack.jsp", "on", "13")).commit();
        Robolectric.buildService(DownloadPackNextLevel.class, new Intent().putExtra("le", "2")).create().startCommand(0, 1);
        Jobs.settle();
        GameServer.Request asked = GameServer.requests("pack.jsp").get(0);
        // Level 2 is fetched from pack.jsp with pack code 842073, then stored locally with its
        // icon file.
        assertEquals("3", asked.get("on"));
        assertEquals("842073", asked.get("pc"));
        assertEquals(15, new DBHelper(app).getPack("842073").getInt("lco"));
        assertTrue(new File(app.getDir("com.rensabex.celebrity", 0), "ic-84207315.png").exists());
    }

    /** The platform's native file backup, which Robolectric lacks: records the files it is handed. */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class NativeFileBackup {
        /**
         * Filled by the shadow on each backup; it is static so the test can read it after the
         * agent returns.
         */
        static String[] files;

        @Implementation
        protected static int performBackup_native(FileDescriptor oldState, long data, FileDescriptor newState, String[] f, String[] keys) {
            files = f;
            // Zero reports success back to the caller.
            return 0;
        }
    }

    @Test
    @Config(shadows = NativeFileBackup.class)
    public void backupAgentBacksUpThePreferences() throws Exception {
        // The manifest must name BackupAgent as the app's backup agent.
        assertEquals(BackupAgent.class.getName(), app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).backupAgentName);
        prefs.edit().putString("uc", "100001").commit();
        BackupAgent agent = BackupAgentController.of(new BackupAgent()).create().get();
        ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(app.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), state);
        // Exactly one file is handed over, and it contains the stored user code, so it is the
        // preferences file.
        assertEquals(1, NativeFileBackup.files.length);
        assertTrue(new String(Files.readAllBytes(new File(NativeFileBackup.files[0]).toPath())).contains("100001"));
    }

    @Test
    public void updateOpensTheStore() throws Exception {
        // The server reports a newer version with the flag set, which leads Drawer to show Update.
        GameServer.setVersion("2.0", true);
        Drawer drawer = ownProfile();
        Fragment update = drawer.getSupportFragmentManager().findFragmentById(R.id.fl);
        assertEquals(Update.class, update.getClass());
        String store = "market://details?id=com.rensabex.celebrity";
        // Update starts the store page by itself before any tap.
        assertEquals(store, shadowOf(drawer).getNextStartedActivity().getDataString());

        // The button opens the same store page through ACTION_VIEW.
        update.getView().findViewById(R.id.bu).performClick();
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(store, intent.getDataString());
    }

    /** Back within the delay closes the app; the store is not opened for it afterwards. */
    @Test
    public void backBeforeTheStoreOpensClosesTheApp() throws Exception {
        GameServer.setVersion("2.0", true);
        Jobs.signIn("me");
        ActivityController<Drawer> controller = Robolectric.buildActivity(Drawer.class).setup();
        Jobs.settle();
        controller.get().findViewById(R.id.bb_ho).performClick();
        // Only 100 ms pass, so Update is shown but its store start is still pending.
        Jobs.settle(Duration.ofMillis(100));
        Fragment update = controller.get().getSupportFragmentManager().findFragmentById(R.id.fl);
        assertEquals(Update.class, update.getClass());
        // Back is delivered to the Update view and finishes the activity.
        update.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(controller.get().isFinishing());
        // The activity is destroyed before the pending work runs; the settle then runs anything
        // still queued.
        controller.pause().stop().destroy();
        Jobs.settle();
        // Null means no activity was started after Back, not even the store.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
