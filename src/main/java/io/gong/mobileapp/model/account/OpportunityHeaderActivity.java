/*
 * Timeline header built in code from a title and an AccountDetails. The deserializer returns null
 * for this type, so JSON never produces it.
 */
package io.gong.mobileapp.model.account;

import io.gong.mobileapp.screens.account.AccountDetails;

public class OpportunityHeaderActivity extends AccountActivityItem {

    private String title;
    private AccountDetails opportunity;

    public OpportunityHeaderActivity(String title, AccountDetails opportunity) {
        this.activityType = ActivityType.OPPORTUNITY_HEADER;
        // The id is always "OPPORTUNITY_HEADER", so by equals and hashCode any two headers are
        // equal: adding two to a HashSet keeps one.
        this.activityId = this.activityType.toString();
        this.title = title;
        this.opportunity = opportunity;
    }

    public AccountDetails getOpportunity() {
        return opportunity;
    }
}
