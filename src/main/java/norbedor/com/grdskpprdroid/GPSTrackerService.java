/*
 * Turns GPS fixes into local broadcasts that screens in the app can receive. Each start command
 * checks the fine-location permission. The first start with it granted registers for GPS updates
 * at most once a second, and every granted start also resends the last known fix, so a new
 * receiver gets a position at once. onDestroy stops the updates if they were registered.
 */
package norbedor.com.grdskpprdroid;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

// sends every GPS fix as the local broadcast "GPSLocationUpdates", the Location under "location" in the "location" Bundle
public class GPSTrackerService extends Service implements LocationListener {

    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The null check keeps repeated starts from registering a second listener. A start
            // without permission leaves it null, so a later start can still register.
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            }
            Location lastKnownLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLoc != null) {
                onLocationChanged(lastKnownLoc);
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        Bundle b = new Bundle();
        b.putParcelable("location", location);
        Intent intent = new Intent("GPSLocationUpdates");
        intent.putExtra("location", b);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
