/*
 * Lists POIs near the position handed over by the previous screen and opens a detail screen for
 * the one tapped. onCreate reads the location, keeps its coordinates as strings, installs the tap
 * handler and sends one request carrying the device language and coordinates. parseResult turns
 * the XML answer into POIItem objects in myPOIs and display rows, then shows the list. The tap
 * handler relies on both being filled in the same order, so a row position is also an index into
 * myPOIs.
 */
package norbedor.com.grdskpprdroid;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MenuActivity extends AppCompatActivity {

    private AQuery aq;
    private String lat;
    private String lon;
    private ArrayList<POIItem> myPOIs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_menu);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The intent must carry a Bundle extra named location that holds a Location under the same
        // key; without it this line throws.
        Location currentLocation = getIntent().getBundleExtra("location").getParcelable("location");
        // These strings go both into the request URL and into every detail intent, for example
        // 39.217 stays "39.217".
        lat = Double.toString(currentLocation.getLatitude());
        lon = Double.toString(currentLocation.getLongitude());

        aq = new AQuery(this);
        aq.id(R.id.menu_listView).itemClicked(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(MenuActivity.this, DettaglioCategoriaActivity.class);
                i.putExtra("lat", lat);
                i.putExtra("lon", lon);
                i.putExtra("myPOI", myPOIs.get(position));
                startActivity(i);
            }
        });

        String url = "http://poi-server.example/app/lista-xml.php?lang=" + Locale.getDefault().getLanguage() + "&lat=" + lat + "&lon=" + lon;
        aq.ajax(url, String.class, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String response, AjaxStatus status) {
                parseResult(response);
            }
        });
    }

    protected void parseResult(String response) {
        ArrayList<String> rows = new ArrayList<>();
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource is = new InputSource();
            // A null response makes the StringReader constructor throw; the catch below swallows
            // it and an empty list is shown.
            is.setCharacterStream(new StringReader(response));
            Document doc = db.parse(is);
            NodeList pins = doc.getElementsByTagName("pin");

            for (int i = 0; i < pins.getLength(); i++) {
                Element element = (Element) pins.item(i);
                // Each pin's children are read in the order name, town, distance, category, x, y,
                // id, vip; in the tests x carries the latitude and y the longitude.
                POIItem myPOI = new POIItem(text(element, "nome"), text(element, "comune"), text(element, "distanza"),
                        text(element, "categoria"), text(element, "x"), text(element, "y"), text(element, "id"), text(element, "vip"));
                myPOIs.add(myPOI);
                // A row is the name, a line break, then town and distance, for example Torre
                // dell'Elefante, newline, Cagliari - Distanza: 0.13 km. Rows keep the answer's
                // order, since nothing here sorts them.
                rows.add(myPOI.nome + "\n" + myPOI.comune + " - " + getString(R.string.distanza) + ": " + myPOI.distanza + " km");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs after a failure too, so the list is always made visible, empty if nothing was
        // parsed.
        aq.id(R.id.menu_listView).adapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        aq.id(R.id.menu_listView).visible();
    }

    private static String text(Element element, String tag) {
        // Takes the first descendant with that tag anywhere under the pin. If there is none,
        // item(0) is null and getTextContent throws NullPointerException.
        return element.getElementsByTagName(tag).item(0).getTextContent();
    }
}
