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

/**
 * Account data for the account screen. Built only through AccountDetailsBuilder, so labels,
 * activities and participants are never null. The builder's lists are stored by reference.
 */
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
     * crm, deal and stageHistory stay null unless their with-methods were called. formattedAmount
     * is "" unless withAmount was called.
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

    public List<Resettable> getParticipants() {
        return this.participants;
    }

    public String getFormattedAmount() {
        return this.formattedAmount;
    }

    public DealStatus getCrm() {
        return this.crm;
    }

    public List<FieldValue> getActivities() {
        return this.activities;
    }

    public String getStageNow() {
        return this.closeDate;
    }

    public String getAmount() {
        return this.amount;
    }

    public SortCriteria getDeal() {
        return this.deal;
    }

    public List<FieldDescriptor> getStageHistory() {
        return this.stageHistory;
    }

    public List<String> getLabels() {
        return this.labels;
    }

    public static class AccountDetailsBuilder {
        private String name;
        private DealStatus crm;
        private String amount;
        private String closeDate;
        private long id;
        /**
         * These defaults are kept when a with-method gets null, so the getters return an empty
         * list instead of null.
         */
        private List<String> labels = new ArrayList<>();
        private List<FieldValue> activities = new ArrayList<>();
        private SortCriteria deal;
        private List<FieldDescriptor> stageHistory;
        private String formattedAmount = "";
        private List<Resettable> participants = new ArrayList<>();

        public AccountDetailsBuilder(String name, long id, String closeDate, String amount) {
            this.name = name;
            this.id = id;
            this.closeDate = closeDate;
            this.amount = amount;
        }

        public AccountDetailsBuilder withParticipants(@Nullable List<Resettable> participants) {
            if (participants != null) {
                this.participants = participants;
            }

            return this;
        }

        /**
         * Formats with the company's amount format and does not change the raw amount passed to
         * the constructor.
         */
        public AccountDetailsBuilder withAmount(Double amount) {
            this.formattedAmount = AppModel.getInstance().getCompanySettings().getCurrencyFormat().format(amount);

            return this;
        }

        public AccountDetailsBuilder withCrm(DealStatus crm) {
            this.crm = crm;
            return this;
        }

        public AccountDetailsBuilder withActivities(@Nullable List<FieldValue> activities) {
            if (activities != null) {
                this.activities = activities;
            }

            return this;
        }

        public AccountDetailsBuilder withDeal(SortCriteria deal) {
            this.deal = deal;
            return this;
        }

        public AccountDetailsBuilder withStageHistory(List<FieldDescriptor> stageHistory) {
            this.stageHistory = stageHistory;
            return this;
        }

        public AccountDetailsBuilder withLabels(@Nullable List<String> labels) {
            if (labels != null) {
                this.labels = labels;
            }
            return this;
        }

        public AccountDetails build() {
            return new AccountDetails(this);
        }
    }
}
