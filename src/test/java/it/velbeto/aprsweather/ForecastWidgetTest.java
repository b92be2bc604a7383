/*
 * Drives the forecast widget end to end under Robolectric. Each test writes a station payload with
 * serve, saves the chosen station with choose, places the widget with place, and then reads the
 * texts and icons of its views after each refresh. The server process is shared across tests:
 * serve only rewrites its data file while the process is alive and starts a new one after stop.
 * The tests cover a full payload, falling back to values saved by earlier fetches when the payload
 * loses parts or the server is gone, and the dashes shown when nothing is known.
 */
package it.velbeto.aprsweather;

import static it.velbeto.aprsweather.DashboardStandIn.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import java.time.LocalDate;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForecastWidgetTest {
    /**
     * The shared server is stopped only here or by a test itself, and a later serve in the same
     * class starts it again.
     */
    @AfterClass
    public static void stopStandIn() throws Exception {
        stop();
    }

    /**
     * Dates are relative to today, so the Oggi and Domani labels and the weekday names hold on any
     * run day. LocalDate's toString gives the ISO yyyy-MM-dd form.
     */
    private static String day(int offset, String fields) {
        return "{\"date\":\"" + LocalDate.now().plusDays(offset) + "\"," + fields + "}";
    }

    /**
     * Day 2 lacks precipitation_sum, and day 3 lacks both temp_max and precipitation_sum, so the
     * test can check how missing fields are shown. Day 3 also pairs weather code 0 with a
     * thunderstorm text.
     */
    private static final String[] DAYS = {
        day(0, "\"temp_min\":1.4,\"temp_max\":7.8,\"precipitation_sum\":2.6,\"weather_code\":61,"
                + "\"condition\":\"Pioggia debole\""),
        day(1, "\"temp_min\":0.2,\"temp_max\":6.1,\"precipitation_sum\":0.1,\"weather_code\":0,"
                + "\"condition\":\"Prevalentemente sereno\""),
        day(2, "\"temp_min\":-1.5,\"temp_max\":5.3,\"weather_code\":2,"
                + "\"condition\":\"Parzialmente nuvoloso\""),
        day(3, "\"temp_min\":-0.8,\"weather_code\":0,\"condition\":\"Temporale con grandine\""),
    };

    /**
     * Builds the label expected from the third slot on: an Italian weekday abbreviation, a space
     * and the day of month. getValue runs from 1 for Monday to 7 for Sunday, hence the minus one.
     */
    private static String weekday(int offset) {
        LocalDate date = LocalDate.now().plusDays(offset);
        return new String[] {"LUN", "MAR", "MER", "GIO", "VEN", "SAB", "DOM"}
                [date.getDayOfWeek().getValue() - 1] + " " + date.getDayOfMonth();
    }

    /**
     * click waits for the updater executors, so views read afterwards reflect the new fetch.
     */
    private static void refresh(int id) throws Exception {
        click(widget(id), R.id.forecast_refresh);
    }

    @Test
    public void placedWidgetShowsTheReadingAndFourDaysAndRefreshesAndOpensTheDashboard()
            throws Exception {
        // A three-minute-old reading gets the ONLINE status, while the weather widget test shows a
        // forty-minute-old one going OFFLINE.
        long time = minutesAgo(3);
        serve(data(station("IU1ABC-13", "Torino Nord", time, READING, DAYS)));
        choose("IU1ABC-13", "Torino Nord");
        int id = place(ForecastWidgetProvider.class, 5);

        View root = widget(id);
        assertEquals("Torino Nord", text(root, R.id.forecast_station));
        assertEquals("Agg. " + clock(time), text(root, R.id.forecast_updated));
        // Values use Italian formatting with a decimal comma. A wind_speed of 2.5 is shown as 9,0
        // km/h, which is 2.5 × 3.6.
        assertEquals("4,9°", text(root, R.id.forecast_current_temperature));
        assertEquals("● ONLINE", text(root, R.id.forecast_current_status));
        assertEquals("78%", text(root, R.id.forecast_current_humidity));
        assertEquals("Vento medio 9,0 km/h", text(root, R.id.forecast_current_wind));
        assertEquals("Pioggia oggi 1,2 mm", text(root, R.id.forecast_current_rain));
        assertEquals(R.drawable.ic_weather_rain, icon(root, R.id.forecast_current_icon));

        // Daily temperatures are rounded: 1.4 and 7.8 give 1° / 8°, and -1.5 gives -2°. A missing
        // temp_max turns the whole pair into a dash, and a missing rain sum reads 0,0 mm. Known
        // conditions are shortened, for example Pioggia debole to Pioggia, while the thunderstorm
        // text is cut to its first fourteen characters.
        String[][] expected = {
            {"Oggi", "Pioggia", "1° / 8°", "2,6 mm"},
            {"Domani", "Poco nuv.", "0° / 6°", "0,1 mm"},
            {weekday(2), "Nuvoloso", "-2° / 5°", "0,0 mm"},
            {weekday(3), "Temporale con ", "—", "0,0 mm"},
        };
        // Icons follow weather_code, not the condition text. Day 3 names a thunderstorm, but its
        // code 0 gives the sunny icon, just as on day 1.
        int[] icons = {R.drawable.ic_weather_rain, R.drawable.ic_weather_sunny,
                R.drawable.ic_weather_partly_cloudy, R.drawable.ic_weather_sunny};
        int[][] views = {
            {R.id.forecast_day_0, R.id.forecast_condition_0, R.id.forecast_temp_0, R.id.forecast_rain_0},
            {R.id.forecast_day_1, R.id.forecast_condition_1, R.id.forecast_temp_1, R.id.forecast_rain_1},
            {R.id.forecast_day_2, R.id.forecast_condition_2, R.id.forecast_temp_2, R.id.forecast_rain_2},
            {R.id.forecast_day_3, R.id.forecast_condition_3, R.id.forecast_temp_3, R.id.forecast_rain_3},
        };
        int[] iconViews = {R.id.forecast_icon_0, R.id.forecast_icon_1, R.id.forecast_icon_2,
                R.id.forecast_icon_3};
        for (int slot = 0; slot < 4; slot++) {
            for (int field = 0; field < 4; field++) {
                assertEquals(expected[slot][field], text(root, views[slot][field]));
            }
            assertEquals(icons[slot], icon(root, iconViews[slot]));
        }

        // This payload carries only a temperature. The new value appearing after the tap shows
        // that the refresh button fetches again.
        serve(data(station("IU1ABC-13", "Torino Nord", time, "\"temp\":7.5", DAYS)));
        refresh(id);
        assertEquals("7,5°", text(widget(id), R.id.forecast_current_temperature));

        // A tap anywhere on the widget opens MainActivity with the chosen station code as an
        // extra.
        assertEquals("IU1ABC-13", tapOpens(widget(id), R.id.forecast_widget_root));
    }

    @Test
    public void failedFetchesFallBackToTheSavedPayloads() throws Exception {
        long time = minutesAgo(5);
        // This first fetch, with days, is what later refreshes fall back to. Its reading is twenty
        // minutes old, which keeps it apart from the later five-minute-old one.
        serve(data(station("IU1ABC-13", "Torino Nord", minutesAgo(20), READING, DAYS)));
        choose("IU1ABC-13", "Torino Nord");
        int id = place(ForecastWidgetProvider.class, 6);

        // The payload now has no days. The reading moves to the new time, but the forecast rows
        // keep the saved days and the footer says so.
        serve(data(station("IU1ABC-13", "Torino Nord", time, READING)));
        refresh(id);
        assertEquals("Agg. " + clock(time) + " · previsioni salvate",
                text(widget(id), R.id.forecast_updated));
        assertEquals("Oggi", text(widget(id), R.id.forecast_day_0));

        // With the server down, both parts come from saved data. The reading shown is the
        // five-minute-old one from the last good fetch, not the first.
        stop();
        refresh(id);
        View root = widget(id);
        assertEquals("● ULTIMA LETTURA", text(root, R.id.forecast_current_status));
        assertEquals("4,9°", text(root, R.id.forecast_current_temperature));
        assertEquals("Agg. " + clock(time) + " · ultimo dato salvato · previsioni salvate",
                text(root, R.id.forecast_updated));
        assertEquals("Domani", text(root, R.id.forecast_day_1));

        // serve starts the stopped server again. The newly chosen station never had a forecast
        // saved, so the days saved for IU1ABC-13 are not reused.
        serve(data(station("IZ1XYZ-2", "Asti", time, READING)));
        choose("IZ1XYZ-2", "Asti");
        refresh(id);
        assertEquals("Agg. " + clock(time) + " · previsioni non disponibili",
                text(widget(id), R.id.forecast_updated));
    }

    @Test
    public void missingForecastIsNamedAndNothingAtAllShowsDashes() throws Exception {
        long time = minutesAgo(4);
        // The payload has no days at all, so the day slots show a dash right after placement.
        serve(data(station("IU1ABC-13", "Torino Nord", time, READING)));
        choose("IU1ABC-13", "Torino Nord");
        int id = place(ForecastWidgetProvider.class, 4);
        assertEquals("Agg. " + clock(time) + " · previsioni non disponibili",
                text(widget(id), R.id.forecast_updated));
        assertEquals("—", text(widget(id), R.id.forecast_day_0));

        // The server is down and the station was never fetched, so there is no saved reading for
        // it and every field falls back to the unavailable state.
        stop();
        choose("IZ1XYZ-2", "Asti");
        refresh(id);
        View root = widget(id);
        assertEquals("Dati non disponibili", text(root, R.id.forecast_updated));
        assertEquals("● NON DISPONIBILE", text(root, R.id.forecast_current_status));
        assertEquals("—", text(root, R.id.forecast_current_temperature));
    }
}
