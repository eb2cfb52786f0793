/*
 * Robolectric tests, with native graphics, for the map's tile layer overlay. start launches with
 * no tiles host configured and waits for the default overlay. openOptions taps the button bar's
 * first child and builds the options activity from the intent the main activity started. provider
 * asserts there is exactly one overlay and returns its TileProvider, and alpha decodes a tile's
 * bytes to read one pixel. The tests set SettingsStore statics directly and check the provider
 * class, its tile bytes and opacity, the resync of layer timestamps on resume, and the tile
 * coverage of each kind of layer.
 */
package app.buoy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;
import com.talronix.android.MainActivity;
import com.talronix.android.MapController;
import com.talronix.android.MapOptionsActivity;
import com.talronix.android.R;
import com.talronix.android.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.CRC32;


/** Job 10: chart and weather tile layers chosen on the options screen, their opacity and tiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapLayersTest {

    /** Launches at a cold start (no server config yet) and waits for the default ENC layer. */
    private static MainActivity start() {
        AppConfig.tilesHost = null;
        // Full opacity, legends on and metric ENC are the baseline that each test changes from.
        SettingsStore.layerOpacity = 100;
        SettingsStore.showLegends = true;
        SettingsStore.useEncMetric = true;
        MainActivity main = TestDevice.launch();
        TestDevice.idleUntil(() -> MapController.map.getTileOverlays().size() == 1, 20000);
        return main;
    }

    private static MapOptionsActivity openOptions(MainActivity main) {
        TestDevice.tap(((ViewGroup) main.findViewById(R.id.buttonBar)).getChildAt(0));
        // The options screen is started for a result, and rebuilding it from that intent gives it
        // the same extras the app passed.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MapOptionsActivity.class, intent).setup().get();
    }

    private static TileProvider provider() {
        List<TileOverlay> overlays = MapController.map.getTileOverlays();
        assertEquals(1, overlays.size());
        return overlays.get(0).getTileProvider();
    }

    /** Alpha of the tile's top-left pixel. */
    private static int alpha(Tile tile) {
        // The class's native graphics mode gives real PNG decoding here, so the alpha is the
        // tile's actual pixel value.
        return Color.alpha(BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length).getPixel(0, 0));
    }

    @Test
    public void aLayerTileLoadsTheLayersTilesAndLegendAndTappingItAgainTurnsLayersOff() throws Exception {
        MainActivity main = start();
        MapOptionsActivity options = openOptions(main);
        View radar = options.findViewById(R.id.radar);
        TestDevice.tap(radar);
        // The radar timestamp arrives asynchronously, so layerNames[0] holding it shows that the
        // layer has finished loading.
        TestDevice.idleUntil(() -> "20240501T1950Z".equals(MapController.layerNames[0]), 20000);
        assertEquals("wxradar", SettingsStore.layer);
        assertTrue(provider() instanceof WeatherTileProvider);
        assertTrue(MapController.map.getTileOverlays().get(0).isVisible());
        // Tile x 3, y 6 at zoom 4 lies inside the mainland box, so the stub's PNG comes back byte
        // for byte.
        Tile tile = MapController.map.getTileOverlays().get(0).getTile(3, 6, 4);
        try (InputStream in = getClass().getResourceAsStream("/stubserver/tiles/wxradar.png")) {
            assertArrayEquals(in.readAllBytes(), tile.data);
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.legendImg).getVisibility());
        // Radar's legend is an image, so the text legend stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.legendText).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.infoPanelBottom).getVisibility());

        // Tapping the selected layer again clears it, removes the overlay and its info panel, and
        // stops the update timer.
        TestDevice.tap(radar);
        assertEquals("", SettingsStore.layer);
        assertTrue(MapController.map.getTileOverlays().isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.infoPanelBottom).getVisibility());
        assertNull(MapController.updateTimer);
    }

    @Test
    public void theOpacityBarRedrawsChartTilesAtLeast25PercentAndItsLabelResetsTo100() {
        MainActivity main = start();
        MapOptionsActivity options = openOptions(main);
        SeekBar bar = options.findViewById(R.id.opacity_seek_bar);
        TextView label = options.findViewById(R.id.opacity_value);
        SeekBar.OnSeekBarChangeListener user = shadowOf(bar).getOnSeekBarChangeListener();

        // a touch released without a move keeps the shown value
        user.onStopTrackingTouch(bar);
        assertEquals(100, SettingsStore.layerOpacity);
        // Progress 10 is below the 25 floor, so both the stored opacity and the label clamp to 25.
        bar.setProgress(10);
        user.onStopTrackingTouch(bar);
        assertEquals(25, SettingsStore.layerOpacity);
        assertEquals("25%", label.getText().toString());
        assertTrue(provider() instanceof ChartTileProvider);
        // The stub's ENC tile has alpha 90: 90 * round(25 * 2.55) / 255 = 23.
        assertEquals(23, alpha(provider().getTile(3, 6, 4)), 1);

        bar.setProgress(50);
        user.onStopTrackingTouch(bar);
        // At 50%, round(50 × 2.55) = round(127.5) = 128, and 90 × 128 / 255 ≈ 45.
        assertEquals(45, alpha(provider().getTile(3, 6, 4)), 1);

        // Resetting opacity to 100 also swaps the overlay to a WeatherTileProvider.
        TestDevice.tap(label);
        assertEquals(100, SettingsStore.layerOpacity);
        assertEquals("100%", label.getText().toString());
        assertTrue(provider() instanceof WeatherTileProvider);
    }

    @Test
    public void theSyncTimerReplacesStaleTimestampsOnResume() throws Exception {
        start();
        // A stale timestamp gives the resume sync a difference to find, so it replaces it with the
        // stub's current one.
        MapController.layerNames = new String[] {"20240401"};
        TestDevice.controller.pause().resume();
        TestDevice.idleUntil(() -> "20240501".equals(MapController.layerNames[0]), 20000);
        // The URL runs zoom/x/y, so getTileUrl(3, 6, 4) ends in /4/3/6.
        assertEquals("https://tiles.stub.test/api/layers/enc/20240501/4/3/6",
                ((WeatherTileProvider) provider()).getTileUrl(3, 6, 4).toString());
    }

    @Test
    public void weatherLayersCoverTheUsAndHawaiiOnlyAndChartLayersEverything() {
        // The coverage checks read SettingsStore.layer, so setting it is enough and no launch is
        // needed.
        SettingsStore.layer = "wxradar";
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                // At zoom 4 the mainland box spans tiles x 2..5, y 5..7 and Hawaii's x 0..1, y 6..7.
                boolean inside = (x >= 2 && x <= 5 && y >= 5 && y <= 7) || (x <= 1 && y >= 6 && y <= 7);
                assertEquals(x + "/" + y, inside, WeatherTileProvider.isTileInLayer(x, y, 4));
                assertEquals(x + "/" + y, inside, ChartTileProvider.isValidTile(x, y, 4));
            }
        }
        // Tile x 8, y 5 is outside both boxes: the weather provider gives no URL, and the chart
        // provider gives an empty tile of width -1.
        assertNull(new WeatherTileProvider(256, 256, "20240501T1950Z").getTileUrl(8, 5, 4));
        assertEquals(-1, new ChartTileProvider("20240501T1950Z", 50).getTile(8, 5, 4).width);
        // Under a chart layer name, the same tile counts as covered.
        SettingsStore.layer = "bsb3";
        assertTrue(WeatherTileProvider.isTileInLayer(8, 5, 4) && ChartTileProvider.isValidTile(8, 5, 4));
    }

    @Test
    public void chartTilesOf120BytesOrLessAreLeftEmpty() throws Exception {
        // Tiles answered as long as the timestamp asks: a PNG padded with a private chunk.
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        pixel.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] plain = png.toByteArray();
        TestDevice.answer(path -> {
            // Element 4 of the split path is the timestamp segment, read here as the body's total
            // length in bytes.
            int size = Integer.parseInt(path.split("/")[4]);
            ByteBuffer body = ByteBuffer.allocate(size);
            // Copies the PNG up to its final 12-byte IEND chunk, which is written back at the end.
            body.put(plain, 0, plain.length - 12);
            // The padding chunk's data length is the total size less the plain PNG and the chunk's
            // own 12 bytes of length, type and CRC.
            int text = size - plain.length - 12;
            body.putInt(text).put("paDd".getBytes()).put(new byte[text]);
            CRC32 crc = new CRC32();
            // The CRC covers the chunk type and data, which start at plain.length − 8 in the
            // buffer, just after the 4 length bytes.
            crc.update(body.array(), plain.length - 8, text + 4);
            body.putInt((int) crc.getValue()).put(plain, plain.length - 12, 12);
            return body.array();
        });
        try {
            SettingsStore.layer = "wxradar";
            // A 120-byte body is treated as empty and gives width -1, while a 121-byte body
            // decodes to a 256-wide tile.
            assertEquals(-1, new ChartTileProvider("120", 100).getTile(3, 6, 4).width);
            assertEquals(256, new ChartTileProvider("121", 100).getTile(3, 6, 4).width);
        } finally {
            TestDevice.answer(null);
        }
    }
}
