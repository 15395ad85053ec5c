/*
 * Drives the account screens through the UI against a fresh server. Before each test, one account
 * is seeded with 10 points. The tests then reach login, registration and password reset from the
 * menu's login label. They check local validation messages, toasts for server refusals and
 * failures, and what MY_PREFERENCES holds afterwards. They also check, by asking the server
 * directly, which passwords it now accepts. Logging out is expected to put back the guest
 * credentials that the first launch saved.
 */
package mts.beecoded.domaingame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import mts.beecoded.domaingame.activity.ForgotActivity;
import mts.beecoded.domaingame.activity.LoginActivity;
import mts.beecoded.domaingame.activity.MainActivity;
import mts.beecoded.domaingame.activity.RegisterActivity;
import mts.beecoded.domaingame.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, register, reset a password and log out, from the menu's label. */
public class AccountsTest extends AppRun {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app writes; these tests read logged_in, email, passHash,
     * first_email and first_passHash.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE);

    @Before
    public void addBob() throws Exception {
        // Bob has an account with 10 points, from a right answer.
        post("game/registration", "key", Utils.API_key, "fullName", "Bob", "email", "bob@example.com",
                "password", "password1", "confirmPassword", "password1", "identifier", "");
        // The answer endpoint takes the passHash from the authentication reply in place of the
        // password.
        String passHash = post("game/authentication", "key", Utils.API_key, "email", "bob@example.com",
                "password", "password1").getAsJsonObject("data").get("passHash").getAsString();
        // One right answer to question 1 gives the account the 10 points that the login test
        // expects to see on the menu.
        post("game/answer", "key", Utils.API_key, "email", "bob@example.com", "passHash", passHash,
                "questionId", "1", "userAnswer", server.correctAnswer("bluekettle.com"), "gameTypeId", "1");
    }

    private static Activity next(Activity from) throws Exception {
        // The app may start the next screen only after a server reply arrives, so this polls for
        // the started intent before following it.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from).get();
    }

    /** The first launch, then "Login / Register" on the menu. */
    private static Activity loginScreen() throws Exception {
        // A fresh launch first registers a guest; the tests treat "Play Now" as the sign that the
        // menu finished loading.
        MainActivity main = launch().get();
        waitUntil(() -> text(main, R.id.btn_startQuestion).equals("Play Now"));
        click(main, R.id.tv_login_register);
        return next(main);
    }

    private static Activity logIn(String email, String password) throws Exception {
        Activity login = loginScreen();
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, password);
        click(login, R.id.tv_login);
        return next(login);
    }

    private static boolean authenticates(String email, String password) throws Exception {
        // Status 1 means the server accepted the credentials; 0 means it refused them.
        return post("game/authentication", "key", Utils.API_key, "email", email, "password", password)
                .get("status").getAsInt() == 1;
    }

    @Test
    public void loggingInOpensTheMenuWithTheUsersStats() throws Exception {
        Activity menu = logIn("bob@example.com", "password1");

        assertTrue(menu instanceof MainActivity);
        assertTrue(prefs.getBoolean("logged_in", false));
        assertEquals("bob@example.com", prefs.getString("email", ""));
        assertEquals("Log Out", text(menu, R.id.tv_login_register));
        waitUntil(() -> text(menu, R.id.tv_user_score).equals("10"));
        // Rank #1 because the seeded account's 10 points beat the freshly registered guest's 0.
        assertEquals("#1", text(menu, R.id.tv_user_rank));
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        Activity login = loginScreen();
        type(login, R.id.et_email, "bob@example.com");
        click(login, R.id.tv_login);
        // A missing password is caught before any request: the label shows the message, and no
        // dialog appears.
        assertEquals("All fields required.", text(login, R.id.tv_infoLabel));
        assertNull(ShadowDialog.getLatestDialog());

        type(login, R.id.et_password, "password2");
        click(login, R.id.tv_login);
        // The wrong password reaches the server and is refused with a toast; the password field is
        // cleared and the email kept.
        waitUntil(() -> "Wrong email or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(login, R.id.et_password));
        assertEquals("bob@example.com", text(login, R.id.et_email));
        assertFalse(prefs.getBoolean("logged_in", false));
    }

    @Test
    public void registeringCreatesTheAccountAndLogsIn() throws Exception {
        Activity login = loginScreen();
        click(login, R.id.btn_register);
        Activity register = next(login);
        assertTrue(register instanceof RegisterActivity);
        type(register, R.id.et_fullName, "Cleo");
        type(register, R.id.et_newEmail, "cleo@example.com");
        type(register, R.id.et_newPassword, "cleo-pass");
        type(register, R.id.et_repeatPassword, "cleo-pass");
        click(register, R.id.tv_register);

        assertTrue(next(register) instanceof MainActivity);
        assertTrue(prefs.getBoolean("logged_in", false));
        assertEquals("cleo@example.com", prefs.getString("email", ""));
        // Confirms on the server side that the new account accepts its password, not just that the
        // app saved it.
        assertTrue(authenticates("cleo@example.com", "cleo-pass"));
    }

    @Test
    public void registeringRefusesEmptyFieldsMismatchesAndATakenEmail() throws Exception {
        // Built directly, without a launch, since only local checks and the taken-email refusal
        // are tested.
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_fullName, "Bob");
        type(register, R.id.et_newEmail, "bob@example.com");
        type(register, R.id.et_newPassword, "password1");
        click(register, R.id.tv_register);
        // Only the repeat field is empty here, and that alone triggers the message.
        assertEquals("All fields are required.", text(register, R.id.tv_newuserInfo));

        type(register, R.id.et_repeatPassword, "password2");
        click(register, R.id.tv_register);
        assertEquals("Passwords must match.", text(register, R.id.tv_newuserInfo));
        assertEquals("", text(register, R.id.et_newPassword));
        // A mismatch clears both password fields but keeps the name and email.
        assertEquals("", text(register, R.id.et_repeatPassword));

        type(register, R.id.et_newPassword, "password1");
        type(register, R.id.et_repeatPassword, "password1");
        click(register, R.id.tv_register);
        waitUntil(() -> "This email is already registered.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused registration starts no other screen.
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void resettingThePasswordChecksTheFieldsAndTheCodeThenLogsIn() throws Exception {
        Activity login = loginScreen();
        click(login, R.id.btn_forgot);
        Activity forgot = next(login);
        assertTrue(forgot instanceof ForgotActivity);
        click(forgot, R.id.tv_sendCode);
        // An empty email is refused locally before any request.
        assertEquals("Email is required.", text(forgot, R.id.tv_reqeustInfo));

        type(forgot, R.id.et_emailForgot, "bob@example.com");
        click(forgot, R.id.tv_sendCode);
        // The code field becomes enabled once the code request succeeds, and the test waits on
        // that.
        waitUntil(() -> forgot.findViewById(R.id.et_resetCode).isEnabled());
        assertEquals("A reset code was sent to bob@example.com.", text(forgot, R.id.tv_reqeustInfo));

        type(forgot, R.id.et_resetCode, "wrong");
        type(forgot, R.id.et_newPasswordFg, "short");
        type(forgot, R.id.et_repeatPasswordFg, "short");
        click(forgot, R.id.tv_resetPassword);
        // Length is checked before matching: "short" has 5 characters, below the 8 required, so
        // this message wins over the wrong code.
        assertEquals("Password is too short (8+).", text(forgot, R.id.tv_resetInfo));

        type(forgot, R.id.et_newPasswordFg, "new-password");
        click(forgot, R.id.tv_resetPassword);
        assertEquals("Passwords must match.", text(forgot, R.id.tv_resetInfo));

        type(forgot, R.id.et_repeatPasswordFg, "new-password");
        click(forgot, R.id.tv_resetPassword);
        // With both password fields valid, the wrong code reaches the server, and the refusal
        // comes back as a toast.
        waitUntil(() -> "The reset code is wrong or has expired.".equals(ShadowToast.getTextOfLatestToast()));

        // Reads the code the server issued for this email, so the next attempt succeeds.
        type(forgot, R.id.et_resetCode, server.resetCode("bob@example.com"));
        click(forgot, R.id.tv_resetPassword);
        assertTrue(next(forgot) instanceof MainActivity);
        assertTrue(prefs.getBoolean("logged_in", false));
        assertTrue(authenticates("bob@example.com", "new-password"));
        // The old password stops working once the reset succeeds.
        assertFalse(authenticates("bob@example.com", "password1"));
    }

    @Test
    public void serverErrorsShowThatSomethingWentWrong() throws Exception {
        Activity login = loginScreen();
        // Failures are set before any tap, so both the login and registration requests get server
        // errors.
        server.fail("/game/authentication");
        server.fail("/game/registration");
        type(login, R.id.et_email, "bob@example.com");
        type(login, R.id.et_password, "password1");
        click(login, R.id.tv_login);
        // All the failure toasts share one text, so the count tells each failure apart.
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Something went wrong. Please try again!", ShadowToast.getTextOfLatestToast());
        // The progress dialog must be dismissed after the failure, not left open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(prefs.getBoolean("logged_in", false));

        click(login, R.id.btn_register);
        Activity register = next(login);
        type(register, R.id.et_fullName, "Cleo");
        type(register, R.id.et_newEmail, "cleo@example.com");
        type(register, R.id.et_newPassword, "cleo-pass");
        type(register, R.id.et_repeatPassword, "cleo-pass");
        click(register, R.id.tv_register);
        waitUntil(() -> ShadowToast.shownToastCount() == 2);

        // The code arrives; then the server fails the reset, and a new code request.
        click(login, R.id.btn_forgot);
        Activity forgot = next(login);
        type(forgot, R.id.et_emailForgot, "bob@example.com");
        click(forgot, R.id.tv_sendCode);
        waitUntil(() -> forgot.findViewById(R.id.et_resetCode).isEnabled());
        // The failure is set only after the code arrives, so the code request succeeds and only
        // the reset request fails.
        server.fail("/game/password");
        type(forgot, R.id.et_resetCode, server.resetCode("bob@example.com"));
        type(forgot, R.id.et_newPasswordFg, "new-password");
        type(forgot, R.id.et_repeatPasswordFg, "new-password");
        click(forgot, R.id.tv_resetPassword);
        // The third toast comes from the failed reset.
        waitUntil(() -> ShadowToast.shownToastCount() == 3);

        Activity again = Robolectric.buildActivity(ForgotActivity.class).setup().get();
        type(again, R.id.et_emailForgot, "bob@example.com");
        click(again, R.id.tv_sendCode);
        // The failure on /game/password is still in effect, so a code request from a new screen
        // also fails, giving a fourth toast.
        waitUntil(() -> ShadowToast.shownToastCount() == 4);
        // The code field stays disabled because no code was sent.
        assertFalse(again.findViewById(R.id.et_resetCode).isEnabled());
        assertEquals("Something went wrong. Please try again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggingOutRestoresTheGuest() throws Exception {
        Activity menu = logIn("bob@example.com", "password1");
        // While logged in, the label reads "Log Out", so this tap logs out.
        click(menu, R.id.tv_login_register);

        assertFalse(prefs.getBoolean("logged_in", true));
        assertEquals(prefs.getString("first_email", "?"), prefs.getString("email", ""));
        // The guest's saved email and passHash are copied back into the current credentials.
        assertEquals(prefs.getString("first_passHash", "?"), prefs.getString("passHash", ""));
        Activity login = next(menu);
        assertTrue(login instanceof LoginActivity);

        click(login, R.id.tv_mainMenu);
        Activity guestMenu = next(login);
        waitUntil(() -> text(guestMenu, R.id.tv_user_score).equals("0"));
        // The guest's 0 points rank behind the seeded account's 10.
        assertEquals("#2", text(guestMenu, R.id.tv_user_rank));
        assertEquals("Login / Register", text(guestMenu, R.id.tv_login_register));
    }
}
