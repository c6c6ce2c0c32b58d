/*
 * Shows one deal's details and records how long the screen stayed open. start sends the
 * AccountDetails as a Gson JSON string plus an ActivityStartDate extra; onCreate parses both,
 * binds the shared deal card, restyles and trims it, fills a warnings card and the visible field
 * rows, and only then stamps openedAtMillis. reportImpression sends the elapsed time when the user
 * goes back, taps up, or opens the account screen.
 */
package io.gong.mobileapp.screens.deals;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import app.analytics2.AnalyticsManager;
import app.analytics2.DealsPageEvent;
import app.analytics2.DealsProperty;
import app.util.AppUtils;

import androidx.core.content.res.ResourcesCompat;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.deals.FieldValue;
import io.gong.mobileapp.screens.account.AccountActivity;
import io.gong.mobileapp.screens.account.AccountDetails;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import datetime.ActivityStartDate;

public class DealInfoActivity extends AppCompatActivity {

    private static final String extraPrefix = DealInfoActivity.class.getName() + '.';
    private static final String extraProviderJson = extraPrefix + "EXTRA_DEAL_INFO_PROVIDER_JSON";
    private static final String extraStartDate = extraPrefix + "EXTRA_DEAL_INFO_ACTIVITY_START_DATE";
    /**
     * "MMM dd" with Locale.US gives English month abbreviations on every device, so March 5 prints
     * as "Mar 05".
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.US);

    /**
     * Parsed from the JSON extra in onCreate and used by the card binding, the warnings card, the
     * detail rows and the account button.
     */
    private AccountDetails dealInfo;
    /**
     * Stays null when no start date was passed, which leaves the start-date text untouched.
     */
    private ActivityStartDate activityStartDate;
    /**
     * Wall-clock time taken at the end of onCreate; reportImpression subtracts it to get the
     * visible duration.
     */
    private long openedAtMillis;

    /**
     * Skips fields flagged hidden, so three fields with one hidden give two rows. The value shown
     * is displayValue(), not a raw value.
     */
    private void addDetailRows(final ViewGroup addDetailRowsInto,
                               final List<FieldValue> additionalDetails) {
        for (final FieldValue additionalDetail : additionalDetails) {
            if (additionalDetail.isHidden()) {
                continue;
            }
            final LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View detailLayout = inflater.inflate(
                    R.layout.deal_info_title_and_value, addDetailRowsInto, false);

            final TextView labelTextView = detailLayout
                    .findViewById(R.id.text_view_deal_info_label);
            labelTextView.setText(additionalDetail.getTitle());

            final TextView valueTextView = detailLayout
                    .findViewById(R.id.text_view_deal_info_value);
            valueTextView.setText(additionalDetail.displayValue());

            addDetailRowsInto.addView(detailLayout);
        }
    }

    public static void start(Context context,
                             AccountDetails dealInfo,
                             ActivityStartDate startDate) {
        Intent intent = new Intent(context, DealInfoActivity.class);
        // The deal travels as JSON and is rebuilt with the same Gson in onCreate. The start date
        // goes in as its own extra and is read back by cast.
        intent.putExtra(extraProviderJson, AppUtils.getGson().toJson(dealInfo));
        intent.putExtra(extraStartDate, startDate);
        context.startActivity(intent);
    }

    /**
     * Duration is milliseconds since openedAtMillis, sent as a Double. Opened at 1000 and closed
     * at 4500 reports 3500.0.
     */
    private void reportImpression() {
        final long closedAtMillis = System.currentTimeMillis();
        final Double duration = ((double) (closedAtMillis - openedAtMillis));
        AnalyticsManager.getInstance().trackEventWithParam(DealsPageEvent.DEAL_INFO_SCREEN_IMPRESSION, DealsProperty.DURATION_MS, duration);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reporting after super.onBackPressed still runs, because finishing only schedules the
        // teardown.
        reportImpression();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance().screen(this.getClass());
        setContentView(R.layout.activity_deal_info);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            dealInfo = AppUtils.getGson().fromJson(extras.getString(extraProviderJson), AccountDetails.class);
            activityStartDate = (ActivityStartDate) extras.get(extraStartDate);
        }

        Toolbar toolbar = findViewById(R.id.deal_info_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.deals_info_title));
        }

        // Binds the same deal card layout used elsewhere. The lines after it restyle it for this
        // screen: flat, square corners, white, with columns and in-card warnings hidden because
        // warnings get their own card below.
        DealCardHelper.bindDealCard(this,
                findViewById(R.id.deal_card_layout),
                findViewById(R.id.text_view_account_name),
                findViewById(R.id.text_view_deal_name),
                findViewById(R.id.text_view_deal_value),
                findViewById(R.id.text_view_deal_warnings),
                findViewById(R.id.linear_layout_columns),
                findViewById(R.id.layout_timeline_activity),
                dealInfo);
        CardView dealCard = findViewById(R.id.deal_card_layout);
        dealCard.setElevation(0f);
        dealCard.setRadius(0f);
        dealCard.setCardBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
        findViewById(R.id.linear_layout_columns).setVisibility(View.GONE);
        findViewById(R.id.text_view_deal_warnings).setVisibility(View.GONE);

        if (activityStartDate != null) {
            TextView startDate = findViewById(R.id.text_view_activity_start_date);
            startDate.setText(dateFormat.format(activityStartDate.getDate()));
        }
        final Button openTheAccountButton = findViewById(R.id.button_open_account_activity);
        // Reports before leaving for the account screen without finishing this one. Coming back
        // and leaving again reports again, still measured from the original openedAtMillis.
        openTheAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportImpression();
                AccountActivity.startWithAccountInfo(DealInfoActivity.this, dealInfo);
            }
        });

        // With warnings, the separator turns INVISIBLE and keeps its space. The badge shows the
        // count (three warnings show "3"), and each warning becomes its own label.
        if (!dealInfo.getWarnings().isEmpty()) {
            findViewById(R.id.view_deal_info_horizontal_separator).setVisibility(View.INVISIBLE);

            final TextView dealWarningsIconTextView =
                    findViewById(R.id.text_view_deal_info_warnings_icon);
            dealWarningsIconTextView.setText(String.valueOf(dealInfo.getWarnings().size()));

            final LinearLayout warningsInfoLabels =
                    findViewById(R.id.linear_layout_warnings_list);

            // 8dp in pixels is both the size argument for the offset drawable and the gap between
            // that icon and the label text.
            int roundedDrawableDimensions = AppUtils.dpToPx(8);
            // One drawable instance is built once and set on every warning label.
            Drawable rect = AppUtils.getOffsetDrawable(DealInfoActivity.this, R.drawable.warning_round_rectangle_background, R.color.gong_yellow, roundedDrawableDimensions);
            for (final String label : dealInfo.getWarnings()) {
                final TextView labelTextView = new TextView(this);
                labelTextView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.gong_gray_90, null));
                labelTextView.setCompoundDrawablePadding(roundedDrawableDimensions);
                labelTextView.setCompoundDrawablesWithIntrinsicBounds(rect, null, null, null);
                labelTextView.setText(label);

                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                // A 6dp bottom margin spaces the stacked labels apart.
                layoutParams.bottomMargin = AppUtils.dpToPx(6);
                warningsInfoLabels.addView(labelTextView, layoutParams);
            }
        } else {
            // Without warnings, the whole warnings card is GONE and takes no space.
            findViewById(R.id.card_view_deal_info_warnings).setVisibility(View.GONE);
        }

        final ViewGroup dealDetailsLayout = findViewById(R.id.linear_layout_deal_details_container);
        addDetailRows(dealDetailsLayout, dealInfo.getFieldValues());

        // Set last, so layout and binding time are not counted in the reported duration.
        openedAtMillis = System.currentTimeMillis();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar up arrow acts like back: it reports the duration, then finishes; any other
        // item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            reportImpression();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
