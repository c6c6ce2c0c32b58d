/*
 * Shows the details of one CRM event on an account's deal: a CRM icon, the close date, the
 * opportunity name, an optional colored title and one row per field. startCrmDetails packs the
 * CrmActivity as a Serializable extra together with the icon resource id and other values.
 * onCreate reads them back, sets the header views, calls updateTypeTitle and builds rows through
 * AccountCrmHelper. A CHANGE event gets rows with old and new values, and every other subtype gets
 * rows with a single value. The container and title views are looked up in onCreate before the row
 * and title methods use them.
 */
package io.gong.mobileapp.screens.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.analytics2.AnalyticsManager;
import app.util.AppLog;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.account.AccountActivityItem;
import io.gong.mobileapp.model.account.CrmActivity;
import io.gong.mobileapp.model.account.Opportunity;

import java.util.List;

public class AccountCrmDetailsActivity extends AppCompatActivity {

    /**
     * Prefixing every key with the class name keeps these extras apart from keys that other
     * screens put in their intents.
     */
    private static final String extraPrefix = AccountCrmDetailsActivity.class.getName() + '.';

    private static final String activityTypeExtraKey = extraPrefix + "EXTRA_ACTIVITY_TYPE";
    private static final String accountActivityExtraKey = extraPrefix + "EXTRA_ACCOUNT_ACTIVITY";
    private static final String accountNameExtraKey = extraPrefix + "EXTRA_ACCOUNT_NAME";
    private static final String crmTypeExtraKey = extraPrefix + "EXTRA_CRM_TYPE";

    private LinearLayout changesContainer;
    private TextView typeTitleView;

    /**
     * crmType is a drawable resource id, since AccountActivity passes the result of crmIconFor,
     * and onCreate sets it straight on the image view.
     */
    public static void startCrmDetails(Context context, String accountName, int crmType, CrmActivity crmActivity, AccountActivityItem.ActivityType activityType) {
        Intent intent = new Intent(context, AccountCrmDetailsActivity.class);

        // Stored as a Serializable and read back with getSerializableExtra in onCreate.
        intent.putExtra(accountActivityExtraKey, crmActivity);
        intent.putExtra(accountNameExtraKey, accountName);
        intent.putExtra(crmTypeExtraKey, crmType);
        intent.putExtra(activityTypeExtraKey, activityType);

        context.startActivity(intent);
    }

    /**
     * Each row is inflated without attaching to the container and then appended, so rows appear in
     * list order.
     */
    private void addChangeViews(List<CrmChange> changes) {
        LayoutInflater inflater = LayoutInflater.from(changesContainer.getContext());
        for (CrmChange change : changes) {
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.crm_details_change_view, changesContainer, false);

            TextView titleView = layout.findViewById(R.id.text_view_crm_item_title);
            TextView oldValueView = layout.findViewById(R.id.text_view_crm_change_old_value);
            TextView newValueView = layout.findViewById(R.id.text_view_crm_change_new_value);

            titleView.setText(change.getTitleRes());
            oldValueView.setText(change.getOldValue());
            newValueView.setText(change.getNewValue());
            changesContainer.addView(layout);
        }
    }

    /**
     * These rows show only the title and the single value, which a one-value CrmChange keeps in
     * oldValue.
     */
    private void addNewViews(List<CrmChange> changes) {
        LayoutInflater inflater = LayoutInflater.from(changesContainer.getContext());
        for (CrmChange change : changes) {
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.crm_details_new_view, changesContainer, false);

            TextView titleView = layout.findViewById(R.id.text_view_crm_item_title);
            TextView valueView = layout.findViewById(R.id.text_view_crm_item_value);

            titleView.setText(change.getTitleRes());
            valueView.setText(change.getOldValue());
            changesContainer.addView(layout);
        }
    }

    /**
     * The title text is looked up first. CHANGE and the overdue and future close-date events hide
     * the title, NEW shows it in black, a lost close date in pink and a won close date in green. A
     * subtype not listed leaves the view as the layout set it.
     */
    private void updateTypeTitle(CrmActivity crmActivity) {
        int title = AccountCrmHelper.titleForEvent(crmActivity.getSubType());

        switch (crmActivity.getSubType()) {
            case CHANGE:
            case OVERDUE_CLOSE_DATE:
            case FUTURE_CLOSE_DATE:
                typeTitleView.setVisibility(View.GONE);
                break;
            case NEW:
                typeTitleView.setVisibility(View.VISIBLE);
                typeTitleView.setTextColor(ContextCompat.getColor(this, R.color.black));
                typeTitleView.setText(title);
                break;
            case LOST_CLOSE_DATE:
                typeTitleView.setVisibility(View.VISIBLE);
                typeTitleView.setTextColor(ContextCompat.getColor(this, R.color.gong_pink));
                typeTitleView.setText(title);
                break;
            case WON_CLOSE_DATE:
                typeTitleView.setVisibility(View.VISIBLE);
                typeTitleView.setTextColor(ContextCompat.getColor(this, R.color.gong_green));
                typeTitleView.setText(title);
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AnalyticsManager.getInstance().screen(getClass());
        setContentView(R.layout.activity_account_crm_details);
        setSupportActionBar((Toolbar) findViewById(R.id.account_crm_details_activity_toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // An empty title keeps text out of the toolbar; the event title has its own view.
            actionBar.setTitle("");
        }

        changesContainer = findViewById(R.id.linear_layout_crm_updates_container);
        typeTitleView = findViewById(R.id.text_view_account_crm_type_title);

        TextView dateView = findViewById(R.id.linear_layout_crm_update_close_date);
        TextView opportunityNameView = findViewById(R.id.linear_layout_crm_update_opportunity_name);
        ImageView crmTypeImageView = findViewById(R.id.image_view_account_details_title_icon);

        Intent intent = getIntent();
        CrmActivity accountActivity = (CrmActivity) intent.getSerializableExtra(accountActivityExtraKey);

        if (accountActivity != null) {
            // A missing icon extra falls back to the helper's default icon.
            int crmType = intent.getIntExtra(crmTypeExtraKey, AccountCrmHelper.defaultCrmIcon());
            crmTypeImageView.setImageResource(crmType);

            dateView.setText(accountActivity.getCloseDate());
            opportunityNameView.setText(accountActivity.getOpportunityName());

            updateTypeTitle(accountActivity);

            // Only CHANGE events carry old and new values to compare; every other subtype lists
            // its fields as single values.
            if (accountActivity.getSubType() == Opportunity.OpportunityEventType.CHANGE) {
                addChangeViews(AccountCrmHelper.buildChangeItems(accountActivity));
            } else {
                addNewViews(AccountCrmHelper.buildNewItems(accountActivity));
            }
        } else {
            // Without the activity the screen is not closed and keeps its views as inflated, with
            // no data filled in.
            AppLog.error("CRM details activity: CRM data is not available");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
