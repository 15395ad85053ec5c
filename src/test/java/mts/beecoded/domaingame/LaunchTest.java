/*
 * Launches the app from its launcher intent against a fresh server in each test. The tests cover
 * the guest account the first launch registers and saves in MY_PREFERENCES, its zero stats on the
 * menu, and the stats reload when the menu resumes. They also check how network and server
 * failures show, the terms link, the no-connection screen and the loop back to the menu. The last
 * test checks the server directly for refused keys, passwords and stale reset codes. Menu
 * readiness is detected by the play button reading "Play Now".
 */
package mts.beecoded.domaingame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;

import mts.beecoded.domaingame.activity.MainActivity;
import mts.beecoded.domaingame.activity.NoInternetConnection;
import mts.beecoded.domaingame.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app from its launcher: the first launch, the menu, and what they rest on. */
public class LaunchTest extends AppRun {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app writes: first_email, email, first_passHash, passHash and
     * first_app_open are read here.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);

    @Test
    public void firstLaunchRegistersAGuestAndShowsItsStats() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Confirms that launch() starts the same activity the manifest marks as the launcher.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity main = launch().get();
        waitUntil(() -> text(main, R.id.btn_startQuestion).equals("Play Now"));

        String email = prefs.getString("first_email", "");
        // The guest's email is expected to be generated under one fixed domain, and the current
        // email starts out equal to it.
        assertTrue(email.endsWith("@gameapp.example"));
        assertEquals(email, prefs.getString("email", ""));
        assertFalse(prefs.getString("first_passHash", "").isEmpty());
        assertTrue(prefs.getBoolean("first_app_open", false));
        assertEquals("0", text(main, R.id.tv_user_score));
        assertEquals("#1", text(main, R.id.tv_user_rank));
        assertEquals("0", text(main, R.id.tv_user_streak));
        assertEquals("0", text(main, R.id.tv_user_longest));
        assertEquals("Login / Register", text(main, R.id.tv_login_register));
    }

    @Test
    public void returningToTheMenuLoadsTheSavedAccountAgain() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        waitUntil(() -> text(main, R.id.btn_startQuestion).equals("Play Now"));

        // The server changes the account's points: a right answer to the first question.
        String domain = "bluekettle.com";
        // Gives the guest points on the server behind the app's back, using its saved credentials,
        // so only a reload can show them.
        post("game/answer", "key", Utils.API_key, "email", prefs.getString("email", ""),
                "passHash", prefs.getString("passHash", ""), "questionId", "1",
                "userAnswer", server.correctAnswer(domain), "gameTypeId", "1");

        // Pausing and resuming must trigger the reload; the test expects 10 points and a streak of
        // 1.
        controller.pause().resume();
        waitUntil(() -> text(main, R.id.tv_user_score).equals("10"));
        assertEquals("1", text(main, R.id.tv_user_streak));
        assertEquals("1", text(main, R.id.tv_user_longest));
    }

    @Test
    public void networkFailuresAreRetriedReportedAndShown() throws Exception {
        // With the server stopped, every request from the launch fails to connect.
        stopServer();
        ShadowLog.clear();
        launch();
        waitUntil(() -> "Network error, please try again.".equals(ShadowToast.getTextOfLatestToast()));

        long reports = ShadowLog.getLogsForTag("Crashlytics").size();
        // The test pins the number of entries logged under that tag during the failed launch at
        // six.
        assertEquals(6, reports);
        // first_app_open is expected to stay unset when the first launch fails.
        assertFalse(prefs.getBoolean("first_app_open", false));
    }

    @Test
    public void serverErrorsAreRetriedAsFailuresButStatsAreSkipped() throws Exception {
        server.fail("/game/registration");
        launch();
        waitUntil(() -> "Network error, please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.getBoolean("first_app_open", false));

        stopServer();
        // A new GameServer replaces the failing one, so the earlier failure no longer applies.
        startServer();
        server.fail("/game/userStats");
        MainActivity main = launch().get();
        // A failing stats request still lets the menu reach "Play Now".
        waitUntil(() -> text(main, R.id.btn_startQuestion).equals("Play Now"));

        stopServer();
        startServer();
        server.fail("/game/gameTypes");
        // Clears earlier toasts, so the wait below only sees this launch's toast.
        ShadowToast.reset();
        MainActivity again = launch().get();
        waitUntil(() -> "Network error, please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // A failing game-types request leaves the play button without its ready label.
        assertFalse(text(again, R.id.btn_startQuestion).equals("Play Now"));
    }

    @Test
    public void theTermsLabelOpensThePrivacyPage() {
        MainActivity main = launch().get();
        click(main, R.id.tv_condition_terms);

        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://gameapp.example/app-privacy", browser.getDataString());
    }

    @Test
    public void withoutAConnectionTheNoConnectionScreenOpensUntilItIsBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, Utils.isInternetConnected returns false, and the menu is
        // expected to send the user to the offline screen.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = launch().get();
        // The menu finishes itself at once instead of loading.
        assertTrue(main.isFinishing());

        Activity offline = follow(main).get();
        assertTrue(offline instanceof NoInternetConnection);
        click(offline, R.id.btn_tryAgain);
        // The tap while still offline starts nothing.
        assertNull(shadowOf(offline).getNextStartedActivity());

        // Restores the network info saved above, so the next tap sees a connection.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(offline, R.id.btn_tryAgain);
        assertTrue(follow(offline).get() instanceof MainActivity);
    }

    @Test
    public void theServerRefusesAWrongKeyPasswordOrResetCode() throws Exception {
        // Status 0 is the server's refusal; a wrong key is refused even for game types.
        assertEquals(0, post("game/gameTypes", "key", "wrong").get("status").getAsInt());

        post("game/registration", "key", Utils.API_key, "fullName", "Ana", "email", "ana@example.com",
                "password", "secret123", "confirmPassword", "secret123", "identifier", "");
        JsonObject wrongPassword = post("game/authentication", "key", Utils.API_key,
                "email", "ana@example.com", "password", "secret124");
        assertEquals(0, wrongPassword.get("status").getAsInt());

        // A code that a newer request has replaced is stale.
        post("game/password", "key", Utils.API_key, "email", "ana@example.com");
        // A request with only an email asks for a code; the next request issues a newer one.
        String stale = server.resetCode("ana@example.com");
        post("game/password", "key", Utils.API_key, "email", "ana@example.com");
        // The stale code must be refused even though the passwords match.
        assertEquals(0, post("game/password", "key", Utils.API_key, "email", "ana@example.com",
                "resetCode", stale, "password", "newsecret1", "confirmPassword", "newsecret1")
                .get("status").getAsInt());
    }
}
