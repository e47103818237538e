/*
 * Robolectric tests of the start through Login: restoring saved log-in fields from the UserInfo
 * preferences, auto log-in, the tip shown without external storage, and the tip shown without a
 * network. Each test prepares preferences or shadowed system state before starting Login. It then
 * checks widgets, the latest dialog Robolectric saw, or the latest toast.
 */
package com.norrerix.yd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrerix.yd.bean.Constant;
import com.norrerix.yd.car.CarMain;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start, TbitApplication then Login. */
public class StartTest extends AppTestBase {

    @Test
    public void startRestoresTheSavedTeamAccountAndReadsTheStatusTables() throws Exception {
        // A saved team log-in is written before Login starts: type 2 with team name, password and
        // savePsw set. Type 2 must select spinner position 1, and the other fields must be filled
        // from these values.
        glob.getSharedPreferences("UserInfo", 0).edit().putInt("type", 2).putString("team", "城东物流")
                .putString("tpsw", "888888").putBoolean("savePsw", true).commit();
        Login login = startLogin();
        // After start-up, Constant's arrays must equal the comma split of the POINTED and
        // CAR_STATUS string resources, element by element.
        assertArrayEquals(glob.getString(R.string.POINTED).split(","), Constant.POINTED);
        assertArrayEquals(glob.getString(R.string.CAR_STATUS).split(","), Constant.CAR_STATUS);
        assertEquals(1, ((Spinner) login.findViewById(R.id.usertype)).getSelectedItemPosition());
        assertEquals("城东物流", ((TextView) login.findViewById(R.id.username)).getText().toString());
        assertEquals("888888", ((TextView) login.findViewById(R.id.psw)).getText().toString());
        assertTrue(((CheckBox) login.findViewById(R.id.savepsw)).isChecked());
    }

    @Test
    public void autoLoginGoesOnWhenTheAppIsNewest() throws Exception {
        // With autoLogin saved for a type 3 account, Login must move on to CarMain without a tap.
        glob.getSharedPreferences("UserInfo", 0).edit().putInt("type", 3).putString("user", "zhangsan")
                .putString("psw", "123456").putBoolean("autoLogin", true).commit();
        assertTrue(next(startLogin()) instanceof CarMain);
    }

    @Test
    public void withoutAnSdCardTheTipClosesTheApp() throws Exception {
        // Removed external storage makes Login show the SD tip, and its neutral button must finish
        // Login once the looper runs the click.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Login login = start(Login.class, null);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(glob.getString(R.string.login_SDTips), shadowOf(tip).getMessage().toString());
        tip.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(login.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void offlineTheNetworkTipShowsAndLoginIsNotTried() throws Exception {
        // A null active network makes Login show the network dialog at start. A later log-in tap
        // then only shows the same text as a toast.
        shadowOf((ConnectivityManager) glob.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Login login = start(Login.class, null);
        assertEquals(glob.getString(R.string.net_work_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        login.findViewById(R.id.dologin).performClick();
        assertEquals(glob.getString(R.string.net_work_message), ShadowToast.getTextOfLatestToast());
    }
}
