/*
 * Keeps one self-rearming AlarmManager alarm that refreshes both weather and forecast widgets
 * shortly after each quarter hour. ensureScheduled is the single scheduling entry point: it
 * cancels the current alarm and alarms set under the providers' own actions, then re-arms only
 * while a widget of either provider exists. Each alarm is one-shot, so onReceive re-arms before it
 * requests the updates, keeping the chain going.
 */
package it.velbeto.aprsweather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

/**
 * Ciclo automatico di aggiornamento dei widget mediante AlarmManager.
 * Ogni allarme aggiorna i widget e pianifica il successivo.
 */
public final class WidgetRefreshReceiver extends BroadcastReceiver {

    /**
     * 900 000 ms: both the refresh period and the grid that firing times align to.
     */
    static final long UPDATE_INTERVAL_MS = 15L * 60L * 1_000L;

    private static final String ACTION_ALARM_REFRESH =
            "it.velbeto.aprsweather.action.ALARM_REFRESH_ALL_WIDGETS";

    private static final int ALARM_REQUEST_CODE = 42023;

    /**
     * Extra minute past each quarter hour, per the scheduling comment below.
     */
    private static final long SERVER_INGESTION_GRACE_MS = 60L * 1_000L;

    @Override
    public void onReceive(@NonNull Context context, Intent intent) {
        // Ignores any broadcast other than its own alarm action.
        if (!ACTION_ALARM_REFRESH.equals(intent.getAction())) return;
        ensureScheduled(context);
        WeatherWidgetProvider.requestImmediateUpdate(context);
        ForecastWidgetProvider.requestImmediateUpdate(context);
    }

    static void ensureScheduled(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        // Without an AlarmManager nothing is scheduled and no automatic refresh happens.
        AlarmManager alarmManager = appContext.getSystemService(AlarmManager.class);
        if (alarmManager == null) return;

        PendingIntent alarmIntent = alarmIntent(appContext);
        // Cancel, then set again, makes repeated calls harmless: only one alarm stays pending, at
        // the next slot.
        alarmManager.cancel(alarmIntent);
        // Clears alarms set through the providers' own actions (request codes 42023 and 42123) so
        // they cannot fire alongside this one.
        cancelLegacySchedules(appContext, alarmManager);
        // Cancelling comes first, so removing the last widget of both kinds stops the cycle.
        if (!hasAnyWidget(appContext)) return;

        long firstRun = nextRefreshTimeMillis();
        // Exact timing unless API 31+ lacks the grant; otherwise the system may defer the alarm.
        if (!needsExactAlarmPermission(appContext)) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstRun, alarmIntent);
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstRun, alarmIntent);
        }
    }

    static boolean needsExactAlarmPermission(@NonNull Context context) {
        // Before Android 12 (API 31) exact alarms need no grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        return alarmManager != null && !alarmManager.canScheduleExactAlarms();
    }

    private static boolean hasAnyWidget(@NonNull Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A widget of either provider keeps the shared cycle alive.
        return manager.getAppWidgetIds(new ComponentName(context, WeatherWidgetProvider.class)).length > 0
                || manager.getAppWidgetIds(new ComponentName(context, ForecastWidgetProvider.class)).length > 0;
    }

    /**
     * Prossimo quarto d'ora più un piccolo margine, così il server ha il tempo
     * di registrare le letture prima della richiesta.
     */
    private static long nextRefreshTimeMillis() {
        long now = System.currentTimeMillis();
        // Example: now 10:07:30 → floor 10:00 + 1 min = 10:01, not after now → 10:16. At 10:00:30
        // the result is 10:01. The grid is aligned to the epoch in UTC.
        long currentQuarter = (now / UPDATE_INTERVAL_MS) * UPDATE_INTERVAL_MS + SERVER_INGESTION_GRACE_MS;
        return currentQuarter > now ? currentQuarter : currentQuarter + UPDATE_INTERVAL_MS;
    }

    private static PendingIntent alarmIntent(@NonNull Context context) {
        Intent intent = new Intent(context, WidgetRefreshReceiver.class).setAction(ACTION_ALARM_REFRESH);
        // Same request code and intent on every call, so cancel in ensureScheduled matches the
        // pending alarm.
        return PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void cancelLegacySchedules(Context context, AlarmManager alarmManager) {
        // FLAG_NO_CREATE returns null when no such PendingIntent exists, so nothing is created
        // only to be cancelled.
        PendingIntent old = PendingIntent.getBroadcast(
                context,
                ALARM_REQUEST_CODE,
                new Intent(context, WeatherWidgetProvider.class)
                        .setAction("it.velbeto.aprsweather.action.ALARM_REFRESH_WIDGET"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE
        );
        if (old != null) alarmManager.cancel(old);

        PendingIntent oldForecast = PendingIntent.getBroadcast(
                context,
                42123,
                new Intent(context, ForecastWidgetProvider.class)
                        .setAction("it.velbeto.aprsweather.action.ALARM_REFRESH_FORECAST_WIDGET"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE
        );
        if (oldForecast != null) alarmManager.cancel(oldForecast);
    }
}
