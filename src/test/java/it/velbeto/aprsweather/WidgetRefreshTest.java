package it.velbeto.aprsweather;

import static it.velbeto.aprsweather.DashboardStandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Before
    public void allowNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The pending widget refresh alarm, checked to fall 60 s after the next quarter hour. */
    private ScheduledAlarm refreshAlarm() {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (WidgetRefreshReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                long now = System.currentTimeMillis();
                assertEquals(60_000, alarm.getTriggerAtMs() % (15 * 60_000));
                assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 15 * 60_000);
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void placedWidgetKeepsAQuarterHourlyAlarmThatRefreshesBothWidgets() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).bindAppWidgetId(3, new ComponentName(app, ForecastWidgetProvider.class));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        ScheduledAlarm alarm = refreshAlarm();
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());

        shadowOf(manager).bindAppWidgetId(4, new ComponentName(app, WeatherWidgetProvider.class));
        alarms.fireAlarm(alarm);
        awaitWork();
        assertEquals("Stazione meteo", text(widget(3), R.id.forecast_station));
        assertEquals("Stazione meteo", text(widget(4), R.id.widget_station));
        assertNotNull(refreshAlarm());

        Field widgets = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
        widgets.setAccessible(true);
        ((Map<?, ?>) widgets.get(shadowOf(manager))).clear();
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, WeatherWidgetProvider.class));
        assertNull(refreshAlarm());
    }

    @Test
    public void bootAndWidgetUpdatesArmTheAlarmAndLaunchAsksForExactAlarms() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).bindAppWidgetId(5, new ComponentName(app, WeatherWidgetProvider.class));
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, refreshAlarm().getWindowLengthMs());
        assertEquals("Stazione meteo", text(widget(5), R.id.widget_station));

        app.getSystemService(AlarmManager.class).cancel(refreshAlarm().operation);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(app, WeatherWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {5}));
        assertNotNull(refreshAlarm());

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals(Uri.parse("package:it.velbeto.aprsweather"), settings.getData());
    }
}
