/*
 * Shows the details of one point of interest in a full-screen, portrait WebView. onCreate reads
 * lat, lon and id from the launching intent and sends a request with AQuery. The asynchronous
 * callback hands the XML reply to parseResult, which reads the first pin's fields, builds an HTML
 * page with a swipeable photo carousel and loads it into the WebView. parseResult also stores the
 * phone number in the tel field, and onStartPhoneCall reads it later. A call can therefore only
 * start once a reply has been parsed at least up to its tel element.
 */
package norbedor.com.grdskpprdroid;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NearPOIActivity extends AppCompatActivity {

    /**
     * AQuery helper bound to this activity; it issues the request whose callback runs parseResult.
     */
    private AQuery aq;
    /**
     * Phone number from the last parsed pin. It stays null until parseResult reaches the tel
     * element, and onStartPhoneCall checks for that.
     */
    private String tel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so the title and full-screen
        // flags are set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_near_poi);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        // The extras are concatenated as they are. A missing extra appears as the text null in the
        // query string, because Java string concatenation renders a null reference that way.
        String lat = getIntent().getStringExtra("lat");
        String lon = getIntent().getStringExtra("lon");
        String id = getIntent().getStringExtra("id");
        aq = new AQuery(this);
        // The lang value is the language code of the default locale, for example it on an
        // Italian-locale device.
        String url = "http://poi-server.example/app/str-xml.php?lang="+ Locale.getDefault().getLanguage()+"&lat="+lat+"&lon="+lon+"&id="+id;
        // The map stays empty; every value travels in the query string built above.
        Map <String, Object> params = new HashMap<>();
        // The status is not inspected, so any response, including one from a failed request, goes
        // straight to parseResult, whose catch block absorbs the resulting errors.
        aq.ajax(url, params, String.class, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String response, AjaxStatus status){
                parseResult(response);
            }
        });
    }

    /**
     * Takes a View parameter, the signature an android:onClick layout attribute requires. It does
     * nothing until parseResult has set tel.
     */
    public void onStartPhoneCall(View view) {
        if (tel == null) {
            return;
        }
        // trim strips whitespace around the XML text, so a tel value of " 0123 " becomes tel:0123.
        String number = "tel:"+tel.trim();
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
        // ACTION_CALL dials directly and needs CALL_PHONE. If that permission is not granted the
        // tap is ignored, since no permission request is made here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(callIntent);
        }
    }

    /**
     * Parses the reply with a DOM builder and reads each field of the first pin as the first child
     * node of its first matching descendant element. A missing pin, a missing field element or an
     * empty one yields null and then a NullPointerException, which the catch block absorbs,
     * leaving the WebView unchanged. Fields read before such a failure keep their effect, so tel
     * can end up set even when no page is shown.
     */
    protected void parseResult(String response){

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();

            // The reply is wrapped in a character stream, so any encoding named in the XML
            // declaration is not used for decoding; the text is already Java characters.
            is.setCharacterStream(new StringReader(response));
            Document doc = db.parse(is);
            // getElementsByTagName searches the whole tree in document order, so pin elements
            // nested at any depth match.
            NodeList nodes = doc.getElementsByTagName("pin");

            // The loop body runs exactly once, with i equal to 0, so only the first pin is
            // displayed even when the reply holds several.
            for (int i=0;i<1;i++){
                Element element = (Element) nodes.item(i);

                // Each field uses the same steps: take the first element with the tag, then the
                // value of its first child node. Only the text before any nested markup is taken,
                // so <nome>A<b>B</b></nome> yields A.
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

                nList = element.getElementsByTagName("via");
                el = (Element) nList.item(0);
                nList = el.getChildNodes();
                String via = nList.item(0).getNodeValue();

                nList = element.getElementsByTagName("mail");
                el = (Element) nList.item(0);
                nList = el.getChildNodes();
                String email = nList.item(0).getNodeValue();

                nList = element.getElementsByTagName("tel");
                el = (Element) nList.item(0);
                nList = el.getChildNodes();
                // tel is the only field stored on the instance rather than in a local, so
                // onStartPhoneCall can use it after this method returns.
                tel =nList.item(0).getNodeValue();

                nList = element.getElementsByTagName("descrizione");
                el = (Element) nList.item(0);
                nList = el.getChildNodes();
                String descrizione = nList.item(0).getNodeValue();

                nList = element.getElementsByTagName("x");
                el = (Element) nList.item(0);
                nList = el.getChildNodes();
                String x = nList.item(0).getNodeValue();

                nList = element.getElementsByTagName("y");
                el = (Element) nList.item(0);
                nList = el.getChildNodes();
                String y = nList.item(0).getNodeValue();

                // Photos are read with getTextContent instead of the first child. An img element
                // with no children therefore gives an empty string rather than a null, and such
                // entries are skipped below.
                nList = element.getElementsByTagName("img");
                String images = "";
                int photoCount = nList.getLength();
                // shownCount counts only non-empty names, so the number of indicator dots equals
                // the length of the JavaScript array.
                int shownCount = 0;
                for (int j = 0; j < photoCount; j++) {
                    el = (Element) nList.item(j);
                    String img = el.getTextContent();
                    if (!img.isEmpty()) {
                        // Each name is escaped for a single-quoted JavaScript literal and followed
                        // by a comma. For example, a.jpg and b'c.jpg give 'a.jpg','b\'c.jpg', at
                        // this point.
                        images += "'" + escapeJsString(img) + "',";
                        shownCount++;
                    }
                }
                // drop the trailing comma of the JavaScript array items
                if (!images.isEmpty()) {
                    // Continuing the example, removing the last character leaves
                    // 'a.jpg','b\'c.jpg', which becomes the body of the images array.
                    images = images.substring(0,images.length()-1);
                }

                // one indicator dot per photo, the first one selected
                String palliniHtmlString = "<div class='pallino selected' id='p1'></div>";
                // k starts at 1 because the first dot is already written as selected. With
                // shownCount 3 this adds idle dots p2 and p3; with zero photos the selected p1 dot
                // still appears.
                for (int k=1;k<shownCount;k++){
                    palliniHtmlString+="<div class='pallino idle' id='p"+(k+1)+"'></div>";
                }

                // Once the window has loaded, the page script swaps the placeholder image for
                // images[counter] from the remote media folder. A horizontal swipe of more than 30
                // pixels changes counter: rightward goes back, leftward goes forward, and it wraps
                // at both ends. The selected class then moves to dot p(counter+1). For example,
                // with 3 images and counter 0, a rightward swipe gives -1, which wraps to 2 and
                // selects p3. Text fields pass through TextUtils.htmlEncode, so markup characters
                // in the data render as text. The dots and description are placed absolutely in vw
                // units, so their position follows the screen width.
                String htmlString="<!doctype html>" +
                        "<html>" +
                            "<head>" +
                                " <meta charset='UTF-8'>" +
                                " <title></title>" +
                                " <script src='https://code.jquery.com/jquery-1.12.4.min.js'></script>" +

                                " <script>" +
                                    "$(window).load(function (){" +
                                        "" +
                                        "var timer;" +
                                        " var counter=0;" +
                                        " var $imageContainer=$('#mapImage');" +
                                        " var touchstartX;" +
                                        " var images=["+images+"];" +
                                        "" +
                                        " /*document.addEventListener('touchmove', function (e){var item=$(e.target).parent(); if (!item.hasClass('scrollable')){e.preventDefault();}}, false);*/" +
                                        "" +
                                        " $imageContainer.find('img').attr('src', 'http://www.poi-server.example/media/' + images[counter]);" +
                                        "" +
                                        " $imageContainer.on('touchstart', function (e){onTouchstart(e);});" +
                                        " $imageContainer.on('touchend', function (e){onTouchend(e);});" +
                                        " $imageContainer.on('touchcancel',function(e){onTouchend(e);});" +
                                        "" +
                                        " function callPOI(id){" +
                                            "window.location='poi://' + id;" +
                                        "}" +
                                        "" +
                                        "function updateImg(direction){" +
                                            "counter=counter+direction;" +
                                            " if (counter >=images.length){" +
                                                "counter=0;" +
                                            "}else if (counter < 0){" +
                                                "counter=images.length - 1;" +
                                            "}" +
                                            "$('.pallino').removeClass('selected').addClass('idle');" +
                                            " $('#p' + (counter + 1)).removeClass('idle').addClass('selected');" +
                                            " $imageContainer.find('img').attr('src', 'http://www.poi-server.example/media/' + images[counter]);" +
                                        "}" +
                                        "" +
                                        "function onTouchstart(e){" +
                                            "var touch=e.originalEvent.touches[0] || e.originalEvent.changedTouches[0];" +
                                            " touchstartX=touch.pageX;" +
                                        "}" +
                                        "" +
                                        "function onTouchend(e){" +
                                            "var touch=e.originalEvent.touches[0] || e.originalEvent.changedTouches[0];" +
                                            " var touchendX=touch.pageX;" +
                                            " var delta=touchendX - touchstartX;" +
                                            " if (delta > 30){" +
                                                "updateImg(-1);" +
                                            "}else if (delta < -30){" +
                                                "updateImg(1);" +
                                            "}" +
                                        "}" +
                                    "});" +
                                " </script>" +

                                " <style type='text/css'>" +
                                    " #container{" +
                                        "width: 100%;" +
                                        " height: 100%;" +
                                        " text-align: center;" +
                                    "}" +
                                    "" +
                                    "#nome{" +
                                        "color: rgba(89, 181, 252, 1.00);" +
                                        " font-family: Gotham, 'Helvetica Neue', Helvetica, Arial, sans-serif;" +
                                        " font-size: 8vw;" +
                                    "}" +
                                    "" +
                                    "#comuneProvincia{" +
                                        "color: rgba(0, 0, 0, 1.00);" +
                                        " font-family: Gotham, 'Helvetica Neue', Helvetica, Arial, sans-serif;" +
                                        " font-size: 5vw;" +
                                    "}" +
                                    "" +
                                    "#distanza{" +
                                        "color: rgba(0, 0, 0, 1.00);" +
                                        " font-family: Gotham, 'Helvetica Neue', Helvetica, Arial, sans-serif;" +
                                        " font-size: large;" +
                                    "}" +
                                    "" +
                                    "#descrizione{" +
                                        "color: rgba(0, 0, 0, 1.00);" +
                                        " font-family: Gotham, 'Helvetica Neue', Helvetica, Arial, sans-serif;" +
                                        " font-size: 6vw;" +
                                        " width: 90vw;" +
                                        " position: absolute;" +
                                        " top: 106vw;" +
                                        " left: 5vw;" +
                                    "}" +
                                    "" +
                                    "#nearestPOI{" +
                                        "color: rgba(89, 181, 252, 1.00);" +
                                        " font-family: Gotham, 'Helvetica Neue', Helvetica, Arial, sans-serif;" +
                                        " font-size: x-large;}" +
                                    "" +
                                    ".items{" +
                                        "font-family: Gotham, 'Helvetica Neue', Helvetica, Arial, sans-serif;" +
                                        " width: 100%;" +
                                        " line-height: normal;" +
                                        " height: auto;" +
                                        " text-align: left;" +
                                        " position: relative;" +
                                        " margin-bottom: 7px;" +
                                    "}" +
                                    "" +
                                    ".items #icon{" +
                                        "font-family: Gotham, 'Helvetica Neue', Helvetica, Arial, sans-serif;" +
                                        " width: auto;" +
                                        " padding-right: 10px;" +
                                        " float: left;" +
                                        " margin-right: 10px;" +
                                        " margin-bottom: 0px;" +
                                    "}" +
                                    ".items #testo{" +
                                        "width: 80%;" +
                                        " height: auto;" +
                                        " right: 11px;" +
                                        " top: 5px;" +
                                        " position: absolute;" +
                                    "}" +
                                    "" +
                                    "#mapImage{" +
                                        "width: 90%;" +
                                        " height: auto;" +
                                        " clear: none;" +
                                        " float: none;" +
                                        " margin-left: auto;" +
                                        " margin-right: auto;" +
                                        " padding-bottom: 0px;" +
                                        " margin-bottom: 20px;" +
                                        " overflow-x: hidden;" +
                                    "}" +
                                    "#mapImage img{" +
                                        "width: 100%;" +
                                        " height: 100%;" +
                                    "}" +
                                    "#palliniContainer{" +
                                        "width: 100vw;" +
                                        " height: 10vw;" +
                                        " position: absolute;" +
                                        " top: 99vw;" +
                                        " left: 0vw;" +
                                        " text-align: center;" +
                                    "}" +
                                    ".pallino{" +
                                        "width: 10px;" +
                                        " height: 10px;" +
                                        " border-radius: 10px;" +
                                        " position: relative;" +
                                        " margin-right: 10px;" +
                                        " display: inline-block;" +
                                    "}" +
                                    ".idle{" +
                                        "background-color: #C4C4C4;" +
                                    "}" +
                                    ".selected{" +
                                        "background-color: #003EFF;" +
                                    "}" +
                                "</style>" +

                            "</head>" +

                            "<body>" +
                                "<div id='container'>" +
                                "<span id='nome'>" + TextUtils.htmlEncode(nome) + "</span>" +
                                " <br>" +
                                "<span id='comuneProvincia'>(" + TextUtils.htmlEncode(via) + "<br>" + TextUtils.htmlEncode(comune) + ", " + TextUtils.htmlEncode(provincia) + "<br>Tel: " + TextUtils.htmlEncode(tel) + "<br>E-Mail: " + TextUtils.htmlEncode(email) + ")</span>" +
                                " <br>" +
                                "<br>" +
                                "<div id='mapImage'>" +
                                "<img src='http://www.poi-server.example/media/dummy'/>" +
                                "</div>" +
                                "<div id='palliniContainer'>" + palliniHtmlString + "</div>" +
                                "<div id='descrizione'>" + TextUtils.htmlEncode(descrizione) + "</div>" +
                                "<br>" +
                                "<br>" +
                                "</div>" +
                            "</body>" +
                        "</html>";


                // The view comes from the layout set in onCreate; the callback runs after onCreate
                // has returned, so the layout is in place.
                WebView webview = findViewById(R.id.near_webView);
                webview.setWebChromeClient(new WebChromeClient());
                // JavaScript must be enabled for the carousel script; without it only the
                // placeholder image and the first dot would show.
                webview.getSettings().setJavaScriptEnabled(true);
                // A transparent background lets the activity layout show behind the page.
                webview.setBackgroundColor(Color.TRANSPARENT);
                // Renders this view through a software layer instead of the hardware-accelerated
                // pipeline.
                webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                // A null base URL gives the page an about:blank origin, so only the absolute http
                // and https URLs in it can load resources. The UTF-8 encoding matches the page's
                // meta charset.
                webview.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
            }

        } catch (Exception e) {
            // Any failure while parsing or building the page is only printed to standard error.
            // The WebView keeps its previous content and the user gets no message.
            e.printStackTrace();
        }

    }

    private static String escapeJsString(String value) {
        // Capacity starts at the input length; escapes only lengthen the text, and the builder
        // grows as needed.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '&': sb.append("\\u0026"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
