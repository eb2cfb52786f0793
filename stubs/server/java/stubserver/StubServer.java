// Stand-in for the app's backend: an HTTPS server on 127.0.0.1:443 that answers every request the
// app makes (config, alerts, buoys, observations, wrecks, tile layers and tiles, boat positions)
// from the data files beside this class (stubserver/*.json, stubserver/tiles/<layer>.png),
// filtered for each request. The app's host names reach it through the JVM's hosts file
// (stubs/server/hosts); its key is the PKCS12 keystore named by -Dstub.keystore.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StubServer {
    static final char[] PASSWORD = "changeit".toCharArray();
    /** An observation is answered only from a station this close to the asked point. */
    static final double OBSERVATION_MAX_KM = 100;

    static JSONObject config;
    static JSONObject layers;
    static Map<String, byte[]> tiles = new HashMap<>();
    /** Each alert carries "box": [south, west, north, east], the area it covers; it is not sent. */
    static JSONArray alerts;
    static JSONArray buoys;
    static JSONArray metars;
    static JSONArray wrecks;
    /** Boat positions: the file's records, then those the app posts. */
    static JSONArray boats;

    /**
     * Starts the server once per JVM. Robolectric may load this class again in another sandbox,
     * so the mark that it runs is a system property rather than a static field.
     */
    public static synchronized void start() {
        if (System.getProperty("stubserver.started") != null)
            return;
        try {
            config = (JSONObject) data("config");
            layers = (JSONObject) data("layers");
            alerts = (JSONArray) data("alerts");
            buoys = (JSONArray) data("buoys");
            metars = (JSONArray) data("metars");
            wrecks = (JSONArray) data("wrecks");
            boats = (JSONArray) data("boats");
            for (Iterator<String> layer = layers.keys(); layer.hasNext(); ) {
                String name = layer.next();
                tiles.put(name, resource("tiles/" + name + ".png"));
            }

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.setProperty("stubserver.started", "true");
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    static Object data(String name) throws Exception {
        return new JSONTokener(new String(resource(name + ".json"), StandardCharsets.UTF_8)).nextValue();
    }

    /** Answers 200 with JSON or a PNG, 404 for anything unknown, 400 for a request it cannot read. */
    static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String[] path = exchange.getRequestURI().getPath().split("/");
        int status = 200;
        byte[] reply = null;
        try {
            Object answer = route(exchange.getRequestMethod(), host, path, body);
            if (answer == null) {
                status = 404;
            } else if (answer instanceof byte[]) {
                reply = (byte[]) answer;
                exchange.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                reply = ((String) answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        } catch (Exception e) {
            status = 400;
        }
        // A fixed length, so that the tile reader sees the size in Content-Length.
        exchange.sendResponseHeaders(status, reply == null ? -1 : reply.length);
        if (reply != null)
            exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /** The answer: JSON text, PNG bytes, or null when nothing is there. */
    static Object route(String method, String host, String[] p, byte[] body) throws Exception {
        String server = config.getString("ServerUrl");
        boolean get = method.equals("GET");
        if (get && host.equals("appconfig.example") && path(p, "appid", null))
            return config.toString();
        if (get && host.equals("alerts." + server) && path(p, "api2", "alerts", "lat", null, "lon", null))
            return alertsAt(Double.parseDouble(p[4]), Double.parseDouble(p[6]));
        if (get && host.equals("user." + server) && path(p, "api", "buoys", null, null, null, null))
            return inside(buoys, "Lat", "Lon", p);
        if (get && host.equals("metars." + server) && path(p, "api2", "metars", null, null))
            return nearestObservation(Double.parseDouble(p[3]), Double.parseDouble(p[4]));
        if (get && host.equals("wrecks." + server) && path(p, "api2", "wrecks", null, null, null, null))
            return inside(wrecks, "lat", "lng", p);
        if (get && host.equals("user." + server) && path(p, "api2", "marinewayslocations", null, null, null, null))
            return inside(boats, "lat", "lng", p);
        if (method.equals("POST") && host.equals("user." + server) && path(p, "api2", "marinewayslocations", "addorupdate"))
            return addOrUpdate(body);
        if (get && host.equals("tiles." + server) && path(p, "api", "layers", null))
            return layers.has(p[3]) ? layers.get(p[3]).toString() : null;
        if (get && host.equals("tiles." + server) && path(p, "api", "layers", null, null, null, null, null))
            return tile(p[3], p[4], Integer.parseInt(p[5]), Integer.parseInt(p[6]), Integer.parseInt(p[7]));
        return null;
    }

    /** Whether the path's segments are the given ones; a null segment matches any. */
    static boolean path(String[] p, String... segments) {
        if (p.length != segments.length + 1)
            return false;
        for (int k = 0; k < segments.length; k++) {
            if (segments[k] != null && !segments[k].equals(p[k + 1]))
                return false;
        }
        return true;
    }

    static String alertsAt(double lat, double lon) throws Exception {
        JSONArray found = new JSONArray();
        for (int k = 0; k < alerts.length(); k++) {
            JSONObject alert = alerts.getJSONObject(k);
            JSONArray box = alert.getJSONArray("box");
            if (lat >= box.getDouble(0) && lon >= box.getDouble(1) && lat <= box.getDouble(2) && lon <= box.getDouble(3)) {
                JSONObject sent = new JSONObject(alert.toString());
                sent.remove("box");
                found.put(sent);
            }
        }
        return found.toString();
    }

    /** The records inside the box of the path's last four segments: two corners, in either order. */
    static String inside(JSONArray records, String latKey, String lonKey, String[] p) throws Exception {
        double lat1 = Double.parseDouble(p[p.length - 4]), lon1 = Double.parseDouble(p[p.length - 3]);
        double lat2 = Double.parseDouble(p[p.length - 2]), lon2 = Double.parseDouble(p[p.length - 1]);
        JSONArray found = new JSONArray();
        synchronized (records) {
            for (int k = 0; k < records.length(); k++) {
                JSONObject record = records.getJSONObject(k);
                double lat = record.getDouble(latKey), lon = record.getDouble(lonKey);
                if (lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2)
                        && lon >= Math.min(lon1, lon2) && lon <= Math.max(lon1, lon2))
                    found.put(record);
            }
            return found.toString();
        }
    }

    /** The nearest station's observation within OBSERVATION_MAX_KM, else the JSON word null. */
    static String nearestObservation(double lat, double lon) throws Exception {
        Object nearest = null;
        double nearestKm = OBSERVATION_MAX_KM;
        for (int k = 0; k < metars.length(); k++) {
            JSONObject metar = metars.getJSONObject(k);
            double km = distanceKm(lat, lon, metar.getDouble("latitude"), metar.getDouble("longitude"));
            if (km <= nearestKm) {
                nearest = metar;
                nearestKm = km;
            }
        }
        return String.valueOf(nearest);
    }

    /** Great-circle distance (haversine, mean Earth radius). */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }

    /** A layer's tile for one of its timestamps and a tile number that exists at that zoom. */
    static byte[] tile(String layer, String timestamp, int z, int x, int y) {
        JSONArray timestamps = layers.optJSONArray(layer);
        boolean listed = false;
        for (int k = 0; timestamps != null && k < timestamps.length(); k++)
            listed |= timestamps.optString(k).equals(timestamp);
        boolean known = listed && z >= 0 && z < 30 && x >= 0 && y >= 0 && x < (1 << z) && y < (1 << z);
        return known ? tiles.get(layer) : null;
    }

    /**
     * Decrypts the posted GeoJSON Feature (AES/CBC/PKCS5 with the config's key and IV) and stores
     * the position under its userLocRowKey: a known key updates that boat, any other adds a new
     * one with new ids. Answers the boat's {"id", "key"}.
     */
    static String addOrUpdate(byte[] body) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(Base64.getDecoder().decode(config.getString("EncryptKey")), "AES"),
                new IvParameterSpec(Base64.getDecoder().decode(config.getString("EncryptIV"))));
        JSONObject feature = new JSONObject(new String(cipher.doFinal(body), StandardCharsets.UTF_8));
        JSONArray coordinates = feature.getJSONObject("geometry").getJSONArray("coordinates");
        JSONObject properties = feature.getJSONObject("properties");
        Object rowKey = properties.opt("userLocRowKey");

        synchronized (boats) {
            JSONObject boat = null;
            for (int k = 0; k < boats.length(); k++) {
                if (boats.getJSONObject(k).get("key").equals(rowKey))
                    boat = boats.getJSONObject(k);
            }
            if (boat == null) {
                boat = new JSONObject();
                boat.put("unique_id", UUID.randomUUID().toString());
                boat.put("key", UUID.randomUUID().toString());
                boats.put(boat);
            }
            boat.put("tagname", properties.opt("tagname"));
            boat.put("lat", coordinates.get(1));
            boat.put("lng", coordinates.get(0));
            boat.put("speed", properties.opt("speed"));
            boat.put("bearing", properties.opt("bearing"));
            boat.put("ts", properties.opt("ts"));

            JSONObject ids = new JSONObject();
            ids.put("id", boat.get("unique_id"));
            ids.put("key", boat.get("key"));
            return ids.toString();
        }
    }
}
