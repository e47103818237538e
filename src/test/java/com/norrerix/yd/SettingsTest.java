/*
 * Robolectric tests that drive the personal account's main grid and its settings screen. They
 * cover the about, news and service-point pages, the stored map and monitoring switches and how
 * the car map obeys them, help pages chosen by code, the update check, and the download handed to
 * the package installer. Each test starts at Login through the base class's helpers, reaches later
 * screens by clicking views, and reads widgets, shared preferences, shadowed dialogs and started
 * intents. Host.await idles the main looper until its condition holds or ten seconds pass, so
 * results that other threads post back to the looper are seen.
 */
package com.norrerix.yd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.norrerix.yd.bean.Position;
import com.norrerix.yd.car.CarLocation;
import com.norrerix.yd.car.CarMain;

import host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/** About, news, service points, settings, help and update. */
public class SettingsTest extends AppTestBase {

    /**
     * Logs in as account type 3 with the personal credentials the tests share; for this type the
     * generic logIn yields a CarMain.
     */
    private CarMain main() throws Exception {
        return logIn(startLogin(), 3, "zhangsan", "123456");
    }

    /**
     * Clicks a grid entry by position, as a user tap would, and returns what next(main) gives. The
     * tests below use positions 0, 6, 7 and 8.
     */
    private <T extends android.app.Activity> T menu(CarMain main, int item) throws Exception {
        ((GridView) main.findViewById(R.id.gridView1)).performItemClick(null, item, item);
        return next(main);
    }

    /**
     * Reads the entry's label from the itemText key of the adapter's map row, so title checks
     * compare against whatever the menu shows rather than a fixed string.
     */
    private static Object menuWord(CarMain main, int item) {
        return ((java.util.Map<?, ?>) ((GridView) main.findViewById(R.id.gridView1)).getAdapter().getItem(item)).get("itemText");
    }

    /**
     * True when p projects to within one pixel of the view's centre on both axes, which allows for
     * rounding in getWidth()/2 and in the projection. Example: on a 480 by 800 view, pixel (240,
     * 401) passes and (242, 400) fails.
     */
    private static boolean centredOn(MapView map, GeoPoint p) {
        Point px = map.getProjection().toPixels(p, null);
        return Math.abs(px.x - map.getWidth() / 2) <= 1 && Math.abs(px.y - map.getHeight() / 2) <= 1;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutNewsAndServicePointsShowTheirShippedContent() throws Exception {
        CarMain main = main();
        // Positions 6, 7 and 8 open the about, news and service-point pages, and each page's title
        // must equal its grid label.
        AboutYd about = menu(main, 6);
        assertEquals(menuWord(main, 6), text(about, R.id.titleText));
        // The about page loads a bundled asset, and the shadow records the last URL given to the
        // WebView.
        assertEquals("file:///android_asset/about.html",
                shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadedUrl());
        NewsList news = menu(main, 7);
        assertEquals(menuWord(main, 7), text(news, R.id.titleText));
        assertEquals(3, ((ListView) news.findViewById(android.R.id.list)).getAdapter().getCount());
        ServicePointList points = menu(main, 8);
        assertEquals(menuWord(main, 8), text(points, R.id.titleText));
        assertTrue(((ListView) points.findViewById(android.R.id.list)).getAdapter().getItem(0).toString()
                .startsWith("城东服务站"));
        // The back button must finish the list itself.
        points.findViewById(R.id.backButton).performClick();
        assertTrue(points.isFinishing());
    }

    @Test
    public void settingsAreStoredShownAndHonouredByTheMap() throws Exception {
        CarMain main = main();
        main.findViewById(R.id.btnSetting).performClick();
        Setting setting = next(main);
        // Each switch shows the button for its current state, and a click flips it. Clicking
        // mapOff stores mapOn true and hides mapOff; clicking monitorOn stores monitorOn false and
        // shows monitorOff. The pref reads default to the opposite of the expected values, so a
        // missing key fails.
        assertEquals(View.VISIBLE, setting.findViewById(R.id.mapOff).getVisibility());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.monitorOn).getVisibility());
        setting.findViewById(R.id.mapOff).performClick();
        setting.findViewById(R.id.showMyLocationOff).performClick();
        setting.findViewById(R.id.monitorOn).performClick();
        assertEquals(View.GONE, setting.findViewById(R.id.mapOff).getVisibility());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.monitorOff).getVisibility());
        assertTrue(glob.sp.getBoolean("mapOn", false));
        assertFalse(glob.sp.getBoolean("monitorOn", true));

        // The car map follows glob.curCar, so the car under key 1 is chosen before entry 0, the
        // location screen, is opened.
        glob.curCar = glob.carMap.get(1);
        CarLocation location = menu(main, 0);
        assertTrue((location.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.VISIBLE, location.findViewById(R.id.ImageButtoncarMyLocation).getVisibility());
        MapView map = (MapView) location.findViewById(R.id.main_mapView);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.60);
        here.setLongitude(114.10);
        // A GPS fix at 22.60, 114.10 goes through the shadowed LocationManager. The map must then
        // centre on the same point in microdegrees: 22.60 × 1E6 = 22600000.
        shadowOf((LocationManager) glob.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Host.await(() -> centredOn(map, new GeoPoint(22600000, 114100000)));

        location.findViewById(R.id.ImageButtoncarLocation).performClick(); // back to the car
        Position car = glob.curCar.getPos();
        // Degrees become microdegrees by multiplying by 1E6 and truncating to int.
        GeoPoint carPoint = new GeoPoint((int) (car.getLat() * 1E6), (int) (car.getLng() * 1E6));
        assertTrue(centredOn(map, carPoint));
        // The overlay count is taken before fifteen seconds of looper time pass. The poll then
        // needs both a new Position object for the car (a reference comparison) and an added
        // overlay. Even after that refresh, the map must still be centred on the old car point.
        int overlays = map.getOverlays().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        awaitPoll(() -> car != glob.curCar.getPos() && map.getOverlays().size() > overlays);
        assertTrue("with monitoring off the map stays", centredOn(map, carPoint));
    }

    @Test
    public void helpShowsTheTextForItsCode() throws Exception {
        // Each row holds a help code and the title and body string resources it must show.
        int[][] pages = {{1, R.string.queryHelpTitle, R.string.queryHelp}, {2, R.string.setHelpTitle, R.string.setHelp},
                {3, R.string.offLineMapHelpTitle, R.string.offLineMapHelp}};
        for (int[] page : pages) {
            // Help is started directly with its code as an int extra, not through a menu.
            Help help = start(Help.class, new Intent(glob, Help.class).putExtra("code", page[0]));
            assertEquals(glob.getString(page[1]), text(help, R.id.titleText));
            assertEquals(glob.getString(page[2]), text(help, R.id.helpContent));
        }
    }

    @Test
    public void settingsChecksForUpdateOffersHelpAndAbout() throws Exception {
        CarMain main = main();
        main.findViewById(R.id.btnSetting).performClick();
        Setting setting = next(main);
        // Before setVersion(2), the version check ends in the is-newest toast.
        setting.findViewById(R.id.versionCheckButton).performClick();
        awaitToast(R.string.set_isNewestVesion);
        setting.findViewById(R.id.offLineMapButton).performClick();
        // The off-line map button opens help showing the same title as code 3.
        assertEquals(glob.getString(R.string.offLineMapHelpTitle), text(next(setting), R.id.titleText));
        setting.findViewById(R.id.aboutButton).performClick();
        assertEquals(glob.getString(R.string.set_about), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Once the server reports version 2, the same button shows the update dialog, and its
        // negative button must dismiss it after the looper runs.
        server.setVersion(2);
        setting.findViewById(R.id.versionCheckButton).performClick();
        Host.await(() -> glob.getString(R.string.update_title)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // A 20000-byte file is served as version 2, and the update dialog appears while Login
        // starts. Its positive button leads to an ACTION_VIEW intent for the package-archive type.
        // That intent must point at a file of the same length, and by then the dialog is no longer
        // showing.
        byte[] apk = new byte[20000];
        apk[19999] = 7;
        server.setApk(apk);
        server.setVersion(2);
        Login login = startLogin();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(glob.getString(R.string.update_findNewVersion), shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent install = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File file = new File(install.getData().getPath());
        assertEquals(apk.length, file.length());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
