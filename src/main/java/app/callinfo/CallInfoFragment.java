/*
 * Shows a call's account context, related calls and participants as rows of a table, filled
 * whenever a CallDetails value arrives from the hosting CallScreenActivity's view model. onCreate
 * builds the tinted expand and collapse icons. onCreateView then looks up every row and view and
 * sets up the two vertical lists. onViewCreated observes the call details so that each new value
 * runs showCallDetails. That method sets texts and visibility, removes the account or participants
 * row when its data is missing, and reveals the no-information row once it is the only child left.
 * The host activity must be a CallScreenActivity, because it is cast to that type.
 */
package app.callinfo;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppLog;
import app.util.AppUtils;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreenActivity;

import java.util.List;

import zalreto.CallContext;
import zalreto.CallDetails;
import zalreto.CallItem;
import zalreto.DealStage;
import zalreto.Speaker;

public class CallInfoFragment extends Fragment
{
    /**
     * Icon shown while the related calls list is collapsed. It is built in onCreate because
     * onCreateView puts it on the toggle straight away.
     */
    private Drawable expandIcon;
    private TableLayout infoTable;
    /**
     * The account and participants rows are taken out of infoTable when their data is absent, and
     * nothing ever adds them back.
     */
    private TableRow noInfoRow, accountRow, participantsRow;
    private TextView customerView, opportunityView, amountView, callStageView, nowStageView, relatedCallsToggle,
            callDurationView;
    /**
     * Icon shown while the related calls list is expanded.
     */
    private Drawable collapseIcon;
    private RecyclerView participantsRecycler, relatedCallsRecycler;
    private ProgressBar talkRatioBar;
    /**
     * The details most recently passed to showCallDetails.
     */
    private CallDetails callDetails;

    /**
     * The total talk percentage of the internal speakers
     *
     * @param speakers The list of participants
     * @return The summed talk percentage of the speakers for which isInternal() holds
     */
    private float totalTalkPercent(@NonNull List<Speaker> speakers)
    {
        // Example: internal speakers at 30 and 25 and an external one at 45 sum to 55, which
        // showCallDetails truncates to an int for the talk ratio bar.
        float res = 0;
        for (Speaker speaker : speakers) {
            if (speaker.isInternal()) {
                res +=  speaker.getTalkPercentage();
            }
        }

        return res;
    }

    /**
     * Can run once for every value the observer receives. Rows removed on an earlier run stay
     * removed for the life of this view, so a later value with data cannot bring them back.
     */
    private void showCallDetails(@NonNull CallDetails callDetails)
    {
        this.callDetails = callDetails;
        CallContext callContext = callDetails.getCallContext();

        if (callContext != null) {
            customerView.setText(callContext.getCompanyName());

            if (callContext.getOpportunityName() != null) {
                opportunityView.setText(getString(R.string.info_tab_opportunity, callContext.getOpportunityName()));
                opportunityView.setVisibility(View.VISIBLE);
            } else {
                opportunityView.setVisibility(View.GONE);
            }

            // Stays 0 when the fragment is detached, which hides the amount view below.
            int amount = 0;
            CallScreenActivity callScreenActivity = (CallScreenActivity) getActivity();
            if (callScreenActivity != null) {
                amount = callScreenActivity.getOpportunityAmount();
            }

            // The text is set even when it will be hidden, formatted with the company's currency
            // format from the AppModel singleton.
            amountView.setText(getString(R.string.info_tab_amount, AppModel.getInstance().getCompanySettings().getCurrencyFormat().format(amount)));

            if (amount > 0) {
                amountView.setVisibility(View.VISIBLE);
            } else {
                amountView.setVisibility(View.GONE);
            }

            DealStage stageInCall = callContext.getStageInCall();
            if (stageInCall != null) {
                callStageView.setText(getString(R.string.info_tab_stage_in_call, stageInCall.getName()));
                callStageView.setVisibility(View.VISIBLE);
            } else {
                callStageView.setVisibility(View.GONE);
            }

            DealStage nowCall = callContext.getCurrentStage();
            if (nowCall != null) {
                nowStageView.setText(getString(R.string.info_tab_stage_now, nowCall.getName()));
                nowStageView.setVisibility(View.VISIBLE);
            } else {
                nowStageView.setVisibility(View.GONE);
            }
        } else {
            // Without a call context the whole account row goes, including the customer,
            // opportunity, amount and stage views.
            infoTable.removeView(accountRow);
        }

        List<CallItem> relatedCalls = this.callDetails.getRelatedCalls();

        // The call context is required as well, because the toggle text names its company.
        if (relatedCalls != null && !relatedCalls.isEmpty() && callContext != null) {
            relatedCallsToggle.setText(getString(R.string.info_tab_related_calls,
                                                this.callDetails.getRelatedCalls().size(),
                                                callContext.getCompanyName()));
            relatedCallsToggle.setVisibility(View.VISIBLE);

            relatedCallsToggle.setOnClickListener(new View.OnClickListener() {
                // The expanded state lives in this listener. Each call to showCallDetails installs
                // a new listener that starts from the recycler's current visibility.
                private boolean expanded = relatedCallsRecycler.getVisibility() == View.VISIBLE;

                @Override
                public void onClick(View v) {
                    expanded = !expanded;
                    // While expanded, the toggle shows the collapse icon, and the expand icon
                    // otherwise.
                    relatedCallsToggle.setCompoundDrawablesWithIntrinsicBounds(expanded ? collapseIcon : expandIcon, null, null, null);
                    relatedCallsRecycler.setVisibility(expanded ? View.VISIBLE : View.GONE);
                }
            });

            // A new adapter replaces any earlier one, so the list always matches the latest
            // details.
            RelatedCallsAdapter rcAdapter = new RelatedCallsAdapter(getContext(), this.callDetails.getRelatedCalls());
            relatedCallsRecycler.setAdapter(rcAdapter);
        } else {
            relatedCallsToggle.setVisibility(View.GONE);
        }

        if (!this.callDetails.getSpeakers().isEmpty()) {
            ParticipantsAdapter pAdapter = new ParticipantsAdapter(getContext(), this.callDetails);
            participantsRecycler.setAdapter(pAdapter);
            // The cast drops the fraction, so 55.7 becomes progress 55.
            talkRatioBar.setProgress((int) totalTalkPercent(this.callDetails.getSpeakers()));
            // formatDuration takes milliseconds, so 90 seconds is passed as 90000.
            callDurationView.setText(AppUtils.formatDuration(this.callDetails.getDuration() * 1000)); // Seconds
        } else {
            infoTable.removeView(participantsRow);
        }

        // Nothing here hides the row again, so once it is shown it stays visible.
        if (infoTable.getChildCount() == 1 ) {
            noInfoRow.setVisibility(View.VISIBLE); // Only the no-information row is left
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The retained instance keeps its fields, including the icons, across configuration
        // changes, while onCreateView still runs again for each new view.
        setRetainInstance(true);

        expandIcon = AppUtils.getTintedDrawable(getContext(),
                                                R.drawable.expand_more_black,
                                                R.color.link_color);

        collapseIcon = AppUtils.getTintedDrawable(getContext(),
                                                R.drawable.expand_less_black,
                                                R.color.link_color);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_call_info, container, false);

        infoTable = v.findViewById(R.id.table_layout_info_tab);
        noInfoRow = v.findViewById(R.id.table_row_no_information);
        accountRow = v.findViewById(R.id.table_row_account);
        customerView = v.findViewById(R.id.text_view_info_tab_customer);
        opportunityView = v.findViewById(R.id.text_view_info_tab_opportunity);
        amountView = v.findViewById(R.id.text_view_info_tab_amount);
        callStageView = v.findViewById(R.id.text_view_info_tab_call_stage);
        nowStageView = v.findViewById(R.id.text_view_info_tab_now_stage);
        relatedCallsToggle = v.findViewById(R.id.text_view_info_tab_related_calls);
        // The list starts collapsed, so the toggle starts with the expand icon.
        relatedCallsToggle.setCompoundDrawablesWithIntrinsicBounds(expandIcon, null, null, null);
        relatedCallsRecycler = v.findViewById(R.id.related_calls_recycler_view);
        relatedCallsRecycler.setLayoutManager(new LinearLayoutManager(v.getContext(),
                                                                            LinearLayoutManager.VERTICAL,
                                                                            false));

        participantsRow = v.findViewById(R.id.table_row_participants);
        participantsRecycler = v.findViewById(R.id.participants_recycler_view);
        participantsRecycler.setNestedScrollingEnabled(false); // The participants list does not scroll on its own
        participantsRecycler.setLayoutManager(new LinearLayoutManager(v.getContext(),
                                                                      LinearLayoutManager.VERTICAL,
                                                                      false));

        talkRatioBar = v.findViewById(R.id.progress_bar_info_tab_talk_ratio);

        callDurationView = v.findViewById(R.id.text_view_info_tab_call_duration);

        return v;
    }

    /**
     * Observing with the view's lifecycle owner ties the subscription to the current view rather
     * than to the retained fragment instance. The cast assumes the host is a CallScreenActivity.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // Display the call details when they arrive
        ((CallScreenActivity) getActivity()).getViewModel().getCallDetails().observe(getViewLifecycleOwner(), new Observer<CallDetails>() {
            @Override
            public void onChanged(CallDetails callDetails)
            {
                AppLog.debug("Got CallDetails in info fragment's observer: status = " + callDetails.getStatus());
                showCallDetails(callDetails);
            }
        });
    }

    /**
     * Takes no arguments, and all data comes later through the observed call details.
     */
    public static CallInfoFragment newInstance()
    {
        return new CallInfoFragment();
    }
}
