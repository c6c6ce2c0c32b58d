/*
 * One row of a CRM update: a title string resource plus either a single value or an old and new
 * value pair.
 */
package io.gong.mobileapp.screens.account;

import io.gong.mobileapp.model.account.Opportunity;

class CrmChange {
    private String oldValue;
    private String newValue;
    private Opportunity.OpportunityEventType changeType;
    private int titleRes;


    /**
     * Delegates to the pair constructor with no new value. It then overwrites changeType with NEW,
     * because the delegated constructor had set it to CHANGE.
     */
    CrmChange(int titleRes, String value) {
        this(titleRes, value, null);
        changeType = Opportunity.OpportunityEventType.NEW;
    }

    CrmChange(int titleRes, String oldValue, String newValue) {
        this.titleRes = titleRes;
        this.oldValue = oldValue;
        this.newValue = newValue;
        changeType = Opportunity.OpportunityEventType.CHANGE;
    }

    String getOldValue() {
        return this.oldValue;
    }

    String getNewValue() {
        return this.newValue;
    }

    int getTitleRes() {
        return this.titleRes;
    }
}
