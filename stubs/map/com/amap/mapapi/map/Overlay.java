// Stand-in for the map SDK's Overlay (not the vendor's code): a layer that MapView draws over
// its background and offers each tap.
package com.amap.mapapi.map;

import android.graphics.Canvas;

import com.amap.mapapi.core.GeoPoint;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Returns true when the tap was handled; MapView then offers it to no other overlay. */
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
