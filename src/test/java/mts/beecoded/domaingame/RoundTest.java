/*
 * Plays rounds through the UI. play() launches the app, waits for "Play Now", taps it and follows
 * into the question screen. asked waits until a domain is shown. answer taps the option with the
 * given number of zeros, 3 to 6, and waits for the grade. right asks the server for the correct
 * zero count of the shown domain. The tests cover the countdown, time-out, scoring and streaks,
 * navigation onward, server failures, and taps made before data arrives.
 */
package mts.beecoded.domaingame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import java.time.Duration;

import mts.beecoded.domaingame.activity.MainActivity;
import mts.beecoded.domaingame.activity.QuestionActivity;
import mts.beecoded.domaingame.activity.ResultActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A round of the game from the menu's play button: question, answer or time-out, result. */
public class RoundTest extends AppRun {

    /**
     * The index is the zero count minus 3: three zeros is index 0 and six zeros is index 3; any
     * other count is out of range.
     */
    private static final int[] ANSWERS = {R.id.tv_three_zero, R.id.tv_four_zero, R.id.tv_five_zero, R.id.tv_six_zero};

    /** The first launch, then "Play Now"; the question screen before its question arrives. */
    private static ActivityController<? extends Activity> play() throws Exception {
        MainActivity main = launch().get();
        waitUntil(() -> text(main, R.id.btn_startQuestion).equals("Play Now"));
        main.findViewById(R.id.btn_startQuestion).performClick();
        return follow(main);
    }

    private static Activity asked(Activity question) throws Exception {
        waitUntil(() -> !text(question, R.id.tv_domain).isEmpty());
        return question;
    }

    /** Taps the answer with the given number of zeros and opens the result, graded. */
    private static Activity answer(Activity question, int zeros) throws Exception {
        click(question, ANSWERS[zeros - 3]);
        Activity result = follow(question).get();
        // The "Next Question" label is taken as the sign that the grade has arrived.
        waitUntil(() -> text(result, R.id.btn_nextQuestion).equals("Next Question"));
        return result;
    }

    private static int right(Activity question) {
        // The server gives the zero count as a string; for example, "4" becomes 4, which answer()
        // maps to index 1.
        return Integer.parseInt(server.correctAnswer(text(question, R.id.tv_domain)));
    }

    @Test
    public void aQuestionShowsAndCountsDownUntilAnAnswerIsTapped() throws Exception {
        Activity question = asked(play().get());
        assertTrue(question instanceof QuestionActivity);
        assertFalse(text(question, R.id.tv_date).isEmpty());
        assertFalse(text(question, R.id.tv_soldCompany).isEmpty());
        ProgressBar bar = question.findViewById(R.id.progressBar);
        // Ten steps; after 3 seconds of looper time the test expects 7, so the bar counts down one
        // per second.
        assertEquals(10, bar.getMax());
        // idleFor advances the paused looper's clock, so the timer fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(7, bar.getProgress());

        String domain = text(question, R.id.tv_domain);
        click(question, R.id.tv_five_zero);
        Intent result = shadowOf(question).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        // The tapped zero count travels as a string extra, along with the domain, the question id
        // and time_out false.
        assertEquals("5", result.getStringExtra("response"));
        assertEquals(domain, result.getStringExtra("domain"));
        assertFalse(result.getStringExtra("questionID").isEmpty());
        assertFalse(result.getBooleanExtra("time_out", true));
    }

    @Test
    public void runningOutOfTimeSendsZeroAndShowsOutOfTime() throws Exception {
        Activity question = asked(play().get());
        ProgressBar bar = question.findViewById(R.id.progressBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, bar.getProgress());
        // At zero, the bar is expected to switch to the finished drawable.
        assertEquals(R.drawable.progressbar_drawable_finish, shadowOf(bar.getProgressDrawable()).getCreatedFromResId());

        // Two more seconds pass before the question screen finishes and opens the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(question.isFinishing());
        Activity result = follow(question).get();
        assertEquals("Out of Time", text(result, R.id.tv_gameResult));
        waitUntil(() -> text(result, R.id.btn_nextQuestion).equals("Next Question"));
        assertEquals("Out of Time", text(result, R.id.tv_gameResult));
        // A time-out costs 5 points and resets the streak, as a wrong answer does.
        assertEquals("-5", text(result, R.id.tv_user_score));
        assertEquals("0", text(result, R.id.tv_user_streak));
    }

    @Test
    public void resultsAreGradedAndLeadToTheNextQuestionDetailsOrMenu() throws Exception {
        Activity question = asked(play().get());
        Activity result = answer(question, right(question));
        // A right answer gives 10 points and starts a streak of 1.
        assertEquals("Correct! (10)", text(result, R.id.tv_gameResult));
        assertTrue(text(result, R.id.tv_sold_value).startsWith("Sold for $"));
        assertEquals("10", text(result, R.id.tv_user_score));
        assertEquals("#1", text(result, R.id.tv_user_rank));
        assertEquals("1", text(result, R.id.tv_user_streak));
        assertEquals("1", text(result, R.id.tv_user_longest));

        click(result, R.id.btn_nextQuestion);
        Activity second = asked(follow(result).get());
        assertTrue(second instanceof QuestionActivity);
        String domain = text(second, R.id.tv_domain);
        // Picks a wrong option: 6 if the right one is 3, otherwise 3. The score goes from 10 to 5,
        // and the longest streak stays 1.
        result = answer(second, right(second) == 3 ? 6 : 3);
        assertEquals("Incorrect! (-5)", text(result, R.id.tv_gameResult));
        assertEquals("5", text(result, R.id.tv_user_score));
        assertEquals("0", text(result, R.id.tv_user_streak));
        assertEquals("1", text(result, R.id.tv_user_longest));

        click(result, R.id.btn_viewDetails);
        // Details opens a web page named after the last domain answered.
        assertEquals("https://namebio.com/" + domain, shadowOf(result).getNextStartedActivity().getDataString());
        click(result, R.id.tv_mainMenu);
        Activity menu = follow(result).get();
        // The menu reloads and shows the same score, 5.
        waitUntil(() -> text(menu, R.id.tv_user_score).equals("5"));
    }

    @Test
    public void serverErrorsOnTheQuestionOrTheAnswerAreRetriedThenShown() throws Exception {
        server.fail("/game/question");
        server.fail("/game/answer");
        Activity question = play().get();
        waitUntil(() -> "Network error, please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // When the question request fails, the domain stays empty and a toast is shown.
        assertEquals("", text(question, R.id.tv_domain));

        ShadowToast.reset();
        // Builds the result screen directly, with the extras a question would send, to reach the
        // failing answer request.
        Intent answered = new Intent(question, ResultActivity.class).putExtra("questionID", "1")
                .putExtra("response", "3").putExtra("domain", "bluekettle.com");
        Activity result = Robolectric.buildActivity(ResultActivity.class, answered).setup().get();
        waitUntil(() -> "Network error, please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(text(result, R.id.btn_nextQuestion).equals("Next Question"));
    }

    @Test
    public void leavingMidRoundReturnsToTheMenuAndTapsBeforeTheServerAnswersDoNothing() throws Exception {
        ActivityController<? extends Activity> controller = play();
        Activity question = asked(controller.get());
        // Leaving the question screen mid-round finishes it and returns to the menu.
        controller.pause().resume();
        assertTrue(question.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(question).getNextStartedActivity().getComponent().getClassName());

        // With the server gone, no question or grade ever arrives.
        stopServer();
        // Built without an intent after the server stopped, so no question ever arrives.
        Activity waiting = Robolectric.buildActivity(QuestionActivity.class).setup().get();
        // Tapping an answer before a question arrives starts nothing.
        click(waiting, R.id.tv_three_zero);
        assertNull(shadowOf(waiting).getNextStartedActivity());

        Intent answered = new Intent(waiting, ResultActivity.class).putExtra("questionID", "1")
                .putExtra("response", "3").putExtra("domain", "bluekettle.com");
        Activity result = Robolectric.buildActivity(ResultActivity.class, answered).setup().get();
        click(result, R.id.btn_nextQuestion);
        click(result, R.id.btn_viewDetails);
        // Next and details do nothing before the grade arrives.
        assertNull(shadowOf(result).getNextStartedActivity());
        // Back still returns to the menu while the result is ungraded.
        result.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }
}
