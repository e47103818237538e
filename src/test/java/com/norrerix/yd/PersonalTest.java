/*
 * Takes the personal account (type 3) through login and each CarMain job against the shared test
 * server. Robolectric holds the main looper's clock, so polls and timers run only when a test
 * idles it. Most tests log in through logInPersonal, then read results from toasts, alert dialogs,
 * the map's overlays or what a canvas drew, and from the application object glob. Sounds are
 * tracked with ShadowMediaPlayer's create listener, which is set before login so players created
 * from then on are caught.
 */
package com.norrerix.yd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.norrerix.yd.bean.Position;
import com.norrerix.yd.car.CarLocation;
import com.norrerix.yd.car.CarMain;

import host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** The personal account's jobs, from Login on. */
public class PersonalTest extends AppTestBase {

    /**
     * Logs in as type 3, spinner index 0, and returns the CarMain that login opens.
     */
    private CarMain logInPersonal() throws Exception {
        return logIn(startLogin(), 3, "zhangsan", "123456");
    }

    /**
     * The position and the id are the same number. The tests use 0 for the map, 1 and 2 for
     * commands, 4 for car info and 5 for the parameter dialog.
     */
    private static void menu(CarMain main, int item) {
        ((GridView) main.findViewById(R.id.gridView1)).performItemClick(null, item, item);
    }

    /**
     * Advances the main looper's clock by whole seconds, running each post and poll due in that
     * span.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * A dismissed latest dialog does not count; the wait goes on until the latest one is showing.
     */
    private static AlertDialog awaitDialog() throws Exception {
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Draws the map as the screen would, and returns what was drawn. */
    private static String draw(MapView map) {
        // The bitmap has the map's own size. Robolectric's shadow canvas records draw calls as
        // text, which the tests search for drawable names such as car_0.
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    @Test
    public void logInLoadsCarsStatesAndPositionsAndKeepsThePassword() throws Exception {
        Login login = startLogin();
        ((CheckBox) login.findViewById(R.id.savepsw)).setChecked(true);
        CarMain main = logIn(login, 3, "zhangsan", "123456");
        // Read straight after CarMain opens, with no wait, so login must have filled carMap with
        // states and positions by then.
        assertEquals(2, glob.carMap.size());
        assertTrue(glob.carMap.get(1).isOnline());
        assertFalse(glob.carMap.get(2).isOnline());
        assertEquals(22.5405, glob.carMap.get(2).getPos().getLa(), 1e-9);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ImageButtoncars).getVisibility());
        assertEquals("123456", glob.getSharedPreferences("UserInfo", 0).getString("psw", null));
    }

    @Test
    public void logInFailuresEachGetTheirToast() throws Exception {
        Login login = startLogin();
        ((TextView) login.findViewById(R.id.username)).setText("zhangsan");
        ((TextView) login.findViewById(R.id.psw)).setText("");
        // The toast is read right after the click, without awaiting, so the empty-password check
        // must toast synchronously.
        login.findViewById(R.id.dologin).performClick();
        assertEquals(glob.getString(R.string.login_notNull), ShadowToast.getTextOfLatestToast());

        ((TextView) login.findViewById(R.id.psw)).setText("wrong");
        login.findViewById(R.id.dologin).performClick();
        awaitToast("Wrong user name or password"); // Robolectric's locale is English

        // With the server down, login cannot connect. The finally block brings it back even if the
        // wait times out, since later tests share the server.
        server.down();
        try {
            ((TextView) login.findViewById(R.id.psw)).setText("123456");
            login.findViewById(R.id.dologin).performClick();
            awaitToast(R.string.login_connFail);
        } finally {
            server.up();
        }
        // None of the three failures starts another screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void mapShowsTheMovingCarPollsItsPositionAndNamesThePlace() throws Exception {
        CarMain main = logInPersonal();
        menu(main, 0);
        CarLocation location = next(main);
        MapView map = (MapView) location.findViewById(R.id.main_mapView);
        // The online, moving car draws with car_0; the offline car draws car_2 in the next test.
        assertTrue(draw(map).contains("drawable/car_0"));
        assertEquals("粤B12345", ((TextView) location.findViewById(R.id.pos_id)).getText().toString());
        assertEquals("状态：未设防运动", ((TextView) location.findViewById(R.id.pos_state)).getText().toString());
        assertEquals("速度：42km/h", ((TextView) location.findViewById(R.id.pos_speed)).getText().toString());

        Position before = glob.curCar.getPos();
        int overlays = map.getOverlays().size();
        long start = System.currentTimeMillis();
        synchronized (server) { // a server slow to answer: the poll waits for it, the screen does not
            // Holding the server's lock keeps it from answering during 15 s of clock. The
            // real-time check shows the main thread did not wait for the poll.
            idle(15);
        }
        assertTrue(System.currentTimeMillis() - start < 5000);
        // awaitPoll idles a second per round until the reply lands, giving a new raw latitude and
        // at least one more overlay.
        awaitPoll(() -> before.getLa() != glob.curCar.getPos().getLa() && map.getOverlays().size() > overlays);

        Position p = glob.curCar.getPos();
        // The car's pixel comes from lat and lng scaled by 1E6. Tapping it must toast the address
        // for its raw lo and la and leave the info panel visible.
        Point car = map.getProjection().toPixels(new GeoPoint((int) (p.getLat() * 1E6), (int) (p.getLng() * 1E6)), null);
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, car.x, car.y, 0));
        awaitToast(glob.tbitPt.getAddress(String.valueOf(p.getLo()), String.valueOf(p.getLa())));
        assertEquals(View.VISIBLE, location.findViewById(R.id.pos_id).getVisibility());
    }

    @Test
    public void offlineCarIsShownAsOfflineWithItsStopTime() throws Exception {
        CarMain main = logInPersonal();
        // Setting curCar before the click makes item 0 use the offline car, and the offline tip
        // toast comes first.
        glob.curCar = glob.carMap.get(2);
        menu(main, 0);
        awaitToast(R.string.carMain_carOffLineTips);
        CarLocation location = next(main);
        assertTrue(draw((MapView) location.findViewById(R.id.main_mapView)).contains("drawable/car_2"));
        String stop = ((TextView) location.findViewById(R.id.pos_speed)).getText().toString();
        // The speed line shows how long the offline car has stood, with a day part. The text is
        // the assertion message on failure.
        assertTrue(stop, stop.startsWith("已停留：") && stop.contains("天"));
    }

    /**
     * A short sound may finish before the check, so a completed player counts as played too.
     */
    private static boolean played(ShadowMediaPlayer player) {
        return EnumSet.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
                .contains(player.getState());
    }

    @Test
    public void armsAnOnlineCarAndTheReplyComesAsAMessageWithSound() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Set before login, so players.get(0) below is the first player any screen creates after
        // it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        CarMain main = logInPersonal();
        menu(main, 1);
        awaitToast(R.string.carMain_SFSuccess);
        Host.await(() -> { // the command goes out on its own thread; the poll comes every 15 s
            idle(15);
            return ShadowToast.showedToast("粤B12345 ARM=1 OK");
        });
        // messageVoiceOn is left unset here and the reply's sound plays; the parameter test turns
        // it off and expects silence.
        assertTrue(played(players.get(0)));
    }

    @Test
    public void commandsToAnOfflineCarAreRefused() throws Exception {
        CarMain main = logInPersonal();
        glob.curCar = glob.carMap.get(2);
        menu(main, 1);
        // With the offline car current, each refusal is read without waiting, so it must be
        // toasted within the click itself.
        assertEquals(glob.getString(R.string.carMain_SFFail), ShadowToast.getTextOfLatestToast());
        menu(main, 2);
        assertEquals(glob.getString(R.string.carMain_CFFail), ShadowToast.getTextOfLatestToast());
        menu(main, 5);
        // Item 3 of the parameter list, the SPEED query in the parameter test, is refused as well.
        shadowOf(awaitDialog()).clickOnItem(3);
        assertEquals(glob.getString(R.string.carMain_pSendFail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void carInfoShowsOwnerAndNumbers() throws Exception {
        CarMain main = logInPersonal();
        menu(main, 4);
        // Items 3 and 4 of the car's details are not checked.
        CharSequence[] items = shadowOf(awaitDialog()).getItems();
        assertEquals("司机：张三", items[0].toString());
        assertEquals("车牌号：粤B12345", items[1].toString());
        assertEquals("终端号：860001001", items[2].toString());
        assertEquals("服务到期：2027-03-01", items[5].toString());
    }

    @Test
    public void parameterQueryIsSentAndAnsweredAsAMessageWithoutSoundWhenItIsOff() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        CarMain main = logInPersonal();
        // With messageVoiceOn false in UserInfo, the reply's player must reach neither started nor
        // completed.
        main.getSharedPreferences("UserInfo", 0).edit().putBoolean("messageVoiceOn", false).commit();
        menu(main, 5);
        shadowOf(awaitDialog()).clickOnItem(3); // SPEED
        awaitToast(R.string.carMain_pSendSuccess);
        // One 15 s idle lets the poll bring the reply, and awaitToast then waits for it in real
        // time.
        idle(15);
        awaitToast("粤B12345 SPEED=80");
        assertFalse(played(players.get(0)));

        menu(main, 5);
        // The neutral button opens Help with no code or code 1, which shows the query help title.
        awaitDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Help help = next(main);
        assertEquals(glob.getString(R.string.queryHelpTitle), ((TextView) help.findViewById(R.id.titleText)).getText().toString());
    }

    @Test
    public void onlineStatesAreRefreshedEveryMinute() throws Exception {
        logInPersonal();
        // After car 1 is marked offline locally, 60 s of clock let the minute refresh restore the
        // server's online state.
        glob.carMap.get(1).setOnline(false);
        idle(60);
        Host.await(() -> glob.carMap.get(1).isOnline());
    }

    @Test
    public void switchesToTheOtherCar() throws Exception {
        CarMain main = logInPersonal();
        main.findViewById(R.id.ImageButtoncars).performClick();
        AlertDialog dialog = awaitDialog();
        // The dialog lists the cars' plate numbers. Picking index 1 makes car 2 current and toasts
        // the switch with its number.
        assertArrayEquals(new CharSequence[] {"粤B12345", "粤B67890"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        assertEquals(2, glob.curCar.getCarID());
        assertEquals(glob.getString(R.string.carMain_switchTo) + "粤B67890", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logsOutFromTheMenuOrWithTwoBackPresses() throws Exception {
        CarMain main = logInPersonal();
        // Logout asks for confirmation. The positive button finishes CarMain and ends the session,
        // seen as the HTTP client's car data emptying.
        main.findViewById(R.id.btnLogout).performClick();
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(main::isFinishing);
        Host.await(() -> glob.tbitPt.tbitHttpClient.getCarData().isEmpty()); // the session is gone

        // Logs in again, since the first CarMain has finished.
        main = logInPersonal();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows the SURETOLOGOUT toast; a second one, with no clock
        // advanced between them, finishes the screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        assertEquals(glob.getString(R.string.SURETOLOGOUT), ShadowToast.getTextOfLatestToast());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }
}
