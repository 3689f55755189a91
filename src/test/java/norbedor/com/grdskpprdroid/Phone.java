/*
 * Static helpers shared by the tests and AppStart, all acting on the one Robolectric application
 * and its main looper. open adds an orientation sensor and builds the activity through resume, so
 * a compass screen registers with that sensor and heading can reach it. runStartedServices starts
 * the GPS service for each queued start, which fix relies on to have its locations broadcast.
 * waitFor and waitForStartedActivity poll the main looper until a condition holds.
 */
package norbedor.com.grdskpprdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.function.BooleanSupplier;

// The phone's part, which Robolectric plays: runs the services the app starts, gives GPS fixes,
// lets the main thread run until the app has done what it waits for, and opens the screens it starts.
class Phone {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void waitFor(BooleanSupplier done) {
        for (int tries = 0; !done.getAsBoolean(); tries++) {
            // After 750 tries of 20 ms, about 15 s of sleep, the test fails with timed out.
            assertTrue("timed out", tries < 750);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void runStartedServices() {
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            // Only GPSTrackerService is expected, so any other started service fails the test;
            // each queued intent gets a new instance.
            assertEquals(GPSTrackerService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildService(GPSTrackerService.class, service).create().startCommand(0, 1);
        }
    }

    // one fix a second, as a GPS gives them
    static void fix(double lat, double lon) {
        // Advancing the looper clock a second first keeps fixes a second apart, matching the 1000
        // ms minimum interval the service requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling afterwards delivers the broadcast the service sends to receivers on the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent waitForStartedActivity() {
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent, since getNextStartedActivity
        // removes it from the queue.
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }

    // the phone has a compass; the activity is the one the intent names
    static Activity open(Intent intent) throws ClassNotFoundException {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume, so listeners registered in
        // onResume are active.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void heading(float degrees) {
        Sensor compass = sensors().getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // An orientation event carries azimuth, pitch and roll; only the azimuth is set.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[]{degrees, 0, 0}).build());
    }

    private static SensorManager sensors() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }
}
