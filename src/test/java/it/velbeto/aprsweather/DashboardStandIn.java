package it.velbeto.aprsweather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Runs stubs/DashboardServer.java, the dashboard server's stand-in, on a data file the test
 * writes, and plays the launcher's part for the widgets.
 */
final class DashboardStandIn {
    static final String READING = "\"temp\":4.9,\"humidity\":78,\"wind_speed\":2.5,\"rain_mn\":1.2";
    private static final Path DATA = Path.of("target", "stand-in.json");
    private static Process server;

    private DashboardStandIn() {}

    static void serve(String json) throws Exception {
        Files.writeString(DATA, json);
        if (server != null && server.isAlive()) return;
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "stubs/DashboardServer.java", DATA.toString())
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.startsWith("Dashboard stand-in")) {
            throw new IllegalStateException("Stand-in did not start: " + line);
        }
    }

    static void stop() throws Exception {
        if (server == null) return;
        server.destroy();
        server.waitFor();
        server = null;
    }

    /** A station with one reading taken at the given epoch second, and the given days. */
    static String station(String code, String label, long time, String reading, String... days) {
        return "{\"code\":\"" + code + "\",\"label\":\"" + label + "\",\"readings\":[{\"time\":"
                + time + "," + reading + "}],\"daily\":["
                + String.join(",", days) + "]}";
    }

    static long minutesAgo(int minutes) {
        return System.currentTimeMillis() / 1000 - minutes * 60L;
    }

    static String clock(long time) {
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.ITALY).format(new Date(time * 1000));
    }

    static String data(String... stations) {
        return "{\"stations\":[" + String.join(",", stations) + "]}";
    }

    static void choose(String station, String label) {
        RuntimeEnvironment.getApplication().getSharedPreferences("aprs_weather", 0).edit()
                .putString(MainActivity.STATION_KEY, station)
                .putString(MainActivity.STATION_LABEL_KEY, label).apply();
    }

    /**
     * Binds a widget of the provider and sends it APPWIDGET_ENABLED, as Android does when the user
     * places the first one. (Robolectric hands an explicit APPWIDGET_UPDATE to both providers.)
     */
    static int place(Class<?> provider, int id) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(RuntimeEnvironment.getApplication(), provider));
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setClass(RuntimeEnvironment.getApplication(), provider));
        return id;
    }

    static void broadcast(Intent intent) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        awaitWork();
    }

    /** Waits until the app's background workers have run what was handed to them. */
    static void awaitWork() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Class<?> owner : new Class<?>[] {
                WeatherWidgetUpdater.class, ForecastWidgetUpdater.class, UpdateChecker.class}) {
            Field executor = owner.getDeclaredField("EXECUTOR");
            executor.setAccessible(true);
            ((ExecutorService) executor.get(null)).submit(() -> { }).get(30, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
    }

    /** Taps a view of the widget, then waits for what its intent started. */
    static void click(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        awaitWork();
    }

    /** Taps the widget and returns the station that the dashboard it opens is asked for. */
    static String tapOpens(View root, int id) {
        root.findViewById(id).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getStringExtra(MainActivity.EXTRA_STATION);
    }

    static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
