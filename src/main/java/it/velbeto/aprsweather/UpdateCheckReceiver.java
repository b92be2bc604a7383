/*
 * Runs the app update check about every six hours through a one-shot alarm that re-arms itself.
 * schedule cancels and replaces the pending alarm, so calls from MainActivity, at boot and on each
 * alarm leave only one pending. When the alarm fires, the receiver re-arms first, then runs
 * UpdateChecker.check, holding the broadcast open with goAsync until the check ends.
 */
package it.velbeto.aprsweather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateCheckReceiver extends BroadcastReceiver {
    private static final String ACTION_CHECK =
            "it.velbeto.aprsweather.action.CHECK_APP_UPDATE";
    private static final int REQUEST_CODE = 64201;
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, written as a long.
     */
    private static final long CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Alarms do not survive a reboot, so boot only re-arms the alarm without running a check.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            schedule(context);
            return;
        }
        if (!ACTION_CHECK.equals(action)) return;

        schedule(context);
        // goAsync keeps the broadcast alive after onReceive returns; finish is the completion
        // callback, which UpdateChecker runs in its finally block even when the check fails.
        PendingResult result = goAsync();
        UpdateChecker.check(context, result::finish);
    }

    static void schedule(Context context) {
        AlarmManager alarmManager =
                context.getSystemService(AlarmManager.class);
        if (alarmManager == null) return;
        PendingIntent pendingIntent = pendingIntent(context);
        alarmManager.cancel(pendingIntent);
        // setAndAllowWhileIdle can fire during Doze but is inexact, so the check may run later
        // than the time set here.
        alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + CHECK_INTERVAL_MS,
                pendingIntent);
    }

    private static PendingIntent pendingIntent(Context context) {
        // schedule's cancel and set must use this same request code and action to address one
        // alarm; FLAG_UPDATE_CURRENT keeps that PendingIntent identity.
        return PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                new Intent(context, UpdateCheckReceiver.class).setAction(ACTION_CHECK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
