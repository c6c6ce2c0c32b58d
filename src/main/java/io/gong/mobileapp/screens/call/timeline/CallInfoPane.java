/*
 * Fills a call's information pane and header from CallDetails and shows or hides the pane.
 * showCallDetails writes the company, speaker, date, duration, amount and listened views; when a
 * call has no speakers it disables the pane, and animatePane then ignores every show or hide
 * request. Visibility changes either fade the pane's alpha or apply at once. paneVisible holds the
 * requested state and animating tracks a fade in progress, so a new request cancels the running
 * fade. All views are looked up once in the constructor.
 */
package io.gong.mobileapp.screens.call.timeline;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.AppLog;
import app.util.AppUtils;

import com.google.android.material.chip.Chip;

import zalreto.CallContext;
import zalreto.CallDetails;
import zalreto.Speaker;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.CallUserDetails;
import io.gong.mobileapp.screens.call.CallScreenActivity;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CallInfoPane {

    /**
     * Abbreviated month, day and four-digit year, in US English.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.US);
    private Context context;
    private Fragment fragment;
    private TextView hostCompanyView;
    private TextView hostSpeakerView;
    private TextView customerCompanyView;
    private TextView customerSpeakerView;
    private RelativeLayout pane;
    private int animDuration;
    /**
     * The requested visibility, not always the current one, because a fade-out leaves the pane
     * visible until it ends. It starts true, so an animated show is ignored until the pane has
     * been hidden once.
     */
    private boolean paneVisible = true;
    private boolean animating;
    private LinearLayout headerLayout;
    private TextView callDateView;
    private Chip durationChip;
    private TextView amountView;
    private TextView listenedView;

    CallInfoPane(Fragment fragment, View parent) {
        context = parent.getContext();
        this.fragment = fragment;
        headerLayout = parent.findViewById(R.id.linear_layout_info_pane_header);
        callDateView = parent.findViewById(R.id.text_view_header_call_date);
        durationChip = parent.findViewById(R.id.text_view_header_call_duration);
        amountView = parent.findViewById(R.id.text_view_header_amount);
        pane = parent.findViewById(R.id.relative_layout_info_pane);
        hostCompanyView = parent.findViewById(R.id.text_view_host_company);
        hostSpeakerView = parent.findViewById(R.id.text_view_host_speaker);
        customerCompanyView = parent.findViewById(R.id.text_view_customer_company);
        customerSpeakerView = parent.findViewById(R.id.text_view_customer_speaker);
        listenedView = parent.findViewById(R.id.call_listened);
        animDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    private void animatePane(final boolean visible) {
        // The disabled check blocks animation when showCallDetails found no speakers.
        if (paneVisible == visible || !pane.isEnabled()) {
            return;
        }
        paneVisible = visible;
        if (animating) {
            // Stops the fade in flight at its current alpha before the opposite fade starts.
            pane.animate().cancel();
        }
        animating = true;
        if (visible) {
            // Alpha goes to 0 before the pane becomes VISIBLE, so it does not flash fully opaque.
            pane.setAlpha(0f);
            pane.setVisibility(View.VISIBLE);
            pane.animate()
                    .alpha(1f)
                    .setDuration(animDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animating = false;
                        }
                    });
        } else {
            pane.animate()
                    .alpha(0f)
                    .setDuration(animDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // GONE is applied only after the fade-out, so the fade can be seen.
                            pane.setVisibility(View.GONE);
                            animating = false;
                        }
                    });
        }
    }

    public void showCallDetails(CallDetails callDetails) {
        List<Speaker> speakers = callDetails.getSpeakers();
        // With no speakers the pane is disabled, the duration chip is hidden and a message goes in
        // the host speaker view. Every other view keeps its earlier contents.
        if (speakers.isEmpty()) {
            pane.setEnabled(false);
            durationChip.setVisibility(View.GONE);
            hostSpeakerView.setText(R.string.info_pane_no_speakers_info_available);
            return;
        }

        pane.setEnabled(true);
        CallUserDetails userDetails = callDetails.getOwner();
        // Without an owner, the company of the logged-in user is shown.
        hostCompanyView.setText(userDetails != null ? userDetails.getCompanyName() : AppModel.getInstance().getUser().getCompanyName());
        CallContext context = callDetails.getCallContext();
        // An empty customer company leaves the view's previous text, which becomes "---" below if
        // any client speakers exist.
        if (context != null && !TextUtils.isEmpty(context.getCompanyName())) {
            customerCompanyView.setText(context.getCompanyName());
        }
        String hostName = "";
        int companyStaffCount = 0;
        String firstClientName = "";
        int clientCount = 0;
        // The first internal speaker becomes the host line, and each later one is only counted.
        // Non-internal speakers that are identified are counted the same way as clients, and
        // unidentified ones are skipped. For example, [A internal with title VP, B internal, C
        // external, D unidentified] gives host "A, VP", client "C" and counts of 2 and 1.
        for (Speaker speaker : speakers) {
            if (speaker.isInternal()) {
                if (companyStaffCount == 0) {
                    hostName = speaker.getName();
                    if (!TextUtils.isEmpty(speaker.getTitle())) {
                        hostName = hostName + ", " + speaker.getTitle();
                    }
                }
                companyStaffCount++;
            } else if (!speaker.isUnidentified()) {
                if (clientCount == 0) {
                    firstClientName = speaker.getName();
                    if (!TextUtils.isEmpty(speaker.getTitle())) {
                        firstClientName = firstClientName + ", " + speaker.getTitle();
                    }
                }
                clientCount++;
            }
        }
        // Compares the first speaker in the list, who may not be internal, with the owner's full
        // name.
        boolean userSpeakerFound = userDetails != null && !TextUtils.isEmpty(userDetails.getFullName()) && speakers.get(0).getName().equals(userDetails.getFullName());
        if (userSpeakerFound) {
            hostName = hostName + " | Host";
        }
        if (companyStaffCount > 1) {
            // Continuing the example with a matching owner gives "A, VP | Host | +1 more", with
            // the Host tag ahead of the count.
            hostName = hostName + " | +" + (companyStaffCount - 1) + " more";
        }
        if (clientCount > 0) {
            if (TextUtils.isEmpty(customerCompanyView.getText())) {
                customerCompanyView.setText("---");
            }
            if (clientCount > 1) {
                firstClientName = firstClientName + " | +" + (clientCount - 1) + " more";
            }
        }
        hostSpeakerView.setText(hostName);
        customerSpeakerView.setText(firstClientName);
        callDateView.setText(dateFormat.format(callDetails.getStartTime().getDate()));
        // The duration is scaled by 1000 before formatting, so 90 becomes 90000.
        durationChip.setText(AppUtils.formatDuration(callDetails.getDuration() * 1000));
        durationChip.setVisibility(View.VISIBLE);
        CallScreenActivity callActivity = (CallScreenActivity) fragment.getActivity();
        // A detached fragment has no activity, so the amount falls back to 0.
        int amount = callActivity != null ? callActivity.getOpportunityAmount() : 0;
        amountView.setText(this.context.getString(R.string.info_pane_amount, AppModel.getInstance().getCompanySettings().getCurrencyFormat().format(amount)));
        // The text is set anyway, but the view is shown only for a positive amount.
        amountView.setVisibility(amount > 0 ? View.VISIBLE : View.GONE);

        listenedView.setVisibility(callDetails.getListenInfo() != null ? View.VISIBLE : View.GONE);

        pane.setVisibility(View.VISIBLE);
        AppLog.debug("Found " + companyStaffCount + " company speakers and " + clientCount + " customer speakers");
    }

    void setPaneVisible(boolean isVisible, boolean animate) {
        if (animate) {
            animatePane(isVisible);
        } else {
            // The instant path does not check whether the pane is enabled. Setting alpha keeps a
            // later fade consistent with the state set here.
            paneVisible = isVisible;
            pane.setAlpha(isVisible ? 1f : 0f);
            pane.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    void setHeaderVisible(boolean isVisible) {
        headerLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    void setPaneVisibleInstant(boolean isVisible) {
        setPaneVisible(isVisible, false);
    }
}
