/*
 * Logs in as the personal account, opens the track query from CarMain's menu item 3, and checks
 * one successful query and three rejected ones against the shared test server. Playback timing is
 * checked by advancing the main looper's clock by hand.
 */
package com.norrerix.yd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.norrerix.yd.bean.Position;
import com.norrerix.yd.car.CarMain;

import org.junit.Test;

import java.time.Duration;

/** Track query (SelectDate) and playback (History), from CarMain's menu. */
public class HistoryTest extends AppTestBase {

    /**
     * Grid position 3 opens SelectDate. The view is null and the id equals the position.
     */
    private SelectDate selectDate() throws Exception {
        CarMain main = logIn(startLogin(), 3, "zhangsan", "123456");
        ((GridView) main.findViewById(R.id.gridView1)).performItemClick(null, 3, 3);
        return next(main);
    }

    private static void query(SelectDate select, String date, String start, String end) {
        ((EditText) select.findViewById(R.id.date)).setText(date);
        ((EditText) select.findViewById(R.id.startTime)).setText(start);
        ((EditText) select.findViewById(R.id.endTime)).setText(end);
        select.findViewById(R.id.query).performClick();
    }

    /**
     * Runs every main-looper post due within the given span, such as playback steps.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aDayWithATrackOpensHistoryAndPlaysItBack() throws Exception {
        SelectDate select = selectDate();
        query(select, "2026-12-10", "00:00:00", "23:59:59");
        History history = next(select);
        assertTrue(select.isFinishing());
        // Six points give five lines, one per consecutive pair, which with the start and end
        // markers makes seven overlays.
        assertEquals(6, glob.history.length);
        MapView map = (MapView) history.findViewById(R.id.main_mapView);
        assertEquals(5 + 2, map.getOverlays().size()); // five lines, start and end

        history.findViewById(R.id.HistoryFitViewImageButton).performClick();
        for (Position p : glob.history) {
            // Each point is scaled by 1e6 to GeoPoint's ints and projected to pixels. After
            // fit-view, each must lie within the map's bounds.
            Point px = map.getProjection().toPixels(new GeoPoint((int) (p.getLat() * 1e6), (int) (p.getLng() * 1e6)), null);
            assertTrue(px.x >= 0 && px.x <= map.getWidth() && px.y >= 0 && px.y <= map.getHeight());
        }

        Position first = glob.history[0];
        Point start = map.getProjection().toPixels(new GeoPoint((int) (first.getLat() * 1e6), (int) (first.getLng() * 1e6)), null);
        // The tap lands 5 px above the start point and must still bring up the toast with that
        // point's address, looked up from its raw lo and la.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, start.x, start.y - 5, 0));
        awaitToast(glob.tbitPt.getAddress(String.valueOf(first.getLo()), String.valueOf(first.getLa())));

        ((SeekBar) history.findViewById(R.id.playRate)).setProgress(2500); // 500 ms a step
        history.findViewById(R.id.ImageButtonHistoryPlay).performClick();
        // A zero idle runs only what is already due, so the first step is drawn before any delay
        // passes.
        idle(0);
        assertEquals(View.VISIBLE, history.findViewById(R.id.ImageButtonHistoryStop).getVisibility());
        assertEquals(View.VISIBLE, history.findViewById(R.id.playRate).getVisibility());
        assertEquals(3, map.getOverlays().size()); // start, first line, direction
        // After 500 ms the second step is drawn. Stop then halts playback, so 3 s more of clock
        // leave the count at 4.
        idle(500);
        history.findViewById(R.id.ImageButtonHistoryStop).performClick();
        idle(3000);
        assertEquals(4, map.getOverlays().size()); // stopped after the second step
        history.findViewById(R.id.ImageButtonHistoryPlay).performClick();
        // 1500 ms at 500 ms a step reaches all 7 overlays. Playback then ends, showing the play
        // button and hiding the rate bar.
        idle(1500);
        assertEquals(7, map.getOverlays().size());
        assertEquals(View.VISIBLE, history.findViewById(R.id.ImageButtonHistoryPlay).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.playRate).getVisibility());
    }

    @Test
    public void badQueriesEachGetTheirToast() throws Exception {
        SelectDate select = selectDate();
        // Rejected in turn: a future date, an end time before the start, and a day with no track.
        // The same SelectDate stays open and starts nothing.
        query(select, "2099-01-01", "00:00:00", "23:59:59");
        awaitToast(R.string.selectDate_dateTip2);
        query(select, "2026-12-10", "10:00:00", "09:59:59");
        awaitToast(R.string.selectDate_dateTip1);
        query(select, "2026-12-11", "00:00:00", "23:59:59");
        awaitToast(R.string.carMain_noHistory);
        assertEquals(null, shadowOf(select).getNextStartedActivity());
    }
}
