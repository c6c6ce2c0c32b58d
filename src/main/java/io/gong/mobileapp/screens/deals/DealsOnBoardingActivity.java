/*
 * Shows a deals onboarding screen and records the screen view when it is created. Its close button
 * logs, tracks DEALS_ONBOARDING_CLOSE, turns off the shouldShowDealsOnBoarding preference and
 * finishes.
 */
package io.gong.mobileapp.screens.deals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.analytics2.AnalyticsManager;
import app.analytics2.DealsPageEvent;
import app.util.AppLog;
import app.util.PreferencesCache;

import io.gong.mobileapp.R;

public class DealsOnBoardingActivity extends AppCompatActivity {
    /**
     * Taking an Activity means the intent starts from an activity context, so no new-task flag is
     * needed.
     */
    public static void start(Activity callingActivity) {
        AppLog.debug("Starting deals on boarding activity...");
        callingActivity.startActivity(new Intent(callingActivity, DealsOnBoardingActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deals_on_boarding);
        // Sets the status bar to the same gray used on this screen.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.gong_gray_90));
        AnalyticsManager.getInstance().screen(DealsOnBoardingActivity.class);

        View closeButton = findViewById(R.id.button_deals_on_boarding_close);
        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AppLog.debug("User clicked on boarding close button - closing activity...");
                AnalyticsManager.getInstance().trackEvent(DealsPageEvent.DEALS_ONBOARDING_CLOSE);
                // Only this button clears the preference; leaving by the back button closes the
                // screen with the flag unchanged.
                PreferencesCache.getInstance().setShouldShowDealsOnBoarding(false);
                finish();
            }
        });
    }
}
