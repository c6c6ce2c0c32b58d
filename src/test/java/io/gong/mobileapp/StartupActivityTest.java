/*
 * Checks where launching the app leads on a fresh device: onboarding on a first run, sign-in once
 * onboarding is marked done with nobody signed in, and an immediate finish with nothing started
 * when the device has no secure lock screen. App.start and App.follow walk through the activities
 * that get started, so each test reads the destination from the activity they return.
 */
package io.gong.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import androidx.viewpager2.widget.ViewPager2;

import app.util.PreferencesCache;

import io.gong.mobileapp.screens.login.SignInActivity;
import io.gong.mobileapp.screens.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The launch routes StartupActivity's code has, and the onboarding it opens on a first run. */
@RunWith(Device.Runner.class)
public class StartupActivityTest {

    @Test
    public void firstRunShowsOnboardingWhoseLastButtonOpensSignIn() {
        // Nothing is set up beforehand, so start meets a first run.
        Activity onboarding = App.start(null);
        assertEquals(OnBoardingActivity.class, onboarding.getClass());

        ViewPager2 pager = onboarding.findViewById(R.id.on_boarding_view_pager);
        Button next = onboarding.findViewById(R.id.on_boarding_next_button);
        // Four pages: three clicks move the pager from page 0 to 3, each checked after App.follow
        // has processed the click.
        assertEquals(4, pager.getAdapter().getItemCount());
        for (int page = 1; page < 4; page++) {
            next.performClick();
            App.follow(onboarding);
            assertEquals(page, pager.getCurrentItem());
        }
        // On the last page the button shows the finish title, and clicking it marks onboarding
        // completed before sign-in opens.
        assertEquals(onboarding.getString(R.string.onboarding_finish_button_title), next.getText().toString());
        next.performClick();
        assertTrue(PreferencesCache.getInstance().isOnBoardingCompleted());
        assertEquals(SignInActivity.class, App.follow(onboarding).getClass());
    }

    @Test
    public void onboardingDoneWithoutUserOpensSignIn() {
        PreferencesCache.getInstance().markOnBoardingCompleted();
        assertEquals(SignInActivity.class, App.start(null).getClass());
    }

    @Test
    public void deviceWithoutScreenLockFinishes() {
        Device.setUp();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(false);
        // Built directly rather than through App.start, so the test holds StartupActivity itself
        // and can check that it finishes.
        Activity startup = Robolectric.buildActivity(StartupActivity.class, new Intent(context, StartupActivity.class)).setup().get();
        assertTrue(startup.isFinishing());
        // No next started activity means the finish launched nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
