/*
 * Collects a new player's name, email and password on a full-screen form, checks them locally and
 * sends them to the game server to create an account. A tap on the register label runs
 * tryRegister, which sends the user to the no-connection screen when offline and otherwise rejects
 * blank or mismatched fields before calling register. register sends the fields and a stored
 * identifier through a Retrofit service. On a status of 1 it copies the returned user's details
 * into the MY_PREFERENCES store and opens MainActivity; any other reply or failure is shown as a
 * toast. Taps on the background, the content area and the header only dismiss the soft keyboard.
 */
package mts.beecoded.domaingame.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import mts.beecoded.domaingame.R;
import mts.beecoded.domaingame.retrofit.API;
import mts.beecoded.domaingame.retrofit.BaseResponse;
import mts.beecoded.domaingame.retrofit.UserInfo;
import mts.beecoded.domaingame.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RegisterActivity extends Activity {

    private EditText fullName;
    private EditText emailET;
    private EditText passwordET;
    private EditText repeatpassET;

    private TextView infoLabel;

    private Button cancel;
    private TextView register;

    private LinearLayout parent, content;
    private ImageView header;

    /**
     * Same preference file that ResultActivity reads email and passHash from, so the login data
     * saved here is what later game requests send.
     */
    private SharedPreferences prefs;
    /**
     * Created once in onCreate and reused by the asynchronous response callback in register.
     */
    private SharedPreferences.Editor editor;
    private String MY_PREFS = "MY_PREFERENCES";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this runs first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_register);

        prefs = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        editor = prefs.edit();

        infoLabel = findViewById(R.id.tv_newuserInfo);

        fullName = findViewById(R.id.et_fullName);
        emailET = findViewById(R.id.et_newEmail);
        passwordET = findViewById(R.id.et_newPassword);
        repeatpassET = findViewById(R.id.et_repeatPassword);

        cancel = findViewById(R.id.btn_cancel);
        register = findViewById(R.id.tv_register);

        parent = findViewById(R.id.ll_parentLayout);
        content = findViewById(R.id.ll_content);
        header = findViewById(R.id.iv_header);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing cancel through onBackPressed makes it behave exactly like the system
                // back key.
                onBackPressed();
            }
        });

        // The background, content and header listeners all dismiss the keyboard, so tapping
        // outside a field closes it.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryRegister();
            }
        });


    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when no view has focus, so both checks are needed before
        // asking for a window token.
        if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            // HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void tryRegister() {

        // When offline, this screen clears the task and finishes itself, so no registration
        // request is sent.
        if(!Utils.isInternetConnected(this)){
            Intent intent = new Intent(this, NoInternetConnection.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }else {
            String name = fullName.getText().toString();
            String email = emailET.getText().toString();
            String password = passwordET.getText().toString();
            String repeatPass = repeatpassET.getText().toString();

            // isEmpty does not trim, so a field holding only spaces counts as filled.
            if (name.isEmpty() || email.isEmpty() || password.isEmpty() || repeatPass.isEmpty()){
                infoLabel.setText("All fields are required.");
            }else if (password.compareTo(repeatPass) != 0){
                infoLabel.setText("Passwords must match.");
                passwordET.setText("");
                repeatpassET.setText("");
            }else
                register(name, email, password);
        }

    }

    /**
     * Runs only after tryRegister has accepted the fields. The network result arrives later on the
     * callback, not as a return value.
     */
    private void register(String username, String email, final String password) {
        String identifier = prefs.getString("identifier", "");

        // Lenient Gson accepts slightly malformed JSON from the server instead of failing the
        // parse.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Utils.baseURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        API service = retrofit.create(API.class);

        // The password goes in both password arguments, because tryRegister already checked that
        // both fields are equal.
        Call<BaseResponse<UserInfo>> registerCall = service.registration(Utils.API_key, username, email, password, password, identifier);

        registerCall.enqueue(new Callback<BaseResponse<UserInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<UserInfo>> call, Response<BaseResponse<UserInfo>> response) {
                // Retrofit gives a null body for non-2xx or empty responses. Wrapping the response
                // in an HttpException sends these cases through the same failure path as network
                // errors.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // Success requires both a status of 1 and a non-null results object; anything else
                // is treated as a server-side rejection.
                if (response.body().getStatus() == 1 && response.body().getResults() != null) {
                    UserInfo user = response.body().getResults();

                    editor.putString("id", user.id);
                    editor.putString("email", user.email);
                    editor.putString("passHash", user.passHash);
                    editor.putString("name", user.name);
                    editor.putString("joinDate", user.joinDate);
                    editor.putString("gamePoints", user.gamePoints);
                    editor.putString("gameStreak", user.gameStreak);

                    // These flags record that a user is signed in, alongside the account fields
                    // stored above.
                    editor.putBoolean("first_app_open",true);
                    editor.putBoolean("logged_in",true);

                    // commit writes synchronously, so the stored values are on disk before
                    // MainActivity starts and reads them.
                    editor.commit();

                    Log.e("register", "Status : " + response.body().getStatus() +
                                ", message: " + response.body().getStatus_message() +
                                ", user info : " + user.id + ", " + user.email +
                                ", " + user.name +
                                ", " + user.joinDate + ", " + user.gamePoints +
                                ", " + user.gameStreak);


                    Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                }else {
                    // The server's own status message is shown to the user, so a rejection
                    // explains itself.
                    Log.e("register", "Status : " + response.body().getStatus() +
                            ", message: " + response.body().getStatus_message());

                    Toast.makeText(RegisterActivity.this, response.body().getStatus_message(),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<UserInfo>> call, Throwable t) {
                // Every failure, including the null-body case forwarded above, shows the same
                // generic toast and is reported to Crashlytics.
                Toast.makeText(RegisterActivity.this, "Something went wrong. Please try again!", Toast.LENGTH_SHORT).show();

                Crashlytics.logException(t);
                Log.e("register", "Error " + t.getMessage());
            }
        });
    }

}
