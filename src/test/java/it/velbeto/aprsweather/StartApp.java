/*
 * Prints what the app shows against a server that is already running with the sample station file;
 * it asserts nothing. It grants the notification permission, launches MainActivity and places one
 * weather and one forecast widget. It then writes the WebView's last URL, each widget's identified
 * text views and every posted notification to standard output. It never calls serve, so the
 * widgets show whatever that separately started server returns.
 */
package it.velbeto.aprsweather;

import static it.velbeto.aprsweather.DashboardStandIn.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the host's part against the stand-in already running
 * (java stubs/DashboardServer.java stubs/stations.json) and prints what the app shows.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Walks the view tree depth first and prints each TextView that has an id, using its resource
     * entry name. Views without an id are not printed, but the children of groups are still
     * visited.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId())
                    + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                print(((ViewGroup) view).getChildAt(index));
            }
        }
    }

    @Test
    public void start() throws Exception {
        // Granted before launch, because UpdateCheckTest shows that launch posts no update
        // notification until this permission is held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int weather = place(WeatherWidgetProvider.class, 1);
        int forecast = place(ForecastWidgetProvider.class, 2);

        System.out.println("WebView: " + shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
        System.out.println("Weather widget:");
        print(widget(weather));
        System.out.println("Forecast widget:");
        print(widget(forecast));
        for (Notification notification : shadowOf(activity.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
