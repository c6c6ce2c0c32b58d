/*
 * Shows one CRM account: a header card for one of its deals and a list of its activities (calls,
 * emails, CRM events) fetched from the server. One of three static launchers starts it, putting
 * the account id, a JSON-encoded AccountDetails, or a CRM id and object type into the intent.
 * onCreate checks the network and the permission, wires the RecyclerView and adapter, shows any
 * passed-in header at once, then calls loadAccount. The server result reaches showAccountDetails,
 * which stores it in accountDetails, builds the header if none exists yet and submits the filtered
 * activity list. Taps come back through onActivityClick, which opens a details screen by activity
 * type and reads the already loaded accountDetails.
 */
package io.gong.mobileapp.screens.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics2.AccountPageEvent;
import app.analytics2.ActivityProperty;
import app.analytics2.AnalyticsManager;
import app.server.api.ServerApi;
import app.network.ActivityErrorListener;
import app.network.CachedResult;
import app.util.AppLog;
import app.util.AppUtils;

import com.android.volley.VolleyError;

import datetime.ActivityStartDate;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.account.Account;
import io.gong.mobileapp.model.account.AccountActivityItem;
import io.gong.mobileapp.model.account.CallActivity;
import io.gong.mobileapp.model.account.CrmActivity;
import io.gong.mobileapp.model.account.EmailActivity;
import io.gong.mobileapp.model.account.Opportunity;
import io.gong.mobileapp.model.deals.FieldDescriptor;
import io.gong.mobileapp.model.deals.FieldValue;
import io.gong.mobileapp.model.user.ExtendedUserDetails;
import io.gong.mobileapp.model.user.UserPermission;
import io.gong.mobileapp.screens.call.CallInfo;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.screens.deals.DealCardHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import deals.DealStatus;
import board.Resettable;

import decoration.SectionHeaderDecoration;

public class AccountActivity extends AppCompatActivity implements AccountActivityAdapter.OnActivityClickListener {
    /**
     * Prefixing every key with the class name keeps these extras apart from keys that other
     * screens put in their intents.
     */
    private static final String extraPrefix = AccountActivity.class.getName() + '.';

    private static final String workspaceIdExtraKey = extraPrefix + "EXTRA_WORKSPACE_ID";
    private static final String accountIdExtraKey = extraPrefix + "EXTRA_ACCOUNT_ID";
    private static final String opportunityIdExtraKey = extraPrefix + "EXTRA_OPPORTUNITY_ID";
    private static final String crmObjectTypeExtraKey = extraPrefix + "EXTRA_CRM_OBJECT_TYPE";
    private static final String crmIdExtraKey = extraPrefix + "EXTRA_CRM_ID";
    private static final String dealInfoExtraKey = extraPrefix + "EXTRA_DEAL_INFO_PROVIDER_JSON";

    /**
     * Passed as the page size argument of the getAccountDetails request.
     */
    private static final Integer pageSize = 200;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * Last server result; it stays null until loadAccount succeeds, and findDeal, getPrimaryDeal
     * and onActivityClick all read it.
     */
    private Account accountDetails;

    private AccountActivityAdapter adapter;

    /**
     * Header data decoded from the intent's JSON extra; when present it also supplies the account
     * id used for the request.
     */
    private AccountDetails accountInfo;

    /**
     * Resets each timeline item before the gaps are filled; a null list is skipped.
     */
    private void clearItems(List<Resettable> items) {
        if (items != null) {
            for (Resettable item : items) {
                item.reset();
            }
        }
    }

    /**
     * The id inside the passed AccountDetails wins over the plain id extra; with neither, the
     * result is -1.
     */
    private long getAccountId() {
        if (accountInfo != null) {
            return accountInfo.getAccountId();
        }
        return getIntent().getLongExtra(accountIdExtraKey, -1);
    }

    /**
     * Picks the deal whose id equals the opportunity id extra, else the account's default
     * opportunity. With no extra the wanted id is -1, so the default is used unless a deal id
     * parses to -1. Each deal id goes through Long.parseLong, so deal ids must be numeric strings.
     */
    private Opportunity findDeal() {
        long opportunityId = getOpportunityId();
        return accountDetails.getOpportunities().stream().
                filter(deal -> matchesOpportunity(opportunityId, deal))
                .findFirst()
                .orElseGet(this::getPrimaryDeal);
    }

    private void showAccountDetails(Account accountDetails) {
        this.accountDetails = accountDetails;
        // Only the first load builds the header: if the adapter already holds an opportunity, from
        // the intent or an earlier result, it is kept as is.
        if (adapter.getOpportunity() == null) {
            Opportunity openDeal = findDeal();
            // Without a deal the header keeps the account name and id, takes the no-open-deals
            // text as its title, and leaves the close date null and stage and owner empty.
            String opportunityId = openDeal != null ? openDeal.getId() : "";
            String opportunityName = openDeal != null ? openDeal.getName() : getString(R.string.account_no_open_deals);
            ActivityStartDate closeDate = openDeal != null ? openDeal.getCloseDate() : null;
            String stage = openDeal != null ? openDeal.getStage() : "";
            String owner = openDeal != null ? openDeal.getOwner() : "";

            AccountDetails.AccountDetailsBuilder builder = new AccountDetails.AccountDetailsBuilder(this.accountDetails.getName(), this.accountDetails.getId(), opportunityId, opportunityName);
            List<FieldValue> fields = new ArrayList<>();
            fields.add(new FieldValue(FieldDescriptor.FieldValueType.DATE, getString(R.string.account_header_field_close_date), false, closeDate));
            fields.add(new FieldValue(FieldDescriptor.FieldValueType.STRING, getString(R.string.account_header_field_stage), false, stage));
            fields.add(new FieldValue(FieldDescriptor.FieldValueType.STRING, getString(R.string.account_header_field_owner), false, owner));

            builder.withFieldValues(fields);

            // Amount, timeline and status are set only when a deal was found.
            if (openDeal != null) {
                builder.withAmount(openDeal.getAmount());
                List<Resettable> activityTimeline = openDeal.getActivityTimeline();
                // Items are reset in place on the deal's own list before fillTimelineGaps receives
                // it.
                clearItems(activityTimeline);
                builder.withActivityTimeline(DealCardHelper.fillTimelineGaps(activityTimeline));
                // Closed and won gives WON, closed and not won gives LOST, and any deal not closed
                // gives OPEN.
                if (openDeal.isClosed()) {
                    if (openDeal.isWon()) {
                        builder.withStatus(DealStatus.WON);
                    } else {
                        builder.withStatus(DealStatus.LOST);
                    }
                } else {
                    builder.withStatus(DealStatus.OPEN);
                }
            }
            adapter.setOpportunity(builder.build());
        }
        adapter.setTimeRange(this.accountDetails.getCrmType());

        List<AccountActivityItem> sourceActivity = new ArrayList<>();
        // One clock reading serves all lists, so every email is compared against the same moment.
        Date now = Calendar.getInstance().getTime();

        for (List<AccountActivityItem> activityList : this.accountDetails.getActivities().values()) {
            // removeIf changes the lists held by accountDetails, so future emails are dropped
            // there too, not only from the shown copy. Items of a type the deserializer doesn't
            // show come back null and are dropped as well.
            activityList.removeIf(accountActivity -> accountActivity == null || isFutureEmail(now, accountActivity));
            sourceActivity.addAll(activityList);
        }
        // An empty result shows the no-activities state, and the empty list is still submitted
        // below.
        if(sourceActivity.isEmpty()){
            showEmptyState(EmptyState.EMPTY_STATE_NO_ACTIVITIES);
        }

        adapter.setAccountName(accountDetails.getName());
        adapter.setAccountId(this.accountDetails.getId());
        adapter.submitList(sourceActivity);
    }

    // Emails dated after the given moment are not shown.
    private static boolean isFutureEmail(Date today, AccountActivityItem accountActivity) {
        // after is strict, so an email stamped exactly at now stays in the list.
        return accountActivity.getType() == AccountActivityItem.ActivityType.EMAIL && accountActivity.getTimestamp().toDate().after(today);
    }


    private void loadAccount() {
        long workspaceId = getWorkspaceId();
        long accountId = getAccountId();
        String crmId = getCrmId();
        String crmObjectType = getCrmObjectType();
        // Start time in nanoseconds, handed to logTiming when the response arrives.
        long time1 = System.nanoTime();
        // Missing ids go out as -1 and missing CRM values as null. onSuccess ignores fromCache, so
        // a cached and a fresh result are handled the same way, hiding the spinner before the list
        // is built.
        ServerApi.getInstance().getAccountDetails(workspaceId, accountId, pageSize, crmId, crmObjectType,
                new ActivityErrorListener<CachedResult<Account>>(this) {
                    @Override
                    protected void onSuccess(CachedResult<Account> result, boolean fromCache) {
                        AppLog.logTiming("Got AccountDetails", time1);
                        progressBar.setVisibility(View.GONE);
                        showAccountDetails(result.getValue());
                    }

                    @Override
                    protected void handleError(VolleyError error, boolean cachedResultDelivered) {
                        progressBar.setVisibility(View.GONE);
                        AppUtils.showNetworkErrorToast(AccountActivity.this);
                    }
                });
    }

    public static void startWithAccountId(Context context, long accountId) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra(accountIdExtraKey, accountId);
        context.startActivity(intent);
    }

    /**
     * The AccountDetails travels as a JSON string and onCreate decodes it with AppUtils.getGson().
     */
    public static void startWithAccountInfo(Context context, AccountDetails accountInfo) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra(dealInfoExtraKey, AppUtils.getGson().toJson(accountInfo));
        context.startActivity(intent);
    }


    /**
     * Only the CRM id and object type are set; the account id then defaults to -1 in the request.
     */
    public static void startWithCrm(Context context, String crmId, String crmObjectType) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra(crmIdExtraKey, crmId);
        intent.putExtra(crmObjectTypeExtraKey, crmObjectType);
        context.startActivity(intent);
    }

    private enum EmptyState {
        EMPTY_STATE_NO_ACTIVITIES,
        EMPTY_STATE_NO_CONNECTION,
        EMPTY_STATE_ERROR
    }

    /**
     * Fills the shared empty-state image and texts, then makes them visible. The no-activities
     * case sets no subtitle text and hides the subtitle as INVISIBLE, so it still takes its space;
     * every other case shows the subtitle.
     */
    private void showEmptyState(EmptyState emptyState) {
        ImageView emptyStateView = findViewById(R.id.image_view_no_activities);
        TextView emptyStateTitleView = findViewById(R.id.text_view_no_activities_title);
        TextView emptyStateSubtitleView = findViewById(R.id.text_view_no_activities_subtitle);

        switch (emptyState) {
            case EMPTY_STATE_NO_CONNECTION:
                emptyStateView.setImageResource(R.drawable.dog_no_internet);
                emptyStateTitleView.setText(R.string.no_network_title);
                emptyStateSubtitleView.setText(R.string.no_network_subtitle);
                break;
            case EMPTY_STATE_NO_ACTIVITIES:
                emptyStateView.setImageResource(R.drawable.account_empty);
                emptyStateTitleView.setText(R.string.account_no_activities_title);
                break;
            // EMPTY_STATE_ERROR has no body of its own and falls through to default, sharing the
            // something-wrong image and texts.
            case EMPTY_STATE_ERROR:

            default:
                emptyStateView.setImageResource(R.drawable.dog_something_wrong);
                emptyStateTitleView.setText(R.string.something_wrong_title);
                emptyStateSubtitleView.setText(R.string.something_wrong_subtitle);
        }

        findViewById(R.id.image_view_no_activities).setVisibility(View.VISIBLE);
        findViewById(R.id.text_view_no_activities_title).setVisibility(View.VISIBLE);
        if (EmptyState.EMPTY_STATE_NO_ACTIVITIES.equals(emptyState)){
            findViewById(R.id.text_view_no_activities_subtitle).setVisibility(View.INVISIBLE);
        }else{
            findViewById(R.id.text_view_no_activities_subtitle).setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AnalyticsManager.getInstance().screen(getClass());
        setContentView(R.layout.activity_account);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar_account_activity));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.account_activity_title);
        }

        progressBar = findViewById(R.id.progress_bar_account_activity_loading);

        // An offline start stops here, before the adapter is created or any request is sent, so
        // the screen holds only the no-connection state.
        if (!AppUtils.isNetworkAvailable(this)) {
            progressBar.setVisibility(View.INVISIBLE);
            showEmptyState(EmptyState.EMPTY_STATE_NO_CONNECTION);
            return;
        }

        ExtendedUserDetails user = AppModel.getInstance().getUser();

        // A missing user is treated like one without the view-account permission; the dialog opens
        // and setup stops before the list is built.
        if (user == null || !user.hasPermission(UserPermission.VIEW_ACCOUNT_PERMISSION)) {
            AppUtils.showNoPermissionDialog(this, R.string.account_no_permission_title, R.string.account_no_permission_message, "account", true);
            return;
        }

        recyclerView = findViewById(R.id.recycler_view_account_activities);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new AccountActivityAdapter(this, this);
        recyclerView.setAdapter(adapter);
        // The decoration also receives the adapter and draws section headers of the given height.
        recyclerView.addItemDecoration(new SectionHeaderDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height), true, adapter));

        if (getIntent().hasExtra(dealInfoExtraKey)) {
            String accountInfoJson = getIntent().getExtras().getString(dealInfoExtraKey);
            this.accountInfo = AppUtils.getGson().fromJson(accountInfoJson, AccountDetails.class);
        }

        // A passed-in header is shown at once with an empty list; showAccountDetails later keeps
        // it because the adapter's opportunity is no longer null.
        if (accountInfo != null) {
            adapter.setOpportunity(accountInfo);
            adapter.submitList(new ArrayList<>());
        }

        loadAccount();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String getCrmId() {
        return getIntent().getStringExtra(crmIdExtraKey);
    }

    private String getCrmObjectType() {
        return getIntent().getStringExtra(crmObjectTypeExtraKey);
    }

    private long getOpportunityId() {
        return getIntent().getLongExtra(opportunityIdExtraKey, -1);
    }

    private long getWorkspaceId() {
        return getIntent().getLongExtra(workspaceIdExtraKey, -1);
    }

    @Override
    public void onActivityClick(AccountActivityItem sourceActivity, View view) {
        // CALL is the default label; the CRM, email and scheduled-call branches overwrite it for
        // the analytics event at the end.
        ActivityProperty activityType = ActivityProperty.CALL;

        switch (sourceActivity.getType()) {
            case CRM:
                activityType = ActivityProperty.CRM;
                AccountCrmDetailsActivity.startCrmDetails(this,
                        accountDetails.getName(), AccountCrmHelper.crmIconFor(accountDetails.getCrmType()),
                        (CrmActivity) sourceActivity, AccountActivityItem.ActivityType.CRM);
                break;
            case EMAIL:
                activityType = ActivityProperty.EMAIL;
                AccountEmailDetailsActivity.openDetails(this, (EmailActivity) sourceActivity, view);

                break;
            case CALL:
                CallActivity callActivity = (CallActivity) sourceActivity;

                // A scheduled call opens its own screen and this break leaves the switch, so the
                // call screen below is not started.
                if (callActivity.isScheduled()){
                    activityType = ActivityProperty.SCHEDULED_CALL;
                    AccountScheduledCallDetailsActivity.launch(AccountActivity.this,callActivity);
                    break;
                }

                // Call ids must be numeric strings; Long.parseLong throws on anything else.
                long activityId = Long.parseLong(callActivity.getId());
                String callTitle = callActivity.getTitle();

                // The amount comes from the same deal that findDeal picks for the header, and
                // stays null when findDeal returns null.
                Double dealAmount = null;
                if (findDeal() != null) {
                    dealAmount = findDeal().getAmount();
                }

                CallInfo.CallInfoBuilder callInfoBuilder = new CallInfo.CallInfoBuilder(activityId);
                callInfoBuilder.withTitle(callTitle);

                if (dealAmount != null){
                    // intValue drops the fraction, so an amount of 1250.9 is passed on as 1250.
                    callInfoBuilder.withOpportunityAmount(dealAmount.intValue());
                }

                CallScreenActivity.start(this, callInfoBuilder.build());
                break;
        }

        // Runs for every activity type after its screen was started, using the label chosen above.
        AnalyticsManager.getInstance().trackEventWithTwoParams(
                AccountPageEvent.ACCOUNT_ACTIVITY_SELECTED,
                ActivityProperty.ACCOUNT_ID, accountDetails.getId(),
                ActivityProperty.ACTIVITY_TYPE, activityType);
    }

    private Opportunity getPrimaryDeal() {
        return accountDetails.getDefaultOpportunity();
    }

    /**
     * The ids are compared as numbers, so a deal id of "0042" matches 42.
     */
    private static boolean matchesOpportunity(long opportunityId, Opportunity opportunity) {
        long opportunityId2 = Long.parseLong(opportunity.getId());
        return opportunityId2 == opportunityId;
    }
}
