/*
 * Lets the user either share a call with teammates or request feedback on it from one teammate,
 * chosen by the share type in the launching intent. startCallShare and startFeedbackRequest build
 * that intent; onCreate reads its extras and wires the recipient search field, suggestion popup,
 * note field and, for call shares, the external link row. Typing filters the app's user list into
 * the popup, and picking an entry adds a chip whose tag holds the MentionUser, so the chip group
 * is the one record of chosen recipients. updateRecipientsUi keeps the hint, note and toolbar
 * action in step with the chip count, and the toolbar action submits and closes.
 */
package io.gong.mobileapp.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.network.ActivityErrorListener;
import app.network.CachedResult;
import app.analytics2.AnalyticsManager;
import app.analytics2.CallPlayerProperty;
import app.analytics2.CallScreenEvent;
import app.analytics2.RecipientProperty;
import app.analytics2.ShareScreenEvent;
import app.reaction.MentionUser;
import app.reaction.TeamMemberAdapter;
import app.server.api.ServerApi;
import app.util.AppLog;
import app.util.AppUtils;

import com.android.volley.VolleyError;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;
import com.segment.analytics.Properties;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import sharing.CallShareRequest;
import sharing.FeedbackRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ShareActivity extends AppCompatActivity
{
    /**
     * Extra keys carry the class name as prefix so they cannot clash with other extras on the same
     * intent.
     */
    private static final String EXTRA_PREFIX = ShareActivity.class.getName() + '.';
    private static final String EXTRA_SHARE_TYPE_KEY = EXTRA_PREFIX + "EXTRA_SHARE_TYPE";
    private static final String EXTRA_CALL_ID_KEY = EXTRA_PREFIX + "EXTRA_CALL_ID";
    private static final String EXTRA_ALLOW_EXTERNAL_SHARE_KEY = EXTRA_PREFIX + "EXTRA_ALLOW_EXTERNAL_SHARE";

    /**
     * Enums are Serializable, which lets the starters put the type as an extra and onCreate read
     * it back with getSerializableExtra.
     */
    public enum ShareType
    {
        CALL, FEEDBACK
    }

    private ShareType shareType;
    /**
     * Boxed id read in onCreate; a launch without the call id extra yields -1.
     */
    private Long callId;
    private boolean allowExternalShare;

    private TextView shareActionView;

    private ChipGroup recipientChipGroup;
    private EditText addRecipientField;
    /**
     * Built once in onCreate from the app's user list and filtered on every keystroke; it is not
     * refreshed while the screen is open.
     */
    private List<MentionUser> recipientCandidates;
    private ListPopupWindow recipientPopup;
    private TeamMemberAdapter mentionAdapter;

    private TextView noteTitleView;
    private EditText noteField;

    private ViewGroup externalShareContainer;
    private TextView shareLinkView;

    /**
     * shareIcon is the normal toolbar icon and shareIconDisabled a gray-tinted copy shown while no
     * recipient is chosen.
     */
    private Drawable shareIcon;

    private Drawable shareIconDisabled;

    /**
     * Each chip keeps its MentionUser in the view tag, which getSelectedRecipients reads back, and
     * its close icon is the only way to drop a recipient, removing the chip and refreshing the
     * screen state.
     */
    private Chip createRecipientChip(MentionUser recipient)
    {
        Chip chip = new Chip(this);
        chip.setChipDrawable(ChipDrawable.createFromAttributes(this, null, 0, io.gong.mobileapp.R.style.Widget_MaterialComponents_Chip_Recipient));
        chip.setCloseIconVisible(true);
        chip.setText(recipient.getName());
        chip.setTag(recipient);
        chip.setOnCloseIconClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                recipientChipGroup.removeView(chip);
                updateRecipientsUi();
            }
        });

        return chip;
    }

    /**
     * Reads recipients straight from the chips in display order; every child of the group must be
     * a chip tagged with a MentionUser or the cast fails.
     */
    private List<MentionUser> getSelectedRecipients()
    {
        List<MentionUser> selectedRecipients = new ArrayList<>(recipientChipGroup.getChildCount());
        for (int i = 0; i < recipientChipGroup.getChildCount(); i++)
        {
            View chip = recipientChipGroup.getChildAt(i);
            MentionUser recipient = (MentionUser) chip.getTag();
            selectedRecipients.add(recipient);
        }
        return selectedRecipients;
    }

    /**
     * Records the share selection for analytics before asking the server for the link.
     */
    private void onShareLinkClicked(View view)
    {
        AnalyticsManager.getInstance().trackEventWithParam(CallScreenEvent.CALL_OVERLAY_SHARE_SELECTED, CallPlayerProperty.CALL_ID, callId);
        shareCallLink();
    }

    /**
     * Fetches an external link for the call and, on success, opens the system chooser with it as
     * plain text so the user picks a target app; on failure only a network error toast appears.
     */
    private void shareCallLink()
    {
        final ActivityErrorListener<CachedResult<String>> activityErrorListener = new ActivityErrorListener<CachedResult<String>>(this)
        {
            @Override
            protected void onSuccess(CachedResult<String> callShareLinkData, boolean cached)
            {
                // prepare the intent.
                Intent intent = new Intent();

                // add the action here.
                intent.setAction(Intent.ACTION_SEND);

                // add the URL part here.
                intent.putExtra(Intent.EXTRA_TEXT, callShareLinkData.getValue());

                // specify to share in text/plain format
                intent.setType("text/plain");

                // now create the app picker by providing the intent.
                Intent chooser = Intent.createChooser(intent, null);

                // show the app picker here.
                ShareActivity.this.startActivity(chooser);

            }

            @Override
            protected void handleError(VolleyError volleyError, boolean cachedResultDelivered)
            {
                AppUtils.showNetworkErrorToast(ShareActivity.this);
            }
        };

        ServerApi.getInstance().getExternalShareLink(callId, activityErrorListener);
    }

    /**
     * No external-share extra is added, so onCreate reads false and hides the external share area.
     */
    public static void startFeedbackRequest(Context context, Long callId)
    {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra(EXTRA_SHARE_TYPE_KEY, ShareType.FEEDBACK);
        intent.putExtra(EXTRA_CALL_ID_KEY, callId);
        context.startActivity(intent);
    }

    /**
     * allowExternalShare controls whether the external share area is visible; the link row itself
     * is set up for every call share.
     */
    public static void startCallShare(Context context, Long callId, boolean allowExternalShare)
    {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra(EXTRA_SHARE_TYPE_KEY, ShareType.CALL);
        intent.putExtra(EXTRA_CALL_ID_KEY, callId);
        intent.putExtra(EXTRA_ALLOW_EXTERNAL_SHARE_KEY, allowExternalShare);
        context.startActivity(intent);
    }

    /**
     * Call shares send every chip's id with the note, while feedback requests send only the first
     * chip's id, for example chips Dana and Lee send just Dana; the feedback UI hides the search
     * field after one pick. At least one chip must exist, which the disabled toolbar action
     * enforces.
     */
    private void submitShare()
    {
        List<MentionUser> recipients = getSelectedRecipients();
        List<String> recipientIds = new ArrayList<>(recipients.size());
        for (MentionUser mentionUser : recipients)
        {
            recipientIds.add(mentionUser.getId());
        }

        AppLog.debug(getShareTypeText() + " call (" + callId + ") with " + recipients.size() + " recipients: " + recipients);

        if (shareType == ShareType.CALL)
        {
            AnalyticsManager.getInstance().trackEventWithParam(ShareScreenEvent.SHARE_CALL, RecipientProperty.SELECTED_RECIPIENT_IDS, recipients.toString());
            CallShareRequest callShareRequest = new CallShareRequest(noteField.getText().toString(), recipientIds);
            ServerApi.getInstance().shareCallInternally(callId.longValue(), callShareRequest);
        }
        else
        {
            AnalyticsManager.getInstance().trackEventWithParam(ShareScreenEvent.REQUEST_FEEDBACK, RecipientProperty.SELECTED_RECIPIENT_IDS, recipients.toString());
            FeedbackRequest feedbackRequest = new FeedbackRequest(noteField.getText().toString(), recipients.get(0).getId());
            ServerApi.getInstance().requestFeedback(callId.longValue(), feedbackRequest);
        }

        // Both requests above go out without a result listener, and this toast appears right
        // after, not on a server reply; the call-share message takes the recipient count as its
        // format argument.
        Toast.makeText(this,
                shareType == ShareType.CALL ?
                        getString(R.string.share_screen_sent_share_call, recipients.size()) :
                        getString(R.string.share_screen_sent_feedback_request),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the link row and colors and bolds its label from the start through the first lowercase
     * link, for example in Share via public link indexOf returns 17, so both spans cover 0 to 21;
     * a label without that word gives -1 plus 4, spanning only three characters.
     */
    private void setupShareLink()
    {
        shareLinkView.setVisibility(View.VISIBLE);
        shareLinkView.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.share_call_via_public_link, 0, 0, 0);
        SpannableStringBuilder spannable = new SpannableStringBuilder(shareLinkView.getText().toString());
        int endIndex = spannable.toString().indexOf("link") + "link".length();
        spannable.setSpan(new ForegroundColorSpan(Color.RED), 0, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD),0, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        shareLinkView.setText(spannable, TextView.BufferType.SPANNABLE);
        shareLinkView.setOnClickListener(this::onShareLinkClicked);
    }

    /**
     * The popup is anchored to the search field and non-modal so typing continues while it is
     * open; it lists whatever the adapter holds after filtering.
     */
    private void setupMentionPopup()
    {
        mentionAdapter = new TeamMemberAdapter(this, io.gong.mobileapp.R.layout.comment_bar_mention_list_item);
        recipientPopup = new ListPopupWindow(this);
        recipientPopup.setAdapter(mentionAdapter);
        recipientPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        recipientPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        recipientPopup.setAnchorView(addRecipientField);
        recipientPopup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
        recipientPopup.setModal(false);
        recipientPopup.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int selectedCandidateIndex, long id)
            {
                recipientPopup.dismiss();

                // The position indexes the adapter's filtered list, not recipientCandidates, so
                // the item is read back through the adapter.
                MentionUser selectedRecipient = (MentionUser) parent.getAdapter().getItem(selectedCandidateIndex);
                Chip chip = createRecipientChip(selectedRecipient);
                recipientChipGroup.addView(chip);
                updateRecipientsUi();
                // Clearing the field fires the text watcher with an empty query, which dismisses
                // the popup again.
                addRecipientField.setText(null);
            }
        });
    }

    /**
     * Updates the UI based on the number of recipients that are currently entered.
     */
    private void updateRecipientsUi()
    {
        // With no chips the hint shows and the note views become INVISIBLE, keeping their layout
        // space so nothing shifts when the first recipient arrives.
        boolean isZeroRecipients = recipientChipGroup.getChildCount() == 0;
        addRecipientField.setHint(isZeroRecipients ? getString(R.string.share_screen_add_recipient_hint) : null);
        noteTitleView.setVisibility(isZeroRecipients ? View.INVISIBLE : View.VISIBLE);
        noteField.setVisibility(isZeroRecipients ? View.INVISIBLE : View.VISIBLE);

        // Feedback mode hides the search field once one chip exists, limiting the request to a
        // single recipient, and closes the keyboard; removing that chip shows the field and
        // refocuses it.
        if (shareType == ShareType.FEEDBACK)
        {
            addRecipientField.setVisibility(isZeroRecipients ? View.VISIBLE : View.INVISIBLE);
            if (isZeroRecipients)
            {
                addRecipientField.requestFocus();
            }
            else
            {
                AppUtils.setKeyboardVisible(addRecipientField, false);
            }
        }

        // shareActionView is created in onPrepareOptionsMenu, so this relies on the menu having
        // been prepared before the first chip change.
        shareActionView.setEnabled(!isZeroRecipients);
        shareActionView.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(getResources(), isZeroRecipients ?
                        R.color.gong_gray_40 : R.color.colorAccent,
                null));
        shareActionView.setCompoundDrawablesWithIntrinsicBounds(isZeroRecipients ?
                shareIconDisabled :
                shareIcon, null, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_screen);

        // The share type must be present: it is dereferenced right away for analytics, so a launch
        // that skips the starter methods fails here.
        shareType = (ShareType) getIntent().getSerializableExtra(EXTRA_SHARE_TYPE_KEY);
        callId = getIntent().getLongExtra(EXTRA_CALL_ID_KEY, -1);
        allowExternalShare = getIntent().getBooleanExtra(EXTRA_ALLOW_EXTERNAL_SHARE_KEY, false);

        Properties properties = new Properties(1);
        properties.put("share_type", shareType.toString());
        AnalyticsManager.getInstance().screenWithProperties(getClass(), properties);

        Toolbar toolbar = findViewById(R.id.toolbar_share);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(shareType == ShareType.CALL ? R.string.share_screen_toolbar_share_call_title : R.string.share_screen_toolbar_request_feedback_title));
        }

        shareIcon = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.share);
        shareIconDisabled = AppUtils.getTintedDrawable(this, R.drawable.share, R.color.gong_gray_40);

        ((TextView) findViewById(R.id.text_view_recipients_title))
                .setText(getString(shareType == ShareType.CALL ? R.string.share_screen_recipients_title_share_call : R.string.share_screen_recipients_title_request_feedback));
        recipientChipGroup = findViewById(R.id.chip_group_recipients);
        addRecipientField = findViewById(R.id.text_view_add_recipient);
        // Lowercases the text and keeps candidates whose lowercased name contains it, then drops
        // ones already chosen via list equality; for example an matches Dana and Anna, and if Anna
        // is a chip only Dana is offered. An empty query or no match closes the popup.
        addRecipientField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                String query = editable.toString().toLowerCase();
                if (!query.isEmpty())
                {
                    mentionAdapter.clear();
                    List<MentionUser> filteredUsers = recipientCandidates.stream()
                            .filter(r -> matches(query, r))
                            .collect(Collectors.toList());
                    filteredUsers.removeAll(getSelectedRecipients());
                    if (!filteredUsers.isEmpty())
                    {
                        mentionAdapter.addAll(filteredUsers);
                        recipientPopup.show();
                    }
                    else
                    {
                        recipientPopup.dismiss();
                    }
                }
                else
                {
                    recipientPopup.dismiss();
                }
            }

            private boolean matches(String query, MentionUser r)
            {
                return r.getName().toLowerCase().contains(query);
            }
        });
        // The watcher uses recipientCandidates and mentionAdapter, assigned on the next lines;
        // requesting focus does not change the text, so no callback runs before they exist.
        addRecipientField.requestFocus();
        recipientCandidates = AppModel.getInstance().getUsers().stream().map(MentionUser.factory::createUser).collect(Collectors.toList());
        setupMentionPopup();

        noteTitleView = findViewById(R.id.text_view_note_title);
        noteField = findViewById(R.id.edit_text_note);

        externalShareContainer = findViewById(R.id.external_share_container);
        // INVISIBLE rather than GONE keeps the container's space in the layout.
        externalShareContainer.setVisibility(allowExternalShare ? View.VISIBLE : View.INVISIBLE);
        shareLinkView = findViewById(R.id.text_view_share_link);
        // Only call shares get the link row set up; in feedback mode it keeps whatever the layout
        // defines.
        if (shareType == ShareType.CALL)
        {
            setupShareLink();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar up arrow closes the screen without sending.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The menu can be prepared many times, so the custom action view is looked up and wired only
     * on the first pass; tapping it submits and then closes the screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (shareActionView == null)
        {
            MenuItem item = menu.findItem(R.id.share_action);
            FrameLayout frameLayout = (FrameLayout) item.getActionView();
            shareActionView = frameLayout.findViewById(R.id.text_view_custom_toolbar_action);
            // Starts with the disabled icon; updateRecipientsUi swaps it on later chip changes.
            shareActionView.setCompoundDrawablesWithIntrinsicBounds(shareIconDisabled, null, null, null);
            shareActionView.setEnabled(recipientChipGroup.getChildCount() > 0);
            shareActionView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    submitShare();
                    finish();
                }
            });
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Phrase used only to prefix the debug log in submitShare.
     */
    private String getShareTypeText()
    {
        return shareType == ShareType.CALL ? "Sharing " : "Requesting Feedback for ";
    }

    /**
     * Returning true displays the menu; its share action is wired in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.share_screen_menu, menu);

        return true;
    }
}
