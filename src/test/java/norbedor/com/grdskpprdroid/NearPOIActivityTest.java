/*
 * Checks the nearby-POI screen opened by id. It covers the Torre POI's card with its photo list
 * and one dot per photo, calling its number once CALL_PHONE is granted, a POI without photos, and
 * an id with no answer where the call button starts nothing.
 */
package norbedor.com.grdskpprdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearPOIActivityTest {

    @Test
    public void showsPOIWithOneDotPerPhotoSkippingEmptyImgAndCalls() throws Exception {
        NearPOIActivity near = open("2");
        String html = page(near);
        assertTrue(html.contains("<span id='nome'>Torre dell&#39;Elefante</span>"));
        assertTrue(html.contains("var images=['torre1.jpg','torre2.jpg','torre3.jpg'];"));
        // split yields one more piece than there are matches, so four pieces mean three dots, one
        // for each image.
        assertEquals(3, html.split("class='pallino").length - 1);

        shadowOf(Phone.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        near.findViewById(R.id.near_callBtn).performClick();
        Intent call = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:070 0000002", call.getDataString());
    }

    @Test
    public void poiWithoutPhotosIsShownAndCallWithoutAnAnswerDoesNothing() throws Exception {
        assertTrue(page(open("3")).contains("var images=[];"));

        shadowOf(Phone.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        open("99").findViewById(R.id.near_callBtn).performClick();
        // Even with the permission granted, id 99 gives no number and nothing starts.
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
    }

    private static NearPOIActivity open(String id) throws Exception {
        return (NearPOIActivity) Phone.open(new Intent(Phone.app(), NearPOIActivity.class)
                .putExtra("id", id).putExtra("lat", "39.217").putExtra("lon", "9.114"));
    }

    private static String page(NearPOIActivity near) {
        WebView web = near.findViewById(R.id.near_webView);
        // The card loads asynchronously, so this waits for loadDataWithBaseURL before returning
        // its HTML.
        Phone.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
