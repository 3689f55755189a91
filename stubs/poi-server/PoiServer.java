// Stand-in for the POI server (poi-server.example, www.poi-server.example, poiservice.example): answers the app's
// start.php, lista-xml.php, scheda-xml.php and str-xml.php from pois.tsv, on 127.0.0.1 port 80.
// Run: java stubs/poi-server/PoiServer.java [pois.tsv]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PoiServer {

    static List<String> columns;
    static List<String[]> pois = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Path.of(args.length > 0 ? args[0] : "stubs/poi-server/pois.tsv"));
        lines.removeIf(line -> line.startsWith("#"));
        columns = Arrays.asList(lines.get(0).split("\t"));
        for (String line : lines.subList(1, lines.size())) {
            pois.add(line.split("\t", -1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/app/", PoiServer::answer);
        server.start();
        System.out.println("POI server stand-in on 127.0.0.1:80, " + pois.size() + " POIs");
    }

    static synchronized void answer(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.containsKey("lon") ? q.get("lon") : q.get("long"));
        StringBuilder out = new StringBuilder();
        switch (exchange.getRequestURI().getPath()) {
            case "/app/start.php":
                System.out.println("start.php: device " + q.get("dev") + " at " + lat + "," + lon);
                out.append("OK");
                break;
            case "/app/lista-xml.php":
                out.append("<pins>");
                for (String[] poi : nearest(lat, lon, null)) {
                    pin(out, poi, lat, lon, "nome", "comune", "distanza", "categoria", "x", "y", "id", "vip");
                }
                out.append("</pins>");
                break;
            case "/app/scheda-xml.php":
                String[] poi = find(q.get("pdi"));
                double x = Double.parseDouble(get(poi, "x")), y = Double.parseDouble(get(poi, "y"));
                out.append("<scheda>");
                pin(out, poi, lat, lon, "nome", "comune", "provincia", "tel", "descrizione");
                out.append("<vicini>");
                for (String[] near : nearest(x, y, poi)) {
                    pin(out, near, x, y, "nome", "ico", "comune", "distanza", "x", "y", "id");
                }
                out.append("</vicini></scheda>");
                break;
            case "/app/str-xml.php":
                pin(out, find(q.get("id")), lat, lon, "nome", "comune", "provincia", "via", "mail", "tel", "descrizione", "x", "y", "img");
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                return;
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String get(String[] poi, String column) {
        return poi[columns.indexOf(column)];
    }

    static String[] find(String id) {
        return pois.stream().filter(p -> get(p, "id").equals(id)).findFirst().orElseThrow();
    }

    static List<String[]> nearest(double lat, double lon, String[] except) {
        List<String[]> list = new ArrayList<>(pois);
        list.remove(except);
        list.sort(Comparator.comparingDouble(p -> km(lat, lon, p)));
        return list;
    }

    // great-circle distance in km from lat, lon to the POI
    static double km(double lat, double lon, String[] poi) {
        double lat2 = Math.toRadians(Double.parseDouble(get(poi, "x"))), lat1 = Math.toRadians(lat);
        double dLon = Math.toRadians(Double.parseDouble(get(poi, "y")) - lon);
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }

    static void pin(StringBuilder out, String[] poi, double lat, double lon, String... fields) {
        out.append("<pin>");
        for (String field : fields) {
            String value = field.equals("distanza") ? String.format(Locale.ROOT, "%.2f", km(lat, lon, poi)) : get(poi, field);
            // the img column lists the photos: one <img> each
            for (String item : field.equals("img") ? value.split(",", -1) : new String[]{value}) {
                out.append('<').append(field).append('>').append(escape(item)).append("</").append(field).append('>');
            }
        }
        out.append("</pin>");
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
