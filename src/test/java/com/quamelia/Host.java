/*
 * Base for the Robolectric tests. Before each test it resets Picasso, records crashes on other
 * threads and starts a VendorServer on a free port over stubs/vendor/content. It then sets the JVM
 * HTTP proxy properties so that the app's plain-HTTP requests arrive at that server whatever host
 * they name. After each test it stops the server, clears the version override and fails if a crash
 * was recorded. Helpers start activities from intents, find the list and button row, and run the
 * main looper while background threads work.
 */
package com.quamelia;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vendor.VendorServer;

/** Plays the device's part: the vendor stand-in behind the proxy setting, and the launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    protected VendorServer server;
    /** A crash on another thread, which ends the app on a device. */
    private Throwable crash;

    @Before
    public void startServer() throws Exception {
        // each test is a new process: no Picasso from an earlier one
        Field picasso = Picasso.class.getDeclaredField("singleton");
        // The singleton field is private static; nulling it by reflection makes Picasso.with build
        // a new instance on this test's application.
        picasso.setAccessible(true);
        picasso.set(null, null);
        // Exceptions on worker threads, such as AsyncTask or Picasso ones, would otherwise not
        // fail the test; the last one is kept and checked in stopServer.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        // Port 0 lets the system choose a free port, read back through port().
        server = new VendorServer(0, "stubs/vendor/content");
        // Only http requests go through these properties, so the base URL's host is never
        // contacted: its requests reach the local server, which serves by path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        server.stop();
        // The androidversion property overrides the server's setting, so clearing it keeps one
        // test's value out of the next.
        System.clearProperty("androidversion");
        // Checked after the server stops, so it is down even when this fails.
        assertNull(crash);
    }

    protected static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quamelia");
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) throws Exception {
        // setup() runs create, start, postCreate, resume and visible, so the activity is on screen
        // when returned; the class comes from the intent's component, so intents taken from
        // getNextStartedActivity start as-is.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** A first start: home.plist and its landing pages saved, the device registered. */
    protected HomeActivity firstRun() throws Exception {
        HomeActivity home = start(launcherIntent());
        FileHandler files = new FileHandler(home);
        // The landing pages and the registration come from separate background work, so all three
        // are checked together before returning.
        await(() -> files.fileExists("news.plist") && files.fileExists("benefits.plist")
                && new AppPreferences(home).isDeviceRegistered());
        return home;
    }

    protected static ListView list(Activity activity) {
        return activity.findViewById(R.id.listView);
    }

    protected static ViewGroup buttons(Activity home) {
        // The button row is the third child of the list's parent, so this depends on the home
        // layout's child order.
        return (ViewGroup) ((ViewGroup) list(home).getParent()).getChildAt(2);
    }

    /** Runs the main thread and its clock, with the background work, until condition holds (5 s at most). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Each step sleeps 25 ms of real time for worker threads and advances the paused main
        // looper by 25 ms so posted results run; 200 steps give the 5 s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // Checks once more, so a condition still false after the last step fails the test.
        assertTrue(condition.getAsBoolean());
    }

    protected static void settle() throws InterruptedException {
        // Waits at least 500 ms of wall time while still running the looper, for things with
        // nothing to await, such as a request or toast that must not happen.
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
    }
}
