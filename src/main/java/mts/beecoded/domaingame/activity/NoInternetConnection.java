/*
 * Shows a full-screen offline page whose one button re-checks the connection through
 * Utils.isInternetConnected. Only when a network is connected does the tap start the main menu and
 * finish this page; otherwise nothing happens, so the user stays here until the connection
 * returns.
 */
package mts.beecoded.domaingame.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import mts.beecoded.domaingame.R;
import mts.beecoded.domaingame.utils.Utils;

/**
 * Opened, with the task cleared, by every screen that finds no connection. Try Again goes back to
 * the main menu once the connection is back.
 */
public class NoInternetConnection extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws,
        // so this order is fixed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_no_internet);

        Button tryAgain = findViewById(R.id.btn_tryAgain);
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isInternetConnected(NoInternetConnection.this)) {
                    Intent intent = new Intent(NoInternetConnection.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    // Finishing removes this page, so Back from the reopened menu cannot land here
                    // again.
                    finish();
                }
            }
        });
    }
}
