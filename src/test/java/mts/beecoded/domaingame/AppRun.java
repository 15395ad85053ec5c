/*
 * Base class for the Robolectric app tests. Before each test it starts a GameServer on the port
 * named by the "domaingame.baseURL" property, picking a free loopback port on the first run. After
 * each test it stops that server. Subclasses reach the server through the static field to seed
 * data, read answers and make paths fail. The helpers drive activities, and waitUntil polls a
 * condition while running main-looper tasks. post sends requests straight to the server to set up
 * or check state.
 */
package mts.beecoded.domaingame;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gameserver.GameServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import mts.beecoded.domaingame.activity.MainActivity;
import mts.beecoded.domaingame.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric against the game server stand-in: a fresh server per test on the
 * port that the "domaingame.baseURL" setting names, and the steps a user takes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    public static GameServer server;

    /** Sets the base URL to a free port on this machine, once a run, before Utils reads it. */
    private static int port() throws IOException {
        String url = System.getProperty("domaingame.baseURL");
        if (url == null) {
            // Port 0 lets the system pick any free port; the socket only finds the number and is
            // closed before GameServer binds it.
            try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                url = "http://127.0.0.1:" + socket.getLocalPort() + "/";
            }
            // Utils.baseURL reads this property once, when Utils is first loaded, so it must be
            // set before then; later tests reuse the same URL.
            System.setProperty("domaingame.baseURL", url);
        }
        return URI.create(url).getPort();
    }

    @Before
    public void startServer() throws IOException {
        // Utils.API_key is a compile-time constant, so reading it does not load Utils; port()
        // therefore sets the property before baseURL is read.
        server = new GameServer(Utils.API_key, port());
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
        // Clearing the field lets a test call stopServer itself and still have the later @After
        // call do nothing.
        server = null;
    }

    /** Starts the app from the manifest's launcher intent. */
    public static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Opens the activity that the given one started last, as Android would. */
    public static ActivityController<? extends Activity> follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Resolves the started intent's target class by name so it can be built with that same
        // intent.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, as a real launch would.
        return Robolectric.buildActivity(type, next).setup();
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds, in nanoseconds.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Runs the tasks queued on the main looper, such as callbacks the app posted, before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Once the deadline passes, the test fails instead of waiting forever.
            assertTrue("timed out", System.nanoTime() < deadline);
            Thread.sleep(10);
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click handler posted before the test inspects
        // the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A form POST to the server, as the app's API sends it; returns the JSON reply. */
    public static JsonObject post(String path, String... namesAndValues) throws IOException {
        StringBuilder form = new StringBuilder();
        // Arguments alternate name, value; an odd count throws at namesAndValues[i + 1]. Only
        // values are encoded, so ("key", "a b") gives "key=a+b".
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (i > 0) form.append('&');
            form.append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(Utils.baseURL + path).openConnection();
        // Writing a body through getOutputStream turns the request into a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws an IOException here for error statuses of 400 and up, so such
        // replies fail the caller instead of being parsed.
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
