/*
 * Shows one question and lets the player pick one of four answers (3, 4, 5 or 6) before a
 * countdown runs out, then hands the outcome to ResultActivity. onCreate sizes the countdown from
 * the stored limit_seconds, builds the timer and requests the question. The timer starts only when
 * the question arrives, and answers are ignored until then. An answer and a timeout both end in
 * ResultActivity with questionID, domain, time_out and the response, which is "0" for a timeout.
 * Leaving the screen before answering stops the countdown and, on return, sends the player back to
 * MainActivity.
 */
package mts.beecoded.domaingame.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import mts.beecoded.domaingame.R;
import mts.beecoded.domaingame.retrofit.API;
import mts.beecoded.domaingame.retrofit.BaseResponse;
import mts.beecoded.domaingame.retrofit.Question;
import mts.beecoded.domaingame.utils.AutoResizeTextView;
import mts.beecoded.domaingame.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class QuestionActivity extends Activity {
    private AutoResizeTextView domainName;
    private TextView date;
    private AutoResizeTextView venue;
    private ProgressBar countdownPB;
    /**
     * Countdown counter in ticks; onCreate sets it to the limit + 2, and the two extra ticks are
     * the grey-out step and the hand-off step.
     */
    private int progress = 12;
    private TextView threeO;
    private TextView fourO;
    private TextView fiveO;
    private TextView sixO;
    /**
     * Stays -1 until an answer is tapped; onPause uses it to tell an answered question from one
     * left mid-countdown.
     */
    private int answerClicked = -1;
    private String passHash;
    private String domain;
    private String email;
    private int retries = 0;
    private boolean canceled;
    /**
     * Becomes true on the tick that empties the bar, and is passed on as time_out both on the
     * automatic hand-off and when an answer is tapped in that last second.
     */
    private boolean timeout;
    private CountDownTimer timer;
    private Call<BaseResponse<Question>> getQuestionCall;
    private String MY_PREFS = "MY_PREFERENCES";
    private SharedPreferences prefs;
    /**
     * Gate for answerTapped, set once the question is shown and the timer has started.
     */
    private boolean questionReceived;
    private String questionID;
    /**
     * Set when the screen is left mid-question; onResume then abandons the question.
     */
    private boolean minimized;
    private String limitSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_question);
        prefs = this.getSharedPreferences(MY_PREFS, MODE_PRIVATE);
        // The default of 10 applies when MainActivity has not yet stored a game type.
        limitSeconds = prefs.getString("limit_seconds", "10");
        progress = Integer.valueOf(limitSeconds) + 2;

        domainName = findViewById(R.id.tv_domain);
        date = findViewById(R.id.tv_date);
        venue = findViewById(R.id.tv_soldCompany);
        countdownPB = findViewById(R.id.progressBar);
        threeO = findViewById(R.id.tv_three_zero);
        fourO = findViewById(R.id.tv_four_zero);
        fiveO = findViewById(R.id.tv_five_zero);
        sixO = findViewById(R.id.tv_six_zero);

        // The bar holds one unit per second of the limit.
        countdownPB.setMax(Integer.valueOf(limitSeconds));
        countdownPB.setProgress(Integer.valueOf(limitSeconds));

        // Example with a limit of 10: progress is 12 and totalTime is 12240 ms, at 1000 ms per
        // tick. The extra 20 ms per step leaves slack so the tick that brings progress to 0 comes
        // before the timer ends on its own, since onFinish is empty and the hand-off depends on
        // that tick.
        int totalTime = progress * 1020;


        timer = new CountDownTimer(totalTime, 1000) {
            public void onTick(long millisUntilFinished) {
                // Trace for a limit of 10: the first tick gives progress 11 and a full bar of 10,
                // and each later tick lowers the bar by one. At 2 the bar switches to the finish
                // drawable at 1, at 1 it empties and the answers grey out, and at 0 the result
                // screen opens.
                progress--;
                switch (progress) {
                    case 0:
                        timer.cancel();
                        Intent intent = new Intent(QuestionActivity.this, ResultActivity.class);
                        intent.putExtra("time_out", timeout);
                        intent.putExtra("questionID", questionID);
                        intent.putExtra("response", "0");
                        intent.putExtra("domain", domain);
                        startActivity(intent);
                        finish();
                        break;
                    case 1:
                        countdownPB.setProgress(0);
                        timeout = true;
                        setButtonsInactive();
                        break;
                    case 2:
                        countdownPB.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_drawable_finish));
                        countdownPB.setProgress(1);
                        break;
                    default: countdownPB.setProgress(progress - 1);
                        break;
                }
            }
            public void onFinish() {
            }
        };

        // Without a connection the question is never requested and the task is cleared to
        // NoInternetConnection.
        if (!Utils.isInternetConnected(this)) {
            Intent intent = new Intent(this, NoInternetConnection.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            email = prefs.getString("email", "");
            passHash = prefs.getString("passHash", "");
            getQuestion();
        }

        threeO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerTapped(3);
            }
        });

        fourO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerTapped(4);
            }
        });

        fiveO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerTapped(5);
            }
        });

        sixO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerTapped(6);
            }
        });
    }

    private void setButtonsInactive() {
        threeO.setBackgroundResource(R.drawable.button_shape_grey);
        fourO.setBackgroundResource(R.drawable.button_shape_grey);
        fiveO.setBackgroundResource(R.drawable.button_shape_grey);
        sixO.setBackgroundResource(R.drawable.button_shape_grey);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        canceled = true;
        getQuestionCall.cancel();
        timer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Question", "On pause!");
        canceled = true;
        getQuestionCall.cancel();
        // Only an unanswered question still inside its time counts as minimized; after an answer
        // the timer has already been cancelled in answerTapped.
        if (!timeout && answerClicked == -1) {
            timer.cancel();
            minimized = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A question that was left is not resumed; MainActivity starts fresh with the task
        // cleared.
        if (minimized) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The tapped number is sent as the response string, so tapping the second option sends "4".
     * Clearing the task keeps back from returning to the question.
     */
    public void answerTapped(int number) {
        if (questionReceived) {
            answerClicked = number;
            timer.cancel();
            Intent intent = new Intent(QuestionActivity.this, ResultActivity.class);
            intent.putExtra("questionID", questionID);
            intent.putExtra("time_out", timeout);
            intent.putExtra("domain", domain);
            intent.putExtra("response", String.valueOf(answerClicked));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void getQuestion() {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Utils.baseURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        API service = retrofit.create(API.class);

        getQuestionCall = service.getQuestion(Utils.API_key, email, passHash);

        getQuestionCall.enqueue(new Callback<BaseResponse<Question>>() {
            @Override
            public void onResponse(Call<BaseResponse<Question>> call, Response<BaseResponse<Question>> response) {
                // A response that arrives after back or pause is dropped, so the timer does not
                // start on a screen that is being left.
                if (canceled)
                    return;
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                if (response.body().getStatus() == 1 && response.body().getResults() != null) {
                    Question question = response.body().getResults();
                    domain = question.domain;
                    domainName.setText(domain);
                    date.setText(question.closed);
                    venue.setText(question.venue);
                    questionID = question.questionId;
                    // The countdown starts only here, so loading time does not count against the
                    // player.
                    timer.start();
                    questionReceived = true;
                    Log.e("Question", "Status : " + response.body().getStatus() + ", message: " + response.body().getStatus_message() + ", user info : " + question.domain + ", " +
                            question.venue + ", " + question.questionId + ", " + question.closed);
                } else {
                    // A rejected status shows the server message and is not retried, and the timer
                    // never starts.
                    Log.e("Question", "Status : " + response.body().getStatus() + ", message: " + response.body().getStatus_message());
                    Toast.makeText(QuestionActivity.this, response.body().getStatus_message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<Question>> call, Throwable t) {
                if (canceled)
                    return;
                Crashlytics.logException(t);
                // Up to 5 more attempts for transport failures and empty bodies, then a toast.
                if (retries < 5) {
                    retries++;
                    getQuestion();
                } else {
                    Toast.makeText(QuestionActivity.this, "Network error, please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}
