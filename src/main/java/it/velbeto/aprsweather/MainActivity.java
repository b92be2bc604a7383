/*
 * Hosts the web dashboard in a WebView and links it to the home-screen widgets and to the app
 * update flow. onCreate wires the views, configures the WebView, schedules widget refreshes and
 * update checks, then loads either the updates page or the dashboard, optionally filtered to a
 * station taken from the launching intent. After every finished page, injected JavaScript reads
 * the page's station dropdown and passes it through the AprsWeatherApp bridge, which caches the
 * list as JSON in the shared preferences file. The settings button reads that cache to let the
 * user pick the widgets' station, stores the choice and asks both widget providers to redraw.
 */
package it.velbeto.aprsweather;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Keys and extras without private are visible to the rest of the package; UpdateChecker reads
     * EXTRA_OPEN_UPDATES for its notification intent and DASHBOARD_URL to build the manifest
     * address.
     */
    static final String STATION_LABEL_KEY = "widget_station_label";
    static final String EXTRA_STATION = "it.velbeto.aprsweather.extra.STATION";
    static final String EXTRA_OPEN_UPDATES = "it.velbeto.aprsweather.extra.OPEN_UPDATES";
    static final String DASHBOARD_URL = "https://dashboard.example/";
    /**
     * UpdateChecker opens a preferences file with this same name, so the station choice and the
     * last notified update version are stored together.
     */
    private static final String PREFS = "aprs_weather";
    static final String STATION_KEY = "widget_station";
    /**
     * Holds the JSON array of station/label objects last sent by the page; the picker falls back
     * to an empty array when nothing was saved.
     */
    private static final String STATION_OPTIONS_KEY = "widget_station_options";

    private WebView webView;
    private ProgressBar loadingBar;
    private View errorPanel;
    private TextView errorMessage;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.web_view);
        loadingBar = findViewById(R.id.loading_bar);
        errorPanel = findViewById(R.id.error_panel);
        errorMessage = findViewById(R.id.error_message);

        findViewById(R.id.settings_button).setOnClickListener(view ->
                showWidgetStationPicker());
        // Retry always reloads the plain dashboard without a station parameter, even if the failed
        // load was a station-specific URL.
        findViewById(R.id.retry_button).setOnClickListener(view -> loadDashboard());

        // The client and bridge must be attached before the first loadUrl below, so the first page
        // already gets the loading bar, error handling and station hook.
        configureWebView();
        // These run on every creation, including recreation after rotation;
        // UpdateCheckReceiver.schedule cancels its pending alarm before setting a new one, so
        // repeated calls keep a single alarm and only push the next check six hours ahead.
        WeatherWidgetProvider.schedulePeriodicUpdate(this);
        requestExactWidgetUpdatesIfNeeded();
        requestUpdateNotificationsIfNeeded();
        UpdateCheckReceiver.schedule(this);
        UpdateChecker.check(this);

        // A fresh start picks the page from the intent; a recreation restores the WebView's saved
        // history instead of reloading.
        if (savedInstanceState == null) {
            loadInitialPage();
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        // JavaScript is required by the dashboard and by the injected station hook, while file and
        // content URIs, http resources inside https pages and extra windows are all refused.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);

        // Every download started by the page goes through enqueueApprovedApkDownload; the user
        // agent, disposition, MIME type and length arguments are not used.
        webView.setDownloadListener((url, userAgent, contentDisposition,
                                     mimeType, contentLength) -> enqueueApprovedApkDownload(url));
        webView.setWebViewClient(new DashboardWebViewClient());
        // The bridge appears to page scripts as window.AprsWeatherApp, the exact name the injected
        // script checks for before calling it.
        webView.addJavascriptInterface(new DashboardBridge(), "AprsWeatherApp");
    }

    private SharedPreferences preferences() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private void requestExactWidgetUpdatesIfNeeded() {
        // The exact-alarm settings screen is opened only on Android 12 (S) and later and only
        // while needsExactAlarmPermission returns true, so it reappears on each onCreate until the
        // permission is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || !WidgetRefreshReceiver.needsExactAlarmPermission(this)) {
            return;
        }
        try {
            startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {
            // The settings screen may be unavailable; continue without it.
        }
    }

    private void requestUpdateNotificationsIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older
        // versions, or when already granted, nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // onRequestPermissionsResult matches this request code to rerun the update check once the
        // user grants the permission.
        requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 64210);
    }

    private void loadInitialPage() {
        // An intent carrying EXTRA_OPEN_UPDATES, as the update notification sends, takes
        // precedence over any station extra and opens the updates page.
        if (getIntent() != null
                && getIntent().getBooleanExtra(EXTRA_OPEN_UPDATES, false)) {
            webView.loadUrl(updatesUrl());
            return;
        }
        loadDashboard(stationFromIntent());
    }

    private String updatesUrl() {
        // Example: with version name 1.2 the result is DASHBOARD_URL followed by
        // updates?installed=1.2; Uri.encode escapes characters such as spaces, so 1.2 beta becomes
        // 1.2%20beta.
        return DASHBOARD_URL + "updates?installed="
                + Uri.encode(BuildConfig.VERSION_NAME);
    }

    private void enqueueApprovedApkDownload(String url) {
        Uri downloadUri = Uri.parse(url);
        Uri dashboardUri = Uri.parse(DASHBOARD_URL);
        // The download must use https, the dashboard's exact host and exactly the path
        // /download/apk; any other path on the same host is refused with a toast. The query is not
        // part of the comparison, so /download/apk?x=1 still passes.
        if (!"https".equalsIgnoreCase(downloadUri.getScheme())
                || !dashboardUri.getHost().equalsIgnoreCase(downloadUri.getHost())
                || !"/download/apk".equals(downloadUri.getPath())) {
            Toast.makeText(this, "Download non autorizzato", Toast.LENGTH_LONG).show();
            return;
        }
        // The APK is written under one fixed name in the public Downloads folder and stays there;
        // a notification appears on completion, metered networks are allowed and roaming is not.
        DownloadManager.Request request = new DownloadManager.Request(downloadUri)
                .setTitle("APRS Meteo \u2013 aggiornamento")
                .setDescription("Il file rester\u00e0 in Download fino all'installazione")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        "APRS-Meteo-aggiornamento.apk");
        DownloadManager downloadManager = (DownloadManager)
                getSystemService(Context.DOWNLOAD_SERVICE);
        // getSystemService can return null for this service; the user then gets a toast instead of
        // a crash.
        if (downloadManager == null) {
            Toast.makeText(this, "Gestore download non disponibile", Toast.LENGTH_LONG).show();
            return;
        }
        downloadManager.enqueue(request);
        Toast.makeText(this, "Download avviato: il file rester\u00e0 in Download",
                Toast.LENGTH_LONG).show();
    }

    private void loadDashboard() {
        loadDashboard(null);
    }

    private void loadDashboard(String station) {
        // Hides any earlier error before loading; the loading bar comes back through
        // onPageStarted.
        errorPanel.setVisibility(View.GONE);
        webView.loadUrl(withStation(DASHBOARD_URL, station));
    }

    private String stationFromIntent() {
        // A station extra that fails normaliseStation is dropped, so a missing or invalid value
        // loads the unfiltered dashboard.
        return normaliseStation(getIntent() == null ? null
                : getIntent().getStringExtra(EXTRA_STATION));
    }

    /**
     * Appends station as a query parameter, using & when the base already has a query. Example:
     * station AB1CD-9 gives DASHBOARD_URL followed by ?station=AB1CD-9, and a null station returns
     * the base unchanged.
     */
    private String withStation(String baseUrl, String station) {
        if (station == null) return baseUrl;
        String separator = baseUrl.contains("?") ? "&" : "?";
        return baseUrl + separator + "station=" + Uri.encode(station);
    }

    /**
     * Accepts 1 to 24 letters, digits or hyphens and upper-cases them with the root locale;
     * anything else, including null and empty, becomes null. Example: ab1cd-9 becomes AB1CD-9,
     * while AB1 CD returns null because of the space.
     */
    static String normaliseStation(String value) {
        return value != null && value.matches("[A-Za-z0-9-]{1,24}")
                ? value.toUpperCase(Locale.ROOT) : null;
    }

    private void showWidgetStationPicker() {
        // Parallel lists, so the index the dialog reports maps to both the stored station and its
        // label.
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        try {
            JSONArray options = new JSONArray(
                    preferences().getString(STATION_OPTIONS_KEY, "[]"));
            // Entries that are not objects, or whose station fails normaliseStation, are skipped,
            // so dialog positions count only the kept entries.
            for (int index = 0; index < options.length(); index++) {
                JSONObject option = options.optJSONObject(index);
                String station = normaliseStation(option == null
                        ? null : option.optString("station"));
                if (station == null) continue;
                // A missing or blank label falls back to the station code.
                String label = option.optString("label", station).trim();
                keys.add(station);
                labels.add(label.isEmpty() ? station : label);
            }
        } catch (Exception ignored) {
            // Invalid cached options are replaced after the next dashboard load.
        }

        // An empty cache, whether never filled or unparseable, shows a toast instead of an empty
        // dialog.
        if (keys.isEmpty()) {
            Toast.makeText(this,
                    "Apri prima la dashboard per caricare le stazioni",
                    Toast.LENGTH_LONG).show();
            return;
        }

        String current = preferences().getString(STATION_KEY, null);
        // indexOf gives -1 when nothing is saved or the saved station is no longer listed, and -1
        // opens the dialog with no item checked.
        int checked = keys.indexOf(current);
        new AlertDialog.Builder(this)
                .setTitle("Stazione del widget")
                .setSingleChoiceItems(labels.toArray(new String[0]), checked,
                        (dialog, which) -> {
                            // The station and its display label are saved together, then both
                            // widget providers are asked to redraw with the new choice.
                            preferences().edit()
                                    .putString(STATION_KEY, keys.get(which))
                                    .putString(STATION_LABEL_KEY, labels.get(which))
                                    .apply();
                            WeatherWidgetProvider.requestImmediateUpdate(this);
                            ForecastWidgetProvider.requestImmediateUpdate(this);
                            dialog.dismiss();
                        })
                .setNegativeButton("Annulla", null)
                .show();
    }

    /**
     * Called only for main-frame load errors; the panel stays visible until a later loadDashboard
     * call hides it.
     */
    private void showError(String message) {
        loadingBar.setVisibility(View.GONE);
        errorMessage.setText(message);
        errorPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes loadInitialPage read the new extras, as when the update notification's
        // CLEAR_TOP and SINGLE_TOP intent reaches an already running activity.
        setIntent(intent);
        loadInitialPage();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for the notification request above triggers a new check, so a pending
        // update can now be notified.
        if (requestCode == 64210
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            UpdateChecker.check(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The state saved here is what onCreate restores, keeping the visited page across
        // configuration changes.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Frees the WebView's resources; nothing may use webView after this point.
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Drives the loading bar, reinstalls the station hook after every page, keeps dashboard
     * navigation inside the app and reports main-frame failures.
     */
    private final class DashboardWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingBar.setVisibility(View.GONE);
            // Navigation replaces the page, so the hook is installed after every finished load; a
            // data attribute stops it being installed twice on one page.
            installStationListener();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if ("https".equalsIgnoreCase(uri.getScheme())
                    && Uri.parse(DASHBOARD_URL).getHost().equalsIgnoreCase(uri.getHost())) {
                // Only https links on the dashboard's host stay inside the WebView, where the
                // bridge is exposed; other sites and schemes are handed to another app with
                // ACTION_VIEW.
                view.loadUrl(uri.toString());
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException ignored) {
                    // No installed app handles this link; the page stays as it is.
                }
            }
            // Returning true means the WebView never follows a link on its own; in-app links go
            // through the explicit loadUrl above.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {
            // Failed images, scripts and other subresources are ignored; only a failed main page
            // shows the error panel.
            if (request.isForMainFrame()) {
                showError("Impossibile raggiungere la dashboard. Verifica l'indirizzo"
                        + " e la connessione.");
            }
        }
    }

    /**
     * Its methods are called from page JavaScript on a WebView background thread, not the UI
     * thread, and they touch only SharedPreferences.
     */
    private final class DashboardBridge {
        @JavascriptInterface
        public void saveWidgetStations(String stationsJson) {
            // Null input and strings over 8,000 characters are dropped before any parsing.
            if (stationsJson == null || stationsJson.length() > 8_000) return;
            try {
                // Parsing only checks that the text is a JSON array; the raw string is stored
                // unchanged and each entry is validated later by showWidgetStationPicker.
                new JSONArray(stationsJson);
                preferences().edit()
                        .putString(STATION_OPTIONS_KEY, stationsJson)
                        .apply();
            } catch (Exception ignored) {
                // Malformed station lists are ignored.
            }
        }
    }

    /**
     * The script finds the station-select element, stops if it is absent or already hooked, maps
     * each option to its value and its data-label, text or value as label, marks the element and
     * sends the JSON through the bridge. The list is sent once per page load, so options added
     * after that are not captured.
     */
    private void installStationListener() {
        webView.evaluateJavascript(
                "(function(){const select=document.getElementById('station-select');"
                        + "if(!select||select.dataset.androidWidgetHook)return;"
                        + "const stations=Array.from(select.options)"
                        + ".map(function(option){return {station:option.value,"
                        + "label:option.dataset.label||option.text||option.value};});"
                        + "select.dataset.androidWidgetHook='1';"
                        + "if(window.AprsWeatherApp){"
                        + "window.AprsWeatherApp.saveWidgetStations(JSON.stringify(stations));"
                        + "}})();",
                null);
    }
}
