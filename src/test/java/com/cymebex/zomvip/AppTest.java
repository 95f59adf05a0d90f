/*
 * Robolectric tests of launch, the guide, the main screen and unlock notifications, run against a
 * local ZomvipServers on the http.proxyPort port. Each test starts with the app database deleted.
 * The first launch() in a test creates the server, and stopServers() stops it afterwards.
 * stored(), launches() and nextStartedActivity() read back the single database row, the launch
 * counter and the shadow Application's recorded starts. pass() and unlock() advance the loopers so
 * that delayed work and broadcast receivers have run before anything is asserted.
 */
package com.cymebex.zomvip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import stubs.ZomvipServers;

/** Launches, the guide, unlocks and the main screen, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ZomvipServers servers;

    /** The app folder emptied, as an install leaves it; frames follow the clock, so the splash takes its 2 s. */
    static void freshInstall() throws IOException {
        ShadowChoreographer.setPaused(true);
        // deleteIfExists makes this a no-op when no database has been created yet.
        Files.deleteIfExists(Paths.get("data/data/com.cymebex.zomvip/zomvip.db"));
    }

    /** Lets the phone run for that long, a frame at a time. */
    static void pass(long millis) {
        Duration frame = ShadowChoreographer.getFrameDelay();
        // Steps in whole frames, so the time is rounded up to a frame multiple: with a 16 ms
        // frame, pass(2100) runs 132 frames (2112 ms) and pass(1) runs one.
        for (long t = 0; t < millis; t += frame.toMillis()) {
            shadowOf(Looper.getMainLooper()).idleFor(frame);
        }
    }

    @Before
    public void install() throws IOException {
        freshInstall();
    }

    @After
    public void stopServers() {
        if (servers != null) {
            servers.stop();
        }
    }

    private StartActivity launch(int nethour, String... messages) throws IOException {
        // Only the first call in a test creates the server and writes messages.txt, so a second
        // launch() keeps the first messages, the first nethour and the per-device counts of
        // messages already sent.
        if (servers == null) {
            servers = new ZomvipServers(Integer.getInteger("http.proxyPort"),
                    Files.write(Paths.get("messages.txt"), List.of(messages)), nethour);
        }
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private String stored(String column) {
        DbHelp db = new DbHelp();
        db.Open();
        Cursor c = db.select();
        // Asserts that the table holds exactly one row, also after a second launch or an unlock.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return c.getString(c.getColumnIndex(column));
    }

    private String nextStartedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Gives null when nothing was started; each call consumes one recorded start.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private int launches() {
        // The launch counter kept in the "count" preferences file, 0 before any launch.
        return app.getSharedPreferences("count", Context.MODE_PRIVATE).getInt("count", 0);
    }

    @Test
    public void firstLaunchStoresTheDeviceReportsTheInstallAndOpensTheGuide() throws Exception {
        StartActivity start = launch(0);

        String device = start.getDeviceUuid();
        assertEquals(device, stored("deviceId"));
        // Channel 1001, the starting oldId -1 and the interval 0 are the values a first launch is
        // expected to store.
        assertEquals("1001", stored("channelId"));
        assertEquals("-1", stored("oldId"));
        assertEquals("0", stored("interval"));
        // The report may arrive after setup() returns, hence the wait of up to 5 s; a timeout
        // gives null and fails the comparison.
        assertEquals(Map.of("u", device, "f", "1001", "v", "1.0"), servers.installs.poll(5, TimeUnit.SECONDS));
        assertEquals(ServerPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(GuideActivity.class.getName(), nextStartedActivity());
        assertTrue(start.isFinishing());
        assertEquals(1, launches());
        // idb, a second counter in the same preferences file, is also expected to be 1 after the
        // first launch.
        assertEquals(1, app.getSharedPreferences("count", Context.MODE_PRIVATE).getInt("idb", 0));
    }

    @Test
    public void guideButtonOpensMainAndClosesTheGuide() throws IOException {
        launch(0);
        // Builds the guide from the Intent that StartActivity recorded, as the system would.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Button enter = guide.findViewById(R.id.guide_enter);

        assertNotEquals("", enter.getText().toString());
        enter.performClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void laterLaunchShowsTheSplashForTwoSecondsThenOpensMain() throws Exception {
        launch(0);
        // Waits for the first launch's install report so that it cannot be taken for one from the
        // second launch.
        servers.installs.take();
        // Lets any delayed work from the first launch finish; the clears below leave only the
        // second launch's starts.
        pass(3000);
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ServerPushService.class);
        // Reports ServerPushService as running, so CommonClass.isServiceWorked returns true and
        // the second launch is expected not to start the service again.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));

        StartActivity splash = launch(0);
        // No install report within 1 s: only the first launch reports.
        assertNull(servers.installs.poll(1, TimeUnit.SECONDS));
        assertEquals("-1", stored("oldId"));
        assertNull(shadowOf(app).getNextStartedService());
        // At 1900 ms the splash shows drawable three and MainActivity has not been started; after
        // 200 ms more (2100 ms in all) it has, which brackets a 2 s delay.
        pass(1900);
        assertEquals(R.drawable.three, shadowOf(splash.findViewById(R.id.welcome_img).getBackground()).getCreatedFromResId());
        assertNull(nextStartedActivity());
        pass(200);
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
        assertTrue(splash.isFinishing());
        assertEquals(2, launches());
    }

    private void startService(int nethour, String... messages) throws IOException {
        // launch() first, so that the server exists and the first-launch row is stored; the
        // service is then started directly, because Robolectric only records the launch's
        // startService request.
        launch(nethour, messages);
        Robolectric.buildService(ServerPushService.class).create().startCommand(0, 1);
    }

    static void unlock(Context app) {
        // USER_PRESENT is the broadcast sent on unlock.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // pass(1) runs the receivers on the main looper; idling every looper then finishes any
        // work those receivers handed to other loopers.
        pass(1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void unlockWithANewMessagePostsANotificationThatOpensMainWithItsParam() throws IOException {
        // Message lines are id|title|content|param; nethour 3 is expected back as the stored
        // interval "3".
        startService(3, "7|Sale|Half price today|sale-7");
        unlock(app);

        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("自创名品新消息", n.tickerText);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("sale-7", tap.getStringExtra("param"));
        // oldId moves from -1 to the posted id 7.
        assertEquals("7", stored("oldId"));
        assertEquals("3", stored("interval"));
    }

    @Test
    public void mainShowsTheParamItIsOpenedWith() {
        Intent tap = new Intent(app, MainActivity.class).putExtra("param", "sale-7");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();

        assertEquals("sale-7", ((TextView) main.findViewById(R.id.main_param)).getText().toString());
    }

    @Test
    public void aSilentServerHoldsUpNeitherLaunchNorUnlock() throws IOException {
        long begun = System.currentTimeMillis();
        // launch() is not called, so no server answers on this port; the bare socket never
        // replies, and launch, service start and unlock must still return within 5 s of wall time.
        try (ServerSocket silent = new ServerSocket(Integer.getInteger("http.proxyPort"))) {
            Robolectric.buildActivity(StartActivity.class).setup();
            Robolectric.buildService(ServerPushService.class).create().startCommand(0, 1);
            app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            pass(1);
            assertTrue(System.currentTimeMillis() - begun < 5000);
        }
        // Once the socket is closed, connections still waiting on it fail instead of hanging, and
        // unlock() drains what they left on the loopers.
        unlock(app);
    }

    // the rule's other branches

    @Test
    public void emptyTitleStoresTheIntervalButNotTheIdAndPostsNothing() throws IOException {
        // The second field, the title, is empty; the interval 2 from the reply is still expected
        // to be stored.
        startService(2, "3||no title|a");
        unlock(app);

        assertTrue(notifications().isEmpty());
        assertEquals("-1", stored("oldId"));
        assertEquals("2", stored("interval"));
    }

    @Test
    public void anIdNotHigherThanTheStoredOnePostsNothing() throws IOException {
        // With interval 0 both unlocks fetch: id 5 is posted and stored, then id 2, not above 5,
        // is dropped and oldId stays 5.
        startService(0, "5|First|one|a", "2|Older|two|b");
        unlock(app);
        unlock(app);

        assertEquals(1, notifications().size());
        assertEquals("5", stored("oldId"));
    }

    @Test
    public void withoutNetworkNothingChanges() throws IOException {
        startService(0, "1|First|one|a");
        // With no active network, CommonClass.checkInternetConnection returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        unlock(app);

        assertTrue(notifications().isEmpty());
        assertEquals("-1", stored("oldId"));
    }

    @Test
    public void beforeTheIntervalHasPassedNothingChanges() throws IOException {
        // With interval 2, the second unlock straight after the first does not fetch; if it did,
        // id 2, higher than 1, would post a second notification.
        startService(2, "1|First|one|a", "2|Second|two|b");
        unlock(app);
        unlock(app);

        assertEquals(1, notifications().size());
        assertEquals("1", stored("oldId"));
    }
}
