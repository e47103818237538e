// Stand-in for the map SDK's OverlayItem (not the vendor's code): a point with a title, shown
// by an ItemizedOverlay; the snippet is not kept, as nothing reads it.
package com.amap.mapapi.core;

public class OverlayItem {
    private final GeoPoint point;
    private final String title;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }
}
