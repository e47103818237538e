// Stand-in for the map SDK's MapView (not the vendor's code; no map renderer is rebuilt): a plain
// view that fills a flat background (beige for streets, dark green for satellite, grey for the
// vector map), draws its overlays in order over it, and offers each tap to the overlays, last
// added first, as a GeoPoint from its Projection.
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.mapapi.core.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 10;
    List<GeoPoint> pendingFit;
    private boolean satellite;
    private boolean vectorMap;
    private boolean doubleClickZooming;
    private long lastTapTime;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true); // a map takes taps unless told otherwise
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public void setSatellite(boolean satellite) {
        this.satellite = satellite;
        invalidate();
    }

    public void setVectorMap(boolean vectorMap) {
        this.vectorMap = vectorMap;
        invalidate();
    }

    /** The stand-in draws no zoom buttons. */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void setDoubleClickZooming(boolean on) {
        doubleClickZooming = on;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingFit != null && w > 0 && h > 0) {
            List<GeoPoint> points = pendingFit;
            pendingFit = null;
            controller.setFitView(points);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(40, 70, 40) : vectorMap ? Color.rgb(225, 225, 225) : Color.rgb(245, 240, 225));
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable() || event.getAction() != MotionEvent.ACTION_UP) {
            return isClickable();
        }
        GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
        if (doubleClickZooming && event.getEventTime() - lastTapTime < 300) {
            controller.setCenter(point);
            controller.setZoom(zoom + 1);
        }
        lastTapTime = event.getEventTime();
        List<Overlay> list = new ArrayList<Overlay>(overlays);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).onTap(point, this)) break;
        }
        invalidate();
        return true;
    }
}
