/*
 * Sends product analytics to Segment and sets the Sentry user for the signed-in account. A lazily
 * created singleton wraps one Segment Analytics client, and init must supply a Context before the
 * first getInstance call. The trackEvent and trackItemEvent overloads all funnel into
 * trackItemEventAtPositionWithParams, which builds a property map and passes it to sendTrack.
 * Screen reports turn an activity or fragment class into a name through a static table. Track,
 * screen and user-property reports are skipped with a debug log while PreferencesCache reports
 * impersonation, but identifyTrait still sends.
 */
package app.analytics2;

import android.content.Context;
import android.os.Bundle;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import app.callinfo.CallInfoFragment;
import app.callsearch.CallSearchFragment;
import app.calls.CallsFragment;
import app.calls.ListenLaterCallsFragment;
import app.calls.RecentCallsFragment;
import notifications.NotificationsFragment;
import app.review.ScorecardsMainFragment;
import app.preferences.SettingsFragment;
import flags.SessionRefresher;
import app.util.AppLog;
import app.util.PreferencesCache;
import io.gong.mobileapp.StartupActivity;
import io.gong.mobileapp.model.user.ExtendedUserDetails;
import io.gong.mobileapp.model.user.Workspace;
import io.gong.mobileapp.screens.ShareActivity;
import io.gong.mobileapp.screens.account.AccountActivity;
import io.gong.mobileapp.screens.account.AccountCrmDetailsActivity;
import io.gong.mobileapp.screens.account.AccountEmailDetailsActivity;
import io.gong.mobileapp.screens.account.AccountScheduledCallDetailsActivity;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.screens.call.comments.CallCommentsFragment;
import io.gong.mobileapp.screens.call.timeline.TimelineFragment;
import io.gong.mobileapp.screens.deals.DealBoardDescriptionActivity;
import io.gong.mobileapp.screens.deals.DealInfoActivity;
import io.gong.mobileapp.screens.deals.DealsFragment;
import io.gong.mobileapp.screens.deals.DealsOnBoardingActivity;
import io.gong.mobileapp.screens.deals.DealsSortAndFilterActivity;
import io.gong.mobileapp.screens.libraries.LibraryActivity;
import io.gong.mobileapp.screens.login.PostLoginCallbackActivity;
import io.gong.mobileapp.screens.login.SignInActivity;
import io.gong.mobileapp.screens.main.GongMainActivity;
import io.gong.mobileapp.screens.onboarding.OnBoardingActivity;
import io.gong.mobileapp.screens.pickers.UsersPickerActivity;
import io.gong.mobileapp.screens.recorder.MeetingRecorderActivity;
import io.gong.mobileapp.screens.scorecards.ScorecardsListFragment;
import io.gong.mobileapp.screens.scorecards.SpeakersFragment;
import io.gong.mobileapp.screens.search.SearchActivity;
import io.gong.mobileapp.screens.search.results.SearchResultsActivity;
import io.sentry.Sentry;
import io.sentry.protocol.User;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.stream.Collectors;

public class AnalyticsManager {

    /**
     * Filled once in the static block and only read afterwards, by screenWithProperties; a class
     * missing from it is reported under its simple class name.
     */
    private static final Map<Class<?>, String> screenNames = new HashMap<>();

    static {
        // Start & Login
        screenNames.put(StartupActivity.class, "startup_screen");
        screenNames.put(GongMainActivity.class, "main_screen");
        screenNames.put(OnBoardingActivity.class, "onboarding_screen");
        screenNames.put(SignInActivity.class, "login_screen");
        screenNames.put(PostLoginCallbackActivity.class, "sso_post_login_screen");

        // Call
        screenNames.put(CallScreenActivity.class, "call_page");
        screenNames.put(TimelineFragment.class, "call_timeline_tab");
        screenNames.put(CallCommentsFragment.class, "call_comments_tab");
        screenNames.put(CallInfoFragment.class, "call_info_tab");
        screenNames.put(CallSearchFragment.class, "call_search_tab");

        //Web Share
        screenNames.put(ShareActivity.class, "share_screen");


        //Meeting Recorder
        screenNames.put(MeetingRecorderActivity.class, "meeting_recording_screen");

        // Account
        screenNames.put(AccountActivity.class, "account_screen");
        screenNames.put(AccountEmailDetailsActivity.class, "account_email_details_screen");
        screenNames.put(AccountScheduledCallDetailsActivity.class, "account_scheduled_call_screen");
        screenNames.put(AccountCrmDetailsActivity.class, "account_crm_details_screen");

        // Deals
        screenNames.put(DealsFragment.class, "deals_page");
        screenNames.put(DealsSortAndFilterActivity.class, "deals_sort_and_filter_screen");
        screenNames.put(DealsOnBoardingActivity.class, "deals_on_boarding_screen");
        screenNames.put(DealInfoActivity.class, "deal_info_screen");
        screenNames.put(DealBoardDescriptionActivity.class, "deals_board_description_screen");

        // Search
        screenNames.put(SearchActivity.class, "search_screen");
        screenNames.put(SearchResultsActivity.class, "search_results_screen");

        // Calls
        screenNames.put(CallsFragment.class, "calls_screen");
        screenNames.put(RecentCallsFragment.class, "recent_calls_tab");

        //Library
        screenNames.put(LibraryActivity.class, "library_screen");

        // Listen Later
        screenNames.put(ListenLaterCallsFragment.class, "listen_later_tab");

        // Notifications
        screenNames.put(NotificationsFragment.class, "Notifications_screen");

        // More (Settings)
        screenNames.put(SettingsFragment.class, "more_screen");

        // Pickers
        screenNames.put(UsersPickerActivity.class, "user_picker_screen");

        // Score Card
        screenNames.put(ScorecardsMainFragment.class, "scorecards_screen");
        screenNames.put(ScorecardsListFragment.class, "scorecard_select_screen");
        screenNames.put(SpeakersFragment.class, "scorecard_speakers_screen");
    }

    /**
     * Set by init and read by the constructor, possibly on another thread; volatile makes the
     * write visible there. It holds the application context taken from the argument, not the
     * argument itself.
     */
    private static volatile Context appContext = null;
    /**
     * Volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object to other threads.
     */
    private static volatile AnalyticsManager instance = null;

    private final Analytics analytics;

    /**
     * Fails fast when init has not run. The Segment client batches events and uploads once 20 are
     * queued, with Segment's own logging turned off.
     */
    private AnalyticsManager() {
        if (appContext == null)
            throw new IllegalStateException("Must invoke AnalyticsManager.init() before calling get()");

        analytics = new Analytics
                .Builder(appContext, "YOUR_SEGMENT_WRITE_KEY")
                .flushQueueSize(20)
                .logLevel(Analytics.LogLevel.NONE)
                .build();
    }

    /**
     * The outer check skips locking once the instance exists. The inner check, under the class
     * lock that init also uses, stops two threads from both constructing. If the constructor
     * throws, instance stays null, so a later call after init can still succeed.
     */
    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager();
                }
            }
        }

        return instance;
    }

    /**
     * Calling init again replaces the stored context, but an instance that already exists keeps
     * the Analytics client it was built with.
     */
    public static synchronized void init(Context applicationContext) {
        appContext = applicationContext.getApplicationContext();
    }

    /**
     * Writes EVENT_ACTION into the caller's map, replacing any value already there, so the map
     * must be non-null and mutable. Every constant of one event enum shares a Segment event name;
     * for example, each MeetingRecorderEvent is sent as "meeting_recorder". The action property is
     * therefore what tells them apart.
     */
    public void track(AnalyticsEvent event, Map<EventProperty, Object> params) {
        params.put(ItemImpressionProperty.EVENT_ACTION, event.getName());
        Bundle logParams = new Bundle();
        Properties segmentParams = new Properties();
        for (Map.Entry<EventProperty, Object> param : params.entrySet()) {
            logParams.putString(param.getKey().getName(), String.valueOf(param.getValue()));
            // Segment receives each value as-is, not its String form.
            segmentParams.putValue(param.getKey().getName(), param.getValue());
        }
        if (!PreferencesCache.getInstance().isImpersonating())
            analytics.track(event.getEventName(), segmentParams);
        else
            AppLog.debug("Skipped analytics report " + event.getEventName() + " while impersonating");
    }

    /**
     * Unlike track, it accepts a null map, which sends empty properties. It adds no EVENT_ACTION
     * itself, so the caller must put it in the map.
     */
    private void sendTrack(String eventName, Map<EventProperty, Object> params) {
        Bundle logParams = new Bundle();
        Properties segmentParams = new Properties();
        if (params != null) {
            for (Map.Entry<EventProperty, Object> param : params.entrySet()) {
                logParams.putString(param.getKey().getName(), String.valueOf(param.getValue()));
                segmentParams.putValue(param.getKey().getName(), param.getValue());
            }
        }
        if (!PreferencesCache.getInstance().isImpersonating())
            analytics.track(eventName, segmentParams);
        else {
            AppLog.debug("Skipped analytics report " + eventName + " while impersonating");
        }
    }

    // params holds alternating EventProperty keys and their values
    private void trackItemEventAtPositionWithParams(AnalyticsEvent event, EventCategory category, int position, Object ... params) {
        // Hashtable rejects null keys and values with a NullPointerException, which is why null
        // values are filtered out below.
        Map<EventProperty, Object> logParams = new Hashtable<>();
        logParams.put(ItemImpressionProperty.EVENT_ACTION, event.getName());
        if (category != null)
            logParams.put(ItemImpressionProperty.ITEM_TYPE, category.getName());
        // -1 means no position. trackEvent passes -1, so its report carries no item_position key.
        if (position != -1)
            logParams.put(ItemImpressionProperty.ITEM_POSITION, position);

        if (params != null) {
            // params must have even length with an EventProperty at each even index; otherwise the
            // cast or the params[i + 1] read throws. A later pair with the same key, including
            // EVENT_ACTION, ITEM_TYPE or ITEM_POSITION, overwrites the earlier value.
            for (int i = 0; i < params.length; i += 2) {
                EventProperty key = (EventProperty) params[i];
                Object value = params[i + 1];
                // A null value drops only its own pair; the event is still sent without that key.
                if (value != null) {
                    logParams.put(key, value);
                } else {
                    AppLog.debug("Ignoring null analytic value for key: " + key);
                }

            }
        }
        
        sendTrack(event.getEventName(), logParams);
    }


    /**
     * Sends the mapped screen name with no properties.
     */
    public void screen(Class clazz) {
        screenWithProperties(clazz, null);
    }

    public void screenWithProperties(Class clazz, Properties properties) {
        // Unmapped classes fall back to the simple name; for example, an unlisted class
        // a.b.FooFragment is reported as "FooFragment".
        String screenName = screenNames.get(clazz);
        if (screenName == null) {
            AppLog.warn("Failed to map " + clazz + " to screen name - defaulting to class name");
            screenName = clazz.getSimpleName();
        }
        if (!PreferencesCache.getInstance().isImpersonating())
            analytics.screen(screenName, properties);
        else
            AppLog.debug("Skipped screen analytics report for " + screenName + " while impersonating");
    }

    /**
     * Reports the given name verbatim, bypassing the class table.
     */
    public void screen(String screenName) {
        if (!PreferencesCache.getInstance().isImpersonating())
            analytics.screen(screenName, (Properties) null);
        else
            AppLog.debug("Skipped screen analytics report for " + screenName + " while impersonating");
    }

    /**
     * Segment identify and the Sentry user are set only when not impersonating, while
     * SessionRefresher.refresh runs in both cases.
     */
    public void updateUserProperties(ExtendedUserDetails user) {
        if (!PreferencesCache.getInstance().isImpersonating()) {
            identifyUser(user);
            setSentryUser(user);
        }
        else {
            AppLog.debug("Skipped analytics user properties update for " + user + " while impersonating");
        }
        SessionRefresher.refresh();
    }


    private void identifyUser(ExtendedUserDetails user) {
        Traits userTraits = new Traits();

        // Traits sent for every user; permissions goes as its String form, so a null becomes
        // "null".
        userTraits.putValue("is_team_manager", user.isTeamManager());
        userTraits.putValue("manager_id", user.getManagerId());
        userTraits.putValue("is_global_admin", user.isGlobalAdmin());
        userTraits.putValue("permissions", String.valueOf(user.getPermissions()));
        userTraits.putValue("workspaces", joinWorkspaceNames(user));

        // Email, names and title are attached only for internal-company users.
        if (user.isInternalCompany()) {
            userTraits.putEmail(user.getEmailAddress());
            userTraits.putFirstName(user.getFirstName());
            userTraits.putLastName(user.getLastName());
            userTraits.putTitle(user.getTitle());
        }

        // The trailing null passes no Segment options.
        analytics.identify(user.getId(), userTraits, null);

        // group ties the identified user to the company id, with the company name and plan as the
        // group's traits.
        final Traits groupTraits = new Traits();
        groupTraits.putName(user.getCompanyName());
        groupTraits.put("plan", user.getCompanyType());
        analytics.group(user.getCompanyId(), groupTraits);

        // Uploads queued events at once rather than waiting for 20 to build up.
        analytics.flush();
    }

    private void setSentryUser(ExtendedUserDetails user) {
        final User sentryUser = new User();
        sentryUser.setId(String.valueOf(user.getId()));
        // Values are turned into strings here, so a null manager id or plan becomes "null", while
        // company name and id are passed unchanged.
        sentryUser.setOthers(EventParams.pairsToMap(
                "company_name", user.getCompanyName(),
                "company_id", user.getCompanyId(),
                "is_team_manager", Boolean.toString(user.isTeamManager()),
                "manager_id", String.valueOf(user.getManagerId()),
                "is_global_admin", Boolean.toString(user.isGlobalAdmin()),
                "plan", String.valueOf(user.getCompanyType()),
                "permissions", String.valueOf(user.getPermissions()),
                "workspaces", joinWorkspaceNames(user)
        ));
        if (user.isInternalCompany()) {
            sentryUser.setEmail(user.getEmailAddress());
            final Map<String, String> userProperties = sentryUser.getOthers();
            // Extra fields are added only when the map from pairsToMap is non-null; the same map
            // is then stored back through setOthers.
            if (userProperties != null) {
                userProperties.put("title", user.getTitle());
                userProperties.put("full_name", user.getFullName());
                sentryUser.setOthers(userProperties);
            }
        }

        // Marks the Sentry user with impersonating=true whenever the cache reports impersonation
        // at this point.
        if (PreferencesCache.getInstance().isImpersonating()) {
            final Map<String, String> userProperties = sentryUser.getOthers();
            if (userProperties != null) {
                userProperties.put("impersonating", "true");
                sentryUser.setOthers(userProperties);
            }
        }

        Sentry.setUser(sentryUser);
    }

    public void identifyTrait(String traitName, Object traitValue) {
        // identify without a user id attaches the single trait to whatever identity the Segment
        // client already holds; no impersonation check is made here.
        analytics.identify(new Traits().putValue(traitName, traitValue));
    }

    private String joinWorkspaceNames(ExtendedUserDetails user) {
        // For workspaces named Sales and Support this gives "Sales, Support"; an empty list gives
        // an empty string.
        return user.getWorkspaces().stream().map(Workspace::getWorkspaceName).collect(Collectors.joining(", "));
    }

    //****** Analytics Methods *********//

    public void trackEvent(AnalyticsEvent event) {
        // A null category and -1 mean the report carries neither item_type nor item_position, only
        // event_action.
        trackItemEventAtPositionWithParams(event, null, -1);
    }

    public void trackEventAtPosition(AnalyticsEvent event, int position) {
        trackItemEventAtPositionWithParams(event, null, position);
    }

    /**
     * The single param/value pair is dropped if value is null, but the event is still sent.
     */
    public void trackEventAtPositionWithParam(AnalyticsEvent event, int position, EventProperty param, Object value) {
        trackItemEventAtPositionWithParams(event, null, position, param, value);
    }

    public void trackItemEvent(AnalyticsEvent event, EventCategory category) {
        trackItemEventAtPositionWithParams(event, category, -1);
    }

    public void trackItemEventAtPosition(AnalyticsEvent event, EventCategory category, int position) {
        trackItemEventAtPositionWithParams(event, category, position);
    }

    /**
     * Sends item_type, plus item_position unless position is -1, and the extra pair unless its
     * value is null.
     */
    public void trackItemEventAtPositionWithParam(AnalyticsEvent event, EventCategory category, int position, EventProperty param, Object value) {
        trackItemEventAtPositionWithParams(event, category, position, param, value);
    }

    public void trackEventWithParam(AnalyticsEvent event, EventProperty param, Object value) {
        trackItemEventAtPositionWithParams(event, null, -1, param, value);
    }

    public void trackEventWithTwoParams(AnalyticsEvent event, EventProperty param1, Object value1, EventProperty param2, Object value2) {
        // Pairs are applied in argument order, so if param2 equals param1, value2 wins.
        trackItemEventAtPositionWithParams(event, null, -1, param1, value1, param2, value2);
    }

    public void trackEventWithThreeParams(AnalyticsEvent event, EventProperty param1, Object value1, EventProperty param2, Object value2, EventProperty param3, Object value3) {
        trackItemEventAtPositionWithParams(event, null, -1, param1, value1, param2, value2, param3, value3);
    }

    public void trackEventWithFourParams(AnalyticsEvent event, EventProperty param1, Object value1, EventProperty param2, Object value2, EventProperty param3, Object value3, EventProperty param4, Object value4) {
        // As with the other overloads, each null value drops only its own pair.
        trackItemEventAtPositionWithParams(event, null, -1, param1, value1, param2, value2, param3, value3, param4, value4);
    }
}
