/*
 * Keeps the home-screen forecast widget redrawn by sending every widget callback, the custom
 * refresh broadcast and boot completion to ForecastWidgetUpdater.update, together with the ids of
 * the widget instances to redraw. Broadcast paths call goAsync and pass PendingResult.finish as
 * the completion callback, so the receiver stays alive until the background update ends.
 * requestImmediateUpdate runs outside a broadcast and passes no callback. refreshIntent builds the
 * PendingIntent that the widget's refresh button sends back into onReceive.
 */
package it.velbeto.aprsweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class ForecastWidgetProvider extends AppWidgetProvider {
    private static final String ACTION_REFRESH = "it.velbeto.aprsweather.action.REFRESH_FORECAST_WIDGET";
    private static final int REFRESH_REQUEST_CODE = 42122;

    @Override
    public void onEnabled(Context context) {
        WidgetRefreshReceiver.ensureScheduled(context);
        updateFromBroadcast(context, widgetIds(context));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetRefreshReceiver.ensureScheduled(context);
        updateFromBroadcast(context, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions
    ) {
        updateFromBroadcast(context, new int[]{appWidgetId});
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // The refresh action is checked before super.onReceive, because AppWidgetProvider's own
        // dispatch does not handle it; boot re-runs scheduling and then redraws every instance.
        if (ACTION_REFRESH.equals(action)) {
            updateFromBroadcast(context, widgetIds(context));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            WidgetRefreshReceiver.ensureScheduled(context);
            updateFromBroadcast(context, widgetIds(context));
        } else {
            // Standard widget broadcasts go through the superclass, which calls onEnabled,
            // onUpdate, onAppWidgetOptionsChanged or onDisabled.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onDisabled(Context context) {
        WidgetRefreshReceiver.ensureScheduled(context);
    }

    /**
     * Not called from a broadcast, so there is no PendingResult to keep open and the callback is
     * null.
     */
    static void requestImmediateUpdate(Context context) {
        final int[] ids = widgetIds(context);
        if (ids.length == 0) {
            return;
        }

        ForecastWidgetUpdater.update(context, ids, null);
    }

    private static int[] widgetIds(Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName componentName = new ComponentName(context, ForecastWidgetProvider.class);
        return appWidgetManager.getAppWidgetIds(componentName);
    }

    static PendingIntent refreshIntent(Context context) {
        final Intent intent = new Intent(context, ForecastWidgetProvider.class)
                .setAction(ACTION_REFRESH);

        // The fixed request code with FLAG_UPDATE_CURRENT makes every call return the same
        // PendingIntent, so all widget instances share one refresh intent.
        return PendingIntent.getBroadcast(
                context,
                REFRESH_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private void updateFromBroadcast(Context context, int[] appWidgetIds) {
        // Returning before goAsync means no PendingResult is left open when there are no widgets
        // to redraw.
        if (appWidgetIds.length == 0) {
            return;
        }

        // The PendingResult is finished by the updater on the main thread once the update ends,
        // including when it fails.
        final PendingResult pendingResult = goAsync();
        ForecastWidgetUpdater.update(context, appWidgetIds, pendingResult::finish);
    }
}
