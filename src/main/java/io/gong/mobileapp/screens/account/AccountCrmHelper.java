/*
 * Static helpers that turn a CRM activity into the rows and views an account screen shows.
 * buildNewItems and buildChangeItems each read a CrmActivity and return a fresh list of CrmChange
 * rows: single-value rows for new-opportunity data, and old/new pairs for changes. titleForEvent
 * and crmIconFor map event and CRM types to resource ids, and createTagView builds a styled label
 * view. No method keeps state, so they can be called in any order.
 */
package io.gong.mobileapp.screens.account;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import app.util.AppLog;
import app.util.AppUtils;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.account.Account;
import io.gong.mobileapp.model.account.CrmActivity;
import io.gong.mobileapp.model.account.Opportunity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class AccountCrmHelper {

    /**
     * Returns the Salesforce drawable, which is also what crmIconFor gives for every type other
     * than HUBSPOT.
     */
    static int defaultCrmIcon() {
        return R.drawable.account_activity_item_crm_salesforce;
    }

    /**
     * Maps the three headline event types to title strings. Any other type yields -1, which is not
     * a valid resource id, so the result must not go unchecked into a resource lookup such as
     * getString.
     */
    static int titleForEvent(@NonNull Opportunity.OpportunityEventType eventType) {
        switch (eventType) {
            case NEW:
                return R.string.account_crm_update_new_opportunity_title;
            case LOST_CLOSE_DATE:
                return R.string.account_crm_update_closed_lost_title;
            case WON_CLOSE_DATE:
                return R.string.account_crm_update_closed_won_title;
            default:
                return -1;
        }
    }

    @NonNull
    static List<CrmChange> buildNewItems(@NonNull CrmActivity activity) {
        // Rows are appended in display order: stage and amount, then owner, probability and close
        // date for NEW events. A missing or empty value just drops its row, so the list may come
        // back empty.
        final List<CrmChange> crmActivityItems = new ArrayList<>();
        final String stage = activity.getStage();
        final String amount = activity.getFormattedAmount();

        if (!TextUtils.isEmpty(stage)) {
            // always showing the stage, whatever the event type is
            crmActivityItems.add(new CrmChange(R.string.account_crm_update_stage_title, stage));
        }

        if (!TextUtils.isEmpty(amount)) {
            // always showing the amount, whatever the event type is
            crmActivityItems.add(new CrmChange(R.string.account_crm_update_amount_title, amount));
        }

        // Only NEW events get the extra owner, probability and close-date rows. Every other sub
        // type stops after stage and amount.
        if (!(activity.getSubType() == Opportunity.OpportunityEventType.NEW)) {
            return crmActivityItems;
        }

        final String closeDate = activity.getCloseDate();
        final String owner = activity.getOwnerNameNow();
        final Double probability = activity.getProbability();

        if (!TextUtils.isEmpty(owner)) {
            crmActivityItems.add(new CrmChange(R.string.account_crm_update_owner_title, owner));
        }

        if (probability != null) {
            // The probability is printed with no decimals and a percent sign under the US locale,
            // so 42.0 becomes "42%". The fixed locale keeps the digits the same whatever the
            // device language.
            final String value = String.format(Locale.US, "%.0f%%", probability);
            crmActivityItems.add(new CrmChange(R.string.account_crm_update_probability_title, value));
        }

        if (!TextUtils.isEmpty(closeDate)) {
            crmActivityItems.add(new CrmChange(R.string.account_crm_update_close_date_title, closeDate));
        }

        return crmActivityItems;
    }

    @NonNull
    static List<CrmChange> buildChangeItems(@NonNull CrmActivity activity) {
        // Returns an empty list for anything but a CHANGE event. It is also empty when there is no
        // previous snapshot, because every previous value is then null and no comparison below
        // passes.
        final List<CrmChange> crmActivityItems = new ArrayList<>();

        if (!(activity.getSubType() == Opportunity.OpportunityEventType.CHANGE)) {
            return crmActivityItems;
        }

        final String newStage = activity.getStage();
        final Opportunity.OpportunitySnapshot previousState = activity.getPrevious();
        final String previousStage = (previousState != null) ? previousState.getStage() : null;

        // A stage row is added only when both sides are non-empty and differ, so a stage that
        // appears or disappears is not reported.
        if (!TextUtils.isEmpty(newStage) && !TextUtils.isEmpty(previousStage) &&
                !newStage.equals(previousStage)) {
            crmActivityItems.add(new CrmChange(R.string.account_crm_update_stage_title, previousStage, newStage));
        }

        final String newAmount = activity.getAmount();
        final String previousAmount = (previousState != null) ? previousState.getAmount() : null;

        // Raw amounts are compared, but the formatted ones are shown. previousState is non-null
        // here, since previousAmount can only be non-empty if it was read from a snapshot.
        if (!TextUtils.isEmpty(newAmount) && !TextUtils.isEmpty(previousAmount) &&
                !newAmount.equals(previousAmount)) {
            crmActivityItems.add(new CrmChange(R.string.account_crm_update_amount_title,
                    previousState.getFormattedAmount(), activity.getFormattedAmount()));
        }

        final Double newProb = activity.getProbability();
        final Double previousProb = (previousState != null) ? previousState.getProbability() : null;

        // Compares primitive values, because != on two Double objects would compare references.
        // For example, 40.0 against 60.0 yields a row with old "40%" and new "60%".
        if (newProb != null && previousProb != null && newProb.doubleValue() != previousProb.doubleValue()) {
            final String oldVal = String.format(Locale.US, "%.0f%%", previousProb);
            final String newVal = String.format(Locale.US, "%.0f%%", newProb);
            crmActivityItems.add(new CrmChange(R.string.account_crm_update_probability_title, oldVal, newVal));
        }

        final String newCloseDate = activity.getCloseDate();
        final String previousCloseDate = (previousState != null) ? previousState.getCloseDate() : null;

        // Unlike the other fields, close dates only need to be non-null, so an empty string on one
        // side still counts as a change.
        if (newCloseDate != null && previousCloseDate != null && !newCloseDate.equals(previousCloseDate)) {
            crmActivityItems.add(new CrmChange(R.string.account_crm_update_close_date_title, previousCloseDate, newCloseDate));
        }

        return crmActivityItems;
    }

    @DrawableRes
    static int crmIconFor(@Nullable Account.CrmType crmType) {

        // A null type is logged as an error and then treated as HUBSPOT.
        if (crmType == null) {
            AppLog.error("Got crmType null - returning default hubspot icon");
            crmType = Account.CrmType.HUBSPOT;
        }

        @DrawableRes int icon;
        // Only HUBSPOT has its own icon; every other CRM type falls through to the Salesforce
        // drawable.
        switch (crmType) {
            case HUBSPOT:
                icon = R.drawable.account_activity_item_crm_hubspot;
                break;

            default:
                icon = R.drawable.account_activity_item_crm_salesforce;
        }

        return icon;
    }

    static TextView createTagView(@NonNull Context context, @NonNull String text) {
        TextView tagView = new TextView(context);
        tagView.setText(text);
        // Padding is given in dp and converted to pixels: 3dp above and below, and 5dp on each
        // side. This keeps the tag the same visual size across screen densities.
        final int paddingTop = AppUtils.dpToPx(3);
        final int paddingSides = AppUtils.dpToPx(5);
        tagView.setPadding(paddingSides, paddingTop, paddingSides, paddingTop);
        tagView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.gong_gray_60, null));
        tagView.setBackgroundResource(R.drawable.email_tag_background);

        return tagView;
    }
}
