package com.bravidor.dating;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.bravidor.common.AppUtils;

public class SplashActivity extends Activity{
    private TextView  versionView;
    boolean isFirstTimeHelp,isLoggedIn, isPaired;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);

        versionView = (TextView) findViewById(R.id.tvVersion);
        versionView.setText(getString(R.string.strCopyrightMsg));
        isFirstTimeHelp = AppUtils.getBooleanPreference(SplashActivity.this, getString(R.string.strFirstTimeHelp));
        isLoggedIn = AppUtils.getBooleanPreference(SplashActivity.this, getString(R.string.logoinUser));
        isPaired = AppUtils.getBooleanPreference(SplashActivity.this, getString(R.string.pairing));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The order sets the priority: if both the help and login flags are true, only
                // HelpActivity opens. The paired branch and the final branch do the same thing.
                if (isFirstTimeHelp) {
                    Intent intent = new Intent(SplashActivity.this, HelpActivity.class);
                    startActivity(intent);
                } else if (isLoggedIn) {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else if (isPaired) {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    AppUtils.saveBooleanPreference(SplashActivity.this, getString(R.string.fromScanDEviceActivity), false);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    AppUtils.saveBooleanPreference(SplashActivity.this, getString(R.string.fromScanDEviceActivity), false);
                    startActivity(intent);
                }
            }
        }, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

}
