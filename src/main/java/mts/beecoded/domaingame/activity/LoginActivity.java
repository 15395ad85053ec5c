/*
 * Shows the sign-in screen. tryLogin checks connectivity and that both fields are filled, then
 * loginUser sends the email and password. On a status 1 reply carrying a user, it saves that user
 * under the shared-preference keys with logged_in true and opens MainActivity. Taps on the
 * background layouts and the header image dismiss the keyboard. Other controls lead to
 * MainActivity, RegisterActivity or ForgotActivity; of these, only the main-menu path also
 * finishes this screen.
 */
package mts.beecoded.domaingame.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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

public class LoginActivity extends Activity{

    private TextView infoLabel;
    private Button register;
    private EditText emailET;
    private EditText passwordET;
    private TextView login;
    private TextView mainMenu;
    private Button forgot;
    private ProgressDialog loader;

    private LinearLayout parent;
    private LinearLayout content;
    private ImageView header;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Same preferences file name as ForgotActivity, so both screens write one shared store.
     */
    private String MY_PREFS = "MY_PREFERENCES";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_login);

        prefs = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        // Single editor, reused by the login callback for the lifetime of the activity.
        editor = prefs.edit();

        infoLabel = findViewById(R.id.tv_infoLabel);
        register = findViewById(R.id.btn_register);
        emailET = findViewById(R.id.et_email);
        passwordET = findViewById(R.id.et_password);
        mainMenu = findViewById(R.id.tv_mainMenu);
        login = findViewById(R.id.tv_login);
        forgot = findViewById(R.id.btn_forgot);
        parent = findViewById(R.id.ll_parentLayout);
        content = findViewById(R.id.ll_content);
        header = findViewById(R.id.iv_header);

        // The parent, content and header views each hide the keyboard on tap, so touching anywhere
        // outside the fields closes it.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               hideKeyboard();

            }
        });
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();

            }
        });
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();

            }
        });
        // Leaves for MainActivity without signing in and finishes this screen, so back will not
        // return here.
        mainMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(i);
                finish();
            }
        });
        // Register and forgot screens are started on top without finishing this one, so back
        // returns to the sign-in form.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(i);
            }
        });
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryLogin();
            }
        });
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryForgot();
            }
        });
    }


    /**
     * Hides the soft keyboard only when a focused view with a window token exists; otherwise it is
     * a no-op.
     */
    private void hideKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() !=null){
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * The connection check comes before field validation, so an offline user with empty fields
     * goes to NoInternetConnection rather than seeing the "All fields required." message.
     */
    public void tryLogin(){
        if (Utils.isInternetConnected(this)) {
            String email = emailET.getText().toString();
            String password = passwordET.getText().toString();

            if(!email.isEmpty() && !password.isEmpty()){
                loginUser(email, password);
            }
            else{
                infoLabel.setText("All fields required.");
            }
        }
        else{
            Intent i = new Intent(this, NoInternetConnection.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(i);
            finish();
        }
    }

    public void tryForgot(){
        Intent i = new Intent(this, ForgotActivity.class);
        startActivity(i);
    }

    /**
     * Opens a blocking progress dialog that the matching callback dismisses, then sends the
     * credentials asynchronously on a freshly built client.
     */
    private void loginUser(String email, String password){
        loader = ProgressDialog.show(this, "", "Loading...");

        Gson gson = new GsonBuilder().setLenient().create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Utils.baseURL)
                .addConverterFactory(GsonConverterFactory.create(gson)).build();

        API service = retrofit.create(API.class);
        Call<BaseResponse<UserInfo>> loginCall = service.authentication(Utils.API_key, email, password);
        loginCall.enqueue(new Callback<BaseResponse<UserInfo>>() {
            @Override
            public void onResponse(Call<BaseResponse<UserInfo>> call, Response<BaseResponse<UserInfo>> response) {
                // A null body, which Retrofit returns for non-2xx replies, is handed to onFailure
                // so one path shows the error and closes the dialog. The return stops the code
                // below from reading it.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }

                loader.dismiss();

                // Success needs status 1 and a non-null user. The stored keys match those
                // ForgotActivity writes after a reset.
                if(response.body().getStatus() == 1 && response.body().getResults() != null){
                    UserInfo user = response.body().getResults();

                    editor.putString("id", user.id);
                    editor.putString("email", user.email);
                    editor.putString("passHash", user.passHash);
                    editor.putString("name", user.name);
                    editor.putString("joinDate", user.joinDate);
                    editor.putString("gamePoints", user.gamePoints);
                    editor.putString("gameStreak", user.gameStreak);
                    editor.putBoolean("logged_in", true);

                    // Synchronous commit, so the login state is saved before MainActivity is
                    // launched.
                    editor.commit();

                    Log.e("register", "Status : "+ response.body().getStatus() + ", message: "+ response.body().getStatus_message()
                            + ", user info : "+ user.id + ", " + user.email + ", " + user.name + ", " + user.joinDate+ ", " + user.gamePoints + ", " + user.gameStreak);

                    Intent i = new Intent(LoginActivity.this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(i);
                }
                else{
                    // On rejection the server's message is shown and only the password is cleared,
                    // keeping the email for another attempt.
                    Log.e("register", "Status : "+ response.body().getStatus() + ", message: "+ response.body().getStatus_message() );
                    Toast.makeText(LoginActivity.this, response.body().getStatus_message(), Toast.LENGTH_SHORT).show();
                    passwordET.setText("");
                }

            }

            @Override
            public void onFailure(Call<BaseResponse<UserInfo>> call, Throwable t) {
                Toast.makeText(LoginActivity.this, "Something went wrong. Please try again!", Toast.LENGTH_SHORT).show();
                Crashlytics.logException(t);
                Log.e("register", "Error "+ t.getMessage());
                loader.dismiss();
            }
        });
    }
}
