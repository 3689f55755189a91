/*
 * Opens the list screen for a user at 39.217, 9.114 and waits for its answer. It checks the rows,
 * and that tapping one opens the detail screen with the user's coordinates and that POI.
 */
package norbedor.com.grdskpprdroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Test
    public void listsNearestPOIsFirstAndTapOpensThatPOIsDetail() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(39.217);
        here.setLongitude(9.114);
        // MenuActivity reads a Location stored under location inside a Bundle extra of the same
        // name.
        Bundle b = new Bundle();
        b.putParcelable("location", here);
        MenuActivity menu = (MenuActivity) Phone.open(new Intent(Phone.app(), MenuActivity.class).putExtra("location", b));
        ListView list = menu.findViewById(R.id.menu_listView);
        // The adapter is set only once the answer has been parsed.
        Phone.waitFor(() -> list.getAdapter() != null);

        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Torre dell'Elefante\nCagliari - Distanza: 0.13 km", list.getAdapter().getItem(0));
        assertEquals("Bastione di Saint Remy\nCagliari - Distanza: 0.20 km", list.getAdapter().getItem(1));

        // Position 1 is the second row, the Bastione POI, whose x and y carry its latitude and
        // longitude.
        list.performItemClick(null, 1, 1);
        Intent detail = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(DettaglioCategoriaActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("39.217", detail.getStringExtra("lat"));
        assertEquals("9.114", detail.getStringExtra("lon"));
        POIItem poi = (POIItem) detail.getSerializableExtra("myPOI");
        assertEquals("1", poi.id);
        assertEquals("39.2153", poi.x);
        assertEquals("9.1146", poi.y);
    }
}
