// Stand-in for the map SDK's MapController (not the vendor's code): moves and zooms the
// stand-in MapView; animateTo moves at once.
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

import java.util.List;

public class MapController {
    private static final int MAX_ZOOM = 18;
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoom) {
        mapView.zoom = Math.max(1, Math.min(MAX_ZOOM, zoom));
        mapView.postInvalidate();
        return mapView.zoom;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.postInvalidate();
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    /** Centres on the points' bounding box and takes the largest zoom at which all of it shows. */
    public void setFitView(List<GeoPoint> points) {
        if (points.isEmpty()) return;
        int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
        int minLng = Integer.MAX_VALUE, maxLng = Integer.MIN_VALUE;
        for (GeoPoint p : points) {
            minLat = Math.min(minLat, p.getLatitudeE6());
            maxLat = Math.max(maxLat, p.getLatitudeE6());
            minLng = Math.min(minLng, p.getLongitudeE6());
            maxLng = Math.max(maxLng, p.getLongitudeE6());
        }
        setCenter(new GeoPoint((int) (((long) minLat + maxLat) / 2), (int) (((long) minLng + maxLng) / 2)));
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            mapView.pendingFit = points; // fitted again once the view has a size
            return;
        }
        int zoom = MAX_ZOOM;
        while (zoom > 1 && ((maxLng - minLng) / 1E6 * Projection.pixelsPerDegree(zoom) > mapView.getWidth()
                || (maxLat - minLat) / 1E6 * Projection.pixelsPerDegree(zoom) > mapView.getHeight())) {
            zoom--;
        }
        setZoom(zoom);
    }
}
