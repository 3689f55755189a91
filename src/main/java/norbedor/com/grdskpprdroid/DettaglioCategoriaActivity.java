package norbedor.com.grdskpprdroid;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DettaglioCategoriaActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * AQuery helper used both for view lookups and click binding by id and for the HTTP request in
     * onCreate.
     */
    private AQuery aq;
    private static final String TAG = "DETTAGLIO_CAT";

    /**
     * Parsed fields of the main pin in fixed order: 0 nome, 1 comune, 2 provincia, 3 tel, 4
     * descrizione; stays null if parsing fails before they are all read.
     */
    private String[] myPOIInfo;
    private ArrayList<ViciniItem> myViciniInfo;

    /**
     * User position, replaced on each location broadcast and passed on as lat/lon strings to the
     * compass and nearby-point screens.
     */
    private Location currentLocation;
    /**
     * Position of the shown point, built from myPOI.x as latitude and myPOI.y as longitude.
     */
    private Location targetLocation;

    private GoogleMap map;

    private ImageButton zoomBtn;
    /**
     * Toggle state for onZoomButton; originalMapW and originalMapH are only recorded when it
     * switches to true.
     */
    private boolean isMapZoomed;
    private int originalMapW;
    private int originalMapH;

    private DisplayMetrics screenSize;

    /**
     * Recomputes the distance label on every location broadcast, so the label follows the user
     * while this screen is registered.
     */
    private BroadcastReceiver GPSLocationUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The sender nests the Location inside a Bundle extra, both under the key "location".
            Bundle b = intent.getBundleExtra("location");
            currentLocation = b.getParcelable("location");

            Log.d(TAG,"currentLocationSet");

            // distanceTo returns metres, so dividing by 1000 gives kilometres; for example 1234.5
            // m becomes 1.2345 and "%.2f" prints 1.23, using the default locale's decimal
            // separator.
            float distance = currentLocation.distanceTo(targetLocation) / 1000;
            String roundedDistance = String.format("%.2f",distance);
            aq.id(R.id.dettaglio_distanzaTxt).text(getApplicationContext().getString(R.string.distanza) + ": " + roundedDistance + " km");

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise Android throws, so this
        // order must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_dettaglio_categoria);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Full-screen pixel size, read once here and used later as the expanded map size in
        // onZoomButton.
        screenSize = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(screenSize);
        isMapZoomed = false;

        aq = new AQuery(this);

        // Both coordinates arrive as strings and are parsed with Double.parseDouble, so a missing
        // extra throws here and ends onCreate.
        String lat = getIntent().getStringExtra("lat");
        String lon = getIntent().getStringExtra("lon");
        POIItem myPOI = (POIItem) getIntent().getSerializableExtra("myPOI");

        currentLocation = new Location("");
        currentLocation.setLatitude(Double.parseDouble(lat));
        currentLocation.setLongitude(Double.parseDouble(lon));
        
        targetLocation = new Location("");
        targetLocation.setLatitude(Double.parseDouble(myPOI.x));
        targetLocation.setLongitude(Double.parseDouble(myPOI.y));

        // Gives an initial distance from the launch coordinates before any GPS broadcast arrives;
        // same km conversion and rounding as the receiver.
        float distance = currentLocation.distanceTo(targetLocation) / 1000;
        String roundedDistance = String.format("%.2f",distance);
        aq.id(R.id.dettaglio_distanzaTxt).text(getResources().getString(R.string.distanza) + ": " + roundedDistance + " km");

        currentLocation = new Location("");
        currentLocation.setLatitude(Double.parseDouble(lat));
        currentLocation.setLongitude(Double.parseDouble(lon));

        // AQuery binds the click by method name, so onCompassButton and onZoomButton must stay
        // public with a single View parameter.
        aq.id(R.id.dettaglio_compassBtn).clicked(this, "onCompassButton");

        zoomBtn = findViewById(R.id.dettaglio_zoomBtn);
        aq.id(R.id.dettaglio_zoomBtn).clicked(this, "onZoomButton");

        Intent i = new Intent(this, GPSTrackerService.class);
        startService(i);

        // Registers for the tracker service's broadcasts; onPause unregisters and onResume
        // registers again.
        LocalBroadcastManager.getInstance(this).registerReceiver(GPSLocationUpdatesReceiver,
                new IntentFilter("GPSLocationUpdates"));

        // The request carries the device language, the user coordinates and the point id as query
        // parameters.
        String url = "http://poiservice.example/app/scheda-xml.php?lang=" + Locale.getDefault().getLanguage() + "&lat=" + currentLocation.getLatitude() + "&lon=" + currentLocation.getLongitude() + "&pdi=" + myPOI.id;

        Log.i("URL", url);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("lan", Locale.getDefault().getLanguage());

        // parseResult runs even when the request fails; a null response just ends up in its catch
        // block.
        aq.ajax(url, params, String.class, new AjaxCallback<String>() {

            @Override
            public void callback(String url, String response, AjaxStatus status) {

                parseResult(response);
                // myPOIInfo stays null if the main pin could not be parsed, so the HTML card is
                // skipped but the map is still requested.
                if (myPOIInfo != null) {
                    populateWebView();
                }
                aq.id(R.id.menu_listView).visible();

            }

        });

    }

    @Override
    public void onPause() {

        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(GPSLocationUpdatesReceiver);

    }


    @Override
    public void onResume() {

        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(GPSLocationUpdatesReceiver,
                new IntentFilter("GPSLocationUpdates"));

    }

    /**
     * Reads the first <pin> in the document as the main point; getElementsByTagName searches the
     * whole document in order, so it must come before the <pin> entries under <vicini>. Each field
     * is the first child node's value of the first matching tag, so a missing tag or empty element
     * throws and stops parsing at that point.
     */
    protected void parseResult(String response) {
        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity references are left unexpanded rather than inlined into the parsed text.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(response));

            Document doc = db.parse(is);
            NodeList pins = doc.getElementsByTagName("pin");

            Element element = (Element) pins.item(0);

            NodeList nList = element.getElementsByTagName("nome");
            Element el = (Element) nList.item(0);
            nList = el.getChildNodes();
            String nome = nList.item(0).getNodeValue();

            nList = element.getElementsByTagName("comune");
            el = (Element) nList.item(0);
            nList = el.getChildNodes();
            String comune = nList.item(0).getNodeValue();

            nList = element.getElementsByTagName("provincia");
            el = (Element) nList.item(0);
            nList = el.getChildNodes();
            String provincia = nList.item(0).getNodeValue();

            nList = element.getElementsByTagName("tel");
            el = (Element) nList.item(0);
            nList = el.getChildNodes();
            String tel = nList.item(0).getNodeValue();

            nList = element.getElementsByTagName("descrizione");
            el = (Element) nList.item(0);
            nList = el.getChildNodes();
            String descrizione = nList.item(0).getNodeValue();

            // myViciniInfo is created right after this with nothing between that can throw, so
            // whenever myPOIInfo is non-null the list is non-null too.
            myPOIInfo = new String[]{nome, comune, provincia, tel, descrizione};


            myViciniInfo = new ArrayList<>();

            // Only the first <vicini> element is read; its <pin> children become ViciniItem
            // entries in document order.
            NodeList vicini = doc.getElementsByTagName("vicini");

            Element viciniElement = (Element) vicini.item(0);
            NodeList viciniPins = viciniElement.getElementsByTagName("pin");

            for (int i = 0; i < viciniPins.getLength(); i++) {

                Element myViciniPin = (Element) viciniPins.item(i);

                nList = myViciniPin.getElementsByTagName("nome");
                el = (Element) nList.item(0);
                nList = el.getChildNodes();
                String v_nome = nList.item(0).getNodeValue();

                nList = myViciniPin.getElementsByTagName("ico");
                el = (Element) nList.item(0);
                nList = el.getChildNodes();
                String v_ico = nList.item(0).getNodeValue();

                nList = myViciniPin.getElementsByTagName("comune");
                el = (Element) nList.item(0);
                nList = el.getChildNodes();
                String v_comune = nList.item(0).getNodeValue();

                nList = myViciniPin.getElementsByTagName("distanza");
                el = (Element) nList.item(0);
                nList = el.getChildNodes();
                String v_distanza = nList.item(0).getNodeValue();

                nList = myViciniPin.getElementsByTagName("x");
                el = (Element) nList.item(0);
                nList = el.getChildNodes();
                String v_x = nList.item(0).getNodeValue();

                nList = myViciniPin.getElementsByTagName("y");
                el = (Element) nList.item(0);
                nList = el.getChildNodes();
                String v_y = nList.item(0).getNodeValue();

                nList = myViciniPin.getElementsByTagName("id");
                el = (Element) nList.item(0);
                nList = el.getChildNodes();
                String v_id = nList.item(0).getNodeValue();

                // The fourth constructor argument is always passed as an empty string here.
                ViciniItem myVItem = new ViciniItem(v_nome, v_ico, v_comune, "", v_distanza, v_x, v_y, v_id);
                myViciniInfo.add(myVItem);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Done after the try, so the map loads and onMapReady runs whether or not parsing
        // succeeded.
        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.dettaglio_map);
        mapFragment.getMapAsync(this);

    }

    /**
     * Builds the whole card as one HTML string; server text goes through TextUtils.htmlEncode,
     * while the resource strings are inserted as they are.
     */
    private void populateWebView() {

        String htmlString = "<!doctype html><html><head> <meta charset='UTF-8'><title></title> <script>function callPOI(id){window.location='poi://' + id;}</script> <style type='text/css'> \n" +
                "a[href^='tel']{color:inherit; text-decoration:none;}#container{width: 100%; height: 100%; text-align: center;}#nome{color: #027AB3; font-family: Gotham, 'Helvetica Neue', Helvetica, Arial, sans-serif; font-size: x-large;}#note{color: #027AB3; font-family: Gotham, 'Helvetica Neue', Helvetica, Arial, sans-serif; font-size: x-large;/* [disabled]text-align: left; */}#comuneProvincia{color: rgba(0, 0, 0, 1.00); font-family: Gotham, 'Helvetica Neue', Helvetica, Arial, sans-serif; font-size: large;}#distanza{color: rgba(0, 0, 0, 1.00); font-family: Gotham, 'Helvetica Neue', Helvetica, Arial, sans-serif; font-size: large;}#descrizione{color: rgba(0, 0, 0, 1.00); font-family: Gotham, 'Helvetica Neue', Helvetica, Arial, sans-serif; font-size: large;}#nearestPOI{color: #027AB3; font-family: Gotham, 'Helvetica Neue', Helvetica, Arial, sans-serif; font-size: x-large;}.items{font-family: Gotham, 'Helvetica Neue', Helvetica, Arial, sans-serif; width: 100%; line-height: normal; height: auto; text-align: left; position: relative; margin-bottom: 7px;}.items #icon{font-family: Gotham, 'Helvetica Neue', Helvetica, Arial, sans-serif;width: 35px;padding-right: 10px;float: left;margin-right: 10px;margin-bottom: 0px;}#icon {width: 35px;height: 35px;}#icon img {width:100%; height:100%;}.items #testo{width: 80%; height: auto; right: 11px; top: 5px; position: absolute; color: #027AB3;}#grayText{color: #827F80;}#dashed{border-style: dashed; border-color: #027AB3;}#phoneBtn{height: 20px;background-color: #027AB3;font-family: Gotham, 'Helvetica Neue', Helvetica, Arial, sans-serif;font-size: 20px;padding-top: 7px;border-radius: 10px;padding-bottom: 14px;width: 75%;text-align: center;margin: auto;float: none;color: #FFFFFF;}</style></head><body> <div id=container><span id='nome'>" + TextUtils.htmlEncode(myPOIInfo[0]) + "</span> <br><span id='comuneProvincia'>" + TextUtils.htmlEncode(myPOIInfo[1]) + " (" + TextUtils.htmlEncode(myPOIInfo[2]) + ")</span> <br><br><div id='phoneBtn'><a href='tel:" + TextUtils.htmlEncode(myPOIInfo[3]) + "'>Tel: " + TextUtils.htmlEncode(myPOIInfo[3]) + "</a></div><br><span id='note'>" + getResources().getString(R.string.note) + "</span> <hr id='dashed'/> <br><span id='descrizione'>" + TextUtils.htmlEncode(myPOIInfo[4]) + "</span> <br><br><hr id='dashed'/> <br><span id='nearestPOI'>" + getResources().getString(R.string.nearestPOI) + "</span> <br><br>";
        for (int i = 0; i < myViciniInfo.size(); i++) {
            ViciniItem myViciniItem = myViciniInfo.get(i);
            String infoString = TextUtils.htmlEncode(myViciniItem.nome.toUpperCase()) + "<br><span id='grayText'>" + TextUtils.htmlEncode(myViciniItem.comune) + "<br>" + getResources().getString(R.string.distanza) + ": " + TextUtils.htmlEncode(myViciniItem.distanza) + " km</span>";
            htmlString += "<div class=items id=item data-id=" + i + " onClick='callPOI(" + i + ")';'> <div id=icon><img src='http://poiservice.example/app/img/" + TextUtils.htmlEncode(myViciniItem.ico) + "'></div><div id=testo>" + infoString + "</div></div><br><br><br><br>";
        }

        htmlString += "<br><br><br><br>";

        Log.i("HTML", htmlString);



        WebView webview = findViewById(R.id.dettaglio_webView);
        WebSettings webSetting = webview.getSettings();
        // JavaScript is needed for callPOI in the row click handlers.
        webSetting.setJavaScriptEnabled(true);
        // A transparent background lets the layout behind the WebView show through.
        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        // A null base URL loads the string as inline content.
        webview.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
        webview.setWebViewClient(new WebViewClient() {

            // poi:// links open the tapped nearby point, any other link goes to an external viewer
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("poi://")) {
                    int myID = Integer.parseInt(url.split("//")[1]);
                    Intent i = new Intent(DettaglioCategoriaActivity.this, NearPOIActivity.class);
                    i.putExtra("id", myViciniInfo.get(myID).id);
                    i.putExtra("lat", Double.toString(currentLocation.getLatitude()));
                    i.putExtra("lon", Double.toString(currentLocation.getLongitude()));
                    startActivity(i);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }


                // Returning true means the WebView itself never navigates; every link is handled
                // by the intents above.
                return true;
            }
        });

    }

    /**
     * The first tap saves the map view's current size and stretches it to the screen size; the
     * next tap restores the saved size. Restoring relies on a previous expand having recorded
     * originalMapW and originalMapH.
     */
    public void onZoomButton(View view) {

        isMapZoomed = !isMapZoomed;

        if(isMapZoomed) {

            zoomBtn.setImageResource(R.drawable.ico_shrink);
            originalMapW = getSupportFragmentManager()
                    .findFragmentById(R.id.dettaglio_map).getView().getWidth();
            originalMapH = getSupportFragmentManager()
                    .findFragmentById(R.id.dettaglio_map).getView().getHeight();

            // New RelativeLayout params replace the view's old ones, so any layout rules on the
            // map view are not carried over.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenSize.widthPixels, screenSize.heightPixels);
            getSupportFragmentManager()
                    .findFragmentById(R.id.dettaglio_map).getView().setLayoutParams(layoutParams);

        } else {

            zoomBtn.setImageResource(R.drawable.ico_zoom);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(originalMapW, originalMapH);
            getSupportFragmentManager()
                    .findFragmentById(R.id.dettaglio_map).getView().setLayoutParams(layoutParams);

        }

    }

    public void onCompassButton(View view) {

        Intent i = new Intent(this, CompassActivity.class);
        // Passes the parsed info array, possibly null, together with the current coordinates and
        // the target Location.
        i.putExtra("myPOIInfo", myPOIInfo);
        i.putExtra("lat", Double.toString(currentLocation.getLatitude()));
        i.putExtra("lon", Double.toString(currentLocation.getLongitude()));
        i.putExtra("targetLoc", targetLocation);
        startActivity(i);

    }

    /**
     * Dials the number from myPOIInfo[3] and does nothing if the info is missing or CALL_PHONE is
     * not granted; it never asks for the permission.
     */
    public void onStartPhoneCall(View view) {

        if (myPOIInfo == null) {
            return;
        }
        String number = "tel:" + myPOIInfo[3].trim();
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(callIntent);
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        // Hybrid map type, satellite imagery with labels.
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // From Android M on, the marker and camera move happen only when a location permission is
        // granted; on older versions they always happen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                double lat = targetLocation.getLatitude();
                double lng = targetLocation.getLongitude();
                LatLng targetPinLocation = new LatLng(lat, lng);

                for (int i = 0; i < 1; i++) {
                    map.addMarker(new MarkerOptions()
                            .position(targetPinLocation)
                            .title(myPOIInfo != null ? myPOIInfo[0] : null));
                }

                // Animates to the target point at camera zoom level 17.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(targetPinLocation, 17));

            }

        } else {

            // Same marker and camera steps as above, without the runtime permission check.
            double lat = targetLocation.getLatitude();
            double lng = targetLocation.getLongitude();
            LatLng targetPinLocation = new LatLng(lat, lng);

            for (int i = 0; i < 1; i++) {
                map.addMarker(new MarkerOptions()
                        .position(targetPinLocation)
                        .title(myPOIInfo != null ? myPOIInfo[0] : null));
            }

            map.animateCamera(CameraUpdateFactory.newLatLngZoom(targetPinLocation, 17));

        }

    }

}
