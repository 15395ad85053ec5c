/*
 * Runs a two-step password recovery screen. The user enters an email, and sendCode asks the server
 * for a reset code. When the server answers with status 1, the code and new-password fields are
 * enabled and codeReceived is set. tryResetPassword proceeds only when that flag is true, so a
 * reset request can follow only a successful code request in the same activity instance.
 * resetPassword checks the fields locally and sends the reset; on success it stores the returned
 * user in shared preferences as logged in and opens MainActivity. With no connection, both entry
 * points switch to NoInternetConnection.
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

public class ForgotActivity extends Activity{

    private EditText emailET;
    private EditText passwordCode;
    private EditText newPassword;
    private EditText confirmPassword;
    private TextView  requestInfo;
    private TextView resetInfo;
    private Button cancel;
    private TextView sendCode;
    private TextView resetPassword;
    private ProgressDialog loader;

    /**
     * Set only in sendCode's success callback. It gates tryResetPassword and stops sendCode from
     * sending another request once true. A recreated activity instance starts with it false again,
     * back at the email step.
     */
    private boolean codeReceived = false;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Same file name LoginActivity uses, and both screens write the same keys, so a successful
     * reset leaves the same stored login state as a normal sign-in.
     */
    private String MY_PREFS = "MY_PREFERENCES";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature and fullscreen flags are applied before setContentView, since
        // requestWindowFeature cannot be called once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_forgot);

        prefs = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        // One editor is created here and reused by the reset callback for the whole life of the
        // activity.
        editor = prefs.edit();

        requestInfo = findViewById(R.id.tv_reqeustInfo);
        sendCode = findViewById(R.id.tv_sendCode);
        resetInfo = findViewById(R.id.tv_resetInfo);
        resetPassword = findViewById(R.id.tv_resetPassword);

        emailET = findViewById(R.id.et_emailForgot);
        passwordCode = findViewById(R.id.et_resetCode);
        newPassword = findViewById(R.id.et_newPasswordFg);
        confirmPassword = findViewById(R.id.et_repeatPasswordFg);

        cancel = findViewById(R.id.btn_cancelForgot);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        sendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCode();
            }
        });
        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryResetPassword();
            }
        });
    }
    /**
     * Does nothing until a code request has succeeded. When offline it opens NoInternetConnection
     * and finishes this screen instead of showing an inline message.
     */
    public void tryResetPassword(){
        if(codeReceived){
            if (Utils.isInternetConnected(this)) {
                resetPassword();
            } else {

                Intent i = new Intent(this, NoInternetConnection.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(i);
                finish();
            }
        }
    }

    /**
     * Hides the soft keyboard for whichever view currently has focus. The focus and window-token
     * check avoids calling the input manager when no focused, attached view exists.
     */
    public void hideKeyboard(View view){
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() !=null){
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Checks connectivity first, then requires a non-empty email. A request is sent only while
     * codeReceived is false, so after a successful code request further taps do nothing.
     */
    public void sendCode() {

        if (!Utils.isInternetConnected(this)) {

            Intent i = new Intent(this, NoInternetConnection.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(i);
            finish();

        } else {

            String email = emailET.getText().toString();
            if(email.isEmpty()){
                requestInfo.setText("Email is required.");
            }
            else{
                if(!codeReceived) {
                    // Blocking progress dialog that stays up until one of the two callbacks
                    // dismisses it.
                    loader = ProgressDialog.show(this, "", "Loading...");

                    // Lenient Gson lets the converter accept loosely formed JSON. A fresh Retrofit
                    // client and service are built on every request.
                    Gson gson = new GsonBuilder().setLenient().create();
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(Utils.baseURL)
                            .addConverterFactory(GsonConverterFactory.create(gson)).build();

                    API service = retrofit.create(API.class);
                    Call<BaseResponse<String>> getCodeCall = service.passwordGetCode(Utils.API_key, email);
                    getCodeCall.enqueue(new Callback<BaseResponse<String>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<String>> call, Response<BaseResponse<String>> response) {
                            // Retrofit leaves the body null for non-2xx responses. Such replies
                            // are routed to onFailure, so the toast, crash log and dialog
                            // dismissal happen in one place. The return keeps the code below from
                            // reading the null body.
                            if (response.body() == null) {
                                onFailure(call, new HttpException(response));
                                return;
                            }

                            loader.dismiss();
                            // The server's message is shown whatever the status, so a rejected
                            // email also gets feedback here.
                            requestInfo.setText(response.body().getStatus_message());

                            // Status 1 means a code was sent. The reset fields open and the email
                            // field locks, so resetPassword later sends the same address the code
                            // was requested for. The button backgrounds swap to mark which step is
                            // active.
                            if (response.body().getStatus() == 1) {
                                passwordCode.setEnabled(true);
                                newPassword.setEnabled(true);
                                confirmPassword.setEnabled(true);

                                codeReceived = true;
                                emailET.setEnabled(false);

                                sendCode.setBackgroundResource(R.drawable.button_shape_grey);
                                resetPassword.setBackgroundResource(R.drawable.button_shape_blue);

                            }

                        }

                        @Override
                        public void onFailure(Call<BaseResponse<String>> call, Throwable t) {
                            Toast.makeText(ForgotActivity.this, "Something went wrong. Please try again!", Toast.LENGTH_SHORT).show();
                            Crashlytics.logException(t);
                            loader.dismiss();

                        }
                    });
                }
            }
        }
    }

    /**
     * Validates in order: every field is non-empty, the new password has at least 8 characters,
     * and both entries are equal. The first failing check writes its message to resetInfo and
     * stops. For example, "abc12345" twice passes, while "abc1234" stops at the length check even
     * though the confirmation matches.
     */
    public void resetPassword(){
        String email = emailET.getText().toString();
        String resetCode = passwordCode.getText().toString();
        String newPass = newPassword.getText().toString();
        String confirmedPass = confirmPassword.getText().toString();

        if(resetCode.isEmpty() || newPass.isEmpty() || confirmedPass.isEmpty()){
            resetInfo.setText("All fields are required.");
        }
        else{
            if(newPass.length() < 8){
                resetInfo.setText("Password is too short (8+).");
            }
            else{
                // compareTo returns 0 only for identical strings, so this is a case-sensitive
                // equality test.
                if(newPass.compareTo(confirmedPass) != 0){
                    resetInfo.setText("Passwords must match.");
                }
                else{

                    loader = ProgressDialog.show(this, "", "Loading...");

                    Gson gson = new GsonBuilder().setLenient().create();
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(Utils.baseURL)
                            .addConverterFactory(GsonConverterFactory.create(gson)).build();

                    API service = retrofit.create(API.class);
                    // The email comes from the field locked after the code request. Both password
                    // entries are sent together with the code.
                    Call<BaseResponse<UserInfo>> resetCall = service.passwordReset(Utils.API_key, email, resetCode, newPass, confirmedPass);
                    resetCall.enqueue(new Callback<BaseResponse<UserInfo>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<UserInfo>> call, Response<BaseResponse<UserInfo>> response) {
                            if (response.body() == null) {
                                onFailure(call, new HttpException(response));
                                return;
                            }

                            loader.dismiss();

                            // Success needs both status 1 and a user payload. The keys and the
                            // logged_in flag match those LoginActivity writes, so a completed
                            // reset also signs the user in.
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

                                // commit() writes synchronously, so the values are stored before
                                // MainActivity is started.
                                editor.commit();

                                Log.e("register", "Status : "+ response.body().getStatus() + ", message: "+ response.body().getStatus_message()
                                        + ", user info : "+ user.id + ", " + user.email + ", " + user.name + ", " + user.joinDate+ ", " + user.gamePoints + ", " + user.gameStreak);

                                Intent i = new Intent(ForgotActivity.this, MainActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(i);
                            }
                            else{
                                // Any other status leaves the form unchanged and shows the
                                // server's message, so the user can correct the code or passwords
                                // and retry.
                                Log.e("register", "Status : "+ response.body().getStatus() + ", message: "+ response.body().getStatus_message() );
                                Toast.makeText(ForgotActivity.this, response.body().getStatus_message(), Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onFailure(Call<BaseResponse<UserInfo>> call, Throwable t) {

                            Toast.makeText(ForgotActivity.this, "Something went wrong. Please try again!", Toast.LENGTH_SHORT).show();
                            Crashlytics.logException(t);
                            loader.dismiss();

                        }
                    });
                }
            }
        }

    }



}
