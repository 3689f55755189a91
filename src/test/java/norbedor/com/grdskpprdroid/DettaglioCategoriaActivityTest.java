/*
 * Checks the POI detail screen for a user at 39.217, 9.114 looking at the Bastione POI about 0.20
 * km away. It covers the distance line, the HTML card the screen loads, the hybrid map with one
 * marker, the zoom toggle, link routing, the compass screen it opens, calls that need CALL_PHONE,
 * and a POI whose card never loads. Setup opens the screen with fine location granted and waits
 * for the card; the helpers build the intent and pull the map out of its fragment.
 */
package norbedor.com.grdskpprdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DettaglioCategoriaActivityTest {

    private DettaglioCategoriaActivity detail;
    private WebView web;

    @Before
    public void openBastioneFromNearTorre() throws Exception {
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        detail = open(new POIItem("Bastione di Saint Remy", "Cagliari", "0.20", "Monumenti", "39.2153", "9.1146", "1", "1"));
        web = detail.findViewById(R.id.dettaglio_webView);
        // The card loads asynchronously, so the tests wait for loadDataWithBaseURL before reading
        // it.
        Phone.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
    }

    @Test
    public void showsDistanceCardNearbyPOIsAndMarkerOnHybridMap() {
        assertEquals("Distanza: 0.20 km", text(detail, R.id.dettaglio_distanzaTxt));
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<span id='nome'>Bastione di Saint Remy</span>"));
        // A nearby entry escapes the apostrophe as &#39; and puts its town and its distance from
        // the user, 0.33 km for the tower, in grayText.
        assertTrue(html.contains("TORRE DELL&#39;ELEFANTE<br><span id='grayText'>Cagliari<br>Distanza: 0.33 km</span>"));

        GoogleMap map = map(detail);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals(1, map.getMarkers().size());
        MarkerOptions marker = map.getMarkers().get(0);
        assertEquals("Bastione di Saint Remy", marker.getTitle());
        assertEquals(39.2153, marker.getPosition().latitude, 1e-9);
        assertEquals(9.1146, marker.getPosition().longitude, 1e-9);
        // The camera is centred on the marker at zoom 17.
        assertEquals(marker.getPosition(), map.getCamera().target);
        assertEquals(17, map.getCamera().zoom, 0);
    }

    @Test
    public void newFixRecomputesDistance() {
        // Starts the location service the screen launched, so the fix below is broadcast; a fix on
        // the POI's own coordinates must bring the distance to 0.00 km.
        Phone.runStartedServices();
        Phone.fix(39.2153, 9.1146);
        assertEquals("Distanza: 0.00 km", text(detail, R.id.dettaglio_distanzaTxt));
    }

    @Test
    public void zoomButtonFillsScreenWithMapThenGivesItsSizeBack() {
        View mapView = detail.getSupportFragmentManager().findFragmentById(R.id.dettaglio_map).getView();
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        ImageButton zoom = detail.findViewById(R.id.dettaglio_zoomBtn);

        zoom.performClick();
        assertEquals(R.drawable.ico_shrink, shadowOf(zoom.getDrawable()).getCreatedFromResId());
        // When zoomed, the map's height is the full display height, larger than before.
        assertEquals(detail.getResources().getDisplayMetrics().heightPixels, mapView.getLayoutParams().height);
        assertTrue(mapView.getLayoutParams().height > height);

        zoom.performClick();
        assertEquals(R.drawable.ico_zoom, shadowOf(zoom.getDrawable()).getCreatedFromResId());
        // The second click restores the exact width and height measured before.
        assertEquals(width, mapView.getLayoutParams().width);
        assertEquals(height, mapView.getLayoutParams().height);
    }

    @Test
    public void nearbyLinkOpensThatPOIAndOtherLinksGoToViewer() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "poi://1");
        Intent near = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(NearPOIActivity.class.getName(), near.getComponent().getClassName());
        assertEquals("3", near.getStringExtra("id"));
        assertEquals("39.217", near.getStringExtra("lat"));

        // Any other link, such as a tel: URL, is handed to the system as ACTION_VIEW with the URL
        // unchanged.
        client.shouldOverrideUrlLoading(web, "tel:070 0000001");
        Intent view = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:070 0000001", view.getDataString());
    }

    @Test
    public void compassShowsPOIAndTurnsArrowByBearingLessHeading() throws Exception {
        detail.findViewById(R.id.dettaglio_compassBtn).performClick();
        CompassActivity compass = (CompassActivity) Phone.open(shadowOf(Phone.app()).getNextStartedActivity());
        assertEquals("Bastione di Saint Remy", text(compass, R.id.compass_nome));
        assertEquals("Distanza: 0.20 km", text(compass, R.id.compass_distanza));

        Phone.heading(30);
        // The bearing from 39.217, 9.114 to 39.2153, 9.1146 is about 164.65 degrees. Headings 30
        // and 200 give 134.65 and -35.35, so the rotation is not wrapped into 0 to 360.
        assertEquals(164.65 - 30, compass.findViewById(R.id.compass_arrow).getRotation(), 0.01);
        Phone.heading(200);
        assertEquals(164.65 - 200, compass.findViewById(R.id.compass_arrow).getRotation(), 0.01);
    }

    @Test
    public void callButtonCallsPOIOnlyWithCallPermission() {
        View call = detail.findViewById(R.id.dettaglio_callBtn);
        call.performClick();
        // Without CALL_PHONE the click starts nothing; after the grant the same click starts
        // ACTION_CALL with the card's number.
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());

        shadowOf(Phone.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        call.performClick();
        Intent calling = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, calling.getAction());
        assertEquals("tel:070 0000001", calling.getDataString());
    }

    @Test
    public void failedAnswerLeavesCardEmptyWhileMapCallAndCompassKeepWorking() throws Exception {
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Id 99 gets no usable answer, so the card never loads. CALL_PHONE is granted first, so it
        // is the missing number, not the permission, that stops the call.
        DettaglioCategoriaActivity failed = open(new POIItem("Museo chiuso", "Cagliari", "0.20", "Musei", "39.2153", "9.1146", "99", "0"));
        failed.findViewById(R.id.dettaglio_callBtn).performClick();
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());

        failed.findViewById(R.id.dettaglio_compassBtn).performClick();
        CompassActivity compass = (CompassActivity) Phone.open(shadowOf(Phone.app()).getNextStartedActivity());
        // The compass still shows the distance, computed from the coordinates, though the card is
        // empty.
        assertEquals("Distanza: 0.20 km", text(compass, R.id.compass_distanza));

        GoogleMap map = map(failed);
        Phone.waitFor(() -> map.getMarkers().size() == 1);
        assertNull(shadowOf((WebView) failed.findViewById(R.id.dettaglio_webView)).getLastLoadDataWithBaseURL());
    }

    private static DettaglioCategoriaActivity open(POIItem poi) throws Exception {
        // The user's coordinates go as strings and the POI as a serializable extra.
        return (DettaglioCategoriaActivity) Phone.open(new Intent(Phone.app(), DettaglioCategoriaActivity.class)
                .putExtra("lat", "39.217").putExtra("lon", "9.114").putExtra("myPOI", poi));
    }

    private static GoogleMap map(DettaglioCategoriaActivity detail) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.dettaglio_map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
