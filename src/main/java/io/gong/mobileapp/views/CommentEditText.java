/*
 * Edit text for comments that supports @-mentions of users and teams through a popup list. A
 * TextWatcher marks the range changed by each edit. When that range ends with "@" the popup opens,
 * and further typing filters the list by name until no "@" precedes the end of the edit. Picking
 * an entry replaces "@query" with the name plus a space, tags it with a MentionSpan and remembers
 * the user by id. getCommentWithMentions turns those spans into "@[name](id)" markup, and
 * setCommentWithMentions parses such markup back into displayed text.
 */
package io.gong.mobileapp.views;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import androidx.appcompat.widget.AppCompatEditText;

import app.reaction.MentionSpan;
import app.reaction.MentionUser;
import app.reaction.MentionUtils;
import app.reaction.StatusListener;
import app.reaction.TeamMemberAdapter;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.UserDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CommentEditText extends AppCompatEditText {

    /**
     * Keyed by user id; lets getCommentWithMentions map a span's userId attribute back to a
     * display name and id. Entries are added here but never removed.
     */
    private final Map<String, MentionUser> selectedUsers = new HashMap<>();
    private TeamMemberAdapter mentionAdapter;
    /**
     * spanAt and spannableText are set in onTextChanged and cleared at the end of
     * afterTextChanged, so they only hold values during a single edit.
     */
    private RelativeSizeSpan spanAt;

    private SpannableString spannableText;
    private ListPopupWindow popupWindow;
    private StatusListener commentBarListener;

    /**
     * Current popup contents; null until first read, then replaced by filtering or reset to the
     * full list.
     */
    private List<MentionUser> filteredUsers;

    /**
     * Built on first use; the second null check inside the lock stops two threads from both
     * building it. Other code assigns the field directly without the lock.
     */
    private List<MentionUser> getFilteredUserList() {
        if (filteredUsers == null) {
            synchronized (this) {
                if (filteredUsers == null) {
                    filteredUsers = buildUserList();
                }
            }
        }
        return filteredUsers;
    }

    public CommentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter(context);
        setupPopup(context, mentionAdapter);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // it allows the at span to populate and append as required on the correct location
                spanAt = new RelativeSizeSpan(1f);
                // The span covers exactly the count characters inserted at start; e.g. typing "@"
                // at offset 5 gives a span from 5 to 6.
                spannableText = new SpannableString(s);
                spannableText.setSpan(spanAt,start,start+count, Spannable.SPAN_COMPOSING);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // If they just put an @
                if (s.toString().substring(spannableText.getSpanStart(spanAt), spannableText.getSpanEnd(spanAt)).endsWith("@")) {
                    // Refills the adapter from filteredUsers, which the no-"@" path and mention
                    // picks reset to all users.
                    updateAdapter();
                    // show the mention popup
                    popupWindow.show();
                }
                // If we're in a mention popup already
                else if (popupWindow.isShowing()) {
                    // Filter highlighted list
                    int endPos = s.toString().substring(0, spannableText.getSpanEnd(spanAt)).lastIndexOf("@");
                    // No "@" before the end of the edit (for instance the "@" was deleted) closes
                    // the popup and restores the full list.
                    if (endPos == -1) {
                        popupWindow.dismiss();
                        filteredUsers = buildUserList();
                    } else {
                        // Example: text "hi @jo" with the edit ending at 6 gives endPos 3 and
                        // query "jo". Matching is a case-insensitive substring test on the name.
                        String query = s.toString().substring(endPos + 1, spannableText.getSpanEnd(spanAt)); // Anything typed after the @
                        filteredUsers = buildUserList().stream().filter(user -> matchesQuery(query, user)).collect(Collectors.toList());
                        updateAdapter();
                    }
                }
                spannableText.removeSpan(spanAt);

                spanAt = null;
                spannableText = null;
            }

            private boolean matchesQuery(String query, MentionUser u) {
                return u.getName().toLowerCase().contains(query.toLowerCase());
            }
        });
    }

    /**
     * Relies on the cursor still sitting right after the typed query: the nearest "@" before it
     * marks the text to replace. Returns with the popup still open when there is no text or no
     * "@".
     */
    private void onMentionItemClicked(AdapterView parent, View view, int pos, long id) {
        Editable s = getText();
        if (s == null) {
            return;
        }

        int selection = getSelectionStart();
        SpannableString spanText = new SpannableString(s);

        String text = s.toString().substring(0, selection);
        int mentionStart = text.lastIndexOf("@");

        if (mentionStart == -1) {
            return;
        }

        // Only positions inside the filtered list select a user
        if (pos < getFilteredUserList().size()) {
            SpannableStringBuilder builder = new SpannableStringBuilder(spanText);

            MentionUser user = getFilteredUserList().get(pos);
            String display = user.getName();
            String id1 = user.getId();
            HashMap<String, Object> data = new HashMap<String, Object>() {{
                put("isTeam", user.isTeam());
                put("userId", user.getId());
            }};

            // Example: "hi @jo" with the cursor at 6 and a user named N becomes "hi N "; the span
            // covers N but not the trailing space.
            builder.replace(mentionStart, selection, display + " ");
            // The span carries isTeam and userId; getCommentWithMentions reads userId back from
            // it.
            builder.setSpan(new MentionSpan(1, data), mentionStart, mentionStart + display.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(builder);
            selectedUsers.put(id1, user);

            // Set the cursor _after_ the mention
            int newSelection = Math.min(mentionStart + display.length() + 1, length());
            setSelection(newSelection);
        }

        // Runs even when pos was outside the list, so any tap closes the popup.
        popupWindow.dismiss();
        filteredUsers = buildUserList();
    }

    /**
     * The popup fills the parent, is anchored to this view and is not modal.
     */
    private void setupPopup(Context context, TeamMemberAdapter teamMemberAdapter) {
        popupWindow = new ListPopupWindow(context);
        popupWindow.setAdapter(teamMemberAdapter);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setAnchorView(this);
        popupWindow.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
        popupWindow.setModal(false);
        popupWindow.setOnItemClickListener((parent, view, pos, id) -> onMentionItemClicked(parent, view, pos, id));
    }

    private void updateAdapter() {
        mentionAdapter.clear();

        // Add any matches from the selected filter
        mentionAdapter.addAll(getFilteredUserList());

        popupWindow.setAdapter(mentionAdapter);
    }

    /**
     * One entry per user, with a team entry after each manager; e.g. 3 users of whom 1 is a
     * manager give 4 entries. Reads the app model on every call, so each filter step rebuilds the
     * list.
     */
    private List<MentionUser> buildUserList() {
        List<MentionUser> users = new ArrayList<>();
        for (UserDetails user: io.gong.mobileapp.AppModel.getInstance().getUsers()) {
            users.add(MentionUser.factory.createUser(user));
            if (user.isManager()) {
                users.add(MentionUser.factory.createTeam(user));
            }
        }
        return users;
    }

    /**
     * Works on a copy so the visible text keeps its spans. Each round converts the first span
     * found and removes it, so the loop ends once no span is left. Example: a span over "N" with
     * userId u1 becomes "@[display name](u1)". A span whose userId is not in selectedUsers is
     * dropped and its text stays plain.
     */
    public String getCommentWithMentions() {
        Editable text = getText();
        Editable clone = Editable.Factory.getInstance().newEditable(text);

        // Find all the mention spans, then replace them with regular text.
        while (true) {
            SpannableString spanString = new SpannableString(clone);
            MentionSpan[] spans = spanString.getSpans(0, clone.length(), MentionSpan.class);
            if (spans.length > 0) {
                MentionSpan span = spans[0];
                int end = clone.getSpanEnd(span);
                int start = clone.getSpanStart(span);
                String userId = (String) span.getAttribute("userId");
                MentionUser user = this.selectedUsers.get(userId);

                if (user != null) {
                    String s = "@[" + user.getDisplayName() + "](" + user.getId() + ")";
                    clone.replace(start, end, s);
                }

                clone.removeSpan(spans[0]);
            } else {
                break;
            }
        }

        return clone.toString();
    }

    public boolean hasText() {
        if (getText() == null) {
            return false;
        }
        return !TextUtils.isEmpty(getText().toString().trim());
    }

    public boolean isTextEmpty() {
        if (getText() == null) {
            return true;
        }
        return TextUtils.isEmpty(getText().toString().trim());
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Tells the comment bar about back presses before default handling; expects
        // setCommentBarListener to have been called.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            commentBarListener.onBackKeyPressed();
        }

        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Users found in the markup go into selectedUsers so a later getCommentWithMentions can
     * rebuild their markup. Text with mentions gets a trailing space before formatting, and plain
     * text is set as is.
     */
    public void setCommentWithMentions(String str) {
        List<MentionUser> users = MentionUtils.parseMentions(str);
        if (users.size() != 0) {
            for (MentionUser u: users) {
                selectedUsers.put(u.getId(), u);
            }

            setText(MentionUtils.formatMentions(String.format("%s ", str)));
        } else {
            setText(str);
        }

        if (getText() == null) {
            return;
        }
        // Move cursor to end, just in case
        setSelection(getText().length());

        requestFocus();
    }

    public void showReplyHint() {
        setText("");
        setHint(this.getResources().getString(R.string.comment_bar_reply_hint));
        requestFocus();
    }

    /**
     * Unlike showReplyHint this also closes an open mention popup and does not request focus.
     */
    public void showCommentHint() {
        setText("");
        setHint(this.getResources().getString(R.string.comment_bar_ready_hint));

        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private void initAdapter(Context ctx) {
        mentionAdapter = new TeamMemberAdapter(ctx, R.layout.comment_bar_mention_list_item);
    }

    public void setCommentBarListener(StatusListener commentBarListener) {
        this.commentBarListener = commentBarListener;
    }

}
