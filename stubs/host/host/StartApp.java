// The start (not app code): plays Android's part under Robolectric. It starts the tracking-server
// stand-in, points the app at it (tbit.host), lets Robolectric create TbitApplication from the
// manifest, launches Login, the launcher activity, and prints what the screen shows.
// Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package host;

import com.norrerix.yd.Login;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void server() throws Exception {
        System.out.println("tracking server stand-in at " + TrackingServer.shared().url());
    }

    @Test
    public void start() throws Exception {
        Host.prepare();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Host.await(() -> !ShadowDialog.getShownDialogs().get(0).isShowing()); // the update check is done
        System.out.println(Host.screen(login));
    }
}
