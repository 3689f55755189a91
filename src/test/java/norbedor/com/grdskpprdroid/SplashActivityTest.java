/*
 * Drives SplashActivity under Robolectric from launch to its hand-off to MenuActivity. It checks
 * that the activity asks for fine location and keeps showing the connecting message when
 * coordinates are passed to Phone.fix before the permission is granted. It then grants the
 * permission and passes the same coordinates again. Finally it expects the connected message, a
 * hidden progress bar and a MenuActivity intent whose location bundle holds those coordinates.
 */
package norbedor.com.grdskpprdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void askedPermissionGrantedLeadsFromFixThroughStartPhpToMenu() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        TextView feedback = splash.findViewById(R.id.splash_feedback_tv);
        assertEquals(splash.getString(R.string.connecting_to_server), feedback.getText().toString());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        Phone.runStartedServices();
        Phone.fix(39.217, 9.114);
        // Without the permission granted, the coordinates just passed must not move the splash
        // past its connecting message.
        assertEquals(splash.getString(R.string.connecting_to_server), feedback.getText().toString());

        // Emptying the queue of started activities here means any intent found later was started
        // after this point.
        shadowOf(Phone.app()).clearNextStartedActivities();
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Phone.runStartedServices();
        Phone.fix(39.217, 9.114);

        Phone.waitFor(() -> feedback.getText().toString().equals(splash.getString(R.string.connected_ok)));
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.splash_progressBar).getVisibility());

        // When the text first reads connected_ok no activity is queued yet, so the menu start
        // follows the feedback change rather than preceding it.
        assertNull(shadowOf(Phone.app()).peekNextStartedActivity());
        Intent menu = Phone.waitForStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        Location location = menu.getBundleExtra("location").getParcelable("location");
        // A tolerance of 1e-9 requires the coordinates given to Phone.fix to reach MenuActivity
        // unchanged.
        assertEquals(39.217, location.getLatitude(), 1e-9);
        assertEquals(9.114, location.getLongitude(), 1e-9);
    }
}
