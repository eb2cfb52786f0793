/*
 * Supplies map tile URLs for the active overlay layer. getTileUrl first asks isTileInLayer whether
 * the tile should be requested, then fills tileUrlFormat with AppConfig.tilesHost,
 * SettingsStore.layer, this provider's layerId, zoom, x and y. Returning null tells the map there
 * is no tile at that position.
 */
package app.buoy;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class WeatherTileProvider extends UrlTileProvider {
    /**
     * Region edges in the same -1 to 1 square that isTileInLayer maps tile edges into.
     */
    static double boundLngWest = -0.7090020862437524;
    static double boundLngEast = -0.36954409931565574;
    static double boundLatNorth = 0.3252398623305723;
    static double boundLatSouth = 0.12326178520962115;

    static double boundLngWest2 = -0.9011648759642635;
    static double boundLngEast2 = -0.8488978194078203;
    static double boundLatNorth2 = 0.13981233394706666;
    static double boundLatSouth2 = 0.08683888627527452;

    static String tileUrlFormat = "https://tiles.%s/api/layers/%s/%s/%d/%d/%d";

    private String layerId;

    public WeatherTileProvider(int tileWidth, int tileHeight, String layerId) {
        super(tileWidth, tileHeight);
        this.layerId = layerId;
    }

    // Chart layers cover every tile; other layers only tiles overlapping one of two regions.
    static boolean isTileInLayer(int x, int y, int zoom) {
        boolean result = false;
        switch (SettingsStore.layer){
            case "enc_feet":
            case "enc":
            case "bsb":
            case "bsb2":
            case "bsb3":
            case "bsb4":
            case "bsb5":
            case "can_enc":
            case "watersurfacetemp":
                result = true;
                break;
            default:
                // factor is 2^zoom tiles per side, and as a double it keeps the divisions below
                // fractional. Zoom 1, x 0, y 0 gives left -1, right 0, top 1, bottom 0.
                double factor = 1 << zoom;
                double boundX1 = (x / factor) * 2 - 1;
                double boundX2 = ((x + 1) / factor) * 2 - 1;
                double boundY1 = 1 - (y / factor) * 2;
                double boundY2 = 1 - ((y + 1) / factor) * 2;

                // The tile overlaps a region unless it lies wholly east, west, south or north of
                // it. For the zoom 1 tile (0, 0): -1 is not past -0.37, 0 is not before -0.71, 1
                // is not below 0.12, 0 is not above 0.33, so it overlaps the first region.
                boolean inRegion1 = !(boundX1 > boundLngEast || boundX2 < boundLngWest || boundY1 < boundLatSouth || boundY2 > boundLatNorth);
                boolean inRegion2 = !(boundX1 > boundLngEast2 || boundX2 < boundLngWest2 || boundY1 < boundLatSouth2 || boundY2 > boundLatNorth2);
                result = inRegion1 || inRegion2;
                break;
        }

        return result;
    }

    @Override
    public synchronized URL getTileUrl(int x, int y, int zoom) {
        if (!isTileInLayer(x, y, zoom))
            return null;

        // The layer is read on every call, so changing SettingsStore.layer affects tiles requested
        // from then on.
        String url = String.format(tileUrlFormat, AppConfig.tilesHost, SettingsStore.layer, layerId, zoom, x, y);

        URL tileUrl = null;
        try {
            tileUrl = new URL(url);
        } catch (MalformedURLException e) {
        }
        // Also null if the formatted text is not a valid URL, which the map likewise treats as no
        // tile.
        return tileUrl;
    }
}
