/*
 * Robolectric tests of the team account after logging in as type 2. They cover the car list with
 * its sub-teams and back button, the minute refresh, log-out, search, the option screen's info
 * dialog and commands, parameter query and setting, and history. Helpers log in, run the list rows
 * together as text, and tap rows. options walks from the list to the location screen and on to the
 * option screen, for an online car or for an offline car inside the first sub-team. Waits use
 * Host.await, and commands are checked through toasts and the user message that glob.tbitPt holds
 * afterwards.
 */
package com.norrerix.yd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.mapapi.map.MapView;
import com.norrerix.yd.car.CarMain;
import com.norrerix.yd.team.TeamCarOption;
import com.norrerix.yd.team.TeamLocation;
import com.norrerix.yd.team.TeamSelectCar;
import com.norrerix.yd.team.TeamSetParam;

import host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** The team account, from Login on. */
public class TeamTest extends AppTestBase {

    /**
     * Logs in as account type 2 with the team credentials; for this type logIn yields a
     * TeamSelectCar.
     */
    private TeamSelectCar logInTeam() throws Exception {
        return logIn(startLogin(), 2, "城东物流", "888888");
    }

    /**
     * Joins every adapter row of teamCarList as its title, then its info, then ';', which is why
     * the expected strings below run rows together. An empty list gives the empty string.
     */
    private static String rows(TeamSelectCar list) {
        ListView view = (ListView) list.findViewById(R.id.teamCarList);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) view.getAdapter().getItem(i);
            s.append(row.get("title")).append(row.get("info")).append(';');
        }
        return s.toString();
    }

    /**
     * Clicks a row by position through the ListView's item-click path, with no row view.
     */
    private static void tapRow(TeamSelectCar list, int row) {
        ((ListView) list.findViewById(R.id.teamCarList)).performItemClick(null, row, row);
    }

    /** The option screen of the team's moving car, 粤B10001 (id 101), or of an offline one. */
    private TeamCarOption options(boolean online) throws Exception {
        TeamSelectCar list = logInTeam();
        // For an offline car, the first root row (a sub-team) is opened first, and the wait lasts
        // until 粤B10003 heads the list. Row 0 is then that car, which the next test shows as [离线].
        // When online, row 1 of the root list is the moving car.
        if (!online) {
            tapRow(list, 0);
            Host.await(() -> rows(list).startsWith("粤B10003"));
        }
        tapRow(list, online ? 1 : 0);
        TeamLocation location = next(list);
        // The option screen is reached from the location screen's option button, not from the
        // list.
        location.findViewById(R.id.ImageButtonTeamCarOption).performClick();
        return next(location);
    }

    @Test
    public void listsTheRootTeamOpensASubTeamAndComesBack() throws Exception {
        TeamSelectCar list = logInTeam();
        // The root list holds one sub-team row and then two cars. The back button is hidden at the
        // root and shown inside a sub-team, where the find-car button is hidden.
        assertEquals("冷链组[2];粤B10001[60km/h];粤B10002[静止];", rows(list));
        assertEquals(View.GONE, list.findViewById(R.id.ImageButtonback).getVisibility());
        tapRow(list, 0);
        Host.await(() -> rows(list).equals("粤B10003[离线];粤B10004[静止,停机];"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.ImageButtonback).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.ImageButtonFindCar).getVisibility());
        // Tapping the sub-team car shown as 静止,停机 gives the MachineStop toast.
        tapRow(list, 1);
        assertEquals(glob.getString(R.string.MachineStop), ShadowToast.getTextOfLatestToast());
        // Back reloads the root list; the wait watches for the sub-team as its first row.
        list.findViewById(R.id.ImageButtonback).performClick();
        Host.await(() -> rows(list).startsWith("冷链组"));
        assertEquals(View.GONE, list.findViewById(R.id.ImageButtonback).getVisibility());
    }

    @Test
    public void rowsAreRedrawnWithFreshStatesEveryMinute() throws Exception {
        TeamSelectCar list = logInTeam();
        // Car 101 is marked offline in carMap, yet after sixty seconds of looper time its row must
        // again show 60km/h, so the redrawn row does not keep that local change.
        glob.carMap.get(101).setOnline(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        awaitPoll(() -> rows(list).contains("粤B10001[60km/h]"));
    }

    @Test
    public void logOutLeavesNoTeamCarsForAPersonalLogIn() throws Exception {
        TeamSelectCar list = logInTeam();
        // Log-out asks for confirmation, and its positive button finishes the list. A personal
        // log-in afterwards must see only its own two cars in the switch-car dialog.
        list.findViewById(R.id.btnLogout).performClick();
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(list::isFinishing);

        CarMain main = logIn(startLogin(), 3, "zhangsan", "123456");
        main.findViewById(R.id.ImageButtoncars).performClick();
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the switch-car list
        assertArrayEquals(new CharSequence[] {"粤B12345", "粤B67890"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test
    public void searchOpensTheCarOnTheMapWhichFollowsIt() throws Exception {
        TeamSelectCar list = logInTeam();
        // The find-car button reveals the search box. Setting its text and calling its item-click
        // listener at position 0 takes the place of picking a suggestion, and must make 101 the
        // chosen car id.
        list.findViewById(R.id.ImageButtonFindCar).performClick();
        AutoCompleteTextView find = (AutoCompleteTextView) list.findViewById(R.id.editText);
        assertEquals(View.VISIBLE, find.getVisibility());
        find.setText("粤B10001");
        find.getOnItemClickListener().onItemClick(null, null, 0, 0);
        TeamLocation location = next(list);
        assertEquals(101, glob.carId);

        MapView map = (MapView) location.findViewById(R.id.team_mapView);
        // The map is drawn onto a bitmap-backed canvas so that the shadow's description lists the
        // drawables drawn, which must include car_0.
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        assertTrue(shadowOf(canvas).getDescription().contains("drawable/car_0"));
        assertEquals("粤B10001", ((TextView) location.findViewById(R.id.pos_id)).getText().toString());
        double la = glob.carMap.get(101).getPos().getLa();
        long start = System.currentTimeMillis();
        synchronized (server) { // a server slow to answer: the polls wait for it, the screen does not
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        }
        // While the server's monitor is held, fifteen seconds of looper time must pass in under
        // five seconds of wall time, which fails if the main thread waits on the server. Once the
        // monitor is released, the car's la value must change.
        assertTrue(System.currentTimeMillis() - start < 5000);
        awaitPoll(() -> la != glob.carMap.get(101).getPos().getLa());

        // The map screen's find-car button finishes it.
        location.findViewById(R.id.ImageButtonTeamfindCar).performClick();
        assertTrue(location.isFinishing());
    }

    @Test
    public void carInfoShowsTheChosenCarAndLaterCommandsStillReachIt() throws Exception {
        TeamCarOption option = options(true);
        option.findViewById(R.id.carInfoButton).performClick();
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The info dialog lists driver, plate and terminal number as its first three items.
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals("司机：王五", items[0].toString());
        assertEquals("车牌号：粤B10001", items[1].toString());
        assertEquals("终端号：860002001", items[2].toString());

        // Buttons are paired by index with their success toasts, and in order with the LOCATE,
        // ARM=1, ARM=0, FUEL=1, FUEL=0 and RESTART=1 lines of the user message. Each toast is
        // awaited before the next click.
        int[] buttons = {R.id.locationButton, R.id.shefangButton, R.id.chefangButton, R.id.kaiyouButton,
                R.id.duanyouButton, R.id.restartButton};
        int[] toasts = {R.string.teamOption_DWSucc, R.string.teamOption_SFSucc, R.string.teamOption_CFSucc,
                R.string.teamOption_KYSucc, R.string.teamOption_DYSucc, R.string.teamOption_CQSucc};
        for (int i = 0; i < buttons.length; i++) {
            option.findViewById(buttons[i]).performClick();
            awaitToast(toasts[i]);
        }
        assertEquals("粤B10001 LOCATE OK\n粤B10001 ARM=1 OK\n粤B10001 ARM=0 OK\n粤B10001 FUEL=1 OK\n"
                + "粤B10001 FUEL=0 OK\n粤B10001 RESTART=1 OK", glob.tbitPt.getUserMessage());

        // The shown dialog is kept so the wait can tell when a newer latest dialog appears while
        // the server is down. The finally block brings the server back so that the locate that
        // follows gets an answer, and that locate must still reach the same car.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        server.down(); // the info gets no reply: the chosen car stays the one commands go to
        try {
            option.findViewById(R.id.carInfoButton).performClick();
            Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        } finally {
            server.up();
        }
        option.findViewById(R.id.locationButton).performClick();
        Host.await(() -> "粤B10001 LOCATE OK".equals(glob.tbitPt.getUserMessage()));
    }

    @Test
    public void carInfoArrivingAfterBackShowsNoDialog() throws Exception {
        TeamCarOption option = options(true);
        option.findViewById(R.id.carInfoButton).performClick();
        // Spins for up to ten seconds without idling the looper. It stops once the current car has
        // a driver and the main looper has a queued message, that is, once the reply is stored and
        // its message posted but not yet run.
        long end = System.currentTimeMillis() + 10000;
        while ((glob.curCar.getDriver() == null || shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end) {
            Thread.sleep(10); // the info is in and its message waits on the main looper
        }
        // Back goes straight to onKeyDown before the queued reply runs. Idling then runs the reply
        // against a finishing activity, which must raise no dialog.
        option.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(option.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anAccountWithNoTeamsGetsTheTipAndItsListIsStillRefreshed() throws Exception {
        TeamSelectCar list = logIn(startLogin(), 2, "新车队", "666666");
        // An account with no teams gets the NETWORKERROR toast at log-in. An observer on the
        // list's adapter records any onChanged, which the sixty-second refresh must trigger even
        // though the list stays empty.
        assertTrue(ShadowToast.showedToast(glob.getString(R.string.teamSelectCar_NETWORKERROR)));
        boolean[] refreshed = {false};
        ((ListView) list.findViewById(R.id.teamCarList)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshed[0] = true;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        awaitPoll(() -> refreshed[0]);
        assertEquals("", rows(list));
    }

    @Test
    public void commandsToAnOfflineCarAreRefused() throws Exception {
        TeamCarOption option = options(false);
        int[] buttons = {R.id.locationButton, R.id.shefangButton, R.id.chefangButton, R.id.kaiyouButton,
                R.id.duanyouButton, R.id.restartButton};
        int[] toasts = {R.string.teamOption_DWFailOffLine, R.string.teamOption_SFFailOffLine,
                R.string.teamOption_CFFailOffLine, R.string.teamOption_KYFailOffLine,
                R.string.teamOption_DYFailOffLine, R.string.teamOption_CQFailOffLine};
        // For the offline car, each command gives its own FailOffLine toast at once, checked
        // without waiting. The first item of the parameter-query dialog is refused the same way.
        for (int i = 0; i < buttons.length; i++) {
            option.findViewById(buttons[i]).performClick();
            assertEquals(glob.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        option.findViewById(R.id.carQueryParam).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(glob.getString(R.string.teamOption_CXFailOffLine), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyAndParameterQueryGoToTheChosenCar() throws Exception {
        TeamCarOption option = options(true);
        option.findViewById(R.id.carQueryParam).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(3); // SPEED
        awaitToast(R.string.teamOption_CXParamSucc);
        // The query reply for the chosen car carries the current value, 90.
        assertEquals("粤B10001 SPEED=90", glob.tbitPt.getUserMessage());

        // History goes through SelectDate: a typed date and the query button open the next screen.
        // After that, glob.history holds three records, the first for car 101.
        option.findViewById(R.id.carHistoryButton).performClick();
        SelectDate select = next(option);
        ((EditText) select.findViewById(R.id.date)).setText("2026-12-11");
        select.findViewById(R.id.query).performClick();
        next(select);
        assertEquals(3, glob.history.length);
        assertEquals(101, glob.history[0].getCarId());
    }

    @Test
    public void setParamRefusesBadInputAndSendsAGoodOne() throws Exception {
        TeamCarOption option = options(true);
        option.findViewById(R.id.carSetParam).performClick();
        TeamSetParam set = next(option);
        EditText name = (EditText) set.findViewById(R.id.teamSetParams);
        EditText value = (EditText) set.findViewById(R.id.teamSetParam);
        View send = set.findViewById(R.id.teamSetParamQuery);
        // An empty name is refused first. domain and TID are refused even with a value, and a
        // known name with an empty value gets its own toast.
        send.performClick();
        assertEquals(glob.getString(R.string.teamSetParam_paramNameNotNull), ShadowToast.getTextOfLatestToast());
        for (String forbidden : new String[] {"domain", "TID"}) {
            name.setText(forbidden);
            value.setText("1");
            send.performClick();
            assertEquals(glob.getString(R.string.teamSetParam_notAllow), ShadowToast.getTextOfLatestToast());
        }
        name.setText("SPEED");
        value.setText("");
        send.performClick();
        assertEquals(glob.getString(R.string.teamSetParam_paramNotNull), ShadowToast.getTextOfLatestToast());

        // The help button opens help with the setting help title, the one that help code 2 shows.
        set.findViewById(R.id.helpButton).performClick();
        Help help = next(set);
        assertEquals(glob.getString(R.string.setHelpTitle), ((TextView) help.findViewById(R.id.titleText)).getText().toString());

        value.setText("100");
        send.performClick();
        // The screen is checked as finishing before the success toast is awaited, so it closes
        // without waiting for the reply.
        assertTrue(set.isFinishing());
        awaitToast(R.string.teamSetParam_SZCSSucc);
        assertEquals("粤B10001 SPEED=100 OK", glob.tbitPt.getUserMessage());
    }

    @Test
    public void setParamForAnOfflineCarIsRefused() throws Exception {
        TeamCarOption option = options(false);
        option.findViewById(R.id.carSetParam).performClick();
        TeamSetParam set = next(option);
        ((EditText) set.findViewById(R.id.teamSetParams)).setText("SPEED");
        ((EditText) set.findViewById(R.id.teamSetParam)).setText("100");
        // For an offline car, a well-formed parameter is refused with its own toast, and the
        // screen still finishes.
        set.findViewById(R.id.teamSetParamQuery).performClick();
        assertEquals(glob.getString(R.string.teamSetParam_SZCSFailOffLine), ShadowToast.getTextOfLatestToast());
        assertTrue(set.isFinishing());
    }
}
