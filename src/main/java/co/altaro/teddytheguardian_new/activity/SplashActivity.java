/*
 * Starts MainActivity and finishes itself at once, so that this launcher activity does not remain
 * on the back stack behind MainActivity.
 */
package co.altaro.teddytheguardian_new.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher activity: hands on to MainActivity.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
