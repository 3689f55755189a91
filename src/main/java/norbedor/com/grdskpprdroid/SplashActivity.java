/*
 * Shows a splash screen while it waits for a first location, then reports the device to the
 * server. onCreate asks for fine-location permission when it is missing, starts GPSTrackerService
 * and registers a local receiver for GPSLocationUpdates broadcasts. The first broadcast triggers
 * sendUserData, and the startPhpStopper flag stops later broadcasts from sending again. When the
 * server answers, the screen shows a connected message and, two seconds later, opens MenuActivity
 * with that location and finishes.
 */
package norbedor.com.grdskpprdroid;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {

    private final static String TAG = "SPLASH";
    /**
     * Stays false until the first location broadcast has been handled. Both writes run on the main
     * thread, where LocalBroadcastManager delivers to its receivers.
     */
    private boolean startPhpStopper;
    private AQuery aq;

    private BroadcastReceiver GPSLocationUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The location arrives as a Bundle under the key location, the same shape sendUserData
            // later passes on to MenuActivity.
            Bundle b = intent.getBundleExtra("location");
            Location lastKnownLoc = b.getParcelable("location");
            String lat = null;
            String lon = null;
            // A null location still counts as the first update: lat and lon stay null in the
            // request map and the flag is set anyway.
            if (lastKnownLoc != null) {
                lat = String.valueOf(lastKnownLoc.getLatitude());
                lon = String.valueOf(lastKnownLoc.getLongitude());
            }
            // send the user data only once, on the first location update
            if (!startPhpStopper) {
                sendUserData(lat, lon, lastKnownLoc);
                startPhpStopper = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_splash);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        // Request code 1 ties the user's answer to the branch in onRequestPermissionsResult. The
        // service is started below either way, before the user has answered.
        if (!checkLocationPermission()){
            ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        aq = new AQuery(this);
        aq.id(R.id.splash_feedback_tv).text(R.string.connecting_to_server);

        // Reset here, so every new instance of this activity sends its report again.
        startPhpStopper=false;

        Intent i = new Intent(this, GPSTrackerService.class);
        startService(i);
        LocalBroadcastManager.getInstance(this).registerReceiver(GPSLocationUpdatesReceiver, new IntentFilter("GPSLocationUpdates"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering matches the registration in onCreate, so no broadcast reaches the
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(GPSLocationUpdatesReceiver);
    }

    public boolean checkLocationPermission() {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;

        int res = this.checkCallingOrSelfPermission(permission);
        // Returns true only for PERMISSION_GRANTED.
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Starting the service again after a grant sends it a new start request;
                    // startService on a running service does not create a second instance.
                    startService(new Intent(this, GPSTrackerService.class));
                }
                return;
            }
        }
    }

    private void sendUserData(String lat, String lon, final Location currentLoc){
        Log.d(TAG, "start.php");
        // Values go in as a map, and the longitude key is long, not lon.
        String url="http://poi-server.example/app/start.php";
        Map <String, Object> params = new HashMap<>();
        params.put("lat", lat);
        params.put("long", lon);
        params.put("lang", Locale.getDefault().getLanguage());
        // dev carries the ANDROID_ID string from secure settings.
        params.put("dev", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        Log.d("PARAMS", params.toString());
        aq.ajax(url, params, String.class, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String response, AjaxStatus status){
                // The status and response are ignored, so the splash moves on to the menu even
                // after a failed request.
                aq.id(R.id.splash_progressBar).invisible();
                aq.id(R.id.splash_feedback_tv).text(R.string.connected_ok);

                // Timer runs the task on its own background thread after 2000 milliseconds, and
                // startActivity and finish are called from that thread.
                new Timer().schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
                                Bundle b = new Bundle();
                                // currentLoc is the location from the first broadcast and can be
                                // null. It is wrapped in a Bundle under location, mirroring the
                                // broadcast format.
                                b.putParcelable("location", currentLoc);
                                intent.putExtra("location", b);
                                startActivity(intent);
                                finish();
                            }
                        }, 2000);


            }
        });
    }
}
