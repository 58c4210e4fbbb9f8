package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.galridex.learn.reader.R;

/**
 * Shown by the splash screen when the organisation cannot be fetched or there is no connection
 * and nothing can be shown offline. Retry starts the splash screen again.
 */
public class NoConnectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);

        Button retryButton = (Button) findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NoConnectionActivity.this, SplashScreenActivity.class));
                finish();
            }
        });
    }
}
