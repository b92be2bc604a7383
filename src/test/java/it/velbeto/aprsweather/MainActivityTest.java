/*
 * Exercises MainActivity under Robolectric with no server running. It launches the activity with
 * chosen intents and drives the WebView's client, JavaScript bridge and download listener directly
 * through the shadows. Then it checks which URL was loaded, which intents were started and what
 * the station picker and widgets show. Each test pins one behaviour: station normalisation, error
 * handling, link routing with back navigation across recreation, the bridge's input checks, the
 * picker, the download rule and the updates extra. Only the picker test touches widgets, and it
 * calls awaitWork so the widget updaters finish before views are read.
 */
package it.velbeto.aprsweather;

import static it.velbeto.aprsweather.DashboardStandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup takes the activity through create, start, resume and visible, so the first URL has
     * been requested when this returns.
     */
    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /**
     * The shadow records the URLs passed to loadUrl, so this is the last URL the activity asked
     * for.
     */
    private static String loadedUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static Intent withStation(String station) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_STATION, station);
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** A request as the WebView hands it to its client. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A dynamic proxy answers getUrl with the parsed URL and any other method call with
        // mainFrame. It therefore suits only code that reads the URL and the main-frame flag.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /** What the page's script does: window.AprsWeatherApp.saveWidgetStations(json). */
    private static void pageReports(MainActivity activity, String json) throws Exception {
        // The bridge is looked up under the same name the injected script calls. It is invoked by
        // reflection because the test holds it only as an Object.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("AprsWeatherApp");
        Method save = bridge.getClass().getMethod("saveWidgetStations", String.class);
        save.setAccessible(true);
        save.invoke(bridge, json);
    }

    private static ListView openPicker(MainActivity activity) {
        activity.findViewById(R.id.settings_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when the settings click opened no dialog, which is what happens when there
        // are no stations to list.
        return dialog == null || !dialog.isShowing() ? null : dialog.getListView();
    }

    private static int downloads(MainActivity activity) {
        // Counts the requests enqueued on the shadow DownloadManager.
        return shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount();
    }

    @Test
    public void launchOpensTheDashboardAtTheNormalisedStation() {
        // With no station, the base URL is loaded. A lower-case code is upper-cased into the
        // station query parameter, while a code containing a space is dropped and the base URL
        // loads instead.
        assertEquals("https://dashboard.example/", loadedUrl(launch(null)));
        assertEquals("https://dashboard.example/?station=IU1ABC-13",
                loadedUrl(launch(withStation("iu1abc-13"))));
        assertEquals("https://dashboard.example/", loadedUrl(launch(withStation("iu1abc 13"))));
    }

    @Test
    public void mainFrameErrorShowsThePanelAndRetryReloadsTheDashboard() {
        MainActivity activity = launch(withStation("IU1ABC-13"));
        View panel = activity.findViewById(R.id.error_panel);
        // An error on a subresource must leave the error panel hidden. Only the main-frame error
        // below shows it.
        client(activity).onReceivedError(webView(activity), request("https://cdn.example/a.js", false), null);
        assertEquals(View.GONE, panel.getVisibility());

        client(activity).onReceivedError(webView(activity), request(MainActivity.DASHBOARD_URL, true), null);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Impossibile raggiungere la dashboard. Verifica l'indirizzo e la connessione.",
                text(activity.findViewById(android.R.id.content), R.id.error_message));

        // Retry hides the panel and loads the base URL, not the station URL the activity was
        // launched with.
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("https://dashboard.example/", loadedUrl(activity));
    }

    @Test
    public void webLinksStayOtherSchemesLeaveAndBackWalksHistory() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A link to the same https host returns true, and the activity loads it itself.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity),
                request("https://dashboard.example/storico", true)));
        assertEquals("https://dashboard.example/storico", loadedUrl(activity));
        // The entry is pushed by hand so the WebView has this page in its history; the recreated
        // activity is later expected to show it.
        shadowOf(webView(activity)).pushEntryToHistory("https://dashboard.example/storico");
        // Drains the recorded start, so the next read sees only the one the mailto link starts.
        shadowOf(activity).getNextStartedActivity();

        // A non-web scheme leaves the app as an ACTION_VIEW intent with the URL as its data.
        client(activity).shouldOverrideUrlLoading(webView(activity), request("mailto:meteo@example.org", true));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:meteo@example.org", mail.getDataString());

        // With history available, back calls goBack once and the activity stays open. After
        // recreation, with no history, back finishes it.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        MainActivity recreated = controller.recreate().get();
        assertEquals("https://dashboard.example/storico", webView(recreated).getUrl());
        shadowOf(webView(recreated)).setCanGoBack(false);
        recreated.onBackPressed();
        assertTrue(recreated.isFinishing());

        // Another host and plain http on the dashboard host both leave through an external intent.
        // The WebView stays on the restored page.
        for (String url : new String[] {"https://altro.example/", "http://dashboard.example/"}) {
            client(recreated).shouldOverrideUrlLoading(webView(recreated), request(url, true));
            assertEquals(url, shadowOf(recreated).getNextStartedActivity().getDataString());
        }
        assertEquals("https://dashboard.example/storico", webView(recreated).getUrl());
        // checkActivities(true) makes Robolectric fail startActivity when no app resolves the
        // intent, as none does for geo:. The client must still return true, so the failure does
        // not reach the WebView or the test.
        shadowOf(recreated.getApplication()).checkActivities(true);
        assertTrue(client(recreated).shouldOverrideUrlLoading(webView(recreated), request("geo:45,7", true)));
    }

    @Test
    public void everyPageLoadInjectsTheScriptAndTheBridgeKeepsOnlyJsonArrays() throws Exception {
        MainActivity activity = launch(null);
        // The script is injected when a page finishes loading. It reads the station select element
        // and passes its stations to the bridge.
        client(activity).onPageFinished(webView(activity), MainActivity.DASHBOARD_URL);
        String script = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        assertTrue(script.contains("getElementById('station-select')"));
        assertTrue(script.contains("window.AprsWeatherApp.saveWidgetStations("));

        // Only the first report is kept: a JSON object and an array with an 8000-character label
        // are both refused. The refused reports also leave the earlier list in place.
        pageReports(activity, "[{\"station\":\"IU1ABC-13\",\"label\":\"Torino\"}]");
        pageReports(activity, "{\"station\":\"IZ1XYZ-2\"}");
        pageReports(activity, "[{\"station\":\"IZ1XYZ-2\",\"label\":\"" + "x".repeat(8000) + "\"}]");
        ListView list = openPicker(activity);
        assertEquals(1, list.getCount());
        assertEquals("Torino", list.getItemAtPosition(0));
    }

    @Test
    public void pickerListsTheStoredStationsAndPickingOneUpdatesBothWidgets() throws Exception {
        MainActivity activity = launch(null);
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        shadowOf(manager).bindAppWidgetId(1, new ComponentName(activity, WeatherWidgetProvider.class));
        shadowOf(manager).bindAppWidgetId(2, new ComponentName(activity, ForecastWidgetProvider.class));
        // Before any page report there are no stations, so no dialog opens and a toast asks the
        // user to open the dashboard first.
        assertNull(openPicker(activity));
        assertEquals("Apri prima la dashboard per caricare le stazioni", ShadowToast.getTextOfLatestToast());

        // The saved choice decides which row is checked. The report holds a lower-case code, a
        // code with a space, a bare string and an entry with a blank label.
        choose("IZ1XYZ-2", "Asti");
        pageReports(activity, "[{\"station\":\"iu1abc-13\",\"label\":\"Torino\"},"
                + "{\"station\":\"IU1 ABC\",\"label\":\"Rotta\"},\"testo\","
                + "{\"station\":\"IZ1XYZ-2\",\"label\":\"  \"}]");
        ListView list = openPicker(activity);
        assertEquals("Stazione del widget",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Two rows survive. iu1abc-13 is normalised and shown by its label, and IZ1XYZ-2 is shown
        // by its code because its label is blank. The code with a space and the bare string are
        // dropped. Row 1 is checked because it matches the saved station.
        assertEquals(2, list.getCount());
        assertEquals("Torino", list.getItemAtPosition(0));
        assertEquals("IZ1XYZ-2", list.getItemAtPosition(1));
        assertEquals(1, list.getCheckedItemPosition());

        // Picking a row updates both bound widgets, and awaitWork lets their updaters run before
        // the views are read.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        awaitWork();
        assertEquals("Torino", text(widget(1), R.id.widget_station));
        assertEquals("Torino", text(widget(2), R.id.forecast_station));
        // Reopening the picker shows the new choice checked at row 0.
        activity.findViewById(R.id.settings_button).performClick();
        assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void onlyTheDashboardsApkIsDownloaded() {
        MainActivity activity = launch(null);
        // Three URLs are refused: plain http, another host, and a path that only starts with the
        // allowed one. Each refusal shows a toast and enqueues nothing.
        for (String url : new String[] {"http://dashboard.example/download/apk",
                "https://altro.example/download/apk", "https://dashboard.example/download/apk2"}) {
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "", "", "", 0);
            assertEquals("Download non autorizzato", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, downloads(activity));

        // Only the https dashboard host with exactly this path is enqueued.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(
                "https://dashboard.example/download/apk", "", "", "", 0);
        assertEquals(1, downloads(activity));
    }

    @Test
    public void updatesExtraOpensTheUpdatesPageAtLaunchAndInTheRunningActivity() {
        // The updates page carries the installed version as a query parameter, which the test
        // expects to be 1.4.11.
        String updates = "https://dashboard.example/updates?installed=1.4.11";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_OPEN_UPDATES, true);
        assertEquals(updates, loadedUrl(launch(intent)));

        // When a running activity receives the same extra through onNewIntent, it switches from
        // the base URL to the updates page.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("https://dashboard.example/", loadedUrl(running.get()));
        running.newIntent(intent);
        assertEquals(updates, loadedUrl(running.get()));
    }
}
