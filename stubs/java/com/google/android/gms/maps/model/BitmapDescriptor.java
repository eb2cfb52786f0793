// Stand-in for the Google Maps Android API class BitmapDescriptor.
package com.google.android.gms.maps.model;

/**
 * A marker image. The stand-in draws no markers, so it keeps nothing of the image.
 */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
