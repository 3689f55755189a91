/*
 * Drives the whole app under Robolectric as a script and prints what each screen shows. start
 * opens the launcher screen, answers any permission prompt as granted, runs the services started
 * so far and gives the first fix. It then handles each entry of the comma-separated touch property
 * in turn. After every step follow opens whatever screens the app started and returns the last
 * one, which the next touch acts on. show prints an activity's visible views depth first, then the
 * markers of its map fragments.
 */
package norbedor.com.grdskpprdroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

// The start, not a test (surefire leaves it out unless -Dtest=AppStart): the phone opens the manifest's launcher
// activity, the user grants the location permission at its prompt, the GPS gives the fix -Dlat, -Dlon, and each
// screen the app shows is printed as it moves on by itself, then after each of the user's touches in -Dtouch.
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
        Activity screen = Phone.open(launch);
        show(screen);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        if (asked != null) {
            // Activities started before the grant are dropped, so follow only opens what the app
            // starts once it has the permission.
            shadowOf(Phone.app()).clearNextStartedActivities();
            shadowOf(Phone.app()).grantPermissions(asked.requestedPermissions);
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // The services must run before the fix, or the GPS service has not registered for updates
        // and the fix reaches nobody.
        Phone.runStartedServices();
        Phone.fix(Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")));
        screen = follow(screen);
        for (String touch : System.getProperty("touch", "").split(",")) {
            if (touch.isEmpty()) {
                continue;
            }
            System.out.println("\n>> touch " + touch);
            if (touch.matches("\\d+")) {
                ListView list = screen.findViewById(R.id.menu_listView);
                // Rows are numbered from 1, as show prints them, so touch 2 clicks index 1,
                // passing that row's view built by the adapter.
                int row = Integer.parseInt(touch) - 1;
                list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            } else if (touch.matches("vicino\\d+")) {
                WebView web = screen.findViewById(R.id.dettaglio_webView);
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "poi://" + (Integer.parseInt(touch.substring(6)) - 1));
            } else if (touch.startsWith("gps")) {
                // gps39.2153/9.1146 is split after its three-letter prefix into latitude and
                // longitude.
                String[] at = touch.substring(3).split("/");
                Phone.fix(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
            } else if (touch.matches("turn\\d+")) {
                Phone.heading(Integer.parseInt(touch.substring(4)));
            } else if (touch.equals("call")) {
                // the user has allowed calls in the phone's settings
                shadowOf(Phone.app()).grantPermissions(Manifest.permission.CALL_PHONE);
                // The call button is looked up on whichever screen is open, the nearby-POI one or
                // the detail one.
                screen.findViewById(screen instanceof NearPOIActivity ? R.id.near_callBtn : R.id.dettaglio_callBtn).performClick();
            } else {
                // Only zoom clicks the zoom button; any other word clicks the compass button.
                screen.findViewById(touch.equals("zoom") ? R.id.dettaglio_zoomBtn : R.id.dettaglio_compassBtn).performClick();
            }
            screen = follow(screen);
        }
    }

    // lets the app run, then prints the screen, or opens and prints each screen that it starts
    private static Activity follow(Activity screen) throws Exception {
        // 60 rounds is about 1.5 s of sleep, with the main looper drained every 25 ms, giving
        // background work such as the list request time to post its result.
        settle(60);
        Intent next = shadowOf(Phone.app()).getNextStartedActivity();
        if (next == null) {
            show(screen);
        }
        // Keeps going while activities are queued. While a SplashActivity is on screen it also
        // waits, for up to 150 single rounds of about 25 ms each, for the splash screen to start
        // the next one.
        for (int waited = 0; waited < 150 && (next != null || screen instanceof SplashActivity); waited++) {
            if (next == null) {
                settle(1);
            } else if (next.getComponent() == null) {
                System.out.println("-> another app: " + next.getAction() + " " + next.getDataString());
            } else {
                screen = Phone.open(next);
                Phone.runStartedServices();
                settle(60);
                show(screen);
            }
            next = shadowOf(Phone.app()).getNextStartedActivity();
        }
        return screen;
    }

    private static void settle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static void show(Activity screen) {
        System.out.println("\n== " + screen.getClass().getSimpleName());
        show(screen.getWindow().getDecorView());
        // Every support fragment is cast to SupportMapFragment, and the screen to
        // FragmentActivity, so a screen that does not fit both makes the cast throw.
        for (android.support.v4.app.Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            ((SupportMapFragment) fragment).getMapAsync(map -> {
                for (MarkerOptions marker : map.getMarkers()) {
                    System.out.println("[map type " + map.getMapType() + "] marker '" + marker.getTitle() + "' at "
                            + marker.getPosition().latitude + "," + marker.getPosition().longitude + ", camera zoom " + map.getCamera().zoom
                            + ", map " + fragment.getView().getWidth() + "x" + fragment.getView().getHeight());
                }
            });
        }
    }

    private static void show(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // WebView and ListView are ViewGroups, so they are tested first. A WebView with nothing
        // loaded, or a ListView without an adapter, falls through to the ViewGroup branch and
        // prints its children.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
            // Reduces the HTML to text. Style and script blocks are removed, each dot div becomes
            // o, br and hr become line breaks, and images become their src in brackets. Other tags
            // become spaces, &#39; becomes an apostrophe, runs of spaces collapse and continuation
            // lines are indented six spaces.
            System.out.println("[web] " + html.replaceAll("(?s)<(style|script)[^>]*>.*?</\\1>", "").replaceAll("<div class='pallino[^>]*>", "o ")
                    .replaceAll("<br>|<hr[^>]*>", "\n").replaceAll("<img src='([^']*)'[^>]*>", "[$1] ").replaceAll("<[^>]*>", " ")
                    .replace("&#39;", "'").replaceAll(" +", " ").replaceAll("\\s*\n\\s*", "\n      ").trim());
        } else if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            for (int i = 0; i < ((ListView) view).getAdapter().getCount(); i++) {
                // Numbered from 1, the same numbers a touch uses, with line breaks shown as a bar.
                System.out.println((i + 1) + ". " + ((ListView) view).getAdapter().getItem(i).toString().replace("\n", " | "));
            }
        } else if (view instanceof TextView) {
            // Buttons and other TextView subclasses print their text here too.
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView) {
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // Prints the drawable's resource name and the view's rotation, which for the compass
            // arrow is bearing less heading.
            System.out.println("[image " + view.getResources().getResourceEntryName(image) + ", turned " + view.getRotation() + " degrees]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
