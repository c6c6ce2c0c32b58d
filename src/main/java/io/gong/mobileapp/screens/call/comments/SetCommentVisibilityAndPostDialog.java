/*
 * Dialog-styled activity that lets the user choose who can see a text or voice comment: the
 * company, chosen opt-in users, or only the user. start() launches it for a result with request
 * 1000. initResult pre-fills the result intent from the default visibility, radio clicks overwrite
 * it, and finish() always returns it with RESULT_CANCELED unless a confirm path set RESULT_OK.
 * Choosing opt-in opens the users picker (request 1001), whose answer updates the id list and
 * label. Text mode closes by itself once a choice is complete and can be dismissed by touching
 * outside; voice mode waits for the Post button.
 */
package io.gong.mobileapp.screens.call.comments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppLog;
import app.util.AppUtils;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.pickers.UsersPickerActivity;

import java.util.ArrayList;
import java.util.List;

import zalreto.CallComment.CommentVisibility;

import app.analytics2.AnalyticsManager;
import app.analytics2.CallPlayerProperty;
import app.analytics2.CallScreenEvent;

public class SetCommentVisibilityAndPostDialog extends AppCompatActivity {

    public enum CommentType {
        TEXT,
        VOICE,
    }

    /**
     * Built in initResult and returned by finish on every exit, including a cancel.
     */
    private Intent resultIntent;

    private CommentType commentType;
    private List<String> optInUserIds;

    private RadioButton anyoneButton;
    private RadioButton onlyMeButton;
    private RadioButton optInUsersButton;
    private RadioGroup visibilityGroup;
    /**
     * Starts as RESULT_CANCELED and becomes RESULT_OK only on confirm or on a completed text
     * choice. It shares its name with onActivityResult's parameter, hence this.resultCode there.
     */
    private int resultCode;

    /**
     * The class name prefix keeps these keys apart from other extras on the same intent.
     */
    private static final String EXTRA_PREFIX = SetCommentVisibilityAndPostDialog.class.getName() + ".";
    private static final String OWNER_NAME_EXTRA = EXTRA_PREFIX + "EXTRA_OWNER_NAME";
    private static final String DEFAULT_VISIBILITY_EXTRA = EXTRA_PREFIX + "DEFAULT_VISIBILITY";
    public static final String SELECTED_VISIBILITY_EXTRA = EXTRA_PREFIX + "SELECTED_VISIBILITY";
    public static final String COMMENT_TYPE_EXTRA = EXTRA_PREFIX + "COMMENT_TYPE";
    public static final String OPT_IN_USER_IDS_EXTRA = EXTRA_PREFIX + "OPT_IN_USERS_IDS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_comment_visibility_setting);
        // Outside touches do not close the dialog by default; TEXT mode turns this back on in
        // configureForType.
        setFinishOnTouchOutside(false);
        bindButtons();

        Intent intent = getIntent();
        String ownerName = intent.getStringExtra(OWNER_NAME_EXTRA);
        // Must be non-null: configureForType switches on it and isTextType calls equals on it.
        commentType = (CommentType) intent.getSerializableExtra(COMMENT_TYPE_EXTRA);
        optInUserIds = intent.getStringArrayListExtra(OPT_IN_USER_IDS_EXTRA);
        // Must be non-null, because bindVisibilityOptions calls equals on it.
        CommentVisibility initialVisibility = (CommentVisibility) intent.getSerializableExtra(DEFAULT_VISIBILITY_EXTRA);
        bindVisibilityOptions(ownerName, initialVisibility);
        configureForType(commentType, findViewById(R.id.comment_visiblity_main_layout));
        // Runs last because it reads commentType and optInUserIds, which are set above.
        initResult(initialVisibility);
    }

    private void bindButtons() {
        findViewById(R.id.button_confirm_visibility_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming returns whatever selection was last written to resultIntent.
                resultCode = RESULT_OK;
                finish();
            }
        });

        findViewById(R.id.button_voice_comment_cancel).setOnClickListener(this::onCancelClicked);
    }

    private void onCancelClicked(View v) {
        finish();
    }

    @Override
    public void finish() {
        // The result is set before super.finish so the caller receives it. The zero transitions
        // remove the exit animation.
        setResult(resultCode, resultIntent);
        super.finish();
        overridePendingTransition(0, 0);
    }

    private void onAnyoneClicked(View v) {
        // All three radio handlers share this path; the group's checked id, not the clicked view,
        // decides the choice.
        submitSelection();
    }

    private void onOptInClicked(View v) {
        submitSelection();
    }

    private void onOnlyMeClicked(View v) {
        submitSelection();
    }

    private CommentVisibility visibilityForId(int appBarMenuItemId) {
        CommentVisibility result;
        if (appBarMenuItemId == R.id.radio_button_visibility_anyone) {
            result = CommentVisibility.PUBLIC;
        } else if (appBarMenuItemId == R.id.radio_button_visibility_opt_in_users) {
            result = CommentVisibility.OPT_IN_USERS;
        } else {
            result = CommentVisibility.PRIVATE;
        }

        return result;
    }

    private void submitSelection() {
        int selectedRadioButtonId = visibilityGroup.getCheckedRadioButtonId();
        CommentVisibility visibilityType = visibilityForId(selectedRadioButtonId);
        // Recorded at once, so in voice mode a later Post returns this choice.
        resultIntent.putExtra(SELECTED_VISIBILITY_EXTRA, visibilityType);
        // The enum name is sent in lower case, e.g. OPT_IN_USERS becomes "opt_in_users".
        AnalyticsManager.getInstance().trackEventWithParam(CallScreenEvent.CALL_COMMENT_VISIBILITY_SELECTED, CallPlayerProperty.COMMENT_VISIBILITY, visibilityType.toString().toLowerCase());
        if (visibilityType == CommentVisibility.OPT_IN_USERS) {
            // The picker is seeded with the current ids. The dialog stays open; onActivityResult
            // decides what happens next.
            UsersPickerActivity.start(this, optInUserIds, 1001);
        } else {
            // Clears ids from an earlier opt-in choice so they are not returned with another
            // visibility.
            resultIntent.putStringArrayListExtra(OPT_IN_USER_IDS_EXTRA, null);
            // Text comments finish at once with OK; voice comments wait for Post.
            if (isTextType()) {
                resultCode = RESULT_OK;
                finish();
            }
        }
    }

    private void initResult(CommentVisibility visibilityType) {
        resultIntent = new Intent();
        resultIntent.putExtra(SELECTED_VISIBILITY_EXTRA, visibilityType);
        resultIntent.putExtra(COMMENT_TYPE_EXTRA, commentType);
        if (visibilityType == CommentVisibility.OPT_IN_USERS) {
            // start() supplied an ArrayList or null, so this cast holds.
            resultIntent.putStringArrayListExtra(OPT_IN_USER_IDS_EXTRA, (ArrayList<String>) optInUserIds);
        } else {
            resultIntent.putStringArrayListExtra(OPT_IN_USER_IDS_EXTRA, null);
        }
        // Backing out without confirming reports a cancel, even though the intent carries the
        // defaults.
        resultCode = RESULT_CANCELED;
    }

    private boolean isTextType() {
        return commentType.equals(CommentType.TEXT);
    }
    
    private void configureForType(CommentType commentType, View mainLayout) {
        switch (commentType) {
            case TEXT:
                // Text mode hides the title and the action-button layout and uses text-specific
                // wording.
                mainLayout.findViewById(R.id.comment_visiblity_title_layout).setVisibility(View.GONE);
                mainLayout.findViewById(R.id.comment_visibility_action_buttons_layout).setVisibility(View.GONE);
                Button confirmButton = mainLayout.findViewById(R.id.button_confirm_visibility_setting);
                confirmButton.setText(getString(R.string.comment_text__dialog_confirm));
                TextView subtitle = mainLayout.findViewById(R.id.textview_comment_visibility_subtitle);
                subtitle.setText(getString(R.string.comment_text_visibility_subtitle));
                setFinishOnTouchOutside(true);
                break;
            case VOICE:
                //at voice, set the button to "POST"
                Button voiceConfirmButton = mainLayout.findViewById(R.id.button_confirm_visibility_setting);
                voiceConfirmButton.setText(getString(R.string.post));
                break;
            default:
                break;
        }
    }

    private void bindVisibilityOptions(String ownerName, CommentVisibility initialVisibility) {
        anyoneButton = findViewById(R.id.radio_button_visibility_anyone);
        // The "anyone" label includes the current user's company name.
        anyoneButton.setText(getString(R.string.comment_voice_dialog_visibility_anyone, AppModel.getInstance().getUser().getCompanyName()));
        anyoneButton.setOnClickListener(this::onAnyoneClicked);
        optInUsersButton = findViewById(R.id.radio_button_visibility_opt_in_users);
        updateOptInLabel();
        optInUsersButton.setOnClickListener(this::onOptInClicked);
        onlyMeButton = findViewById(R.id.radio_button_visibility_only_me);
        onlyMeButton.setText(getString(R.string.comment_voice_dialog_visibility_only_me));
        onlyMeButton.setOnClickListener(this::onOnlyMeClicked);
        visibilityGroup = findViewById(R.id.radio_group_visibility_type);
        // Anything other than PUBLIC or OPT_IN_USERS checks "only me", in line with
        // visibilityForId.
        if (initialVisibility.equals(CommentVisibility.PUBLIC))
            visibilityGroup.check(anyoneButton.getId());
        else if (initialVisibility.equals(CommentVisibility.OPT_IN_USERS))
            visibilityGroup.check(optInUsersButton.getId());
        else
            visibilityGroup.check(onlyMeButton.getId());
    }

    private void updateOptInLabel() {
        int optInCount = optInUserIds != null ? optInUserIds.size() : 0;
        // For example, 3 ids give "(3)"; a null or empty list gives an empty suffix.
        String optInUsersCountStr = optInCount > 0 ? ("(" + optInCount + ")") : "";
        optInUsersButton.setText(getString(R.string.comment_voice_dialog_visibility_opt_in_users, optInUsersCountStr));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                // A confirmed pick replaces the list; a cancelled pick keeps the previous one.
                optInUserIds = data.getStringArrayListExtra(UsersPickerActivity.EXTRA_SELECTED_USER_IDS);
                updateOptInLabel();
            }
            // An empty pick, or a cancelled pick with no users, falls back to PRIVATE and checks
            // "only me", so the returned result never asks for opt-in with no users.
            if (optInUserIds == null || optInUserIds.size() == 0) {
                resultIntent.putExtra(SELECTED_VISIBILITY_EXTRA, CommentVisibility.PRIVATE);
                resultIntent.putStringArrayListExtra(OPT_IN_USER_IDS_EXTRA, null);
                visibilityGroup.check(onlyMeButton.getId());
            } else {
                // SELECTED_VISIBILITY was already set to OPT_IN_USERS by submitSelection, so only
                // the ids need writing.
                resultIntent.putStringArrayListExtra(OPT_IN_USER_IDS_EXTRA, (ArrayList<String>) optInUserIds);
            }

            // Text mode closes only after a confirmed pick, returning PRIVATE if that pick was
            // empty; voice mode stays open for Post.
            if (resultCode == RESULT_OK && isTextType()) {
                this.resultCode = RESULT_OK;
                finish();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        try {

            View decorView = this.getWindow().getDecorView();
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) decorView.getLayoutParams();
            // The window is anchored at the bottom and raised by 200 dp.
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.y = AppUtils.dpToPx(200);
            getWindowManager().updateViewLayout(decorView, layoutParams);
            decorView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, android.view.MotionEvent event) {
                    // In text mode a touch outside the decor view's hit rect closes the dialog; in
                    // voice mode the listener only consumes the touch.
                    if (SetCommentVisibilityAndPostDialog.this.isTextType()) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        Rect bounds = new Rect();
                        SetCommentVisibilityAndPostDialog.this.getWindow().getDecorView().getHitRect(bounds);
                        if (!bounds.contains(x, y)) {
                            SetCommentVisibilityAndPostDialog.this.finish();
                        }
                    }

                    return true;
                }
            });
            // Clearing the dim flag leaves the content behind the dialog undimmed.
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } catch (Exception e) {

            // Any failure while positioning is only logged, and the window keeps its default
            // placement.
            AppLog.debug("Failed to position the Comment visibility setting dialog");
        }

    }

    public static void start(Activity activity, CommentType commentType, String ownerName, CommentVisibility defaultVisibility, List<String> optInIds) {
        Intent intent = new Intent(activity, SetCommentVisibilityAndPostDialog.class);
        intent.putExtra(OWNER_NAME_EXTRA, ownerName);
        intent.putExtra(DEFAULT_VISIBILITY_EXTRA, defaultVisibility);
        intent.putExtra(COMMENT_TYPE_EXTRA, commentType);
        // optInIds must be an ArrayList or null, or this cast throws.
        intent.putStringArrayListExtra(OPT_IN_USER_IDS_EXTRA, (ArrayList<String>) optInIds);
        activity.startActivityForResult(intent, 1000);

    }
}
