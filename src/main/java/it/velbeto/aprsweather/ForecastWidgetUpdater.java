/*
 * Builds the forecast widget's RemoteViews off the main thread. update queues the work on a
 * single-thread executor, so updates run one at a time in order. load reads the station settings
 * and fetches the current-weather and forecast JSON at the same time on a two-thread pool. When a
 * fetch fails or times out, load uses the copy saved in SharedPreferences for the same station.
 * The result becomes a ForecastData holding a WeatherNow and up to four DayForecast entries.
 * createViews maps these onto the layout's fixed four columns and sets the click intents, and the
 * caller's onDone is posted to the main looper whatever the outcome.
 */
package it.velbeto.aprsweather;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ForecastWidgetUpdater {
    private static final String TAG = "ForecastWidget";
    private static final String PREFS = "aprs_weather";
    private static final String CACHE_STATION = "forecast_widget_cache_station";
    private static final String CACHE_WEATHER = "forecast_widget_cache_weather";
    private static final String CACHE_FORECAST = "forecast_widget_cache_forecast";
    /**
     * One worker thread, so concurrent update calls run one after another, in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Two threads, so the weather and forecast downloads of one load run in parallel.
     */
    private static final ExecutorService NETWORK_EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * Position i in DAY_IDS, ICON_IDS, CONDITION_IDS, TEMP_IDS and RAIN_IDS is column i;
     * createViews loops over indexes 0 to 3, so each array must hold exactly four ids.
     */
    private static final int[] DAY_IDS = {
            R.id.forecast_day_0,
            R.id.forecast_day_1,
            R.id.forecast_day_2,
            R.id.forecast_day_3
    };
    private static final int[] ICON_IDS = {
            R.id.forecast_icon_0,
            R.id.forecast_icon_1,
            R.id.forecast_icon_2,
            R.id.forecast_icon_3
    };
    private static final int[] CONDITION_IDS = {
            R.id.forecast_condition_0,
            R.id.forecast_condition_1,
            R.id.forecast_condition_2,
            R.id.forecast_condition_3
    };
    private static final int[] TEMP_IDS = {
            R.id.forecast_temp_0,
            R.id.forecast_temp_1,
            R.id.forecast_temp_2,
            R.id.forecast_temp_3
    };
    private static final int[] RAIN_IDS = {
            R.id.forecast_rain_0,
            R.id.forecast_rain_1,
            R.id.forecast_rain_2,
            R.id.forecast_rain_3
    };

    private ForecastWidgetUpdater() {
    }

    /**
     * The task keeps only the application context. onDone may be null, and otherwise it runs on
     * the main thread after the work, even when loading or updateAppWidget throws.
     */
    static void update(Context context, int[] appWidgetIds, Runnable onDone) {
        final Context applicationContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                // Data is loaded once and shared by all ids; each widget still gets its own
                // RemoteViews instance.
                final ForecastData data = load(applicationContext);
                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(applicationContext);

                for (int appWidgetId : appWidgetIds) {
                    final RemoteViews views = createViews(applicationContext, data);
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                }
            } catch (Exception e) {
                // Failures are logged and swallowed; widgets updated before the failure keep their
                // new views.
                Log.e(TAG, "Impossibile aggiornare il widget previsioni", e);
            } finally {
                if (onDone != null) {
                    new Handler(Looper.getMainLooper()).post(onDone);
                }
            }
        });
    }

    /**
     * The stored label is used when non-blank, otherwise the normalised station, otherwise
     * "Stazione meteo".
     */
    private static ForecastData load(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final String configuredStation = MainActivity.normaliseStation(
                preferences.getString(MainActivity.STATION_KEY, null));
        final String configuredLabel = preferences.getString(
                MainActivity.STATION_LABEL_KEY,
                configuredStation != null ? configuredStation : "Stazione meteo"
        );
        // getString's default applies only when the key is absent; a stored label of "  " with no
        // station still ends up as "Stazione meteo" here.
        final String label = configuredLabel == null || configuredLabel.trim().isEmpty()
                ? (configuredStation != null ? configuredStation : "Stazione meteo")
                : configuredLabel;

        // This is only a starting value: each successful or cached response may replace it with
        // its "station" field, and the final value is passed to the dashboard click intent.
        String station = configuredStation != null ? configuredStation : label;
        WeatherNow current = WeatherNow.unavailable();
        String updated = "Aggiornamento non disponibile";
        DayForecast[] days = new DayForecast[0];

        // Both requests start before either is awaited. With a null configured station the URLs
        // carry no station parameter. An invalid dashboard address thrown by apiUrl surfaces from
        // get as an ExecutionException and takes the cache path.
        final Future<JSONObject> weatherRequest = NETWORK_EXECUTOR.submit(
                () -> downloadJson(apiUrl("weather", configuredStation)));
        final Future<JSONObject> forecastRequest = NETWORK_EXECUTOR.submit(
                () -> downloadJson(apiUrl("forecast", configuredStation)));

        // Set only when the forecast days come from the cache, which adds the saved-forecast
        // suffix to the status line.
        boolean cachedForecast = false;

        try {
            try {
                // get throws TimeoutException after 7 s or ExecutionException wrapping a download
                // error; both, like a response without "latest", fall through to the cache.
                final JSONObject currentJson = weatherRequest.get(7, TimeUnit.SECONDS);
                final JSONObject latest = currentJson.optJSONObject("latest");
                if (latest == null) {
                    throw new IOException("Nessun dato stazione disponibile");
                }

                station = currentJson.optString("station", station);
                current = WeatherNow.from(currentJson, latest);
                updated = current.updated;
                // The cache is tagged with the configured station, not the station named in the
                // response, so later loads for the same setting find it.
                saveCachedJson(preferences, configuredStation, CACHE_WEATHER, currentJson);
            } catch (Exception e) {
                Log.w(TAG, "Dati stazione non disponibili", e);

                // With no matching cached reading, current stays unavailable and updated keeps
                // "Aggiornamento non disponibile".
                final JSONObject cachedCurrent = loadCachedJson(preferences, configuredStation, CACHE_WEATHER);
                final JSONObject cachedLatest = cachedCurrent == null
                        ? null
                        : cachedCurrent.optJSONObject("latest");

                if (cachedLatest != null) {
                    station = cachedCurrent.optString("station", station);
                    current = WeatherNow.cached(cachedCurrent, cachedLatest);
                    updated = current.updated;
                }
            }

            try {
                // The forecast future has been running since submission, so by the time this wait
                // starts it may already be done.
                final JSONObject forecastJson = forecastRequest.get(7, TimeUnit.SECONDS);
                final JSONArray daily = forecastJson.optJSONArray("daily");

                if (daily == null || daily.length() == 0) {
                    throw new IOException("Previsioni non disponibili");
                }

                // At most four days are kept: seven entries give four, two entries give two, and
                // createViews fills the remaining columns with dashes. Entries that are not
                // objects become all-dash days.
                final int count = Math.min(4, daily.length());
                days = new DayForecast[count];

                for (int index = 0; index < count; index++) {
                    days[index] = DayForecast.from(daily.optJSONObject(index));
                }

                // Forecast runs after weather, so its "station" value takes precedence when both
                // responses carry one.
                station = forecastJson.optString("station", station);
                saveCachedJson(preferences, configuredStation, CACHE_FORECAST, forecastJson);
            } catch (Exception e) {
                Log.w(TAG, "Previsioni non disponibili", e);

                final JSONObject cachedForecastJson = loadCachedJson(
                        preferences,
                        configuredStation,
                        CACHE_FORECAST
                );
                final JSONArray cachedDaily = cachedForecastJson == null
                        ? null
                        : cachedForecastJson.optJSONArray("daily");

                if (cachedDaily != null && cachedDaily.length() > 0) {
                    final int count = Math.min(4, cachedDaily.length());
                    days = new DayForecast[count];

                    for (int index = 0; index < count; index++) {
                        days[index] = DayForecast.from(cachedDaily.optJSONObject(index));
                    }

                    station = cachedForecastJson.optString("station", station);
                    cachedForecast = true;
                }
            }
        } finally {
            // Interrupts any download still running after a timeout; futures that have already
            // finished are not affected.
            weatherRequest.cancel(true);
            forecastRequest.cancel(true);
        }

        final String updateState;
        // With days present: for example "Agg. 14:05" from live data, or with " · previsioni
        // salvate" when the days are cached. Without days, a live or cached reading gives "… ·
        // previsioni non disponibili", otherwise "Dati non disponibili".
        if (days.length > 0) {
            updateState = updated + (cachedForecast ? " · previsioni salvate" : "");
        } else {
            updateState = current.available
                    ? updated + " · previsioni non disponibili"
                    : "Dati non disponibili";
        }

        return new ForecastData(label, station, current, days, updateState);
    }

    /**
     * The station tag and the payload are written in one editor, and apply commits them
     * asynchronously.
     */
    private static void saveCachedJson(
            SharedPreferences preferences,
            String requestedStation,
            String key,
            JSONObject json
    ) {
        // Each payload keeps its own station tag, so saving one never relabels the other. A null
        // station is stored as "" so that a later null request still matches.
        preferences.edit()
                .putString(CACHE_STATION + key, requestedStation == null ? "" : requestedStation)
                .putString(key, json.toString())
                .apply();
    }

    private static JSONObject loadCachedJson(
            SharedPreferences preferences,
            String requestedStation,
            String key
    ) {
        // Cached payloads are only valid for the station they were saved for.
        final String expectedStation = requestedStation == null ? "" : requestedStation;
        // A key never saved returns null here, which never equals expectedStation, so the method
        // returns null.
        final String cachedStation = preferences.getString(CACHE_STATION + key, null);

        if (!expectedStation.equals(cachedStation)) {
            return null;
        }

        final String payload = preferences.getString(key, null);
        if (payload == null) {
            return null;
        }

        // A corrupt stored payload yields null and is treated like having no cache, instead of
        // throwing.
        try {
            return new JSONObject(payload);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Parse errors become IOException, so the futures fail with one kind of cause.
     */
    private static JSONObject downloadJson(String url) throws IOException {
        try {
            return new JSONObject(download(url));
        } catch (JSONException e) {
            throw new IOException("Risposta JSON non valida", e);
        }
    }

    private static String apiUrl(String endpoint, String requestedStation) throws IOException {
        final Uri base = Uri.parse(MainActivity.DASHBOARD_URL);
        if (base.getScheme() == null || base.getAuthority() == null) {
            throw new IOException("Indirizzo dashboard non valido");
        }

        final Uri.Builder builder = new Uri.Builder()
                .scheme(base.getScheme())
                .encodedAuthority(base.getEncodedAuthority())
                .appendPath("api")
                .appendPath(endpoint)
                .appendQueryParameter("refresh", Long.toString(System.currentTimeMillis()));

        if (requestedStation != null) {
            builder.appendQueryParameter("station", requestedStation);
        }

        return builder.build().toString();
    }

    /**
     * Connect timeout 5 s and read timeout 8 s, though load stops waiting after 7 s and cancels.
     * Any status other than 200 is an error, and the body is decoded as UTF-8.
     */
    private static String download(String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(8_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Pragma", "no-cache");

        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Risposta server " + connection.getResponseCode());
            }

            try (
                    BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                    ByteArrayOutputStream output = new ByteArrayOutputStream()
            ) {
                final byte[] buffer = new byte[4096];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                }
                return output.toString("UTF-8");
            }
        } finally {
            // The connection is released on every exit path, including a non-200 status and read
            // failures.
            connection.disconnect();
        }
    }

    /**
     * Current values come already formatted from WeatherNow; the current icon shows rain only when
     * the response flagged rain_detected.
     */
    private static RemoteViews createViews(Context context, ForecastData data) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_forecast);
        views.setTextViewText(R.id.forecast_station, data.label);
        views.setTextViewText(R.id.forecast_updated, data.updated);

        views.setTextViewText(R.id.forecast_current_temperature, data.current.temperature);
        views.setTextViewText(R.id.forecast_current_status, data.current.status);
        views.setTextViewText(R.id.forecast_current_humidity, data.current.humidity);
        views.setTextViewText(R.id.forecast_current_wind, "Vento medio " + data.current.wind);
        views.setTextViewText(R.id.forecast_current_rain, "Pioggia oggi " + data.current.rain);
        views.setImageViewResource(
                R.id.forecast_current_icon,
                data.current.rainDetected ? R.drawable.ic_weather_rain : R.drawable.ic_weather_partly_cloudy
        );
        // Cached and unavailable readings both have online false, so they share the offline colour
        // with a live offline station.
        views.setTextColor(
                R.id.forecast_current_status,
                context.getColor(data.current.online ? R.color.widget_online : R.color.widget_offline)
        );

        // Columns beyond data.days.length show dashes and the partly cloudy icon, so stale values
        // never remain from an earlier update.
        for (int index = 0; index < 4; index++) {
            final DayForecast day = index < data.days.length ? data.days[index] : null;
            views.setTextViewText(DAY_IDS[index], day == null ? "—" : day.label);
            views.setTextViewText(CONDITION_IDS[index], day == null ? "—" : day.condition);
            views.setTextViewText(TEMP_IDS[index], day == null ? "—" : day.temperature);
            views.setTextViewText(RAIN_IDS[index], day == null ? "—" : day.rain);
            views.setImageViewResource(
                    ICON_IDS[index],
                    day == null ? R.drawable.ic_weather_partly_cloudy : day.icon
            );
        }

        // Tapping the widget body opens the dashboard for the resolved station; the refresh button
        // sends the shared refresh broadcast to ForecastWidgetProvider.
        views.setOnClickPendingIntent(
                R.id.forecast_widget_root,
                WeatherWidgetProvider.openDashboardIntent(context, data.station)
        );
        views.setOnClickPendingIntent(
                R.id.forecast_refresh,
                ForecastWidgetProvider.refreshIntent(context)
        );

        return views;
    }

    /**
     * Read-only result of one load; updated holds the composed status line, not a raw time.
     */
    private static final class ForecastData {
        final String label;
        final String station;
        final WeatherNow current;
        final DayForecast[] days;
        final String updated;

        ForecastData(
                String label,
                String station,
                WeatherNow current,
                DayForecast[] days,
                String updated
        ) {
            this.label = label;
            this.station = station;
            this.current = current;
            this.days = days;
            this.updated = updated;
        }
    }

    /**
     * Display-ready current reading. available is false only in unavailable(), and online is true
     * only for a live response whose is_online is true.
     */
    private static final class WeatherNow {
        final String temperature;
        final String humidity;
        final String wind;
        final String rain;
        final String status;
        final String updated;
        final boolean rainDetected;
        final boolean online;
        final boolean available;

        WeatherNow(
                String temperature,
                String humidity,
                String wind,
                String rain,
                String status,
                String updated,
                boolean available,
                boolean online,
                boolean rainDetected
        ) {
            this.temperature = temperature;
            this.humidity = humidity;
            this.wind = wind;
            this.rain = rain;
            this.status = status;
            this.updated = updated;
            this.available = available;
            this.online = online;
            this.rainDetected = rainDetected;
        }

        /**
         * Missing numeric fields render as dashes, and status and online come from the response's
         * is_online flag.
         */
        static WeatherNow from(JSONObject response, JSONObject latest) {
            final boolean online = response.optBoolean("is_online");
            // "time" is read as epoch seconds and converted to milliseconds; a missing or zero
            // value gives "Aggiornato ora" rather than a formatted Italian short time.
            final long timestamp = latest.optLong("time", 0) * 1000L;
            final String updated = timestamp > 0
                    ? "Agg. " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.ITALY)
                    .format(new Date(timestamp))
                    : "Aggiornato ora";

            return new WeatherNow(
                    degree(latest, "temp"),
                    percent(latest, "humidity"),
                    wind(latest),
                    millimeters(latest, "rain_mn"),
                    online ? "● ONLINE" : "● OFFLINE",
                    updated,
                    true,
                    online,
                    response.optBoolean("rain_detected")
            );
        }

        static WeatherNow unavailable() {
            return new WeatherNow(
                    "—",
                    "—",
                    "—",
                    "—",
                    "● NON DISPONIBILE",
                    "Dati non disponibili",
                    false,
                    false,
                    false
            );
        }

        /**
         * Formats like a live reading, then marks it as a saved last reading: online false,
         * available true, and the update text suffixed.
         */
        static WeatherNow cached(JSONObject response, JSONObject latest) {
            final WeatherNow base = from(response, latest);
            return new WeatherNow(
                    base.temperature,
                    base.humidity,
                    base.wind,
                    base.rain,
                    "● ULTIMA LETTURA",
                    base.updated + " · ultimo dato salvato",
                    true,
                    false,
                    base.rainDetected
            );
        }

        private static String degree(JSONObject json, String key) {
            return has(json, key)
                    ? String.format(Locale.ITALY, "%.1f°", json.optDouble(key))
                    : "—";
        }

        private static String percent(JSONObject json, String key) {
            return has(json, key)
                    ? String.format(Locale.ITALY, "%.0f%%", json.optDouble(key))
                    : "—";
        }

        /**
         * Multiplies the stored speed by 3.6 for the km/h label; with Locale.ITALY, 5.0 becomes
         * "18,0 km/h".
         */
        private static String wind(JSONObject json) {
            return has(json, "wind_speed")
                    ? String.format(Locale.ITALY, "%.1f km/h", json.optDouble("wind_speed") * 3.6)
                    : "—";
        }

        private static String millimeters(JSONObject json, String key) {
            return has(json, key)
                    ? String.format(Locale.ITALY, "%.1f mm", json.optDouble(key))
                    : "—";
        }

        /**
         * A key present with JSON null counts as absent, so it renders as a dash.
         */
        private static boolean has(JSONObject json, String key) {
            return json.has(key) && !json.isNull(key);
        }
    }

    /**
     * One forecast column as display strings plus a drawable resource id.
     */
    private static final class DayForecast {
        final String label;
        final String condition;
        final String temperature;
        final String rain;
        final int icon;

        DayForecast(
                String label,
                String condition,
                String temperature,
                String rain,
                int icon
        ) {
            this.label = label;
            this.condition = condition;
            this.temperature = temperature;
            this.rain = rain;
            this.icon = icon;
        }

        static DayForecast from(JSONObject json) {
            // A missing day entry becomes an all-dash column.
            if (json == null) {
                return new DayForecast(
                        "—",
                        "—",
                        "—",
                        "—",
                        R.drawable.ic_weather_partly_cloudy
                );
            }

            // NaN defaults detect missing temperatures; if either is missing the text is a dash.
            // Otherwise 3.4 and 11.6 become "3° / 12°".
            final double min = json.optDouble("temp_min", Double.NaN);
            final double max = json.optDouble("temp_max", Double.NaN);
            // Missing precipitation counts as 0 and shows "0,0 mm".
            final double rainMillimeters = json.optDouble("precipitation_sum", 0);
            // A missing code defaults to 3 and fractional codes are truncated; only code 0 can
            // give the sunny icon.
            final int condition = (int) json.optDouble("weather_code", 3);
            final String date = json.optString("date");

            final String temperature = Double.isNaN(min) || Double.isNaN(max)
                    ? "—"
                    : String.format(Locale.ITALY, "%.0f° / %.0f°", min, max);
            final String rain = String.format(Locale.ITALY, "%.1f mm", rainMillimeters);
            final int icon;
            // Rain overrides the code: 0.2 mm shows the rain icon even with code 0, while exactly
            // 0.1 mm does not.
            if (rainMillimeters > 0.1d) {
                icon = R.drawable.ic_weather_rain;
            } else if (condition == 0) {
                icon = R.drawable.ic_weather_sunny;
            } else {
                icon = R.drawable.ic_weather_partly_cloudy;
            }

            return new DayForecast(
                    dayLabel(date),
                    shortCondition(json.optString("condition", "Variabile")),
                    temperature,
                    rain,
                    icon
            );
        }

        /**
         * Checks run in order, so "prevalentemente sereno" becomes "Poco nuv." before the plain
         * "sereno" test, and anything containing "coperto" wins first. Unmatched text is cut to
         * its first 14 characters in its original case; the "Variabile" default passes through
         * unchanged.
         */
        private static String shortCondition(String value) {
            final String normalised = value.toLowerCase(Locale.ITALIAN);
            if (normalised.contains("coperto")) {
                return "Coperto";
            }
            if (normalised.contains("prevalentemente") && normalised.contains("sereno")) {
                return "Poco nuv.";
            }
            if (normalised.contains("parzialmente") || normalised.contains("nuvoloso")) {
                return "Nuvoloso";
            }
            if (normalised.contains("sereno")) {
                return "Sereno";
            }
            if (normalised.contains("piogg")) {
                return "Pioggia";
            }
            if (normalised.contains("neve")) {
                return "Neve";
            }
            if (normalised.contains("nebb")) {
                return "Nebbia";
            }
            return value.length() > 14 ? value.substring(0, 14) : value;
        }

        /**
         * Expects an ISO date such as 2024-05-03 and compares it with today in the device's
         * default time zone. Other days render like "VEN 3". An unparsable value is shown as
         * given, and an empty one, which optString returns for a missing date, shows a dash.
         */
        private static String dayLabel(String value) {
            try {
                final LocalDate date = LocalDate.parse(value);
                final LocalDate today = LocalDate.now();

                if (date.equals(today)) {
                    return "Oggi";
                }
                if (date.equals(today.plusDays(1))) {
                    return "Domani";
                }

                return date.format(DateTimeFormatter.ofPattern("EEE d", Locale.ITALIAN))
                        .toUpperCase(Locale.ITALIAN);
            } catch (Exception e) {
                return value.isEmpty() ? "—" : value;
            }
        }
    }
}
