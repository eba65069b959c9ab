package it.agi.android.agiproducer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import it.agi.android.agiproducer.utils.ApiUtil;
import it.agi.android.agiproducer.utils.PrefUtil;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as Android does (its Application, its launcher activity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StubServer server;
    protected Application app;
    /** The main screen opened by enter, to pause, stop or recreate it. */
    protected ActivityController<MainActivity> mainScreen;

    @Before
    public void startApp() throws Exception {
        // reset clears whatever an earlier test left on the server, so each test starts from the
        // same data.
        server = StubServer.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // ApiUtil is a static singleton that outlives Robolectric's per-test Application: start it anew, as a new process would
        Field instance = ApiUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ApiUtil.init(app);
    }

    /** A task still running would reach the server during the next test. */
    @After
    public void finishBackgroundTasks() throws Exception {
        // The cast holds because AsyncTask's pool is a ThreadPoolExecutor. The wait ends only when
        // no task runs and none is queued.
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
            }
        });
    }

    /** Lets background tasks finish and the main looper run what they post (the clock moves 100 ms a step). */
    protected static void idle() {
        try {
            // The real sleep lets pool threads progress. idleFor then runs main-looper work due
            // within the next 100 ms of looper clock.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Polls up to 300 times, about 30 s of looper clock. null and false mean "not yet"; any other
     * value is returned.
     */
    protected static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            idle();
        }
        throw new AssertionError("timed out");
    }

    /** The next activity the app starts, of the given class (others started before it are skipped). */
    protected Intent nextStarted(final Class<? extends Activity> cls) throws Exception {
        return waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                Intent intent;
                // Drains started intents in order. Those of other classes are discarded for good,
                // so later checks cannot see them.
                while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
                        return intent;
                }
                return null;
            }
        });
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The launcher activity started with the given intent extras/data (null: as the launcher does). */
    protected LoginActivity startLogin(Intent intent) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Copies extras and data onto the real launcher intent, so action and category stay as
        // Android sends them.
        if (intent != null)
            launch.putExtras(intent).setData(intent.getData());
        return launch(LoginActivity.class, launch);
    }

    /** Starts the app with the given saved login ("" for none) and returns the main screen it opens. */
    protected MainActivity enter(String username, String password) throws Exception {
        // Stored before start, so the launcher logs in with these credentials.
        PrefUtil.getInstance().setLogin(username, password);
        startLogin(null);
        // Kept in mainScreen so tests can drive its lifecycle later.
        mainScreen = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
        return mainScreen.get();
    }

    protected static DialogFragment dialog(final FragmentActivity activity, final String tag) throws Exception {
        return waitFor(new Callable<DialogFragment>() {
            @Override
            public DialogFragment call() {
                // null until the fragment is added, which waitFor treats as "not yet".
                return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            }
        });
    }

    protected static void click(DialogFragment dialog, int id) {
        View button = dialog.getDialog().findViewById(id);
        assertNotNull(button);
        button.performClick();
        // Idles so what the click starts has run before the caller checks.
        idle();
    }

    protected static void assertStarted(Intent intent, Class<? extends Activity> cls) {
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }
}
