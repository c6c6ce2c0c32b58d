package io.gong.mobileapp.screens.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.AppUtils;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.account.CallActivity;

import java.util.Date;

import app.analytics2.AnalyticsManager;

public class AccountScheduledCallDetailsActivity extends AppCompatActivity {

    private static final String extraPrefix = AccountScheduledCallDetailsActivity.class.getName() + ".";
    private static final String callTitleExtra = extraPrefix + "EXTRA_CALL_TITLE";
    private static final String callOwnerNameExtra = extraPrefix + "EXTRA_CALL_OWNER_NAME";
    private static final String callOwnerTitleExtra = extraPrefix + "EXTRA_CALL_OWNER_TITLE";
    private static final String activityTimeExtra = extraPrefix + "EXTRA_ACTIVITY_TIME";
    private static final String callParticipantNameExtra = extraPrefix + "EXTRA_CALL_PARTICIPANT_NAME";
    private static final String callParticipantTitleExtra = extraPrefix + "EXTRA_CALL_PARTICIPANT_TITLE";

    public static void launch(Context context, CallActivity activity) {
        Intent intent = new Intent(context, AccountScheduledCallDetailsActivity.class);
        CallActivity.CallParticipant callOwner = activity.getCallOwner();
        intent.putExtra(callOwnerNameExtra, callOwner.getFullName());
        // The title and company name are joined with ". ", so an owner with both shows text like
        // "VP Sales. Acme". The same join is used for the participant.
        String ownerTitle = AppUtils.joinNonEmpty(callOwner.getTitle(), callOwner.getCompanyName(), ". ");
        intent.putExtra(callOwnerTitleExtra, ownerTitle);

        CallActivity.CallParticipant participant = activity.getCallWith();
        // The participant is optional. When there is none, both participant extras are left out,
        // and onCreate skips those two views.
        if (participant != null) {
            intent.putExtra(callParticipantNameExtra, participant.getFullName());
            String participantTitle = AppUtils.joinNonEmpty(participant.getTitle(), participant.getCompanyName(), ". ");
            intent.putExtra(callParticipantTitleExtra, participantTitle);
        }
        intent.putExtra(callTitleExtra, activity.getTitle());
        intent.putExtra(activityTimeExtra, activity.getTimestamp().getDate().getTime());

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance().screen(getClass());
        setContentView(R.layout.activity_account_scheduled_call_details);

        Toolbar toolbar = findViewById(R.id.account_scheduled_call_details_activity_toolbar); // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);                   // Setting toolbar as the ActionBar with setSupportActionBar() call
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
        Intent intent = getIntent();
        String callTitle = intent.getStringExtra(callTitleExtra);
        if (callTitle != null) {
            ((TextView) findViewById(R.id.account_details_scheduled_call_title)).setText(callTitle);
        }
        String callOwnerName = intent.getStringExtra(callOwnerNameExtra);
        if (callOwnerName != null) {
            ((TextView) findViewById(R.id.account_details_scheduled_call_owner)).setText(callOwnerName);
        }
        String callOwnerTitle = intent.getStringExtra(callOwnerTitleExtra);
        if (callOwnerTitle != null) {
            ((TextView) findViewById(R.id.account_details_scheduled_call_owner_title)).setText(callOwnerTitle);
        }
        String participantName = intent.getStringExtra(callParticipantNameExtra);
        if (participantName != null) {
            ((TextView) findViewById(R.id.account_details_scheduled_call_participant)).setText(participantName);
        }
        String participantTitle = intent.getStringExtra(callParticipantTitleExtra);
        if (participantTitle != null) {
            ((TextView) findViewById(R.id.account_details_scheduled_call_participant_title)).setText(participantTitle);
        }
        // The time is checked against 0 because getLongExtra returns 0 when the extra is absent,
        // and in that case both date views are left unchanged. The shared formatter from
        // AccountEmailDetailsActivity fills the small date view and the large one with the same
        // text.
        long activityTime = intent.getLongExtra(activityTimeExtra, 0);
        if (activityTime > 0) {
            Date date = new Date(activityTime);
            String activityTimeString = AccountEmailDetailsActivity.dateFormat.format(date);
            ((TextView) findViewById(R.id.account_details_scheduled_call_date)).setText(activityTimeString);
            ((TextView) findViewById(R.id.account_details_scheduled_call_date_big)).setText(activityTimeString);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply finishes this screen, which returns to whatever screen
        // launched it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
