package norbedor.com.grdskpprdroid;

import static org.junit.Assert.assertEquals;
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
        Intent intent = new Intent(Phone.app(), NearPOIActivity.class)
                .putExtra("id", "2").putExtra("lat", "39.217").putExtra("lon", "9.114");
        NearPOIActivity near = (NearPOIActivity) Phone.open(intent);
        WebView web = near.findViewById(R.id.near_webView);
        Phone.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);

        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<span id='nome'>Torre dell&#39;Elefante</span>"));
        assertTrue(html.contains("var images=['torre1.jpg','torre2.jpg','torre3.jpg'];"));
        assertEquals(3, html.split("class='pallino").length - 1);

        shadowOf(Phone.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        near.findViewById(R.id.near_callBtn).performClick();
        Intent call = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:070 0000002", call.getDataString());
    }
}
