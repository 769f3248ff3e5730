package com.evrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;

import com.evrevik.api.EvrevikAPI;
import com.evrevik.users.UserManager;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubapi.StubApiServer;

/**
 * Runs each test against a fresh stub API server on this machine, which the app reaches through
 * the evrevik.api.url setting, and clears the app's process-wide state left by an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StubApiServer mServer;

    /** Picks a free port once per JVM: EvrevikAPI reads the setting once. */
    public static int serverPort() throws Exception {
        if (System.getProperty("evrevik.api.url") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("evrevik.api.url", "http://127.0.0.1:" + socket.getLocalPort() + "/api/mobile");
            }
        }
        return Integer.parseInt(System.getProperty("evrevik.api.url").replaceAll(".*:(\\d+)/.*", "$1"));
    }

    @Before
    public void startServer() throws Exception {
        mServer = StubApiServer.start(serverPort());
        assertEquals(mServer.getUrl(), EvrevikAPI.url);
        resetStatic("com.evrevik.users.UserManager", "mInstance", null);
        resetStatic("com.evrevik.audio.AudioController", "mInstance", null);
        resetStatic("com.evrevik.broadcast.sounds_packs.SoundsPackRecentManager", "sInstance", null);
        resetStatic("com.evrevik.menu.NavigationDrawerFragment", "newSoundsPacksCount", 0);
        resetStatic("com.facebook.Session", "sActiveSession", null);
        com.evrevik.api.models.Sport.live.setEventsCount(0);
        EvrevikAPI.locale = Locale.US;
    }

    /**
     * Lets the loads and tasks that the test started end within it, then closes the screens it
     * left open, as the system would, so that no poll or result reaches a later test.
     */
    @After
    public void stopServer() throws Exception {
        try {
            waitForBackgroundWork();
            closeScreens();
        } finally {
            mServer.stop();
        }
    }

    /** Waits until the loads and tasks have ended and their results have reached the main thread. */
    public static void waitForBackgroundWork() throws Exception {
        Executor loaders = (Executor) Class.forName("android.support.v4.content.ModernAsyncTask")
                .getField("THREAD_POOL_EXECUTOR").get(null);
        waitUntil("the background work", () -> idle(AsyncTask.THREAD_POOL_EXECUTOR) && idle(loaders)
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Brings the server back on the same address, with fresh state, after a test stopped it. */
    protected void restartServer() throws Exception {
        mServer = StubApiServer.start(serverPort());
    }

    private static void closeScreens() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        for (Activity activity : monitor.getActivitiesInStage(Stage.RESUMED)) {
            instrumentation.callActivityOnPause(activity);
        }
        for (Stage stage : new Stage[] {Stage.PAUSED, Stage.STARTED, Stage.STOPPED, Stage.CREATED}) {
            for (Activity activity : monitor.getActivitiesInStage(stage)) {
                if (stage != Stage.STOPPED && stage != Stage.CREATED) {
                    instrumentation.callActivityOnStop(activity);
                }
                instrumentation.callActivityOnDestroy(activity);
            }
        }
    }

    private static boolean idle(Executor executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    private static void resetStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Logs in as the seeded user of that email, as the log-in screen would have. */
    protected static void logIn(String email, String password) throws Exception {
        UserManager.init(RuntimeEnvironment.getApplication())
                .createUserLoginSession(com.evrevik.api.controllers.UsersController.manualLogin(email, password));
    }

    /** Lets the main thread run what the worker threads posted, until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the activity that the app asked for last, as the system would. */
    public static <T extends Activity> T startNext(Class<T> expected) {
        waitUntil("the app to start " + expected.getSimpleName(),
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The system hands the activity a copy of the intent, read back from a parcel.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        delivered.setExtrasClassLoader(expected.getClassLoader());
        return Robolectric.buildActivity(expected, delivered).setup().get();
    }
}
