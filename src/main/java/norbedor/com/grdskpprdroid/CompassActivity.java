/*
 * Shows a chosen POI's name and its distance in kilometres from the position passed in, and points
 * an arrow image at it. onCreate computes the bearing once from the intent's coordinates and keeps
 * it in a field. While the screen is resumed, each orientation reading rotates the arrow by that
 * bearing less the phone's azimuth, and onPause stops the readings.
 */
package norbedor.com.grdskpprdroid;

import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.androidquery.AQuery;

// turns the arrow toward the POI: the bearing to it less the phone's heading
public class CompassActivity extends AppCompatActivity implements SensorEventListener {

    private AQuery aq;
    private SensorManager sensorManager;
    /**
     * Degrees east of true north from the passed position to the target, as Location.bearingTo
     * gives it, from -180 to 180; nothing here changes it after onCreate.
     */
    private float bearing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_compass);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        String[] myPOIInfo = getIntent().getStringArrayExtra("myPOIInfo");
        Location targetLocation = getIntent().getParcelableExtra("targetLoc");
        Location currentLocation = new Location("");
        // lat and lon arrive as strings and are parsed here, so a missing extra makes parseDouble
        // throw; callers must pass both.
        currentLocation.setLatitude(Double.parseDouble(getIntent().getStringExtra("lat")));
        currentLocation.setLongitude(Double.parseDouble(getIntent().getStringExtra("lon")));

        bearing = currentLocation.bearingTo(targetLocation);
        // distanceTo gives metres, so 200 m becomes 0.2 and is formatted with the default locale
        // to two places, as 0.20.
        float distance = currentLocation.distanceTo(targetLocation) / 1000;
        String roundedDistance = String.format("%.2f", distance);

        aq = new AQuery(this);
        aq.id(R.id.compass_nome).text(myPOIInfo != null ? myPOIInfo[0] : null);
        aq.id(R.id.compass_distanza).text(getString(R.string.distanza) + ": " + roundedDistance + " km");
        // Until the first sensor reading the arrow is drawn as if the phone faced north.
        aq.id(R.id.compass_arrow).getView().setRotation(bearing);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float heading = event.values[0];
        // values[0] of an orientation event is the azimuth in degrees, and the difference is not
        // wrapped: a bearing of 164.65 with heading 30 gives 134.65, and with heading 200 gives
        // -35.35, the same direction as 324.65.
        aq.id(R.id.compass_arrow).getView().setRotation(bearing - heading);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
