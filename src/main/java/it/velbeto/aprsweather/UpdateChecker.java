/*
 * Fetches a JSON update manifest from the dashboard's host and posts a notification when it lists
 * a newer version code than the installed build. Every check runs on one shared background thread,
 * so checks queue up instead of overlapping. The last notified version code is kept in the shared
 * preferences file, so each newer version is announced once. Tapping the notification opens
 * MainActivity on its updates page. Any network, HTTP or parse failure ends the check silently,
 * and the optional callback runs in every case.
 */
package it.velbeto.aprsweather;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateChecker {
    /**
     * One worker thread runs checks from onCreate, the permission grant and the alarm one after
     * another; it is never shut down.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor();
    private static final String PREFS = "aprs_weather";
    private static final String LAST_NOTIFIED_VERSION =
            "last_notified_update_version";
    private static final String CHANNEL_ID = "app_updates";
    private static final int NOTIFICATION_ID = 64110;

    private UpdateChecker() {}

    static void check(Context context) {
        check(context, null);
    }

    static void check(Context context, Runnable onComplete) {
        // The background task captures only the application context, so an activity passed in is
        // not held while the request runs.
        Context applicationContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                JSONObject manifest = downloadManifest();
                // Missing fields become 0 and an empty name, which fail the test below, so an
                // incomplete manifest never leads to a notification.
                int versionCode = manifest.optInt("version_code", 0);
                String versionName = manifest.optString("version_name", "");
                // Example: installed code 12 and manifest code 13 named 1.3 lead to notifyIfNew; a
                // manifest code of 12 or less does nothing.
                if (versionCode > BuildConfig.VERSION_CODE
                        && !versionName.isEmpty()) {
                    notifyIfNew(applicationContext, versionCode, versionName);
                }
            } catch (Exception ignored) {
                // Update check failures are ignored.
            } finally {
                // Running the callback in finally lets UpdateCheckReceiver finish its broadcast
                // whether the check succeeded or threw.
                if (onComplete != null) onComplete.run();
            }
        });
    }

    private static JSONObject downloadManifest() throws IOException {
        Uri baseUri = Uri.parse(MainActivity.DASHBOARD_URL);
        Uri uri = new Uri.Builder()
                .scheme(baseUri.getScheme())
                .encodedAuthority(baseUri.getEncodedAuthority())
                .appendPath("api")
                .appendPath("app-update")
                .appendQueryParameter(
                        "refresh",
                        Long.toString(System.currentTimeMillis()))
                .build();
        HttpURLConnection connection = (HttpURLConnection)
                new URL(uri.toString()).openConnection();
        // 6 s to connect and 8 s per read limit how long the single worker thread can block on a
        // stalled server.
        connection.setConnectTimeout(6_000);
        connection.setReadTimeout(8_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            // Any status other than 200 ends the check as an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Manifest aggiornamento non disponibile");
            }
            try (BufferedInputStream input = new BufferedInputStream(
                    connection.getInputStream());
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                // The whole body is buffered and decoded as UTF-8; a body that is not a JSON
                // object is rethrown as IOException, so callers handle one failure type.
                return new JSONObject(output.toString("UTF-8"));
            } catch (JSONException error) {
                throw new IOException("Manifest aggiornamento non valido", error);
            }
        } finally {
            // disconnect runs on success and failure alike, after the streams are closed.
            connection.disconnect();
        }
    }

    private static void notifyIfNew(
            Context context, int versionCode, String versionName) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        // Skips a version already notified or an older one; with nothing stored, the default 0
        // lets any positive version code through.
        if (preferences.getInt(LAST_NOTIFIED_VERSION, 0) >= versionCode) return;

        // Without the notification permission on Android 13 and later, nothing is posted or
        // recorded, so a later check can still announce the version once permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        NotificationManager manager = context.getSystemService(
                NotificationManager.class);
        if (manager == null) return;

        // Creating a channel whose id already exists does not duplicate it, so calling this before
        // every notification is allowed.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Aggiornamenti app", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Notifiche delle nuove versioni di APRS Meteo");
        manager.createNotificationChannel(channel);

        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity through
        // onNewIntent, which then loads the updates page.
        Intent openIntent = new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_OPEN_UPDATES, true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This content intent's request code differs from the alarm's in UpdateCheckReceiver;
        // FLAG_UPDATE_CURRENT refreshes its extras each time.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                64111,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(
                context, CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Aggiornamento disponibile")
                .setContentText("APRS Meteo " + versionName
                        + " \u00e8 pronta da scaricare")
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // One fixed notification id means a newer version replaces the earlier update notification
        // instead of adding a second one.
        manager.notify(NOTIFICATION_ID, builder.build());
        // The version is recorded only after the notification has been posted.
        preferences.edit().putInt(LAST_NOTIFIED_VERSION, versionCode).apply();
    }
}
