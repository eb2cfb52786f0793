/*
 * Sends HTTPS requests to several services and turns their JSON replies into model objects for one
 * ResultCallback. Most request methods build their host from AppConfig.tilesHost with Locale.US
 * formatting. Each passes the URL and the shared header map to HttpGetTask or HttpPostTask, then
 * parses the reply bytes with a streaming JsonReader inside a BytesCallback. loadServerConfig
 * fills AppConfig.tilesHost and the other AppConfig settings, so the tilesHost-based URLs depend
 * on it having run first; fetchTimestamps returns early while tilesHost is null. On failure some
 * methods report null, some report whatever they parsed so far, and some report nothing.
 * submitUserLocation turns a fix into GeoJSON with buildLocationJson, encrypts it with AesCipher
 * and posts it.
 */
package app.buoy;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.talronix.android.AppHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Each instance sends every request with the same header map and reports every result to the same
 * callback, so one client can serve several kinds of request at once.
 */
public class ApiClient {
    /**
     * Raw map from header name to value, filled once by initHeaders in the constructor and passed
     * unchanged to every HttpGetTask and HttpPostTask this client creates.
     */
    HashMap headers;
    /**
     * Receives the parsed result of every request, so its argument type depends on the method: a
     * Vector, a WeatherConditions, a String array, or null.
     */
    ResultCallback listener;

    /**
     * The callback may be null; every method except fetchTimestamps checks for that before
     * reporting.
     */
    public ApiClient(ResultCallback resultCallback){
        listener = resultCallback;
        // Headers are built here, not per request, so values read in initHeaders are captured once
        // for the lifetime of this client.
        initHeaders();
    }

    /**
     * The values are read from AppHelper and SettingsStore when this runs, so a later change to
     * SettingsStore.installationId or the app version does not reach requests from an existing
     * client.
     */
    private void initHeaders(){
        headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // "Referrer" and "Referer" are distinct keys in the map, so both headers are sent, each
        // with its own value.
        headers.put("Referrer", "MWA");
        headers.put("Referer", AppHelper.packageName);
        headers.put("Version", AppHelper.versionName);
        // The installation id goes in this header and also forms the path of the loadServerConfig
        // URL.
        headers.put("App-client", SettingsStore.installationId);
    }

    /**
     * Asks for the alerts at one point and reports a Vector of Alert on success or null on any
     * error.
     */
    public void fetchAlerts(double lat, double lon) {
        // With Locale.US the %f conversion always uses a dot and six decimals whatever the device
        // locale is, so a latitude of 41.5 becomes "41.500000" in the path.
        String url = String.format(Locale.US, "https://alerts.%s/api2/alerts/lat/%f/lon/%f", AppConfig.tilesHost, lat, lon);

        new HttpGetTask(new BytesCallback() {
            @Override
            public void onBytesReceived(byte[] responseBytes) {
                try {
                    Vector<Alert> alerts = new Vector<>();
                    // The reply must be a top-level JSON array of objects; any other shape throws
                    // at beginArray and ends in the catch block.
                    JsonReader reader = new JsonReader(new InputStreamReader(
                            new ByteArrayInputStream(responseBytes), "UTF-8"));
                    // Keys in this loop are matched with equalsIgnoreCase, so "AreaDesc" and
                    // "areadesc" both fill area.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        Alert alert = new Alert();

                        while (reader.hasNext()) {
                            String property = reader.nextName();
                            if (property.equalsIgnoreCase("areaDesc")) {
                                // There is no JSON null check here, unlike fetchBuoys, so a null
                                // value for any matched key makes nextString throw and the whole
                                // reply is reported as null.
                                alert.area = reader.nextString();
                            } else if (property.equalsIgnoreCase("effective")) {
                                alert.effective = reader.nextString();
                            } else if (property.equalsIgnoreCase("expires")) {
                                alert.expires = reader.nextString();
                            } else if (property.equalsIgnoreCase("fullDesc")) {
                                // The raw text is stored first and then rewritten. The pattern
                                // matches a newline followed by a literal asterisk and adds a
                                // second newline, so "a\n* b" becomes "a\n\n* b".
                                alert.description = reader.nextString();

                                /* format linebreaks */
                                alert.description =
                                        alert.description.replaceAll("(\n\\*)", "\n\n*");
                            } else if (property.equalsIgnoreCase("instruction")) {
                                alert.instruction = reader.nextString();
                            } else if (property.equalsIgnoreCase("title")) {
                                alert.headline = reader.nextString();
                            } else if (property.equalsIgnoreCase("type")) {
                                alert.event = reader.nextString();
                            } else if (property.equalsIgnoreCase("severity")) {
                                alert.severity = reader.nextString();
                            } else {
                                // Unknown keys are skipped with skipValue, which also consumes a
                                // whole nested object or array, so new server fields do not break
                                // parsing.
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // The Alert is added only after its object has closed without error, so
                        // the vector never holds a half-parsed entry.
                        alerts.add(alert);
                    }
                    reader.endArray();
                    reader.close();

                    // The callback gets the vector only after the closing bracket of the array has
                    // been read, so an empty array produces an empty vector, not null.
                    if (listener != null)
                        listener.onResult(alerts);

                } catch (Exception ex) {
                    // Any failure, including a malformed reply or unreadable bytes, throws away
                    // the alerts parsed so far and reports null.
                    Logger.logEvent("GetAlerts : " + ex.toString());

                    if (listener != null)
                        listener.onResult(null);
                }
            }
        }, headers).execute(url);
    }

    /**
     * The box is given as two corners, passed in the order start latitude, start longitude, end
     * latitude, end longitude. The callback always gets a Vector of Buoy, which may be empty or
     * partial.
     */
    public void fetchBuoys(double startLat, double startLon, double endLat, double endLon) {
        String url = String.format(Locale.US, "https://user.%s/api/buoys/%f/%f/%f/%f",
                AppConfig.tilesHost, startLat, startLon, endLat, endLon);

        new HttpGetTask(new BytesCallback() {
            @Override
            public void onBytesReceived(byte[] responseBytes) {
                // The vector is created outside the try so that an error in the outer parse still
                // reports the buoys gathered before it.
                Vector<Buoy> buoys = new Vector<>();

                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(
                            new ByteArrayInputStream(responseBytes), "UTF-8"));
                    reader.beginArray();

                    while (reader.hasNext()) {
                        Buoy buoy = new Buoy();

                        reader.beginObject();
                        // The inner try wraps a single buoy object, so a bad field drops only that
                        // buoy instead of the whole list.
                        try {
                            while (reader.hasNext()) {
                                String property = reader.nextName();

                                // Keys here are matched case-sensitively. Each branch checks peek
                                // for JSON null and skips it, leaving the Buoy field at its
                                // default instead of throwing.
                                if (property.equals("Id")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.stationId = reader.nextString();
                                    }
                                } else if (property.equals("Lon")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        // JsonReader.nextDouble also accepts a numeric string such
                                        // as "-70.5", so coordinates parse whether the server
                                        // sends them quoted or not.
                                        buoy.longitude = reader.nextDouble();
                                    }
                                } else if (property.equals("Lat")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.latitude = reader.nextDouble();
                                    }
                                } else if (property.equals("ATC")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        // The readings are kept as text: nextString returns a JSON
                                        // number in its textual form, so a value sent as 21.5 is
                                        // stored as "21.5".
                                        buoy.airTempC = reader.nextString();
                                    }
                                } else if (property.equals("ATF")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.airTempF = reader.nextString();
                                    }
                                } else if (property.equals("WTF")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.waterTempF = reader.nextString();
                                    }
                                } else if (property.equals("WTC")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.waterTempC = reader.nextString();
                                    }
                                } else if (property.equals("UpdatedString")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.reportTime = reader.nextString();
                                    }
                                } else if (property.equals("AtmPr_hPa")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.pressure = reader.nextString();
                                    }
                                } else if (property.equals("PrTendInch_hPa")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.pressureTendency = reader.nextString();
                                    }
                                } else if (property.equals("DPF")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.dewPointF = reader.nextString();
                                    }
                                } else if (property.equals("DPC")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.dewPointC = reader.nextString();
                                    }
                                } else if (property.equals("WndDirDeg")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.windDirection = reader.nextString();
                                    }
                                } else if (property.equals("WndSpdKN")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.windSpeed = reader.nextString();
                                    }
                                } else if (property.equals("WndGstKN")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.windGusts = reader.nextString();
                                    }
                                } else if (property.equals("WvHtM")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.waveHeight = reader.nextString();
                                    }
                                } else if (property.equals("MWDirDeg")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.waveDirection = reader.nextString();
                                    }
                                } else if (property.equals("APS")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.averagePeriod = reader.nextString();
                                    }
                                } else if (property.equals("DWPS")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        buoy.dominantPeriod = reader.nextString();
                                    }
                                } else if (property.equalsIgnoreCase("BuoyInformation")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        // The inner loop reuses the property variable for nested
                                        // names. Unknown nested keys are skipped, and endObject
                                        // returns the reader to the outer object's next key.
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            property = reader.nextName();

                                            if (property.equals("Owner")) {
                                                if (reader.peek() == JsonToken.NULL) {
                                                    reader.skipValue();
                                                } else {
                                                    buoy.owner = reader.nextString();
                                                }
                                            } else if (property.equals("TType")) {
                                                if (reader.peek() == JsonToken.NULL) {
                                                    reader.skipValue();
                                                } else {
                                                    buoy.tType = reader.nextString();
                                                }
                                            } else if (property.equals("Name")) {
                                                if (reader.peek() == JsonToken.NULL) {
                                                    reader.skipValue();
                                                } else {
                                                    buoy.name = reader.nextString();
                                                }
                                            } else if (property.equals("Hull")) {
                                                if (reader.peek() == JsonToken.NULL) {
                                                    reader.skipValue();
                                                } else {
                                                    buoy.hull = reader.nextString();
                                                }
                                            } else {
                                                reader.skipValue();
                                            }
                                        }
                                        reader.endObject();
                                    }
                                } else {
                                    reader.skipValue();
                                }
                            }
                        } catch (Exception ex) {
                            // A buoy whose fields fail to parse is logged and left out by the
                            // continue. The finally block still runs first, so the reader is
                            // expected to be at that object's closing brace.
                            System.out.println("GetBuoys :" + ex.toString());
                            continue;
                        } finally {
                            // On the normal path this finally block is what closes the buoy
                            // object, and no other endObject call follows the field loop.
                            reader.endObject();
                        }
                        // This is reached only when the inner try finished without an exception,
                        // so a buoy whose fields failed to parse is never added.
                        buoys.add(buoy);
                    }
                    // If the outer parse fails, control skips to the catch below and the callback
                    // still gets the buoys added before the failure.
                    reader.endArray();
                    reader.close();
                } catch (Exception ex) {
                    Logger.logEvent("GetBuoys : " + ex.toString());
                }
                // The callback runs whether or not parsing failed, so a caller cannot tell an
                // empty area from an error.
                if (listener != null)
                    listener.onResult(buoys);
            }
        }, headers).execute(url);
    }

    /**
     * Asks for the observation near a point. The callback gets a WeatherConditions, or null when
     * the server sends "null" or parsing fails.
     */
    public void fetchObservation(double lat, double lon) {
        String url = String.format(Locale.US, "https://metars.%s/api2/metars/%f/%f",
                AppConfig.tilesHost, lat, lon);

        new HttpGetTask(new BytesCallback() {
            @Override
            public void onBytesReceived(byte[] responseBytes) {
                WeatherConditions conditions = null;
                try {
                    // The bytes are decoded once as text only for this comparison, then parsed
                    // again from the byte array by the JsonReader.
                    String response = new String(responseBytes, "UTF-8");
                    // A body that is exactly the JSON literal null means no observation;
                    // conditions stays null, no reader is created, and null is reported.
                    if (!response.equals("null")) {
                        JsonReader reader = new JsonReader(new InputStreamReader(
                                new ByteArrayInputStream(responseBytes), "UTF-8"));
                        reader.beginObject();
                        conditions = new WeatherConditions();
                        while (reader.hasNext()) {
                            // Switching on the string matches names exactly and case-sensitively.
                            // Any unlisted key falls to the default branch and is skipped.
                            switch (reader.nextName()) {
                                case "station_id":
                                    // For scalar fields, a JSON null is consumed with nextNull so
                                    // the reader moves past it and the field keeps its default
                                    // value.
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.label = reader.nextString();
                                    else
                                        reader.nextNull();
                                    break;
                                case "latitude":
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.latitude = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "longitude":
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.longitude = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "temp_f":
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.tempF = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "temp_c":
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.tempC = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "dewpoint_f":
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.dewPointF = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "dewpoint_c":
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.dewPointC = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                // nextInt throws if the value has a fractional part, which sends
                                // the whole observation to the catch block.
                                case "CurrentLocalHour":
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.hour = reader.nextInt();
                                    else
                                        reader.nextNull();
                                    break;
                                // Unlike the scalar keys, this array has no JSON null check, so a
                                // null value makes beginArray throw.
                                case "weather_array":
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        reader.beginObject();
                                        MetarGroup metarGroup = new MetarGroup();
                                        while (reader.hasNext()) {
                                            switch (reader.nextName()) {
                                                case "b_no_data":
                                                    // The server flag is inverted: true in b_no_data
                                                    // makes valid false.
                                                    metarGroup.valid = !reader.nextBoolean();
                                                    break;
                                                case "proximity":
                                                    // Every code is read with nextString, so a JSON null
                                                    // for any of these group keys throws and the whole
                                                    // observation is reported as null.
                                                    metarGroup.phenomenonCode = reader.nextString();
                                                    break;
                                                case "intensity":
                                                    metarGroup.intensityCode = reader.nextString();
                                                    break;
                                                case "descriptor":
                                                    metarGroup.descriptorCode = reader.nextString();
                                                    break;
                                                case "precipitation":
                                                    metarGroup.precipitationCode = reader.nextString();
                                                    break;
                                                case "obscuration":
                                                    metarGroup.obscurationCode = reader.nextString();
                                                    break;
                                                case "other":
                                                    metarGroup.otherCode = reader.nextString();
                                                    break;
                                                default:
                                                    reader.skipValue();
                                            }
                                        }
                                        // Groups that the server flags with b_no_data are
                                        // discarded. valid defaults to true, so a group
                                        // without the key is kept. It is read before endObject, so
                                        // the key can appear in any position within the object.
                                        if (metarGroup.valid)
                                            conditions.metarGroups.add(metarGroup);
                                        reader.endObject();
                                    }
                                    reader.endArray();
                                    break;
                                case "wind_degrees":
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.windDirection = Double.parseDouble(reader.nextString());
                                    else
                                        reader.nextNull();
                                    break;
                                case "wind_mph":
                                    // Speed is read directly with nextDouble, which also accepts a
                                    // numeric string.
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.windSpeed = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "wind_gust_mph":
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.windGust = Double.parseDouble(reader.nextString());
                                    else
                                        reader.nextNull();
                                    break;
                                case "relative_humidity":
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.humidity = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "windchill_f":
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.windChillF = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "windchill_c":
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.windChillC = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "heat_index_f":
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.heatIndexF = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "heat_index_c":
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.heatIndexC = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "visibility_mi":
                                    if (reader.peek() != JsonToken.NULL)
                                        conditions.visibility = reader.nextDouble();
                                    else
                                        reader.nextNull();
                                    break;
                                case "clouds_array":
                                    // The sky conditions follow the same pattern as weather_array:
                                    // b_no_data is inverted into valid, and only valid entries are
                                    // kept.
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        reader.beginObject();
                                        SkyCondition skyCondition = new SkyCondition();
                                        while (reader.hasNext()) {
                                            switch (reader.nextName()) {
                                                case "b_no_data":
                                                    skyCondition.valid = !reader.nextBoolean();
                                                    break;
                                                case "coverage":
                                                    // The coverage value goes into priority as an int,
                                                    // so a non-integer value throws and fails the whole
                                                    // observation.
                                                    skyCondition.priority = reader.nextInt();
                                                    break;
                                                case "Condition":
                                                    skyCondition.code = reader.nextString();
                                                    break;
                                                default:
                                                    reader.skipValue();
                                            }
                                        }
                                        // The validity check happens after the object's keys have
                                        // been read, so b_no_data may appear anywhere in the
                                        // object.
                                        if (skyCondition.valid)
                                            conditions.skyConditions.add(skyCondition);
                                        reader.endObject();
                                    }
                                    reader.endArray();
                                    break;
                                case "observation_time":
                                    if (reader.peek() != JsonToken.NULL) {
                                        // A new formatter is made for each parse. The 'Z' is a
                                        // quoted literal, so the pattern does not read it as an
                                        // offset; setting the zone to UTC makes the parsed Date
                                        // treat the text as UTC.
                                        DateFormat format = new SimpleDateFormat(
                                                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        // parse throws ParseException on text that does not fit
                                        // the pattern, and that reports null for the whole
                                        // observation.
                                        conditions.time = format.parse(reader.nextString());
                                    } else
                                        reader.nextNull();
                                    break;
                                default:
                                    reader.skipValue();
                            }
                        }
                        // endObject and close run only on the non-"null" path, because the reader
                        // exists only there.
                        reader.endObject();
                        reader.close();
                    }

                    // The callback gets conditions after a complete parse, or null when the body
                    // was the null literal.
                    if (listener != null)
                        listener.onResult(conditions);

                } catch (Exception ex) {
                    // On failure the partly filled WeatherConditions is thrown away and null is
                    // reported instead.
                    Logger.logEvent("GetObservation : " + ex.toString());

                    if (listener != null)
                        listener.onResult(null);
                }
            }
        }, headers).execute(url);
    }

    /**
     * Uses the same corner order and per-object recovery as fetchBuoys, and always reports a
     * Vector of ObstructionData, possibly empty or partial.
     */
    public void fetchWrecks(double startLat, double startLon, double endLat, double endLon) {
        String url = String.format(Locale.US, "https://wrecks.%s/api2/wrecks/%f/%f/%f/%f",
                AppConfig.tilesHost, startLat, startLon, endLat, endLon);

        new HttpGetTask(new BytesCallback() {
            @Override
            public void onBytesReceived(byte[] responseBytes) {
                // The vector is declared before the try so the callback below still receives the
                // entries parsed before an outer failure.
                Vector<ObstructionData> obstructions = new Vector<>();

                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(
                            new ByteArrayInputStream(responseBytes), "UTF-8"));
                    reader.beginArray();

                    while (reader.hasNext()) {
                        ObstructionData obstruction = new ObstructionData();

                        reader.beginObject();
                        try {
                            while (reader.hasNext()) {
                                String property = reader.nextName();

                                // Server keys map onto ObstructionData fields whose names differ
                                // from the keys, so this chain is the only place that ties them
                                // together. Keys match case-sensitively, and JSON nulls are
                                // skipped.
                                if (property.equals("record")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        obstruction.title = reader.nextString();
                                    }
                                } else if (property.equals("lng")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        obstruction.longitude = reader.nextDouble();
                                    }
                                } else if (property.equals("lat")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        obstruction.latitude = reader.nextDouble();
                                    }
                                } else if (property.equals("vesslterms")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        obstruction.subtitle = reader.nextString();
                                    }
                                } else if (property.equals("feature_type")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        obstruction.description = reader.nextString();
                                    }
                                } else if (property.equals("gp_quality")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        obstruction.distanceText = reader.nextString();
                                    }
                                } else if (property.equals("gp_source")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        obstruction.distanceNote = reader.nextString();
                                    }
                                } else if (property.equals("depth")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        // The depth value is read with nextDouble, so it must be
                                        // numeric or a numeric string; any other text fails only
                                        // this obstruction.
                                        obstruction.height = reader.nextDouble();
                                    }
                                } else if (property.equals("sounding_type")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        obstruction.heightUnit = reader.nextString();
                                    }
                                } else if (property.equals("yearsunk")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        obstruction.extraText = reader.nextString();
                                    }
                                } else if (property.equals("quasou")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        obstruction.owner = reader.nextString();
                                    }
                                } else if (property.equals("watlev")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        obstruction.source = reader.nextString();
                                    }
                                } else if (property.equals("history")) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                    } else {
                                        obstruction.remarks = reader.nextString();
                                    }
                                } else {
                                    reader.skipValue();
                                }
                            }
                        } catch (Exception ex) {
                            // The failing obstruction is logged and left out. The finally block
                            // runs before the loop continues with the next array element.
                            System.out.println("GetObstructions :" + ex.toString());
                            continue;
                        } finally {
                            // The finally block closes every obstruction object, on success as
                            // well as after the catch.
                            reader.endObject();
                        }
                        obstructions.add(obstruction);
                    }
                    reader.endArray();
                    reader.close();
                } catch (Exception ex) {
                    Logger.logEvent("GetObstructions : " + ex.toString());
                }
                // The callback always receives the vector, with no separate signal for an error.
                if (listener != null)
                    listener.onResult(obstructions);
            }
        }, headers).execute(url);
    }

    /**
     * Asks for a layer's timestamp list and reports at most maxTimestamps strings, in server
     * order. Nothing is reported when the list is empty or an error occurs.
     */
    public void fetchTimestamps(String layerName, final int maxTimestamps) {
        // With no host configured yet, which is the case before loadServerConfig has set one, the
        // method returns without sending a request or calling the callback.
        if (AppConfig.tilesHost == null)
            return;
        // The layer name is inserted into the path as given, with no encoding.
        String url = String.format(Locale.US, "https://tiles.%s/api/layers/%s", AppConfig.tilesHost, layerName);

        new HttpGetTask(new BytesCallback() {
            @Override
            public void onBytesReceived(byte[] responseBytes) {
                String[] timestamps = null;
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(
                            new ByteArrayInputStream(responseBytes), "UTF-8"));
                    // The 15 is only an initial capacity; the list grows to hold every element in
                    // the reply.
                    ArrayList<String> extents = new ArrayList<>(15);
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Each element must be a string or number; a nested object or a JSON null
                        // throws and no timestamps are reported.
                        extents.add(reader.nextString());
                    }
                    reader.endArray();
                    reader.close();
                    // This keeps the first entries: 20 extents with a maximum of 10 gives 10, and
                    // 4 extents gives 4. A negative maximum with a non-empty list gives a negative
                    // size, the allocation throws, and nothing is reported.
                    int count = (extents.size() > maxTimestamps) ? maxTimestamps : extents.size();
                    timestamps = new String[count];
                    for (int idx = 0; idx < count; idx++) {
                        timestamps[idx] = extents.get(idx);
                    }
                } catch (Exception ex) {
                    Logger.logEvent("GetTimestamps : " + ex.toString());
                }
                // An empty or failed result leaves timestamps null or of length zero, so the
                // callback is skipped entirely instead of getting null.
                if (timestamps != null && timestamps.length > 0)
                    listener.onResult(timestamps);
            }
        }, headers).execute(url);
    }

    /**
     * Fetches this installation's settings into AppConfig static fields and then calls the
     * callback with null. The URL does not use tilesHost, so this can run before any other
     * request.
     */
    public void loadServerConfig() {
        String url = "https://appconfig.example/appid/" + SettingsStore.installationId;

        new HttpGetTask(new BytesCallback() {
            @Override
            public void onBytesReceived(byte[] responseBytes) {
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(
                            new ByteArrayInputStream(responseBytes), "UTF-8"));
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String property = reader.nextName();
                        // Keys match without regard to case. This sets the host that every
                        // tilesHost-based request formats into its URL.
                        if (property.equalsIgnoreCase("ServerUrl")) {
                            AppConfig.tilesHost = reader.nextString();
                        } else if (property.equalsIgnoreCase("EncryptKey")) {
                            // Base64 text is decoded to raw bytes; invalid Base64 throws
                            // IllegalArgumentException, and the later keys are then not read.
                            AppConfig.aesKey = Base64.decode(reader.nextString(), Base64.DEFAULT);
                        } else if (property.equalsIgnoreCase("EncryptIV")) {
                            AppConfig.aesIv = Base64.decode(reader.nextString(), Base64.DEFAULT);
                        } else if (property.equalsIgnoreCase("EnableAds")) {
                            AppConfig.networkEnabled = reader.nextBoolean();
                        } else if (property.equalsIgnoreCase("TimestampUpdateFrequencySeconds")) {
                            AppConfig.timestampUpdateFrequencySec = reader.nextInt();
                        } else if (property.equalsIgnoreCase("UserEventsLookBackMinutes")) {
                            AppConfig.userEventsLookBackMinutes = reader.nextInt();
                        } else if (property.equalsIgnoreCase("UserEventsThrottleSeconds")) {
                            // Several server names differ from the AppConfig fields they fill; for
                            // example, UserEventsThrottleSeconds goes to minUpdateAgeSec.
                            AppConfig.minUpdateAgeSec = reader.nextInt();
                        } else if (property.equalsIgnoreCase("UserEventsMinDistanceMeters")) {
                            AppConfig.minMoveMeters = reader.nextInt();
                        } else if (property.equalsIgnoreCase("AlertsThrottleSeconds")) {
                            AppConfig.alertsThrottleSec = reader.nextInt();
                        } else if (property.equalsIgnoreCase("AlertsMinDistanceMeters")) {
                            AppConfig.alertsMinDistanceMeters = reader.nextInt();
                        } else if (property.equalsIgnoreCase("SubmitLocMinDistanceMeters")) {
                            AppConfig.submitLocMinDistanceMeters = reader.nextInt();
                        } else if (property.equalsIgnoreCase("SubmitLocThrottleSeconds")) {
                            AppConfig.submitLocThrottleSec = reader.nextInt();
                        } else if (property.equalsIgnoreCase("EnableLogEntries")) {
                            // Each value is read with its typed accessor, so a type mismatch
                            // throws and stops the parse. Fields assigned before that point keep
                            // their new values.
                            AppConfig.debugMode = reader.nextBoolean();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    reader.close();
                } catch (Exception ex) {
                    // This failure is logged as a warning, not an event, and AppConfig keeps
                    // whatever values were set before the failure.
                    Logger.logWarning("LoadServerConfig : " + ex.toString());
                }
                // null is reported on success and failure alike, so the callback marks only that
                // the attempt finished.
                if (listener != null)
                    listener.onResult(null);
            }
        }, headers).execute(url);
    }

    /**
     * Asks for shared user locations in a box and reports a Vector of LocationFix, or null on a
     * parse error. The path ends with a slash, unlike the other box URLs.
     */
    public void fetchUserLocations(double startLat, double startLon, double endLat, double endLon) {
        String url = String.format(Locale.US, "https://user.%s/api2/marinewayslocations/%f/%f/%f/%f/",
                AppConfig.tilesHost, startLat, startLon, endLat, endLon);

        new HttpGetTask(new BytesCallback() {
            @Override
            public void onBytesReceived(byte[] responseBytes) {

                // A null or empty reply ends the call here with no callback at all, which differs
                // from a parse error, which reports null.
                if (responseBytes == null || responseBytes.length == 0)
                    return;

                try {
                    Vector<LocationFix> locationFixes = new Vector<>();
                    JsonReader reader = new JsonReader(new InputStreamReader(
                            new ByteArrayInputStream(responseBytes), "UTF-8"));
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        LocationFix fix = new LocationFix();

                        while (reader.hasNext()) {
                            String property = reader.nextName();
                            // Keys match without regard to case. ts is read with nextLong, so it
                            // must be an integer value.
                            if (property.equalsIgnoreCase("ts")) {
                                fix.time = reader.nextLong();
                            } else if (property.equalsIgnoreCase("lat")) {
                                fix.latitude = reader.nextDouble();
                            } else if (property.equalsIgnoreCase("lng")) {
                                fix.longitude = reader.nextDouble();
                            } else if (property.equalsIgnoreCase("speed")) {
                                fix.speed = reader.nextDouble();
                            } else if (property.equalsIgnoreCase("bearing")) {
                                fix.bearing = reader.nextDouble();
                            } else if (property.equalsIgnoreCase("tagname")) {
                                // These string fields are read without a JSON null check, so a
                                // null value throws and the whole list is reported as null.
                                fix.tagName = reader.nextString();
                            } else if (property.equalsIgnoreCase("key")) {
                                fix.rowKey = reader.nextString();
                            } else if (property.equalsIgnoreCase("unique_id")) {
                                fix.uniqueId = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // Each fix is added after its object closes, in reply order.
                        locationFixes.add(fix);
                    }
                    reader.endArray();
                    reader.close();

                    if (listener != null)
                        listener.onResult(locationFixes);
                } catch (Exception ex) {
                    // Fixes parsed before the error are thrown away, and null is reported.
                    Logger.logEvent("getUserLocations : " + ex.toString());
                    if (listener != null)
                        listener.onResult(null);
                }
            }
        }, headers).execute(url);
    }

    /**
     * Posts one location fix as encrypted GeoJSON. The callback gets a two-element array holding
     * the id and key from the reply.
     */
    public void submitUserLocation(LocationFix newLocation) {
        try {
            String url = String.format(Locale.US, "https://user.%s/api2/marinewayslocations/addorupdate",
                    AppConfig.tilesHost);
            // buildLocationJson catches its own errors, so a failure there yields whatever JSON
            // text was written rather than an exception here.
            String postData = buildLocationJson(newLocation);
            // If encryption or URL building throws, the outer catch logs it, and no request is
            // sent and no callback is made.
            byte[] encryptedData = AesCipher.encrypt(postData);

            new HttpPostTask(new BytesCallback() {
                @Override
                public void onBytesReceived(byte[] responseBytes) {
                    // Slot 0 holds the id and slot 1 the key. A slot stays null when its key is
                    // missing or parsing fails, and the array is still delivered.
                    String[] idAndKey = new String[2];
                    try {
                        JsonReader reader = new JsonReader(new InputStreamReader(
                                new ByteArrayInputStream(responseBytes), "UTF-8"));
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String property = reader.nextName();
                            // Names match case-sensitively, and nextString needs a string or
                            // number, so a JSON null for id or key throws and stops the parse.
                            if (property.equals("id")) {
                                idAndKey[0] = reader.nextString();
                            } else if (property.equals("key")) {
                                idAndKey[1] = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        reader.close();
                    } catch (Exception ex) {
                        Logger.logEvent("submitUserLocation : " + ex.toString());
                    }
                    if (listener != null)
                        listener.onResult(idAndKey);
                }
            }, headers, encryptedData).execute(url);
        } catch (Exception ex) {
            // This catch covers only work done before the post task is started. Reply parsing has
            // its own catch inside the callback.
            Logger.logEvent("submitUserLocation : " + ex.toString());
        }
    }

    /**
     * Builds a GeoJSON Feature: a Point geometry with longitude before latitude, plus a properties
     * object of device, network and tag values from AppConfig, SettingsStore and AppHelper. Being
     * static, it depends only on the argument and those globals.
     */
    static String buildLocationJson(LocationFix newLocation) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            jsonWriter.beginObject();

            // Top level: type and geometry
            jsonWriter.name("type").value("Feature");
            jsonWriter.name("geometry");
            jsonWriter.beginObject();
            jsonWriter.name("type").value("Point");
            jsonWriter.name("coordinates");
            jsonWriter.beginArray();
            // truncated to six decimal places, longitude first
            jsonWriter.value(((double) (long) (newLocation.longitude * 1000000)) / 1000000);
            // Casting to long truncates toward zero, so 12.3456789 becomes 12345678.9, then
            // 12345678, then 12.345678, and -0.1234567 becomes -0.123456, not -0.123457.
            jsonWriter.value(((double) (long) (newLocation.latitude * 1000000)) / 1000000);
            jsonWriter.endArray(); // coordinates
            jsonWriter.endObject(); // geometry

            // properties key/values
            jsonWriter.name("properties");
            jsonWriter.beginObject();
            jsonWriter.name("device_id").value("");
            jsonWriter.name("android_id").value(AppHelper.androidId);
            // Speed, altitude and bearing are written as JSON numbers. JsonWriter rejects NaN and
            // infinite values, which would throw into the catch below.
            jsonWriter.name("speed").value(newLocation.speed);
            jsonWriter.name("altitude").value(newLocation.altitude);
            jsonWriter.name("bearing").value(newLocation.bearing);
            // The fix time is written as a JSON number.
            jsonWriter.name("ts").value(newLocation.time);
            jsonWriter.name("tagname").value(SettingsStore.tagName);
            // The network address values come from AppConfig globals, not from the fix.
            jsonWriter.name("wlan0Mac").value(AppConfig.wlanAddress);
            jsonWriter.name("eth0Mac").value(AppConfig.ethAddress);
            jsonWriter.name("IPv4").value(AppConfig.ipAddress);
            jsonWriter.name("IPv6").value(AppConfig.ipAddressV6);
            // The row key comes from SettingsStore, so every fix posted carries the same stored
            // key until that setting changes.
            jsonWriter.name("userLocRowKey").value(SettingsStore.userLocRowKey);
            jsonWriter.endObject(); // properties

            jsonWriter.endObject();
            // close flushes the OutputStreamWriter's buffer into the byte stream; without it,
            // toString below could return little or none of the JSON.
            jsonWriter.close();
        } catch (Exception ex) {
            // On an exception the stream is not flushed, so the result may be empty or cut off
            // partway through the object.
            Logger.logEvent("getSubmitLocationJson: " + ex.getMessage());
        }
        // The bytes were written as UTF-8 and are turned back into a String with the platform
        // default charset.
        return outputStream.toString();
    }

}
