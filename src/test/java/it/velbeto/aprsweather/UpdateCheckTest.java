/*
 * Checks the app-update notification. serveUpdate publishes an app_update block with no stations,
 * a boot broadcast arms the check alarm, and fireCheckAlarm fires that alarm and waits for the
 * UpdateChecker executor. The first test shows version code 21 posting nothing, while 22 posts one
 * notification that opens the updates page. It also shows the alarm re-armed six hours ahead and
 * the same version not notified again. The second test shows launch asking for POST_NOTIFICATIONS
 * and notifying only after the grant.
 */
package it.velbeto.aprsweather;

import static it.velbeto.aprsweather.DashboardStandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));

    @AfterClass
    public static void stopStandIn() throws Exception {
        stop();
    }

    private static void serveUpdate(int code, String name) throws Exception {
        serve("{\"stations\":[],\"app_update\":{\"version_code\":" + code
                + ",\"version_name\":\"" + name + "\"}}");
    }

    /** Fires the six-hourly check alarm, which boot arms, and returns the alarm it re-arms. */
    private ScheduledAlarm fireCheckAlarm() throws Exception {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Peeks before firing, so the alarm armed by boot or by the previous check is the one
        // fired. The peek after firing returns the alarm that was re-armed.
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        shadowOf(alarms).fireAlarm(alarm);
        awaitWork();
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    @Test
    public void newerVersionIsNotifiedOnceAndOpensTheUpdatesPage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        serveUpdate(21, "1.4.11");
        // Boot must come first, because it arms the alarm that fireCheckAlarm needs.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Version code 21 draws no notification.
        fireCheckAlarm();
        assertEquals(0, notifications.size());

        serveUpdate(22, "1.5.0");
        // Taken before the check, so the re-armed trigger can be bounded below by six hours from
        // this moment.
        long before = System.currentTimeMillis();
        ScheduledAlarm next = fireCheckAlarm();

        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Aggiornamento disponibile",
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("APRS Meteo 1.5.0 è pronta da scaricare",
                notification.extras.getString(Notification.EXTRA_TEXT));
        // The content intent is a PendingIntent, and its saved intent carries the extra that makes
        // MainActivity open the updates page.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra(MainActivity.EXTRA_OPEN_UPDATES, false));
        assertTrue(next.getTriggerAtMs() >= before + 6 * 3600_000L);

        // Once the notification is cleared, a second check of the same version 22 posts nothing,
        // so each version is notified only once.
        app.getSystemService(NotificationManager.class).cancelAll();
        fireCheckAlarm();
        assertEquals(0, notifications.size());
    }

    @Test
    public void launchAsksForThePermissionAndNotifiesOnceItIsGranted() throws Exception {
        serveUpdate(23, "1.6.0");
        // Without the permission, launch posts nothing and requests POST_NOTIFICATIONS instead.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitWork();
        assertEquals(0, notifications.size());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The grant result is delivered by hand with request code 64210. After it, the pending
        // check posts its notification.
        activity.onRequestPermissionsResult(64210,
                new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        awaitWork();
        assertEquals(1, notifications.size());
    }
}
