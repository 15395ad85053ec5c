/*
 * Shows the outcome of one answered question. It sends the player's answer to the game server,
 * then fills in the verdict, the sale price and the player's score, rank and streaks from the
 * reply. onCreate reads the question id, the chosen answer, the domain and a time-out flag from
 * the launching intent. It reads the game type, time limit and login credentials from
 * MY_PREFERENCES, then calls getAnswer unless the device is offline. getAnswer enqueues the
 * request and retries on failure. answerReceived, set only after a successful reply, unlocks the
 * details and next-question buttons. Leaving through the menu label or back sets canceled and
 * cancels the pending call before returning to MainActivity.
 */
package mts.beecoded.domaingame.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import mts.beecoded.domaingame.R;
import mts.beecoded.domaingame.retrofit.API;
import mts.beecoded.domaingame.retrofit.Answer;
import mts.beecoded.domaingame.retrofit.BaseResponse;
import mts.beecoded.domaingame.utils.AutoResizeTextView;
import mts.beecoded.domaingame.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ResultActivity extends Activity {

    private TextView result;
    private TextView domain;
    private TextView soldPrice;
    private TextView mainMenu;
    private Button viewDetails;
    private Button nextQuestion;
    private AutoResizeTextView score;
    private AutoResizeTextView ranking;
    private AutoResizeTextView streak;
    private AutoResizeTextView longest;


    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private String MY_PREFS = "MY_PREFERENCES";

    /**
     * Filled once in onCreate and reused unchanged by every retry of getAnswer.
     */
    private String email, gameTypeID, passHash, questionID, userResponse, domainURL, limitSeconds;
    /**
     * timeOut comes from the intent. answerReceived gates the details and next-question buttons.
     * canceled stops further retries once the user leaves.
     */
    private boolean timeOut, answerReceived, canceled;

    /**
     * Reassigned on every getAnswer attempt, so cancel always targets the request currently in
     * flight.
     */
    private Call<BaseResponse<Answer>> getAnswerCall;

    /**
     * Counts failed attempts across the recursive getAnswer calls; it is only ever incremented
     * here.
     */
    private int retries = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_result);

        prefs = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        editor = prefs.edit();

        result = findViewById(R.id.tv_gameResult);
        domain = findViewById(R.id.tv_domain);
        soldPrice = findViewById(R.id.tv_sold_value);

        mainMenu = findViewById(R.id.tv_mainMenu);
        viewDetails = findViewById(R.id.btn_viewDetails);
        nextQuestion = findViewById(R.id.btn_nextQuestion);

        score = findViewById(R.id.tv_user_score);
        ranking = findViewById(R.id.tv_user_rank);
        streak = findViewById(R.id.tv_user_streak);
        longest = findViewById(R.id.tv_user_longest);

        questionID = getIntent().getStringExtra("questionID");
        // Both values are kept as strings, defaulting to "1" and "10", and are passed on unchanged
        // to the next QuestionActivity.
        gameTypeID = prefs.getString("game_type", "1");
        limitSeconds = prefs.getString("limit_seconds","10");
        userResponse = getIntent().getStringExtra("response");
        domainURL = getIntent().getStringExtra("domain");

        domain.setText(domainURL);

        // A timed-out answer shows its verdict at once. onResponse later skips the
        // correct/incorrect text, so "Out of Time" stays.
        timeOut = getIntent().getBooleanExtra("time_out", false);
        if (timeOut)
            result.setText("Out of Time");

        // When offline, credentials are never loaded and no answer request is made; the screen is
        // replaced by the no-connection screen.
        if(!Utils.isInternetConnected(this)){
            Intent intent = new Intent(this, NoInternetConnection.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }else {
            email = prefs.getString("email", "");
            passHash = prefs.getString("passHash", "");

            getAnswer();
        }


        viewDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps until the answer has arrived. After that it opens a browser page
                // whose address ends with the shown domain.
                if (answerReceived) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://namebio.com/" + domainURL));
                    startActivity(browserIntent);
                }
            }
        });


        nextQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next question reuses the same game type and time limit. Clearing the task
                // keeps question and result screens from piling up on the back stack.
                if (answerReceived){
                    Intent intent = new Intent(ResultActivity.this, QuestionActivity.class);
                    intent.putExtra("type_id", gameTypeID);
                    intent.putExtra("game_seconds",limitSeconds);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }

            }
        });

        mainMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canceled must be set before cancel(), because Retrofit reports a cancelled call
                // through onFailure. The flag keeps that callback from starting another attempt.
                canceled = true;
                getAnswerCall.cancel();
                Intent intent = new Intent(ResultActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same cancel-and-return sequence as the main-menu label, so the system back key cannot
        // leave a retry running.
        canceled = true;
        getAnswerCall.cancel();
        Intent intent = new Intent(ResultActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Builds a fresh Retrofit service on each call, including retries, and replaces getAnswerCall
     * with the new request.
     */
    private void getAnswer() {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Utils.baseURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        API service = retrofit.create(API.class);

        getAnswerCall = service.getAnswer(Utils.API_key, email, passHash,questionID,userResponse,gameTypeID);

        getAnswerCall.enqueue(new Callback<BaseResponse<Answer>>() {
            @Override
            public void onResponse(Call<BaseResponse<Answer>> call, Response<BaseResponse<Answer>> response) {
                // A null body, as on a non-2xx response, is wrapped in an HttpException and
                // handled by onFailure, so it is retried like a network error.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // Only a status of 1 with results fills the views; other replies show the server
                // message and leave the buttons locked.
                if (response.body().getStatus() == 1 && response.body().getResults() != null) {
                    Answer answer = response.body().getResults();

                    score.setText(answer.gamePoints);
                    // The rank gets a "#" prefix, so a ranking of "3" is shown as "#3".
                    ranking.setText("#"+answer.ranking);
                    streak.setText(answer.currentStreak);
                    longest.setText(answer.longestStreak);

                    soldPrice.setText("Sold for " + answer.salePrice);

                    if (!timeOut){
                        // Exact string comparison of the chosen answer with the server's correct
                        // answer. With points "10" this shows "Correct! (10)" or "Incorrect!
                        // (10)".
                        if (userResponse.compareTo(answer.correctAnswer)==0)
                            result.setText("Correct! (" + answer.points +")");
                        else
                            result.setText("Incorrect! (" + answer.points + ")");
                    }

                    // Set only after every view is filled, so the buttons unlock together with the
                    // finished result. The button is then restyled to show it is active.
                    answerReceived = true;
                    nextQuestion.setBackgroundResource(R.drawable.button_shape_blue);
                    nextQuestion.setText("Next Question");

                    Log.e("Result", "Status : " + response.body().getStatus() +
                            ", message: " + response.body().getStatus_message() +
                            ", user info : " + answer.correctAnswer + ", " + answer.salePrice +
                            ", " + answer.points + ", " +answer.currentStreak+ " , " + answer.longestStreak +" , "
                            + answer.gamePoints + " , " + answer.ranking);

                }else {
                    // The request succeeded but the server refused it. This is not retried; only
                    // the server's message is shown.
                    Log.e("Result", "Status : " + response.body().getStatus() +
                            ", message: " + response.body().getStatus_message());

                    Toast.makeText(ResultActivity.this, response.body().getStatus_message(),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<Answer>> call, Throwable t) {
                // retry up to five times unless the user has left the screen
                if (!canceled){
                    // Trace: failures with retries at 0, 1, 2, 3 and 4 each start a new attempt.
                    // That makes five retries and six requests in all, and the sixth failure, with
                    // retries at 5, shows the toast.
                    if (retries<5){
                        Crashlytics.logException(t);
                        retries++;
                        getAnswer();
                    }else {
                        // Once the retries are used up, the buttons stay locked, and the user can
                        // only leave through the menu label or back.
                        Toast.makeText(ResultActivity.this, "Network error, please try again.", Toast.LENGTH_SHORT).show();
                        Crashlytics.logException(t);
                    }
                }
            }
        });
    }

}
