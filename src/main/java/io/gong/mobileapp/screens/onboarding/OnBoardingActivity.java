/*
 * Shows a four-page introduction in a ViewPager2 with a circle indicator and a next button, then
 * sends the user on to sign-in. onCreate wires the pager, indicator and button. A page-change
 * callback keeps the button label, indicator visibility and analytics in step with the current
 * page. onNextClicked advances one page, or on the last page marks onboarding completed and
 * launches SignInActivity. Each page's resource ids reach its fragment as a Serializable
 * OnBoardingPage.
 */
package io.gong.mobileapp.screens.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.analytics2.AnalyticsManager;
import app.analytics2.OnBoardingEvent;
import app.analytics2.PagingProperty;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.PreferencesCache;

import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.login.SignInActivity;

import java.util.Arrays;
import java.util.List;

import me.relex.circleindicator.CircleIndicator3;

public class OnBoardingActivity extends AppCompatActivity {

    /**
     * List order is display order, and the list is fixed and shared by every instance of the
     * activity.
     */
    private static final List<OnBoardingPage> pages = Arrays.asList(
            new OnBoardingPage(R.drawable.onboarding_screen_1, R.string.onboarding_title_first, R.string.onboarding_subtitle_first),
            new OnBoardingPage(R.drawable.onboarding_screen_2, R.string.onboarding_title_second, R.string.onboarding_subtitle_second),
            new OnBoardingPage(R.drawable.onboarding_screen_3, R.string.onboarding_title_third, R.string.onboarding_subtitle_third),
            new OnBoardingPage(R.drawable.onboarding_screen_4, R.string.onboarding_title_fourth, R.string.onboarding_subtitle_fourth));
    /**
     * With four pages this is 3, and it picks out the last page for the button label and the
     * finish action.
     */
    private static final int lastPageIndex = pages.size() - 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);
        AnalyticsManager.getInstance().screen(this.getClass());
        ViewPager2 viewPager = findViewById(R.id.on_boarding_view_pager);
        viewPager.setAdapter(new OnBoardingPagerAdapter(this, pages));
        // An offscreen limit equal to the page count keeps all four fragments alive.
        viewPager.setOffscreenPageLimit(pages.size());
        CircleIndicator3 indicator = findViewById(R.id.on_boarding_page_indication);
        // The indicator starts with one dot per page, and the first dot selected.
        indicator.createIndicators(pages.size(), 0);
        RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        // The indicator's and button's bottom margins are set to the navigation bar height that
        // AppUtils reports. Changing the params here in onCreate takes effect at the first layout.
        indicatorParams.bottomMargin = AppUtils.getNavigationBarHeight(this);
        Button nextButton = findViewById(R.id.on_boarding_next_button);
        RelativeLayout.LayoutParams nextButtonParams = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
        nextButtonParams.bottomMargin = AppUtils.getNavigationBarHeight(this);
        nextButton.setOnClickListener(view -> onNextClicked(viewPager, view));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While the scroll reports the last index, the button hides once the offset passes
                // 0.4; for example, 0.5 hides it and 0.3 shows it again.
                if (position == lastPageIndex) {
                    nextButton.setVisibility(positionOffset > 0.4 ? View.INVISIBLE : View.VISIBLE);
                }
            }

            @Override
            public void onPageSelected(int position) {
                indicator.animatePageSelected(position);
                boolean isLastPage = position == lastPageIndex;
                boolean isAfterLastPage = position > lastPageIndex;
                // The last page labels the button as finish, and every other page uses the next
                // title.
                nextButton.setText(isLastPage ? R.string.onboarding_finish_button_title : R.string.onboarding_next_button_title);
                indicator.setVisibility(isLastPage || isAfterLastPage ? View.INVISIBLE : View.VISIBLE);
                if (isAfterLastPage) {
                    viewPager.setUserInputEnabled(false);
                    PreferencesCache.getInstance().markOnBoardingCompleted();
                    AnalyticsManager.getInstance().trackEvent(OnBoardingEvent.ON_BOARDING_FINISHED);
                    AnalyticsManager.getInstance().screen(SignInActivity.class);
                } else {
                    // Page numbers are reported 1-based, so position 0 is tracked as page 1.
                    AnalyticsManager.getInstance().trackEventWithParam(OnBoardingEvent.ON_BOARDING_PAGE_VIEW, PagingProperty.PAGE_NUMBER, position + 1);
                }
            }
        });
    }

    private void onNextClicked(ViewPager2 viewPager, View view) {
        // On the last page, onboarding is marked completed before SignInActivity launches, with a
        // slide-in transition in place of the default one. On any other page the pager animates
        // one page forward. The tap is tracked in both cases.
        if (viewPager.getCurrentItem() == lastPageIndex) {
            PreferencesCache.getInstance().markOnBoardingCompleted();
            SignInActivity.launch(getBaseContext());
            overridePendingTransition(R.anim.slide_from_right, android.R.anim.fade_out);
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
        AnalyticsManager.getInstance().trackEvent(OnBoardingEvent.ON_BOARDING_NEXT_BUTTON_TAPPED);
    }

    public static void start(Context context) {
        AppLog.debug("Starting on boarding activity...");
        context.startActivity(new Intent(context, OnBoardingActivity.class));
    }

    /**
     * Each fragment is built on demand from the page at its position, and the item count comes
     * from the same list.
     */
    private static final class OnBoardingPagerAdapter extends FragmentStateAdapter {
        private final List<OnBoardingPage> pages;

        OnBoardingPagerAdapter(AppCompatActivity activity, List<OnBoardingPage> pages) {
            super(activity);
            this.pages = pages;
        }

        @Override
        public Fragment createFragment(int position) {
            return OnBoardingPageFragment.newInstance(pages.get(position));
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }

    /**
     * Holds three resource ids. Implementing PageResources makes it Serializable, so it can be put
     * into the fragment's argument bundle.
     */
    private static final class OnBoardingPage implements OnBoardingPageFragment.PageResources {
        private final int imageRes;
        private final int titleRes;
        private final int subtitleRes;

        private OnBoardingPage(int imageRes, int titleRes, int subtitleRes) {
            this.imageRes = imageRes;
            this.titleRes = titleRes;
            this.subtitleRes = subtitleRes;
        }
        @Override
        public int getTitle() {
            return titleRes;
        }

        @Override
        public int getImage() {
            return imageRes;
        }

        @Override
        public int getSubtitle() {
            return subtitleRes;
        }

    }
}
