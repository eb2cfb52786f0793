/*
 * Supplies the images for one chart overlay on the map. It downloads each tile from a tile server,
 * draws it through a Paint whose alpha sets the overlay opacity, and re-encodes it as a 256x256
 * PNG tile. getTile first filters the request with isValidTile, which checks the global
 * SettingsStore.layer and, for layers not in its list, whether the tile overlaps one of two fixed
 * regions. buildTileUrl then forms the address from the tiles host, the global layer and this
 * instance's layer. A filtered tile, short response or failure yields the shared emptyTile.
 */
package app.buoy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ChartTileProvider implements TileProvider {
    /**
     * Sub-layer name that goes after the global SettingsStore.layer in the tile URL; it is set
     * once, in the constructor.
     */
    private String layer;
    /**
     * Shared by every tile this provider draws, so a later setOpacity call affects only tiles
     * drawn after it.
     */
    private Paint paint = new Paint();
    /**
     * One shared instance returned for every tile that is filtered out, has no URL, is too short
     * or fails; it carries no image bytes.
     */
    static Tile emptyTile = new Tile(-1, -1, new byte[0]);
    /**
     * Bounds of the first region in the [-1, 1] space that isValidTile maps tile edges into, with
     * Y increasing upward.
     */
    static double regionMinX = -0.7090020862437524;
    static double regionMaxX = -0.36954409931565574;
    static double regionMaxY =  0.3252398623305723;
    static double regionMinY =  0.12326178520962115;
    /**
     * Bounds of the second region in the same space; a tile passes if it overlaps either region.
     */
    static double altRegionMinX = -0.9011648759642635;
    static double altRegionMaxX = -0.8488978194078203;
    static double altRegionMaxY =  0.13981233394706666;
    static double altRegionMinY =  0.08683888627527452;
    /**
     * Filled in order with host, global layer, this layer, zoom, x, y, so zoom comes before the
     * tile coordinates.
     */
    static String tileUrlTemplate = "https://tiles.%s/api/layers/%s/%s/%d/%d/%d";

    public ChartTileProvider(String layerName, int opacity) {
        layer = layerName;
        setOpacity(opacity);
    }

    /**
     * The switch reads only the global layer, not this provider's own layer, and the method is
     * static, so all providers give the same answer for the same tile.
     */
    static boolean isValidTile(int x, int y, int z) {
        switch(SettingsStore.layer) {
            case "bsb":
            case "bsb2":
            case "bsb3":
            case "bsb4":
            case "bsb5":
            case "enc":
            case "can_enc":
            case "enc_feet":
            case "watersurfacetemp":
               return true;
        }
        // Other layers: only tiles overlapping one of the two bounding regions are valid.
        double tileMinX = (double)x / (double)(1 << z);
        double tileMaxX = (double)(x+1) / (double)(1 << z);
        double tileMinY = (double)y / (double)(1 << z);
        double tileMaxY = (double)(y+1) / (double)(1 << z);
        // Maps [0, 1] to [-1, 1] and flips Y so the top edge is +1. Example z=1, x=0, y=0: minX
        // -1, maxX 0, topY 1, bottomY 0.
        double minX = 2.0*tileMinX - 1.0;
        double maxX = 2.0*tileMaxX - 1.0;
        double topY = 1.0-2.0*tileMinY;
        double bottomY = 1.0-2.0*tileMaxY;
        // The tile misses a region only if it lies wholly on one side of it. For the example tile
        // none of the four tests holds, so it overlaps the first region and is valid.
        boolean outOfRegion = minX > regionMaxX ||
                              maxX < regionMinX ||
                              topY < regionMinY ||
                              bottomY > regionMaxY;
        boolean outOfAltRegion = minX > altRegionMaxX ||
            maxX < altRegionMinX ||
            topY < altRegionMinY ||
            bottomY > altRegionMaxY;
        return !outOfRegion || !outOfAltRegion;
    }

    private Bitmap drawWithOpacity(Bitmap source) {
        // The output is fixed at 256x256 to match the Tile built in getTile; the source is drawn
        // unscaled at the top-left corner.
        Bitmap output = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(source, 0, 0, paint);
        return output;
    }

    private URL buildTileUrl(int x, int y, int zoom) {
        URL url = null;
        try {
            // Any exception is logged and null is returned, which getTile turns into emptyTile.
            url = new URL(String.format(tileUrlTemplate, AppConfig.tilesHost, SettingsStore.layer, this.layer, zoom, x, y));
        } catch (Exception e ) {
            Logger.logEvent(e.toString());
        }
        return url;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        if (!isValidTile(x, y, zoom)) return emptyTile;
        URL url = buildTileUrl(x, y, zoom);
        if(url == null) return emptyTile;
        Tile result = emptyTile;
        HttpURLConnection urlConnection = null;
        ByteArrayOutputStream stream = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            // getContentLength returns -1 when the server sends no length, so such responses also
            // end as emptyTile.
            int contentLength = urlConnection.getContentLength();
            // Responses of 120 bytes or less are not decoded.
            if (contentLength > 120) {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                Bitmap downloaded = BitmapFactory.decodeStream(in);
                Bitmap tileBitmap = drawWithOpacity(downloaded);
                stream = new ByteArrayOutputStream();
                // PNG keeps the alpha applied by drawWithOpacity; being lossless, it ignores the
                // quality value.
                tileBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                result = new Tile(256, 256, byteArray);
            }

        } catch (Exception e) {
            // Tile failed: return an empty tile
        } finally {
            // The stream is closed and the connection dropped whether the download succeeded or
            // not.
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    public void setOpacity(int opacity){
        // Opacity is a percentage 0-100 (100 being opaque), paint alpha is expressed in the 0-255 range.
        int alpha = (int)Math.round(opacity * 2.55);
        paint.setAlpha(alpha);
    }

}
