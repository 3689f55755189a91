/*
 * Checks that the GPS service broadcasts nothing without the fine-location permission. Once
 * started with it, the service must send the last known fix and then each new fix, and it must
 * stop after it is destroyed.
 */
package norbedor.com.grdskpprdroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerServiceTest {

    @Test
    public void sendsLastKnownAndEachFixOncePermittedUntilDestroyed() {
        List<Double> latitudes = new ArrayList<>();
        LocalBroadcastManager.getInstance(Phone.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Location fix = intent.getBundleExtra("location").getParcelable("location");
                latitudes.add(fix.getLatitude());
            }
        }, new IntentFilter("GPSLocationUpdates"));

        ServiceController<GPSTrackerService> service = Robolectric.buildService(GPSTrackerService.class).create().startCommand(0, 1);
        // This fix reaches no receiver but becomes the last known location.
        Phone.fix(1, 2);
        assertEquals(List.of(), latitudes);

        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service.startCommand(0, 2);
        Phone.fix(39.217, 9.114);
        Phone.fix(39.2153, 9.1146);
        // 1.0 is the last known fix from before the grant, sent by the second start; the two new
        // fixes follow in order.
        assertEquals(List.of(1.0, 39.217, 39.2153), latitudes);

        service.destroy();
        Phone.fix(3, 4);
        // removeUpdates in onDestroy keeps the fix at 3, 4 from arriving, so the count stays at 3.
        assertEquals(3, latitudes.size());
    }
}
