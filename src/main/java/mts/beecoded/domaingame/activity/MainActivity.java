/*
 * Home screen that makes sure the device has a guest account, shows that account's stats and turns
 * on the play button once a game type is known. On each resume it checks connectivity, then either
 * registers a guest (first run) or loads stats for the stored credentials. A successful
 * registration chains into getUserStats, and every getUserStats response, good or bad, chains into
 * getGameTypes, which fills the game fields and unlocks play. The three requests share the retries
 * counter, which is reset to 0 before each stage, and the canceled flag set on back press stops
 * further retries. SharedPreferences carry credentials and the chosen game type between launches
 * and to QuestionActivity.
 */
package mts.beecoded.domaingame.activity;

import android.app.Activity;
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

import io.fabric.sdk.android.Fabric;

import java.util.List;

import mts.beecoded.domaingame.R;
import mts.beecoded.domaingame.retrofit.API;
import mts.beecoded.domaingame.retrofit.BaseResponse;
import mts.beecoded.domaingame.retrofit.GameTypesResponse;
import mts.beecoded.domaingame.retrofit.UserInfo;
import mts.beecoded.domaingame.retrofit.UserStats;
import mts.beecoded.domaingame.utils.AutoResizeTextView;
import mts.beecoded.domaingame.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends Activity {

    private AutoResizeTextView longest;
    private AutoResizeTextView streak;
    private AutoResizeTextView rank;
    private AutoResizeTextView score;
    private TextView conditionTerms;
    /**
     * Id, time limit and point values of the first game type returned by getGameTypes; they are
     * sent as extras when Play Now is tapped.
     */
    private String gameTypeID;
    private int timeLimitSeconds;
    private int pointsCorrect;
    private int pointsIncorrect;
    /**
     * Set only after a non-empty game type list arrives; until then taps on the play button do
     * nothing.
     */
    private boolean gameTypesReceived;

    /**
     * One preferences file, opened by QuestionActivity under the same name; the editor below is
     * reused for every write in this activity.
     */
    private String MY_PREFS = "MY_PREFERENCES";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Button nextQuestion;
    /**
     * Credentials for getUserStats, taken from prefs on resume or from a fresh registration.
     */
    private String passhash;
    private String username;
    /**
     * Set on back press so that the failure callbacks of cancelled calls do not start another
     * attempt.
     */
    private boolean canceled;
    private Button start;
    private TextView loginRegister;
    /**
     * Attempt counter shared by all three requests; each stage resets it to 0 before it starts, so
     * the limit of 5 applies per stage.
     */
    private int retries = 0;
    private boolean startedNewQuestion;
    /**
     * Kept so onBackPressed can cancel whatever request is still in flight.
     */
    private Call<BaseResponse<UserInfo>> registerCall;
    private Call<BaseResponse<UserStats>> getUserStatsCall;
    private Call<BaseResponse<List<GameTypesResponse>>> getGameTypesCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Crashlytics is set up before any request can log an exception through it.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        prefs = this.getSharedPreferences(MY_PREFS, MODE_PRIVATE);
        editor = prefs.edit();
        start = findViewById(R.id.btn_startQuestion);
        loginRegister = findViewById(R.id.tv_login_register);
        conditionTerms = findViewById(R.id.tv_condition_terms);
        score = findViewById(R.id.tv_user_score);
        rank = findViewById(R.id.tv_user_rank);
        streak = findViewById(R.id.tv_user_streak);
        longest = findViewById(R.id.tv_user_longest);
        nextQuestion = findViewById(R.id.btn_startQuestion);

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, QuestionActivity.class);
                startActivity(intent);
            }
        });

        loginRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-in state means the label reads Log Out: clear the flag and put the
                // guest credentials saved at first registration back as the active pair, so the
                // next getUserStats loads the guest account. Either way LoginActivity opens.
                if (prefs.contains("logged_in") && prefs.getBoolean("logged_in", false)) {
                    //Button should be in logout state
                    editor.putBoolean("logged_in", false);
                    String email = prefs.getString("first_email", "");
                    String passHash = prefs.getString("first_passHash", "");
                    editor.putString("email", email);
                    editor.putString("passHash", passHash);
                    // commit writes synchronously, so the restored values are in place before
                    // LoginActivity starts.
                    editor.commit();
                }
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);

            }
        });

        nextQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until getGameTypes has filled the game fields; the points go as strings
                // and the time limit as an int.
                if (gameTypesReceived) {
                    Intent intent = new Intent(MainActivity.this, QuestionActivity.class);
                    intent.putExtra("type_id", gameTypeID);
                    intent.putExtra("game_seconds", timeLimitSeconds);
                    intent.putExtra("pointsIncorrect", String.valueOf(pointsIncorrect));
                    intent.putExtra("pointsCorrect", String.valueOf(pointsCorrect));
                    startActivity(intent);
                }
            }
        });

        conditionTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://gameapp.example/app-privacy"));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        canceled = true;
        if (registerCall != null) registerCall.cancel();
        if (getUserStatsCall != null) getUserStatsCall.cancel();
        if (getGameTypesCall != null) getGameTypesCall.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a connection the activity hands over to NoInternetConnection and clears the
        // task, so back does not return here.
        if (!Utils.isInternetConnected(this)) {
            Intent intent = new Intent(this, NoInternetConnection.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            // The label is refreshed on every resume because LoginActivity may have changed
            // logged_in.
            if (prefs.getBoolean("logged_in", false))
                loginRegister.setText("Log Out");
            else
                loginRegister.setText(getResources().getString(R.string.login_register));

            // first_app_open is set true only after a successful registration, so until then every
            // resume tries to register a guest again.
            if (!prefs.getBoolean("first_app_open", false)) {
                retries = 0;
                registerUserFirstTime();
            } else {
                username = prefs.getString("email", "");
                passhash = prefs.getString("passHash", "");
                retries = 0;
                getUserStats();
            }
        }
    }

    /**
     * Loads score, rank and streaks for username and passhash and shows them. An empty body or a
     * non-1 status only logs, and then the flow still moves on to getGameTypes with retries reset.
     * Only transport failures retry this request, up to 5 more attempts unless canceled, and after
     * that a toast is shown.
     */
    private void getUserStats() {
        // A new lenient Gson and Retrofit client is built on each call; lenient parsing accepts
        // slightly malformed JSON.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Utils.baseURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        API service = retrofit.create(API.class);

        getUserStatsCall = service.getUserStats(Utils.API_key, username, passhash);

        getUserStatsCall.enqueue(new Callback<BaseResponse<UserStats>>() {
            @Override
            public void onResponse(Call<BaseResponse<UserStats>> call, Response<BaseResponse<UserStats>> response) {
                if (response.body() == null) {
                    Log.e("MainActivity", "Error " + response.code());
                } else if (response.body().getStatus() == 1 && response.body().getResults() != null) {
                    UserStats userStats = response.body().getResults();
                    score.setText(userStats.gamePoints);
                    // The rank is shown with a leading #, so a ranking of 12 becomes #12.
                    rank.setText("#" + userStats.ranking);
                    streak.setText(userStats.currentStreak);
                    longest.setText(userStats.longestStreak);

                    Log.e("MainActivity", "Status : " + response.body().getStatus() + ", message: " + response.body().getStatus_message() + ", user info : " + userStats.longestStreak + ", " +
                            userStats.currentStreak + ", " + userStats.gamePoints + ", " + userStats.ranking);
                } else {
                    Log.e("MainActivity", "Status : " + response.body().getStatus() + ", message: " + response.body().getStatus_message());
                }
                // Reset before the next stage so getGameTypes gets its own 5 attempts.
                retries = 0;
                getGameTypes();
            }

            @Override
            public void onFailure(Call<BaseResponse<UserStats>> call, Throwable t) {

                Crashlytics.logException(t);
                Log.e("MainActivity", "Error " + t.getMessage());
                if (!canceled) {
                    if (retries < 5) {
                        retries++;
                        getUserStats();
                    } else {
                        Toast.makeText(MainActivity.this, "Network error, please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Creates a guest account with random credentials: the generated identifier is both sent as
     * the identifier and used as the local part of the email, and a 9-character random password is
     * passed twice. On status 1 the returned credentials are stored as the active pair (email,
     * passHash) and as the guest pair (first_email, first_passHash) that logout restores, and
     * getUserStats starts.
     */
    private void registerUserFirstTime() {
        String name = "Guest";
        String identifier = Utils.generateRandomUDID();
        String email = identifier + "@gameapp.example";
        String password = Utils.generateRandomString(9);
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Utils.baseURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        API service = retrofit.create(API.class);

        registerCall = service.registration(Utils.API_key, name, email, password, password, identifier);


        registerCall.enqueue(new Callback<BaseResponse<UserInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<UserInfo>> call, Response<BaseResponse<UserInfo>> response) {
                if (response.body() == null) {
                    // An empty body is turned into an HttpException and sent through onFailure, so
                    // it shares the retry path.
                    onFailure(call, new HttpException(response));
                    return;
                }
                if (response.body().getStatus() == 1 && response.body().getResults() != null) {
                    UserInfo user = response.body().getResults();
                    editor.putString("id", user.id);
                    editor.putString("email", user.email);
                    editor.putString("passHash", user.passHash);
                    editor.putString("first_email", user.email);
                    editor.putString("first_passHash", user.passHash);
                    editor.putString("name", user.name);
                    editor.putString("joinDate", user.joinDate);
                    editor.putString("gamePoints", user.gamePoints);
                    editor.putString("gameStreak", user.gameStreak);
                    // Marks registration as done, so later resumes go straight to getUserStats.
                    editor.putBoolean("first_app_open", true);
                    editor.putString("identifier", identifier);
                    // The guest account counts as logged out, so the button keeps offering login.
                    editor.putBoolean("logged_in", false);
                    editor.commit();
                    username = user.email;
                    passhash = user.passHash;
                    retries = 0;
                    getUserStats();
                    Log.e("MainActivity", "Status : " + response.body().getStatus() + ", message: " + response.body().getStatus_message() + ", user info : " + user.id + ", " +
                            user.email + ", " + user.name + ", " + user.joinDate + ", " + user.gamePoints + ", " + user.gameStreak);
                } else {
                    Log.e("MainActivity", "Status : " + response.body().getStatus() + ", message: " + response.body().getStatus_message());
                    // Here the counter is raised before the check: starting from 0, a rejected
                    // status leads to at most 4 new registrations (retries 1 to 4) before the
                    // toast, each with new random credentials.
                    retries++;
                    if (retries < 5)
                        registerUserFirstTime();
                    else {
                        Toast.makeText(MainActivity.this, "Network error, please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<UserInfo>> call, Throwable t) {
                Log.e("MainActivity", "Error " + t.getMessage());
                Crashlytics.logException(t);
                if (!canceled) {
                    // Transport failures check first and raise after: starting from 0 this allows
                    // 5 more attempts unless the user pressed back.
                    if (retries < 5) {
                        retries++;
                        registerUserFirstTime();
                    } else {
                        Toast.makeText(MainActivity.this, "Network error, please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Fetches the list of game types and uses only the first entry; an empty body goes through
     * onFailure, and a non-1 status is only logged.
     */
    private void getGameTypes() {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Utils.baseURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        API service = retrofit.create(API.class);

        getGameTypesCall = service.getGameTypes(Utils.API_key);

        getGameTypesCall.enqueue(new Callback<BaseResponse<List<GameTypesResponse>>>() {
            @Override
            public void onResponse(Call<BaseResponse<List<GameTypesResponse>>> call, Response<BaseResponse<List<GameTypesResponse>>> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                if (response.body().getStatus() == 1 && response.body().getResults() != null) {
                    List<GameTypesResponse> gameTypes = response.body().getResults();
                    // An empty list leaves the button inactive and is not retried.
                    if (gameTypes != null && gameTypes.size() >= 1) {
                        GameTypesResponse gameType = gameTypes.get(0);
                        // The values arrive as strings and are parsed with Integer.valueOf; a
                        // non-numeric value throws NumberFormatException here.
                        timeLimitSeconds = Integer.valueOf(gameType.timeLimitSeconds);
                        pointsIncorrect = Integer.valueOf(gameType.pointsIncorrect);
                        pointsCorrect = Integer.valueOf(gameType.pointsCorrect);
                        gameTypeID = gameType.id;
                        // QuestionActivity reads limit_seconds from these prefs to size its
                        // countdown.
                        editor.putString("game_type", gameType.id);
                        editor.putString("limit_seconds", gameType.timeLimitSeconds);
                        editor.commit();
                        // The active look of the button goes together with the flag below that
                        // unlocks the click handler.
                        nextQuestion.setBackgroundResource(R.drawable.button_shape_blue);
                        nextQuestion.setText("Play Now");
                        gameTypesReceived = true;
                    }
                    Log.e("MainActivity", "Status : " + response.body().getStatus() + ", message: " + response.body().getStatus_message());
                } else {
                    Log.e("MainActivity", "Status : " + response.body().getStatus() + ", message: " + response.body().getStatus_message());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<List<GameTypesResponse>>> call, Throwable t) {
                Crashlytics.logException(t);
                Log.e("MainActivity", "Error " + t.getMessage());
                if (!canceled) {
                    // Same rule as the other stages: up to 5 more attempts, then a toast.
                    if (retries < 5) {
                        retries++;
                        getGameTypes();
                    } else {
                        Toast.makeText(MainActivity.this, "Network error, please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
