package com.norrerix.yd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the app as the launcher does, against the tracking-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * One server is shared by every test class. prepareHost resets it before each test, so no
     * state carries over between tests.
     */
    protected static TrackingServer server;
    protected TbitApplication glob;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TrackingServer.shared();
    }

    @Before
    public void prepareHost() throws Exception {
        server.reset();
        Host.prepare();
        glob = (TbitApplication) RuntimeEnvironment.getApplication();
    }

    /** Ends the screens, so that no poller of this test runs on into the next one. */
    @After
    public void endScreens() {
        // Screens are ended newest first, in the reverse of the order they were started.
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                // A screen that already finished itself throws here; that case is ignored.
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) { // already finished
            }
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, as a launch would.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Login, once its update check is over. */
    protected Login startLogin() throws Exception {
        Login login = start(Login.class, null);
        // The first dialog shown is Login's update check. Typing before it closes would race with
        // it.
        Host.await(() -> !ShadowDialog.getShownDialogs().get(0).isShowing());
        return login;
    }

    /** Types the account into Login and taps login; returns the screen it opens. */
    protected <T extends Activity> T logIn(Login login, int type, String name, String psw) throws Exception {
        ((Spinner) login.findViewById(R.id.usertype)).setSelection(type == 2 ? 1 : 0);
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.psw)).setText(psw);
        // The spinner lines above map type 2 to position 1 and every other type to position 0.
        login.findViewById(R.id.dologin).performClick();
        return next(login);
    }

    /** Builds the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) throws Exception {
        // Screens are started from callbacks after a server reply, so the test waits until the
        // start is recorded.
        Host.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return start(type, intent);
    }

    protected void awaitToast(int id) throws Exception {
        awaitToast(glob.getString(id));
    }

    protected void awaitToast(String text) throws Exception {
        Host.await(() -> ShadowToast.showedToast(text));
    }

    /**
     * Waits for what a poll on a screen's own thread brings, the clock running on a second a round:
     * a poll still under way when the test idled schedules the next one late.
     */
    protected static void awaitPoll(Callable<Boolean> polled) throws Exception {
        Host.await(() -> {
            // Each round moves the clock one second before checking, so a 15 s poll takes up to 15
            // rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return polled.call();
        });
    }
}
