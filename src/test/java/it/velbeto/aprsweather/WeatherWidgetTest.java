/*
 * Tests the weather widget against the local server started by serve. The payload holds two
 * stations, and the widget must show only the chosen one. It must then refresh to new values, fall
 * back to the last saved reading of the same station when the server stops, and shrink its text
 * when the launcher reports a smaller size. Text, status colour and icon are read back from the
 * views Robolectric recreates on each update.
 */
package it.velbeto.aprsweather;

import static it.velbeto.aprsweather.DashboardStandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @AfterClass
    public static void stopStandIn() throws Exception {
        stop();
    }

    @Test
    public void placedWidgetShowsTheChosenStationAndRefreshesAndOpensIt() throws Exception {
        long time = minutesAgo(1);
        // Asti comes first, so the widget has to find the chosen station by its code rather than
        // take the first one.
        serve(data(station("IZ1XYZ-2", "Asti", time, "\"temp\":1.0"),
                station("IU1ABC-13", "Torino Nord", time, READING)));
        choose("IU1ABC-13", "Torino Nord");
        int id = place(WeatherWidgetProvider.class, 7);

        View root = widget(id);
        assertEquals("Torino Nord", text(root, R.id.widget_station));
        assertEquals("4,9°", text(root, R.id.widget_temperature));
        assertEquals("78%", text(root, R.id.widget_humidity));
        // A wind_speed of 2.5 is shown as 9,0 km/h, which is 2.5 × 3.6.
        assertEquals("9,0 km/h", text(root, R.id.widget_wind));
        assertEquals("1,2 mm", text(root, R.id.widget_rain));
        assertEquals("● ONLINE", text(root, R.id.widget_status));
        // A one-minute-old reading shows ONLINE in the widget_online colour.
        assertEquals(app.getColor(R.color.widget_online),
                ((TextView) root.findViewById(R.id.widget_status)).getCurrentTextColor());
        assertEquals("Agg. " + clock(time), text(root, R.id.widget_updated));
        assertEquals(R.drawable.ic_weather_rain, icon(root, R.id.widget_weather_icon));

        // A forty-minute-old reading with no humidity and zero rain: humidity shows a dash, the
        // status turns OFFLINE, and the icon becomes partly cloudy instead of rain.
        serve(data(station("IU1ABC-13", "Torino Nord", minutesAgo(40), "\"temp\":-2.5,\"rain_mn\":0")));
        click(root, R.id.widget_refresh);
        // The views are fetched again because each update rebuilds them, so the old root is stale.
        root = widget(id);
        assertEquals("-2,5°", text(root, R.id.widget_temperature));
        assertEquals("—", text(root, R.id.widget_humidity));
        assertEquals("● OFFLINE", text(root, R.id.widget_status));
        assertEquals(app.getColor(R.color.widget_offline),
                ((TextView) root.findViewById(R.id.widget_status)).getCurrentTextColor());
        assertEquals(R.drawable.ic_weather_partly_cloudy, icon(root, R.id.widget_weather_icon));

        assertEquals("IU1ABC-13", tapOpens(root, R.id.widget_root));
    }

    @Test
    public void unreachableServerShowsTheLastReadingOfTheSameStationOnly() throws Exception {
        long time = minutesAgo(2);
        serve(data(station("IU1ABC-13", "Torino Nord", time, READING)));
        choose("IU1ABC-13", "Torino Nord");
        int id = place(WeatherWidgetProvider.class, 8);
        // Stopping after placement leaves the first fetch saved for IU1ABC-13.
        stop();

        click(widget(id), R.id.widget_refresh);
        View root = widget(id);
        assertEquals("4,9°", text(root, R.id.widget_temperature));
        assertEquals("9,0 km/h", text(root, R.id.widget_wind));
        assertEquals("● ULTIMA LETTURA", text(root, R.id.widget_status));
        assertEquals("Agg. " + clock(time) + " · ultimo dato salvato", text(root, R.id.widget_updated));

        // A blank label falls back to the code as the station name. No reading was ever saved for
        // this station, so the saved IU1ABC-13 reading is not shown.
        choose("IZ1XYZ-2", " ");
        click(root, R.id.widget_refresh);
        root = widget(id);
        assertEquals("IZ1XYZ-2", text(root, R.id.widget_station));
        assertEquals("—", text(root, R.id.widget_temperature));
        assertEquals("● NON DISPONIBILE", text(root, R.id.widget_status));
        assertEquals("Impossibile aggiornare", text(root, R.id.widget_updated));
    }

    @Test
    public void narrowOrLowWidgetTakesTheCompactLayout() throws Exception {
        serve(data(station("IU1ABC-13", "Torino Nord", minutesAgo(1), READING)));
        int id = place(WeatherWidgetProvider.class, 9);
        float full = ((TextView) widget(id).findViewById(R.id.widget_temperature)).getTextSize();

        Bundle options = new Bundle();
        // Sent with OPTIONS_CHANGED, these sizes must produce a smaller temperature text than the
        // placement without options, while the value shown stays the same.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setClass(app, WeatherWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        View root = widget(id);
        assertEquals("4,9°", text(root, R.id.widget_temperature));
        assertTrue(((TextView) root.findViewById(R.id.widget_temperature)).getTextSize() < full);
    }
}
