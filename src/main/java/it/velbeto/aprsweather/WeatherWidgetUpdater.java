/*
 * Fetches the latest reading from the dashboard's /api/weather endpoint, falls back to the last
 * successful reading cached in SharedPreferences, and renders one RemoteViews per widget id.
 * update hands the work to a single background thread: loadWeather downloads and parses, saving
 * the result or falling back to cache or a placeholder of dashes; then createViews builds a
 * compact or full layout per widget from its size. Because one thread runs every request,
 * overlapping refreshes queue rather than race on the network or the cache keys. WidgetWeather
 * carries already-formatted strings, so rendering does no parsing.
 */
package it.velbeto.aprsweather;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Carica l'ultimo dato dallo stesso endpoint della dashboard e aggiorna il RemoteViews. */
final class WeatherWidgetUpdater {

    /**
     * One worker thread serialises every widget update, both from this provider and from
     * alarm-driven calls.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Preference file holding both the station selection, under MainActivity's keys, and this
     * widget's cache of the last good reading.
     */
    private static final String PREFS = "aprs_weather";

    /**
     * Stores the requested station, "" when none, so a cached reading is reused only for the same
     * selection.
     */
    private static final String CACHE_STATION = "widget_cache_station";

    private static final String CACHE_ACTUAL_STATION = "widget_cache_actual_station";

    private static final String CACHE_TEMPERATURE = "widget_cache_temperature";

    private static final String CACHE_HUMIDITY = "widget_cache_humidity";

    private static final String CACHE_WIND = "widget_cache_wind";

    private static final String CACHE_RAIN = "widget_cache_rain";

    private static final String CACHE_UPDATED = "widget_cache_updated";

    private static final String CACHE_RAIN_DETECTED = "widget_cache_rain_detected";

    private WeatherWidgetUpdater() {
    }

    /**
     * One download serves all ids in the call. The finally block guarantees onComplete runs, on
     * the main looper, even if a widget update throws.
     */
    static void update(@NonNull Context context, @NonNull int[] ids, Runnable onComplete) {
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                WidgetWeather weather = loadWeather(appContext);
                AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
                for (int id : ids) {
                    Bundle options = manager.getAppWidgetOptions(id);
                    // Layout is chosen per widget, because each instance can have a different
                    // size.
                    boolean compact = isCompact(options);
                    RemoteViews views = createViews(appContext, weather, compact);
                    manager.updateAppWidget(id, views);
                }
            } finally {
                if (onComplete != null) {
                    new Handler(Looper.getMainLooper()).post(onComplete);
                }
            }
        });
    }

    private static WidgetWeather loadWeather(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // requested may be null; then no station parameter is sent and the label falls back to the
        // generic name.
        String requested = MainActivity.normaliseStation(prefs.getString(MainActivity.STATION_KEY, null));
        String label = prefs.getString(
                MainActivity.STATION_LABEL_KEY, requested == null ? "Stazione meteo" : requested);
        // A stored but blank label is replaced the same way as a missing one.
        if (label == null || label.trim().isEmpty()) {
            label = requested == null ? "Stazione meteo" : requested;
        }
        try {
            // Every failure lands in the catch below: bad dashboard URL, non-200 status, timeout,
            // malformed JSON, or a response without "latest".
            String raw = download(apiUrl(MainActivity.DASHBOARD_URL, requested));
            JSONObject root = new JSONObject(raw);
            JSONObject latest = root.optJSONObject("latest");
            if (latest == null) {
                throw new IOException("Nessun dato disponibile");
            }
            WidgetWeather weather = WidgetWeather.available(
                    label,
                    root.optString("station", requested == null ? label : requested),
                    root.optBoolean("is_online"),
                    root.optBoolean("rain_detected"),
                    latest
            );
            // Saved only after a full parse, so the cache never holds a partial reading.
            saveLastSuccessfulReading(prefs, requested, weather);
            return weather;
        } catch (Exception ignored) {
            // Se il server è temporaneamente irraggiungibile, si mostra l'ultimo dato salvato.
        }
        // The cache is used only if it matches the current selection; otherwise the widget shows
        // dashes and "NON DISPONIBILE".
        WidgetWeather cached = loadLastSuccessfulReading(prefs, requested, label);
        return cached != null ? cached : WidgetWeather.unavailable(label, requested);
    }

    private static void saveLastSuccessfulReading(
            @NonNull SharedPreferences prefs,
            String requested,
            @NonNull WidgetWeather weather
    ) {
        // A null selection is stored as "" so it can be compared with equals later. apply writes
        // asynchronously, which suits the background thread.
        prefs.edit()
                .putString(CACHE_STATION, requested == null ? "" : requested)
                .putString(CACHE_ACTUAL_STATION, weather.station)
                .putString(CACHE_TEMPERATURE, weather.temperature)
                .putString(CACHE_HUMIDITY, weather.humidity)
                .putString(CACHE_WIND, weather.wind)
                .putString(CACHE_RAIN, weather.rain)
                .putString(CACHE_UPDATED, weather.updated)
                .putBoolean(CACHE_RAIN_DETECTED, weather.rainDetected)
                .apply();
    }

    private static WidgetWeather loadLastSuccessfulReading(
            @NonNull SharedPreferences prefs,
            String requested,
            @NonNull String label
    ) {
        String cachedStation = prefs.getString(CACHE_STATION, null);
        String requestedKey = requested == null ? "" : requested;
        // Example: cache saved for station "X1", selection now cleared → requestedKey "" differs
        // from "X1" → null, so another station's data is never shown.
        if (!requestedKey.equals(cachedStation)) return null;
        String temperature = prefs.getString(CACHE_TEMPERATURE, null);
        // Temperature is always written on save, so its absence means nothing was ever cached.
        if (temperature == null) return null;
        return WidgetWeather.cached(
                label,
                prefs.getString(CACHE_ACTUAL_STATION, requested == null ? label : requested),
                temperature,
                prefs.getString(CACHE_HUMIDITY, "—"),
                prefs.getString(CACHE_WIND, "—"),
                prefs.getString(CACHE_RAIN, "—"),
                prefs.getString(CACHE_UPDATED, "Ultima lettura"),
                prefs.getBoolean(CACHE_RAIN_DETECTED, false)
        );
    }

    /** Costruisce l'URL di /api/weather sull'host della dashboard, con la stazione richiesta. */
    private static String apiUrl(@NonNull String dashboardUrl, String station) throws IOException {
        // Only scheme and authority of the dashboard address are kept; its path and query are
        // dropped before /api/weather is appended.
        Uri dashboard = Uri.parse(dashboardUrl);
        if (dashboard.getScheme() == null || dashboard.getAuthority() == null) {
            throw new IOException("Indirizzo dashboard non valido");
        }
        // The millisecond "refresh" value makes every URL unique so no cache in between can return
        // an old reading; the no-cache headers in download do the same.
        Uri.Builder builder = new Uri.Builder()
                .scheme(dashboard.getScheme())
                .encodedAuthority(dashboard.getEncodedAuthority())
                .appendPath("api")
                .appendPath("weather")
                .appendQueryParameter("refresh", Long.toString(System.currentTimeMillis()));
        if (station != null) {
            builder.appendQueryParameter("station", station);
        }
        return builder.build().toString();
    }

    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read each time out after 5 s, so a dead server cannot hold the single worker
        // thread indefinitely.
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(5_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Pragma", "no-cache");
        try {
            // Any status other than 200 becomes an IOException, which loadWeather treats like a
            // network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Risposta server " + connection.getResponseCode());
            }
            try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                // The body is decoded as UTF-8 whatever charset the server declares.
                return output.toString("UTF-8");
            }
        } finally {
            // Runs on both success and error, releasing the connection.
            connection.disconnect();
        }
    }

    /**
     * Widget sizes are in dp. Example: 250×180 is compact because width < 290; 300×140 is full. If
     * either size is missing (0), the full layout is used.
     */
    private static boolean isCompact(@NonNull Bundle options) {
        int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        return width > 0 && height > 0 && (width < 290 || height < 130);
    }

    private static RemoteViews createViews(
            @NonNull Context context,
            @NonNull WidgetWeather weather,
            boolean compact
    ) {
        RemoteViews views = new RemoteViews(
                context.getPackageName(),
                compact ? R.layout.widget_weather_compact : R.layout.widget_weather
        );
        views.setTextViewText(R.id.widget_station, weather.label);
        views.setTextViewText(R.id.widget_temperature, weather.temperature);
        views.setTextViewText(R.id.widget_status, weather.status);
        views.setTextViewText(R.id.widget_humidity, weather.humidity);
        views.setTextViewText(R.id.widget_wind, weather.wind);
        views.setTextViewText(R.id.widget_rain, weather.rain);
        views.setTextViewText(R.id.widget_updated, weather.updated);
        views.setImageViewResource(
                R.id.widget_weather_icon,
                weather.rainDetected ? R.drawable.ic_weather_rain : R.drawable.ic_weather_partly_cloudy
        );
        // Three tones: live online reading, cached reading, or a fresh offline or unavailable
        // reading.
        int tone = weather.online
                ? R.color.widget_online
                : weather.fromCache ? R.color.widget_secondary : R.color.widget_offline;
        views.setTextColor(R.id.widget_status, context.getColor(tone));
        // Tapping the widget opens the dashboard on the station the reading came from; the refresh
        // button gets its own broadcast intent.
        views.setOnClickPendingIntent(R.id.widget_root,
                WeatherWidgetProvider.openDashboardIntent(context, weather.station));
        views.setOnClickPendingIntent(R.id.widget_refresh, WeatherWidgetProvider.refreshIntent(context));
        return views;
    }

    /**
     * Immutable value with display-ready strings; built only through available, cached and
     * unavailable, which fix the status text and flags.
     */
    private static final class WidgetWeather {
        final String label;
        final String station;
        final String temperature;
        final String humidity;
        final String wind;
        final String rain;
        final String status;
        final String updated;
        final boolean online;
        final boolean rainDetected;
        final boolean fromCache;

        private WidgetWeather(String label, String station, String temperature,
                              String humidity, String wind, String rain, String status,
                              String updated, boolean online, boolean rainDetected, boolean fromCache) {
            this.label = label;
            this.station = station;
            this.temperature = temperature;
            this.humidity = humidity;
            this.wind = wind;
            this.rain = rain;
            this.status = status;
            this.updated = updated;
            this.online = online;
            this.rainDetected = rainDetected;
            this.fromCache = fromCache;
        }

        static WidgetWeather available(String label, String station, boolean online,
                                       boolean rainDetected, JSONObject latest) {
            // Server time is in seconds and becomes milliseconds, e.g. 60 → 60 000. A missing or
            // zero time shows "Aggiornato ora" instead of a clock time.
            long timestamp = latest.optLong("time", 0L) * 1_000L;
            String updated = timestamp > 0
                    ? "Agg. " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.ITALY)
                    .format(new Date(timestamp))
                    : "Aggiornato ora";
            // A missing "is_online" or "rain_detected" reads as false through optBoolean.
            return new WidgetWeather(
                    label,
                    station,
                    degree(latest, "temp"),
                    percent(latest, "humidity"),
                    wind(latest),
                    millimeters(latest, "rain_mn"),
                    online ? "● ONLINE" : "● OFFLINE",
                    updated,
                    online,
                    rainDetected,
                    false
            );
        }

        /**
         * Station falls back to the label so the tap intent always gets a value.
         */
        static WidgetWeather unavailable(String label, String station) {
            return new WidgetWeather(
                    label,
                    station == null ? label : station,
                    "—", "—", "—", "—",
                    "● NON DISPONIBILE",
                    "Impossibile aggiornare",
                    false,
                    false,
                    false
            );
        }

        /**
         * Always offline and marked fromCache, so createViews picks the secondary tone; the saved
         * time text gets a suffix showing it is stored data.
         */
        static WidgetWeather cached(
                String label,
                String station,
                String temperature,
                String humidity,
                String wind,
                String rain,
                String updated,
                boolean rainDetected
        ) {
            return new WidgetWeather(
                    label,
                    station,
                    temperature,
                    humidity,
                    wind,
                    rain,
                    "● ULTIMA LETTURA",
                    updated + " · ultimo dato salvato",
                    false,
                    rainDetected,
                    true
            );
        }

        /**
         * Italian locale gives a decimal comma: 21.34 → "21,3°". A missing or null key gives "—".
         */
        private static String degree(JSONObject source, String key) {
            return has(source, key)
                    ? String.format(Locale.ITALY, "%.1f°", source.optDouble(key))
                    : "—";
        }

        private static String percent(JSONObject source, String key) {
            return has(source, key)
                    ? String.format(Locale.ITALY, "%.0f%%", source.optDouble(key))
                    : "—";
        }

        /**
         * Multiplies by 3.6, the metres-per-second to km/h factor: 5.0 → "18,0 km/h".
         */
        private static String wind(JSONObject source) {
            return has(source, "wind_speed")
                    ? String.format(Locale.ITALY, "%.1f km/h", source.optDouble("wind_speed") * 3.6)
                    : "—";
        }

        private static String millimeters(JSONObject source, String key) {
            return has(source, key)
                    ? String.format(Locale.ITALY, "%.1f mm", source.optDouble(key))
                    : "—";
        }

        /**
         * Treats an absent key and an explicit JSON null alike, so both show "—".
         */
        private static boolean has(JSONObject source, String key) {
            return source.has(key) && !source.isNull(key);
        }
    }
}
