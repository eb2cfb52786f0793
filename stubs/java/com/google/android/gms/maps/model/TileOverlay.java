// Stand-in for the Google Maps Android API class TileOverlay.
package com.google.android.gms.maps.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tile layer on the map. It fetches tiles from its provider when asked, as the map would to draw
 * them, and keeps them until its cache is cleared; remove takes it off its map's list.
 */
public final class TileOverlay {
    private final TileProvider tileProvider;
    private final List<TileOverlay> map;
    private final Map<String, Tile> cache = new HashMap<>();
    /**
     * Fade-in starts off here; Maps defaults it on.
     */
    private boolean fadeIn;
    private boolean visible = true;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> map) {
        tileProvider = options.tileProvider;
        this.map = map;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public Tile getTile(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        if (!cache.containsKey(key))
            cache.put(key, tileProvider.getTile(x, y, zoom));
        return cache.get(key);
    }

    /** Clears the tile cache. */
    public void clearTileCache() {
        cache.clear();
    }

    /** Removes the overlay from the map. */
    public void remove() {
        map.remove(this);
    }

    /** Fades new tiles in. */
    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    /** Shows or hides the overlay. */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
