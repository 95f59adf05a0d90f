/*
 * Runs the app through a scripted session under Robolectric and prints each screen's visible text:
 * a first launch, a second launch with its splash let run, several unlock broadcasts once the push
 * service is started, then a tap on the newest notification. Each Intent the shadow Application
 * recorded is turned into a live activity by open(), and show() walks that activity's window to
 * collect its TextViews.
 */
package com.cymebex.zomvip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as the phone: it does the launcher's and the phone's part and prints what a
 * person would see. Not part of the test run; the README says how to run it against the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Reuses AppTest's reset so that step 1 runs as a first launch, with no database left from
        // an earlier run.
        AppTest.freshInstall();

        System.out.println("== 1. fresh install, first launch");
        Robolectric.buildActivity(StartActivity.class).setup();
        // Prints the activity StartActivity started (the guide, per AppTest), not the start screen
        // itself.
        show(open(shadowOf(app).getNextStartedActivity()));

        System.out.println("== 2. second launch");
        // The splash is printed at once, before the clock moves.
        show(Robolectric.buildActivity(StartActivity.class).setup().get());
        // 2100 ms covers the 2 s splash delay that AppTest brackets, so MainActivity has been
        // started by now.
        AppTest.pass(2100);
        show(open(shadowOf(app).getNextStartedActivity()));

        // Read from -Dunlocks, for example -Dunlocks=5; without it, 3.
        int unlocks = Integer.getInteger("unlocks", 3);
        System.out.println("== 3. push service started, the phone unlocked " + unlocks + " times");
        // Starts the service directly with no flags and start id 1, because a launch's
        // startService request is only recorded by Robolectric.
        Robolectric.buildService(ServerPushService.class).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<Integer> seen = new HashSet<>();
        Notification last = null;
        for (int i = 1; i <= unlocks; i++) {
            AppTest.unlock(app);
            System.out.println("unlock " + i + ":");
            for (StatusBarNotification posted : shadowOf(nm).getActiveNotifications()) {
                // Ids already printed are skipped, so each unlock prints only notifications that
                // are new since the last one; a repost under an old id prints nothing.
                if (seen.add(posted.getId())) {
                    last = posted.getNotification();
                    System.out.println("  notification: " + last.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " / " + last.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
        }

        System.out.println("== 4. tap on the last notification");
        // Stays null when no unlock posted anything, for example with -Dunlocks=0.
        if (last != null) {
            // The PendingIntent's saved Intent is what a tap would launch, here MainActivity with
            // its param extra.
            show(open(shadowOf(last.contentIntent).getSavedIntent()));
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The activity class is looked up by the component's class name, and the same Intent is
        // passed on so that extras such as param reach onCreate.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void show(Activity screen) {
        List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("screen " + screen.getClass().getSimpleName() + ": " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown() is also false inside a hidden parent, so whole hidden branches add nothing;
        // Buttons are TextViews, so their labels are printed.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
