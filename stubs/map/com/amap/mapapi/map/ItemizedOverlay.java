// Stand-in for the map SDK's ItemizedOverlay (not the vendor's code): draws a marker at each
// item's point and passes a tap on a marker to onTap(index).
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();
    private Item focus;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the marker's bounds so that its bottom centre sits on the item's point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h, w - w / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    protected boolean onTap(int index) {
        return false;
    }

    public void setFocus(Item item) {
        focus = item;
    }

    private Rect markerRect(Item item, MapView mapView) {
        Point p = mapView.getProjection().toPixels(item.getPoint(), null);
        Rect r = defaultMarker.copyBounds();
        r.offset(p.x, p.y);
        return r;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Rect bounds = defaultMarker.copyBounds();
        for (Item item : items) {
            defaultMarker.setBounds(markerRect(item, mapView));
            defaultMarker.draw(canvas);
            defaultMarker.setBounds(bounds);
        }
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Point tap = mapView.getProjection().toPixels(point, null);
        for (int i = 0; i < items.size(); i++) {
            if (markerRect(items.get(i), mapView).contains(tap.x, tap.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
