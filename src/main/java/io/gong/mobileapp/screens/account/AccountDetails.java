/*
 * Holds an account's deal data as a Serializable object with no setters, assembled only through
 * the nested AccountDetailsBuilder. The builder takes the four identifying values up front, and
 * optional with-methods fill in the rest. build then copies every builder field into the matching
 * AccountDetails field. Several field names differ from what is stored in them, so the getters are
 * the reliable map; for example, the dealId argument ends up in closeDate and is returned by
 * getDealId.
 */
package io.gong.mobileapp.screens.account;

import androidx.annotation.Nullable;

import deals.DealStatus;
import board.Resettable;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.model.deals.FieldDescriptor;
import io.gong.mobileapp.model.deals.FieldValue;
import io.gong.mobileapp.model.deals.SortCriteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AccountDetails implements Serializable {
    private String accountName;
    private long accountId;
    private String closeDate;
    private String amount;
    private List<String> labels;
    private List<FieldValue> activities;
    private String formattedAmount;
    private List<Resettable> participants;
    private DealStatus crm;
    private SortCriteria deal;
    private List<FieldDescriptor> stageHistory;

    /**
     * Each builder field is copied by reference, so list fields stay shared with the builder and
     * with whoever supplied them.
     */
    public AccountDetails(AccountDetailsBuilder accountDetailsBuilder) {
        this.accountName = accountDetailsBuilder.name;
        this.accountId = accountDetailsBuilder.id;
        this.closeDate = accountDetailsBuilder.closeDate;
        this.amount = accountDetailsBuilder.amount;
        this.labels = accountDetailsBuilder.labels;
        this.activities = accountDetailsBuilder.activities;
        this.formattedAmount = accountDetailsBuilder.formattedAmount;
        this.participants = accountDetailsBuilder.participants;
        this.crm = accountDetailsBuilder.crm;
        this.deal = accountDetailsBuilder.deal;
        this.stageHistory = accountDetailsBuilder.stageHistory;
    }

    public long getAccountId() {
        return this.accountId;
    }

    public String getName() {
        return this.accountName;
    }

    /**
     * Returns the Resettable list the builder held in participants. It is an empty list unless
     * withActivityTimeline got a non-null value.
     */
    public List<Resettable> getActivityTimeline() {
        return this.participants;
    }

    public String getFormattedAmount() {
        return this.formattedAmount;
    }

    public DealStatus getStatus() {
        return this.crm;
    }

    public List<FieldValue> getFieldValues() {
        return this.activities;
    }

    /**
     * Returns the dealId given to the builder constructor, which both classes store in a field
     * named closeDate.
     */
    public String getDealId() {
        return this.closeDate;
    }

    /**
     * Returns the dealName constructor argument, stored in the field named amount.
     */
    public String getDealName() {
        return this.amount;
    }

    public SortCriteria getSortCriteria() {
        return this.deal;
    }

    /**
     * May be null, because the builder has no default for stageHistory and withFieldDescriptors
     * accepts null.
     */
    public List<FieldDescriptor> getFieldDescriptors() {
        return this.stageHistory;
    }

    /**
     * Returns the labels field, which holds the warnings list. It is never null when built here,
     * since it starts empty and withWarnings ignores null.
     */
    public List<String> getWarnings() {
        return this.labels;
    }

    /**
     * Collects values for AccountDetails. List fields start empty and formattedAmount starts as an
     * empty string. Besides the constructor arguments, only crm, deal and stageHistory can reach
     * the built object as null, when their with-methods are skipped or given null.
     */
    public static class AccountDetailsBuilder {
        private String name;
        private DealStatus crm;
        private String amount;
        private String closeDate;
        private long id;
        private List<String> labels = new ArrayList<>();
        private List<FieldValue> activities = new ArrayList<>();
        private SortCriteria deal;
        private List<FieldDescriptor> stageHistory;
        private String formattedAmount = "";
        private List<Resettable> participants = new ArrayList<>();

        public AccountDetailsBuilder(String accountName, long accountId, String dealId, String dealName) {
            this.name = accountName;
            this.id = accountId;
            this.closeDate = dealId;
            this.amount = dealName;
        }

        /**
         * A null timeline keeps the existing empty list rather than replacing it.
         */
        public AccountDetailsBuilder withActivityTimeline(@Nullable List<Resettable> activityTimeline) {
            if (activityTimeline != null) {
                this.participants = activityTimeline;
            }

            return this;
        }

        /**
         * Formats the amount at call time with the currency format from the AppModel singleton's
         * company settings. Only the formatted text is kept, not the raw Double.
         */
        public AccountDetailsBuilder withAmount(Double amount) {
            this.formattedAmount = AppModel.getInstance().getCompanySettings().getCurrencyFormat().format(amount);

            return this;
        }

        public AccountDetailsBuilder withStatus(DealStatus status) {
            this.crm = status;
            return this;
        }

        public AccountDetailsBuilder withFieldValues(@Nullable List<FieldValue> fieldValues) {
            if (fieldValues != null) {
                this.activities = fieldValues;
            }

            return this;
        }

        public AccountDetailsBuilder withSortCriteria(SortCriteria sortCriteria) {
            this.deal = sortCriteria;
            return this;
        }

        public AccountDetailsBuilder withFieldDescriptors(List<FieldDescriptor> fieldDescriptors) {
            this.stageHistory = fieldDescriptors;
            return this;
        }

        public AccountDetailsBuilder withWarnings(@Nullable List<String> warnings) {
            if (warnings != null) {
                this.labels = warnings;
            }
            return this;
        }

        /**
         * Each call builds a new AccountDetails that shares the builder's current list references.
         */
        public AccountDetails build() {
            return new AccountDetails(this);
        }
    }
}
