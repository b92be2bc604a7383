/*
 * Android home-screen widget that passes system widget callbacks, its own refresh broadcast and
 * boot completion to WeatherWidgetUpdater, while keeping the shared alarm cycle of
 * WidgetRefreshReceiver armed. Broadcast-driven updates call goAsync, so the broadcast stays open
 * until the background update posts its completion back to the main thread. It also builds the two
 * PendingIntents that the updater attaches to every widget: tapping the body opens MainActivity on
 * the station, and the refresh button sends ACTION_REFRESH back to this receiver.
 */
package it.velbeto.aprsweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Widget con l'ultimo dato disponibile della stazione.
 * Offre il refresh manuale tramite il pulsante del widget e mantiene il ciclo automatico.
 */
public final class WeatherWidgetProvider extends AppWidgetProvider {
    /**
     * Fixed request code for the refresh-button broadcast; with FLAG_UPDATE_CURRENT every widget
     * reuses one PendingIntent instead of creating one per widget.
     */
    private static final int REFRESH_REQUEST_CODE = 42022;

    /**
     * Custom action fired by the widget's refresh button; onReceive intercepts it before the
     * standard AppWidgetProvider dispatch.
     */
    static final String ACTION_REFRESH =
            "it.velbeto.aprsweather.action.REFRESH_WIDGET";

    @Override
    public void onEnabled(@NonNull Context context) {
        // First widget placed: arm the alarm cycle, then draw every instance of this provider at
        // once instead of waiting for the first alarm.
        WidgetRefreshReceiver.ensureScheduled(context);
        updateFromBroadcast(context, AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, WeatherWidgetProvider.class)));
    }

    @Override
    public void onUpdate(@NonNull Context context,
                         @NonNull AppWidgetManager appWidgetManager,
                         @NonNull int[] appWidgetIds) {
        WidgetRefreshReceiver.ensureScheduled(context);
        updateFromBroadcast(context, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(@NonNull Context context,
                                          @NonNull AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          @NonNull Bundle newOptions) {
        // A resize can switch between compact and full layout, so only that widget is redrawn with
        // its new size options.
        updateFromBroadcast(context, new int[]{appWidgetId});
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        String action = intent.getAction();
        // Custom actions must be handled before super.onReceive, which only dispatches the
        // standard widget actions; the return keeps them from reaching it.
        if (ACTION_REFRESH.equals(action)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            updateFromBroadcast(context, manager.getAppWidgetIds(
                    new ComponentName(context, WeatherWidgetProvider.class)));
            return;
        }
        // AlarmManager alarms are cleared by a reboot, so the cycle is re-armed and widgets
        // refreshed as soon as boot completes.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            WidgetRefreshReceiver.ensureScheduled(context);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            updateFromBroadcast(context, manager.getAppWidgetIds(
                    new ComponentName(context, WeatherWidgetProvider.class)));
            return;
        }
        // Standard widget broadcasts go to the superclass, which calls onUpdate, onEnabled,
        // onDisabled or onAppWidgetOptionsChanged.
        super.onReceive(context, intent);
    }

    @Override
    public void onDisabled(@NonNull Context context) {
        // Last widget removed: ensureScheduled cancels the alarm and re-arms it only if a forecast
        // widget still exists.
        WidgetRefreshReceiver.ensureScheduled(context);
    }

    /**
     * Runs outside goAsync with no completion callback; an empty id list skips the update
     * entirely.
     */
    static void requestImmediateUpdate(@NonNull Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, WeatherWidgetProvider.class));
        if (ids.length > 0) {
            WeatherWidgetUpdater.update(context, ids, null);
        }
    }

    static void schedulePeriodicUpdate(@NonNull Context context) {
        WidgetRefreshReceiver.ensureScheduled(context);
    }

    /**
     * All widgets share request code 0, and extras do not count when PendingIntents are matched,
     * so FLAG_UPDATE_CURRENT makes the latest station extra apply to every existing tap intent.
     * SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking a new one.
     */
    static PendingIntent openDashboardIntent(@NonNull Context context, String station) {
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_STATION, station)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    static PendingIntent refreshIntent(@NonNull Context context) {
        Intent intent = new Intent(context, WeatherWidgetProvider.class).setAction(ACTION_REFRESH);
        return PendingIntent.getBroadcast(
                context,
                REFRESH_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * goAsync is only valid inside a broadcast, so callers must be receiver callbacks; the early
     * return avoids taking a PendingResult that nothing would finish. finish is posted on the main
     * thread by the updater's finally block, even if rendering throws.
     */
    private void updateFromBroadcast(@NonNull Context context, @NonNull int[] ids) {
        if (ids.length == 0) return;
        PendingResult result = goAsync();
        WeatherWidgetUpdater.update(context, ids, result::finish);
    }
}
