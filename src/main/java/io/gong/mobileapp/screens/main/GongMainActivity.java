/*
 * Hosts the app's main screen: a ViewPager2 whose current page is driven only by a
 * BottomNavigationView, since swiping is disabled. onCreate builds the pager and navigation,
 * uploads the FCM push token and refreshes user data. It then routes any pending deep link held by
 * DeepLinkManager and hands the intent to SelfUpdateManager; onNewIntent repeats those last two
 * steps. Tab changes go through setSelectedItemId, whose listener maps the chosen menu item's
 * order to a pager index. Several selections are posted to the navigation view so they run after
 * the current setup finishes, and the self-update result comes back through onActivityResult.
 */
package io.gong.mobileapp.screens.main;

import app.deeplink.CallLinkParams;
import app.deeplink.CrmLinkParams;
import app.deeplink.DeepLinkManager;
import app.deeplink.EmptyLinkParams;
import app.deeplink.OpportunityLinkParams;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import app.server.api.ServerApi;
import app.util.AppLog;
import app.util.PreferencesCache;
import app.analytics2.AnalyticsManager;
import app.analytics2.SelfUpdateEvent;

import com.google.android.gms.tasks.Task;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import home.MainPagerAdapter;

import update.SelfUpdateManager;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.PushRegistrationRequest;
import io.gong.mobileapp.screens.account.AccountActivity;
import io.gong.mobileapp.screens.call.CallInfo;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.screens.search.results.SearchResultsActivity;

public class GongMainActivity extends AppCompatActivity {

    private ViewPager2 viewPager;
    private BottomNavigationView bottomNavigation;

    @Override
    public void finish() {
        super.finish();
        AppLog.debug("onFinish()");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1000 is handled, and its result is read as the outcome of the
        // self-update flow; every other code returns right after the superclass call.
        if (requestCode != 1000) {
            return;
        }

        // The in-progress flag is cleared before the result is inspected, so it is reset whatever
        // the result code is.
        PreferencesCache.getInstance().setSelfUpdateInProgress(false);

        switch (resultCode) {
            case Activity.RESULT_OK:
                AppLog.error("Self-update completed successfully");
                break;
            case Activity.RESULT_CANCELED:
                AppLog.debug("User cancelled self-update");
                AnalyticsManager.getInstance().trackEvent(SelfUpdateEvent.SELF_UPDATE_CANCELLED);
                break;
            // Any result code other than OK or CANCELED counts as a failure, and it is both logged
            // as an exception and tracked.
            default:
                AppLog.logException(new RuntimeException("Self-update flow failed: result code = " + resultCode));
                AnalyticsManager.getInstance().trackEvent(SelfUpdateEvent.SELF_UPDATE_FAILED);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only while the pager shows index 0. On any other page it
        // selects the calls tab, which moves the pager through onNavigationItemSelected instead of
        // finishing.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            selectCallsTab();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE is set on the window before super.onCreate and setContentView, and only when
        // the cached preference asks for it; it keeps the window contents out of screenshots and
        // non-secure displays.
        if (PreferencesCache.getInstance().isUseFlagSecure()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        super.onCreate(savedInstanceState);

        AnalyticsManager.getInstance().screen(this.getClass());

        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.main_activity_view_pager);
        MainPagerAdapter adapter = new MainPagerAdapter(this);
        viewPager.setAdapter(new MainPagerAdapter(this));
        // The offscreen limit equals the page count, so every page is created once and kept alive
        // rather than rebuilt when its tab is revisited.
        viewPager.setOffscreenPageLimit(adapter.getItemCount());
        // With swiping off, the page changes only through this class's setCurrentItem calls.
        viewPager.setUserInputEnabled(false);

        bottomNavigation = findViewById(R.id.main_bottom_navigation);

        // Navigation setup reads both viewPager and bottomNavigation, so it must follow their
        // lookups above.
        setupBottomNavigation();
        fetchFcmToken();
        AppModel.getInstance().refreshUserData();
        handleDeepLink();
        SelfUpdateManager.getInstance().handleIntent(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.debug("onNewIntent()");
        // The routed link comes from DeepLinkManager's pending state, while the new intent itself
        // goes only to SelfUpdateManager.
        handleDeepLink();
        SelfUpdateManager.getInstance().handleIntent(this, intent);
    }

    public static void start(Context context, boolean clearTask) {
        AppLog.debug("Starting main activity...");
        Intent intent = new Intent(context, GongMainActivity.class);
        // With clearTask the activity starts as the root of a new task, and the activities already
        // in that task are removed.
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
    }

    private void handleDeepLink() {
        if (!DeepLinkManager.getInstance().hasPendingLink()) {
            return;
        }

        // Paths are matched exactly, and a path not listed here does nothing and shows no message.
        // /deals only switches tab and parses no parameters.
        switch (DeepLinkManager.getInstance().getPendingPath()) {
            case "/account":
                openAccountDeepLink();
                break;
            case "/go/account":
                openCrmAccountDeepLink();
                break;
            case "/deals":
                selectDealsTabDeferred();
                break;
            case "/call":
                openCallDeepLink();
                break;
            case "/calls":
                openSavedSearchDeepLink();
                break;
        }
    }

    private void fetchFcmToken() {
        // The token arrives asynchronously, and because the listener is a static method reference
        // it does not capture this activity.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(GongMainActivity::uploadFcmToken);
    }

    private static void uploadFcmToken(Task<String> task) {
        // Only a task with isSuccessful() false that also carries an exception is logged and dropped. Any
        // other result goes on to the token check.
        if (!task.isSuccessful() && task.getException() != null) {
            AppLog.logException(task.getException());
            return;
        }

        String token = task.getResult();
        // A null or empty token is not sent to the server; it is reported as an exception instead.
        if (!TextUtils.isEmpty(token)) {
            AppLog.debug("Sending FCM registration token to server");
            ServerApi.getInstance().registerUser(new PushRegistrationRequest(token));
        } else {
            AppLog.logException(new RuntimeException("No FCM token exists for user!"));
        }
    }

    private void openAccountDeepLink() {
        OpportunityLinkParams linkParams = DeepLinkManager.getInstance().parsePendingLink(OpportunityLinkParams.class);
        // A link that fails to parse or carries id 0 shows a long toast and logs an error instead
        // of opening the account.
        if (linkParams == null || linkParams.getId() == 0) {
            Toast.makeText(this, "Invalid link to account", Toast.LENGTH_LONG).show();
            AppLog.error("Failed to open account screen via deep-link");
        } else {
            AccountActivity.startWithAccountId(this, linkParams.getId());
            AppLog.debug("Deep-linking into account screen..." + linkParams);
        }
    }

    private void openCrmAccountDeepLink() {
        CrmLinkParams linkParams = DeepLinkManager.getInstance().parsePendingLink(CrmLinkParams.class);
        // A CRM link needs a non-empty CRM id, while the object type is passed on unchecked.
        if (linkParams == null || linkParams.getCrmId().isEmpty()) {
            Toast.makeText(this, "Invalid link to account", Toast.LENGTH_LONG).show();
            AppLog.error("Failed to open account screen via deep-link");
        } else {
            AccountActivity.startWithCrm(this, linkParams.getCrmId(), linkParams.getCrmObjectType());
            AppLog.debug("Deep-linking into account screen by crm..." + linkParams);
        }
    }

    private void openCallDeepLink() {
        CallLinkParams linkParams = DeepLinkManager.getInstance().parsePendingLink(CallLinkParams.class);
        if (linkParams == null || linkParams.getId() == 0) {
            Toast.makeText(this, "Invalid link to call", Toast.LENGTH_LONG).show();
            AppLog.error("Failed to open call screen via deep-link");
        } else {
            // Only the call id is checked. The tracker, search term, start position, comment,
            // highlights and title from the link are copied onto the builder as given.
            CallScreenActivity.start(this, new CallInfo.CallInfoBuilder(linkParams.getId())
                    .withTrackerId(linkParams.getTrackerId())
                    .withTranscriptSearchTerm(linkParams.getTranscriptSearchTerm())
                    .withInitialPosition(linkParams.getPlayPositionMillis())
                    .withCommentId(linkParams.getCommentId())
                    .withSnippetHighlights(linkParams.getHighlights())
                    .withTitle(linkParams.getCallTitle())
                    .build());
            AppLog.debug("Deep-linking into call screen..." + linkParams);
        }
    }

    private void openSavedSearchDeepLink() {
        EmptyLinkParams linkParams = DeepLinkManager.getInstance().parsePendingLink(EmptyLinkParams.class);
        // Unlike the other link handlers, a bad saved-search link only logs an error and shows no
        // toast.
        if (linkParams == null || linkParams.getId() == 0) {
            AppLog.error("Failed to open saved search results via deep-link");
        } else {
            // A non-zero workspace id switches the workspace before the results screen opens, and
            // id 0 keeps the current workspace.
            if (linkParams.getWorkspaceId() != 0) {
                AppModel.getInstance().switchWorkspace(linkParams.getWorkspaceId());
            }
            SearchResultsActivity.startWithQueryId(this, linkParams.getId());
            AppLog.debug("Deep-linking into saved query search results..." + linkParams);
        }
    }

    private void setupBottomNavigation() {
        bottomNavigation.setOnItemSelectedListener(this::onNavigationItemSelected);
        setupInitialTab();
    }

    private void setupInitialTab() {
        // The pager first jumps to index 3 without animation, and the posted tab selection that
        // follows decides the page finally shown.
        viewPager.setCurrentItem(3, false);
        // A pending deals link selects its own tab
        if (!"/deals".equals(DeepLinkManager.getInstance().getPendingPath())) {
            // The post queues the selection on the main thread, so it runs after onCreate returns.
            bottomNavigation.post(this::selectCallsTab);
        }
    }

    private void selectDealsTab() {
        bottomNavigation.setSelectedItemId(R.id.action_deals);
    }

    private boolean onNavigationItemSelected(MenuItem item) {
        // The menu item's order is used directly as the pager index, so menu order and adapter
        // page order must match. Returning true marks the item as selected.
        viewPager.setCurrentItem(item.getOrder(), false);
        return true;
    }

    private void selectCallsTab() {
        bottomNavigation.setSelectedItemId(R.id.action_calls);
    }

    private void selectDealsTabDeferred() {
        // Posting defers the deals selection until after the current onCreate or onNewIntent
        // returns.
        bottomNavigation.post(this::selectDealsTab);
    }
}
