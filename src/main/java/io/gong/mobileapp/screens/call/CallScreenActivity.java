/*
 * Runs the call playback screen. It reads launch extras into fields, builds a four-tab pager, a
 * player controller and a comment presenter, and then observes a view model. Call-details
 * emissions bind the player, and errors close the screen while nothing has loaded yet. Voice
 * comments go through a visibility dialog whose result comes back in onActivityResult before they
 * are sent. Rotating to landscape moves the video player onto a fullscreen view, and rotating back
 * returns it to the timeline fragment's surface. finish releases the shared player manager and the
 * voice recorder, onStop hands active playback to a background service, and onStart stops that
 * service again.
 */
package io.gong.mobileapp.screens.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import app.util.AppLog;
import app.util.AppUtils;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.material.tabs.TabLayout;

import app.network.ErrorUtils;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.ShareActivity;
import io.gong.mobileapp.screens.call.comments.CallCommentPresenter;
import io.gong.mobileapp.screens.call.comments.SetCommentVisibilityAndPostDialog;
import io.gong.mobileapp.screens.call.timeline.TimelineFragment;
import io.gong.mobileapp.screens.scorecards.ScorecardsActivity;
import io.gong.mobileapp.views.CommentBarLayout;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import zalreto.CallComment;
import zalreto.CallDetails;
import zalreto.CallItem;
import zalreto.CallSegment;
import zalreto.ChatMessage;
import zalreto.ChatSheetFragment;
import zalreto.CommentsAndChatMessages;
import zalreto.MediaType;

import app.analytics2.AnalyticsManager;
import app.analytics2.CallPlayerProperty;
import app.analytics2.CallScreenEvent;
import app.analytics2.DownloadProperty;
import app.analytics2.ListenLaterEvent;
import app.analytics2.PermissionScreenEvent;
import app.analytics2.VideoModeValue;

import download.CallDownloadManager;

import viewmodels.CallViewModelFactory;

public class CallScreenActivity extends AppCompatActivity {
    /**
     * Null until the view model's first call-details emission. setCallDetailsLoaded uses this to
     * detect the first load, onErrorState uses it to ignore errors once a call is shown, and
     * onOptionsItemSelected ignores actions while it is null.
     */
    private CallDetails callDetails;
    /**
     * Stays -1 when the intent carries no call id extra. The value goes to the view model factory
     * and into every analytics event.
     */
    private long callId = -1;

    /**
     * Set only from the comment deep-link extra. When it is non-empty, onCreate opens the comments
     * page at index 1.
     */
    private String deepLinkCommentId;

    private CallCommentPresenter commentPresenter;

    /**
     * Every extra key starts with the fully qualified class name plus a dot, so the keys are
     * namespaced to this activity.
     */
    private static final String EXTRA_PREFIX = CallScreenActivity.class.getName() + '.';

    public static final String EXTRA_CALL_ID = EXTRA_PREFIX + "EXTRA_CALL_ID";
    public static final String EXTRA_CALL_TITLE = EXTRA_PREFIX + "EXTRA_CALL_TITLE";
    public static final String EXTRA_OPPORTUNITY_AMOUNT = EXTRA_PREFIX + "EXTRA_OPPORTUNITY_AMOUNT";
    public static final String EXTRA_PREFERRED_PLAYER_TYPE = EXTRA_PREFIX + "EXTRA_PREFERRED_PLAYER_TYPE";
    /**
     * createIntent adds this extra only for a non-zero position. resolveInitialPosition uses its
     * value directly as the seek target, and hasInitialPosition makes its presence alone trigger
     * auto-play.
     */
    public static final String EXTRA_DEEP_LINK_INITIAL_POSITION = EXTRA_PREFIX + "EXTRA_DEEP_LINK_INITIAL_POSITION";
    public static final String EXTRA_DEEP_LINK_COMMENT_ID = EXTRA_PREFIX + "EXTRA_DEEP_LINK_COMMENT_ID";
    /**
     * Holds a serializable ArrayList of CallSegment. When present, the first segment's start
     * becomes the initial position and playback starts on the first load.
     */
    public static final String EXTRA_SNIPPET_HIGHLIGHTS = EXTRA_PREFIX + "EXTRA_SNIPPET_HIGHLIGHTS";
    public static final String EXTRA_TRANSCRIPT_SEARCH_TERM = EXTRA_PREFIX + "EXTRA_TRANSCRIPT_SEARCH_TERM";
    public static final String EXTRA_TRACKER_ID = EXTRA_PREFIX + "EXTRA_TRACKER_ID";

    // Tabs
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * One icon per pager page, in page order: 0 timeline, 1 comments, 2 info, 3 search. The
     * hard-coded indices 1 and 3 in onCreate, onCommentSent and updateCommentCount, and the
     * analytics mapping in setupTabs, rely on this same order.
     */
    private final int tabIcons[] = {
            R.drawable.call_screen_timeline_tab,
            R.drawable.call_screen_comments_tab,
            R.drawable.call_screen_info_tab,
            R.drawable.call_screen_search_tab,
    };

    // Audio player
    private ExoPlayerManager.PlayerType preferredPlayerType;
    /**
     * Created in onCreate before the comment presenter, which receives it. It is bound to the call
     * again on each details emission.
     */
    private CallPlayerController playerController;
    /**
     * Null unless the intent carried highlights. A non-null value makes hasInitialPosition true.
     */
    private List<CallSegment> snippetHighlights;
    /**
     * Hidden in portrait. Its VISIBLE or GONE state is what onConfigurationChanged checks to tell
     * whether fullscreen is already on or off.
     */
    private StyledPlayerView fullscreenPlayerView;

    private CommentBarLayout commentBar;
    private CallPagerAdapter pagerAdapter;
    private String transcriptSearchTerm;
    private String trackerId;
    /**
     * Stays 0 unless the extra is present, and createIntent omits the extra for a zero amount, so
     * both cases read as 0. It is passed into CallItem for the download and listen-later actions.
     */
    private int opportunityAmount;
    private CallViewModel viewModel;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports a screen view for this class before any setup runs.
        AnalyticsManager.getInstance().screen(this.getClass());

        // Load views
        setContentView(R.layout.activity_call_screen);

        // The toolbar must be installed as the action bar before readIntentExtras runs. That
        // method sets the title from the extra through getSupportActionBar, which would otherwise
        // return null.
        setSupportActionBar((Toolbar) findViewById(R.id.call_screen_toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Read intent extras
        readIntentExtras();

        // Init ExoPlayerManager
        ExoPlayerManager.init(getApplicationContext());

        // init pager adapter
        pagerAdapter = new CallPagerAdapter(getSupportFragmentManager());

        // set up viewpager
        viewPager = findViewById(R.id.call_screen_activity_view_pager);
        // keep all pages alive off screen
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        // initialize the viewpager with the adapter
        viewPager.setAdapter(pagerAdapter);

        // set up tabs
        tabLayout = findViewById(R.id.call_screen_tabs);
        // setupTabs must run after this, because it styles and listens to the tabs this call
        // creates from the pager's pages.
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();
        // A comment deep link opens the comments page.
        if (!TextUtils.isEmpty(deepLinkCommentId)) {
            AppLog.debug("Activity opened via deep-link to comment");
            viewPager.setCurrentItem(1);
        }

        // This check comes after the comment deep link, so when both are present the search page
        // at index 3 wins.
        if (!TextUtils.isEmpty(transcriptSearchTerm) || !TextUtils.isEmpty(trackerId)) {
            AppLog.debug("Activity was opened with transcript search term or tracker id");
            viewPager.setCurrentItem(3);
        }

        // Set up view model
        viewModel = new ViewModelProvider(this, new CallViewModelFactory(callId)).get(CallViewModel.class);


        // Set up audio player
        playerController = new CallPlayerController(this);
        // May pass null when the intent had no highlights.
        playerController.setSnippetHighlights(snippetHighlights);

        // init comment presenter
        commentPresenter = new CallCommentPresenter(this, playerController);

        // After the presenter saves a comment, onCommentSent reports success or failure with a
        // toast.
        commentPresenter.setSaveListener(this::onCommentSent);

        // init comment bar
        commentBar = findViewById(R.id.comment_bar);
        commentPresenter.setCommentBar(commentBar);
        // Callbacks from the comment bar's voice recording gesture.
        commentBar.setVoiceCommentRecordingListener(new CommentBarLayout.VoiceRecordingListener() {

            @Override
            public void onRecordingFinished() {

                // A finished gesture that the presenter does not count as a recording is reported
                // as too short, and nothing is sent.
                if (commentPresenter.isVoiceRecording()) {
                    // Get recording duration
                    trackCommentEvent(CallScreenEvent.CALL_VOICE_COMMENT_RECORDED,
                            CallPlayerProperty.DURATION, commentBar.getElapsedRecordingTimeInSeconds());
                    // Replies and edits keep the current visibility and are sent immediately. New
                    // comments go through the visibility dialog and are sent from onActivityResult
                    // once the user confirms.
                    if (commentPresenter.isReplyingOrEditing()) {
                        commentPresenter.sendVoiceComment();  // Send right away
                    } else {
                        // Start dialog activity to choose comment visibility
                        showVisibilityDialog(SetCommentVisibilityAndPostDialog.CommentType.VOICE);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.comment_voice_recording_too_short, Toast.LENGTH_SHORT).show();
                }
            }

            // Starts the visibility dialog, whose result is handled in onActivityResult. It passes
            // the owner id (or an empty string before details load), plus the presenter's current
            // visibility and opt-in user ids, so the dialog opens preset.
            private void showVisibilityDialog(SetCommentVisibilityAndPostDialog.CommentType commentType) {
                AnalyticsManager.getInstance().trackEventWithParam(CallScreenEvent.CALL_SHOW_COMMENT_VISIBILITY,
                        CallPlayerProperty.CALL_ID, callId);
                SetCommentVisibilityAndPostDialog.start(CallScreenActivity.this,
                        commentType,
                        callDetails != null ? callDetails.getOwner().getId() : "",
                        commentPresenter.getCurrentVisibility(),
                        commentPresenter.getCurrentUserIds());
            }

            @Override
            public void onRecordingCancelled() {
                // A cancelled recording is treated as a missing record-audio permission. It logs
                // the permission event and requests RECORD_AUDIO with request code 2000, which
                // onRequestPermissionsResult answers.
                AnalyticsManager.getInstance().trackEvent(PermissionScreenEvent.RECORD_AUDIO_PERMISSION);
                ActivityCompat.requestPermissions(CallScreenActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 2000);
            }

            @Override
            public void onVisibilityToggled() {
                // The bar's visibility button opens the same dialog for a text comment. For a text
                // result, onActivityResult only stores the choice and sends nothing.
                showVisibilityDialog(SetCommentVisibilityAndPostDialog.CommentType.TEXT);
            }
        });
        // The presenter receives the bar's comment actions, and the controller lets the bar read
        // or drive playback.
        commentBar.setCommentBarListener(commentPresenter);
        commentBar.setPlayerController(playerController);

        // let the presenter know when the comment is being edited
        commentBar.setCommentEditingListener(commentPresenter::pausePlayback);

        // Setup custom UI components
        fullscreenPlayerView = findViewById(R.id.fullscreen_player_view);
        // The previous and next controls are hidden on the fullscreen player.
        fullscreenPlayerView.setShowPreviousButton(false);
        fullscreenPlayerView.setShowNextButton(false);

        // Use custom fullscreen exit button
        ImageButton fullscreenButton = fullscreenPlayerView.findViewById(R.id.exo_fullscreen);
        // The player's own fullscreen button is reused as the exit control: it is made visible,
        // given the exit icon and routed to onFullscreenExitClicked.
        fullscreenButton.setVisibility(View.VISIBLE);
        fullscreenButton.setImageResource(R.drawable.exo_ic_fullscreen_exit);
        fullscreenButton.setOnClickListener(v -> onFullscreenExitClicked(v));

        // Observers are registered last, after the player controller, presenter and views exist,
        // because the details callback uses playerController.
        observeViewModel();
    }

    /**
     * Runs on every call-details emission, so re-binding the player and starting a play log
     * happen again on each update, while the initial seek and play happen only on the first load.
     * The player is bound first because the seek and play go through the controller.
     */
    private void setCallDetailsLoaded(CallDetails details) {
        // Computed before the field is overwritten. Only the emission that finds callDetails null
        // runs the seek and auto-play below.
        boolean firstLoad = callDetails == null;
        callDetails = details;

        // Set title in action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(callDetails.getTitle());
        }

        // Bind audio player to call details
        playerController.bindCall(callDetails, preferredPlayerType);

        // Start play log session
        ExoPlayerManager.getInstance().startPlayLog(callDetails.getId());

        if (firstLoad) {
            // Set player position
            long position = resolveInitialPosition();
            // A result of zero skips the seek. The fallback branch of resolveInitialPosition
            // returns the active player's own position, which is then seeked to again.
            if (position > 0) {
                playerController.seekTo(position);
            }

            // Start playback if initial position was provided
            if (hasInitialPosition()) {
                // Auto-play happens only when the intent gave a position or highlights; a start
                // position from the call details only seeks. For example, a deep-link position of
                // 90000 seeks to 90000 and then plays.
                playerController.play();
            }
        }
    }

    /**
     * Copies each optional extra into a field, leaving the field at its default when the extra is
     * absent. The title is applied immediately so the action bar shows it before details arrive.
     */
    private void readIntentExtras() {
        if (getIntent() != null) {
            callId = getIntent().getLongExtra(EXTRA_CALL_ID, -1);

            if (getIntent().hasExtra(EXTRA_CALL_TITLE)) {
                String title = getIntent().getStringExtra(EXTRA_CALL_TITLE);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }

            if (getIntent().hasExtra(EXTRA_OPPORTUNITY_AMOUNT)) {
                opportunityAmount = getIntent().getIntExtra(EXTRA_OPPORTUNITY_AMOUNT, 0);
            }

            if (getIntent().hasExtra(EXTRA_DEEP_LINK_COMMENT_ID)) {
                deepLinkCommentId = getIntent().getStringExtra(EXTRA_DEEP_LINK_COMMENT_ID);
            }

            if (getIntent().hasExtra(EXTRA_SNIPPET_HIGHLIGHTS)) {
                // Unchecked cast that expects an ArrayList, which is the type createIntent stores.
                snippetHighlights = (ArrayList<CallSegment>)getIntent().getSerializableExtra(EXTRA_SNIPPET_HIGHLIGHTS);
            }

            if (getIntent().hasExtra(EXTRA_PREFERRED_PLAYER_TYPE)) {
                // Stays null when absent and is passed to bindCall as it is.
                preferredPlayerType = (ExoPlayerManager.PlayerType) getIntent().getSerializableExtra(EXTRA_PREFERRED_PLAYER_TYPE);
            }

            if (getIntent().hasExtra(EXTRA_TRANSCRIPT_SEARCH_TERM)) {
                transcriptSearchTerm = getIntent().getStringExtra(EXTRA_TRANSCRIPT_SEARCH_TERM);
            }

            if (getIntent().hasExtra(EXTRA_TRACKER_ID)) {
                trackerId = getIntent().getStringExtra(EXTRA_TRACKER_ID);
            }
        }
    }

    private void onCallDetailsUpdated(CallDetails details) {
        AppLog.debug("Got CallDetails in activity's observer: status = " + details.getStatus());
        setCallDetailsLoaded(details);
    }

    private void onErrorState(CallViewModel.ErrorState errorState) {
        // Errors are ignored once any call details have been shown, so only a failed initial load
        // closes the screen.
        if (errorState == null || callDetails != null) return;
        // Finishes before choosing the toast, so cleanup runs whatever the error was.
        finish();
        if (!AppUtils.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.call_not_available_offline, Toast.LENGTH_LONG).show();
        } else {
            int errorCode = ErrorUtils.getStatusCode(errorState.getError());
            // A 404 and any code of 500 or above both read as call not found, and a 403 means no
            // permission to view. Any other code falls back to the generic network error toast.
            // For example, status 503 shows call_not_found.
            if (errorCode == 404 || errorCode >= 500) {
                Toast.makeText(this, R.string.call_not_found, Toast.LENGTH_LONG).show();
            } else if (errorCode == 403) {
                Toast.makeText(this, R.string.no_permissions_to_view_call, Toast.LENGTH_LONG).show();
            } else {
                AppUtils.showNetworkErrorToast(this);
            }
        }
    }

    private void onCommentSent(boolean successful) {
        if (successful) {
            // Show toast for success unless we are currently in the Comments tab
            if (this.tabLayout.getSelectedTabPosition() != 1) {
                Toast.makeText(this, R.string.comment_send_success, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.comment_send_failure, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Entry point for callers; the intent and its extras come from createIntent.
     */
    public static void start(Context context, CallInfo callInfo) {
        context.startActivity(createIntent(context, callInfo));
    }

    private void trackBackPressed() {
        // Logs back presses from the system button. The toolbar arrow logs the same event with the
        // back type "arrow" in onOptionsItemSelected.
        AnalyticsManager.getInstance().trackEventWithTwoParams(
                CallScreenEvent.CALL_BACK_PRESSED,
                CallPlayerProperty.CALL_ID, callId,
                CallPlayerProperty.BACK_TYPE, "android_back");
    }

    private void trackCommentEvent(CallScreenEvent callScreenEvent, CallPlayerProperty property, Object value) {
        // Every comment event carries the call id, whether the presenter is replying or editing,
        // and the player position truncated to whole seconds (125900 ms gives 125), followed by
        // the caller's own property and value.
        AnalyticsManager.getInstance().trackEventWithFourParams(
                callScreenEvent,
                CallPlayerProperty.CALL_ID, callId,
                CallPlayerProperty.COMMENT_TYPE, commentPresenter.isReplyingOrEditing() ? CallPlayerProperty.REPLY : CallPlayerProperty.COMMENT,
                CallPlayerProperty.COMMENT_TIMESTAMP, TimeUnit.MILLISECONDS.toSeconds(playerController.getPosition()),
                property, value
        );
    }

    private void setupTabs() {
        // Gray marks unselected tabs and purple the selected one, for text, icons and the
        // indicator.
        int gray = ContextCompat.getColor(this, R.color.gong_gray_40);
        int purple = ContextCompat.getColor(this, R.color.colorPrimary);
        tabLayout.setTabTextColors(gray, purple);
        for (int i = 0; i < tabIcons.length; i++) {
            tabLayout.getTabAt(i).setIcon(tabIcons[i]);
            // Only tab 0's icon starts purple, matching the page the pager shows first. Later
            // changes come from the listener below.
            int color = i == 0 ? purple : gray;
            tabLayout.getTabAt(i).getIcon().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN));
        }
        // Extends the pager's own listener so that selecting a tab still switches pages, while
        // adding analytics and icon tinting.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {

            private CallScreenEvent eventForTab(int index) {
                // Maps a tab index to its analytics event, following the tabIcons order. Any index
                // outside 0 to 3 throws.
                switch (index) {
                    case 0:
                        return CallScreenEvent.CALL_SHOW_TIMELINE;
                    case 1:
                        return CallScreenEvent.CALL_SHOW_COMMENTS;
                    case 3:
                        return CallScreenEvent.CALL_SHOW_TRANSCRIPT_SEARCH;
                    case 2:
                        return CallScreenEvent.CALL_SHOW_INFO;
                    default:
                        throw new IllegalArgumentException("Tab does not exist on index: " + index);
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                CallScreenEvent event = eventForTab(tab.getPosition());
                if (event != null) {
                    AnalyticsManager.getInstance().trackEventWithParam(event, CallPlayerProperty.CALL_ID, callId);
                }
                // The selected icon turns purple here, and onTabUnselected turns the previously
                // selected one gray.
                tab.getIcon().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(purple, BlendModeCompat.SRC_IN));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getIcon().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(gray, BlendModeCompat.SRC_IN));
            }
        });
        tabLayout.setSelectedTabIndicatorColor(purple);
    }

    private boolean hasInitialPosition() {
        // True when the first load should start playback: highlights were passed, or a deep-link
        // position extra exists.
        return snippetHighlights != null || getIntent().hasExtra(EXTRA_DEEP_LINK_INITIAL_POSITION);
    }

    private void setFullscreen(boolean shouldBeFullscreen) {
        // On API 30 and later, only the status bar is hidden or shown through the insets
        // controller. Older versions toggle the window's fullscreen flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                if (shouldBeFullscreen) {
                    insetsController.hide(WindowInsets.Type.statusBars());
                } else {
                    insetsController.show(WindowInsets.Type.statusBars());
                }
            } else {
                AppLog.debug("toggleFullScreen was unsuccessful - insetsController is null");
            }
        } else {
            setWindowFullscreenFlag(shouldBeFullscreen);
        }
    }

    private void setWindowFullscreenFlag(boolean isFullscreen) {
        if (isFullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void observeViewModel() {
        // Both observers are tied to this activity's lifecycle. Details flow through
        // onCallDetailsUpdated into setCallDetailsLoaded, and errors go to onErrorState.
        viewModel.getCallDetails().observe(this, this::onCallDetailsUpdated);
        viewModel.getError().observe(this, this::onErrorState);
    }

    private void showExitConfirmation() {
        // Confirming runs onExitConfirmed, which finishes the screen and leaves the pending
        // comment unsent. The negative button only dismisses the dialog.
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle(R.string.call_screen_exit_confirmation_dialog_title)
                .setMessage(R.string.call_screen_exit_confirmation_dialog_message)
                .setPositiveButton(R.string.call_screen_exit_confirmation_button,
                        (di, i) -> onExitConfirmed(di, i))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Picks the first-load position in priority order: the deep-link extra, then the first
     * highlight's start, then the call's own start position, and otherwise wherever the active
     * player already is.
     */
    private long resolveInitialPosition() {
        if (getIntent().hasExtra(EXTRA_DEEP_LINK_INITIAL_POSITION)) {
            return getIntent().getLongExtra(EXTRA_DEEP_LINK_INITIAL_POSITION, 0);
        } else if (snippetHighlights != null) {
            // The highlight start is in seconds and is truncated to milliseconds; a start of 12.5
            // gives 12500.
            return (long)(snippetHighlights.get(0).getStart() * 1000.0F);
        } else if (callDetails.getStartPosition() != null) {
            // The start position is rounded to milliseconds rather than truncated; a start of 42.5
            // gives 42500.
            return Math.round(callDetails.getStartPosition() * 1000.0F);
        } else {
            return ExoPlayerManager.getInstance().getActivePlayer().getCurrentPosition();
        }
    }

    /**
     * Releases the shared player manager and the presenter's voice recorder player. finish calls
     * this, so every exit path through finish releases them.
     */
    private void cleanup() {
        AppLog.debug("cleanup()");
        ExoPlayerManager.getInstance().release();
        commentPresenter.getVoiceRecorder().releasePlayer();
    }

    /** Creates the intent that starts CallScreenActivity, see {@link CallScreenActivity#start(Context, CallInfo)}. */
    public static Intent createIntent(Context context, CallInfo callInfo) {
        // Only non-default values become extras: a null title, a zero amount or position, an empty
        // comment id, search term or tracker id, and null or empty highlights are all left out.
        // readIntentExtras keeps its defaults for any missing extra.
        Intent intent = new Intent(context, CallScreenActivity.class);
        intent.putExtra(CallScreenActivity.EXTRA_CALL_ID, callInfo.getCallId());
        if (callInfo.getTitle() != null) {
            intent.putExtra(CallScreenActivity.EXTRA_CALL_TITLE, callInfo.getTitle());
        }
        if (callInfo.getOpportunityAmount() != 0) {
            intent.putExtra(CallScreenActivity.EXTRA_OPPORTUNITY_AMOUNT, callInfo.getOpportunityAmount());
        }
        if (callInfo.getInitialPosition() != 0L) {
            intent.putExtra(CallScreenActivity.EXTRA_DEEP_LINK_INITIAL_POSITION, callInfo.getInitialPosition());
        }
        if (!TextUtils.isEmpty(callInfo.getCommentId())) {
            intent.putExtra(CallScreenActivity.EXTRA_DEEP_LINK_COMMENT_ID, callInfo.getCommentId());
        }
        if (callInfo.getSnippetHighlights() != null && !callInfo.getSnippetHighlights().isEmpty()) {
            // Cast to ArrayList so the list is stored as a Serializable, matching the cast in
            // readIntentExtras.
            intent.putExtra(CallScreenActivity.EXTRA_SNIPPET_HIGHLIGHTS, (ArrayList<CallSegment>) callInfo.getSnippetHighlights());
        }
        if (!TextUtils.isEmpty(callInfo.getTranscriptSearchTerm())) {
            intent.putExtra(CallScreenActivity.EXTRA_TRANSCRIPT_SEARCH_TERM, callInfo.getTranscriptSearchTerm());
        }
        if (!TextUtils.isEmpty(callInfo.getTrackerId())) {
            intent.putExtra(CallScreenActivity.EXTRA_TRACKER_ID, callInfo.getTrackerId());
        }
        return intent;
    }

    // listeners

    public void onChatMessageSelected(ChatMessage message) {

        Instant instant = message.getPointInTime();

        // The message's epoch milliseconds are used directly as the seek position, and playback
        // starts from there.
        playerController.seekTo(instant.toEpochMilli());
        playerController.play();
    }

    /**
     * Show a Chat in a callScreen.
     * @param startSec optional position in the chat, may be null.
     */
    public void showZoomChat(Long startSec) {
        // Chat messages come from the view model's comments data. Before that data has a value, no
        // sheet is shown and an exception is logged instead.
        CommentsAndChatMessages chatHistory = viewModel.getComments().getValue();
        if (chatHistory != null) {
            ChatSheetFragment.newInstance(chatHistory.getChatMessages(), startSec)
                    .show(getSupportFragmentManager(), "ZoomChatModalBottomSheet");
        } else {
            AppLog.logException(new RuntimeException("Can't show Zoom Chat, model isn't ready"));
        }
    }

    @Override
    public void finish() {
        // Error closes, the exit dialog, the up arrow and mark-as-listened all end here, so
        // cleanup runs on each of them.
        super.finish();
        AppLog.debug("onFinish()");
        // Cleanup
        cleanup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 1000 is handled. RESULT_OK means the user picked a visibility in the
        // dialog.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                // Visibility was set: track the voice recording duration and apply the selection
                trackCommentEvent(CallScreenEvent.CALL_VOICE_COMMENT_POSTED, CallPlayerProperty.DURATION,
                        commentBar.getElapsedRecordingTimeInSeconds());

                CallComment.CommentVisibility selectedVisibility = (CallComment.CommentVisibility) intent.getSerializableExtra(SetCommentVisibilityAndPostDialog.SELECTED_VISIBILITY_EXTRA);
                ArrayList<String> optInUserIds = intent.getStringArrayListExtra(SetCommentVisibilityAndPostDialog.OPT_IN_USER_IDS_EXTRA);

                // Set the selected visibility & OptIn users (so they are also set for next comments)
                commentPresenter.setUserIds(optInUserIds);
                // Stored on the presenter so that later comments reuse the same choice.
                commentPresenter.setVisibility(selectedVisibility);

                // also updating bar's visibility button
                commentBar.setCurrentCommentVisibilityButtonIcon(selectedVisibility);

                SetCommentVisibilityAndPostDialog.CommentType commentType = (SetCommentVisibilityAndPostDialog.CommentType) intent.getSerializableExtra(SetCommentVisibilityAndPostDialog.COMMENT_TYPE_EXTRA);
                // Only voice comments are sent here. A text result only updates the stored
                // visibility and the bar's icon.
                if (commentType != null && commentType.equals(SetCommentVisibilityAndPostDialog.CommentType.VOICE)) {
                    commentPresenter.sendVoiceComment();
                }
            } else {
                // Any result other than OK counts as a cancelled voice comment.
                trackCommentEvent(CallScreenEvent.CALL_VOICE_COMMENT_CANCELED, CallPlayerProperty.DURATION,
                        commentBar.getElapsedRecordingTimeInSeconds());
            }
        }
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onBackPressed() {
        AppLog.debug("Back button pressed");
        trackBackPressed();

        // With draft text present, back is consumed and nothing else happens.
        if (commentPresenter.hasDraftText()) {
            return;
        }

        // A landscape request means fullscreen is on. Forcing portrait leads to
        // onConfigurationChanged moving video back inline, and the speed label is refreshed from
        // the active player's current speed.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // Exit fullscreen
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getPlayerController().updateSpeedLabel(ExoPlayerManager.getInstance().getActivePlayer().getPlaybackParameters().speed);
        } else if (commentBar.hasPendingComment()) {
            // An unsent comment needs confirmation before leaving.
            showExitConfirmation();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The fullscreen view's visibility records the current mode, so a repeated landscape or
        // portrait change returns early without moving the player again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (fullscreenPlayerView.getVisibility() == View.VISIBLE) {
                // No need to execute code since fullscreen is already on
                AppLog.debug("Ignoring configuration change - orientation is already landscape");
                return;
            }
            AppLog.debug("Orientation changed to landscape");

            setFullscreen(true);

            // If the fullscreen view already holds a player, only the video player's output is
            // pointed at this view's surface. Otherwise, the video player is attached to the view
            // for the first time.
            if (fullscreenPlayerView.getPlayer() != null) {
                // Switch player from inline to fullscreen
                ExoPlayerManager.getInstance().getPlayer(ExoPlayerManager.PlayerType.VIDEO).setVideoSurfaceView((SurfaceView) fullscreenPlayerView.getVideoSurfaceView());
            } else {
                // Attach the video player to the fullscreen view
                fullscreenPlayerView.setPlayer(ExoPlayerManager.getInstance().getPlayer(ExoPlayerManager.PlayerType.VIDEO));
            }
            fullscreenPlayerView.setVisibility(View.VISIBLE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (fullscreenPlayerView.getVisibility() == View.GONE) {
                // Fullscreen is already off
                AppLog.debug("Ignoring configuration change - orientation is already portrait");
                return;
            }
            AppLog.debug("Orientation changed to portrait");

            setFullscreen(false);
            fullscreenPlayerView.setVisibility(View.GONE);
            // Portrait shows the timeline again and points the video player at the timeline
            // fragment's surface. If the fragment cannot be found, an exception is logged and the
            // surface is not switched.
            TimelineFragment fragment = pagerAdapter.findTimelineFragment();
            if (fragment != null) {
                fragment.setTimelineVisible(true);
                // Switch player back to inline
                SurfaceView surface = fragment.getVideoSurface();
                ExoPlayerManager.getInstance().getPlayer(ExoPlayerManager.PlayerType.VIDEO).setVideoSurfaceHolder(surface.getHolder());
            } else {
                AppLog.logException(new RuntimeException("Failed to get reference to TimelineFragment"));
            }

            if (!playerController.isPlaying()) {
                // Re-sync the inline player to the current position
                playerController.seekTo(playerController.getPosition());
            }
        }
    }

    private void onExitConfirmed(DialogInterface di, int i) {
        finish();
    }

    /**
     * Leaving fullscreen goes through onBackPressed, so it gets the same draft and orientation
     * checks as the system back. The 100 ms post runs it after the click handling returns.
     */
    private void onFullscreenExitClicked(View view) {
        // Exit fullscreen through the back handling, slightly delayed
        fullscreenPlayerView.postDelayed(this::onBackPressed, 100);
    }

    // Activity Lifecycle events

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.debug("CallScreenActivity destroyed");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions need call details; before the first emission they fall through to the
        // default handling.
        if (callDetails == null) {
            AppLog.warn("Menu item selected(" + item.getTitle() + ") but call details is null - ignoring");
            return super.onOptionsItemSelected(item);
        }
        
        if (item.getItemId() == R.id.call_screen_request_feedback_action) {
            AnalyticsManager.getInstance().trackEventWithParam(CallScreenEvent.REQUEST_FEEDBACK, CallPlayerProperty.CALL_ID, callId);
            ShareActivity.startFeedbackRequest(this, callId);
            return true;
        } else if (item.getItemId() == R.id.call_screen_share_call_action) {
            AnalyticsManager.getInstance().trackEventWithParam(CallScreenEvent.CALL_MENU_SHARE_SELECTED, CallPlayerProperty.CALL_ID, callId);
            // True only for a positive external-share expiration; null or 0 gives false.
            boolean hasAmount = (callDetails.getExternalShareExpirationInDays() != null && callDetails.getExternalShareExpirationInDays() > 0);
            ShareActivity.startCallShare(this, callId, hasAmount);
            return true;
        } else if (item.getItemId() == R.id.call_screen_listen_later_action) {
            // Listen later is added by starting an audio download of the call.
            // onPrepareOptionsMenu then shows mark-as-listened in place of this item.
            CallDownloadManager.getInstance().startDownload(
                    new CallItem(callDetails, opportunityAmount),
                    MediaType.AUDIO,
                    "call_screen_mark_listen_later_menu_item");
            AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_MENU_LISTEN_LATER_SELECTED,
                    CallPlayerProperty.CALL_ID, callId, CallPlayerProperty.ACTION_TYPE, CallPlayerProperty.ADD);
            AnalyticsManager.getInstance().trackEventWithParam(ListenLaterEvent.LISTEN_LATER_ADD_CLICKED,
                    DownloadProperty.SCREEN_NAME, CallScreenEvent.CALL_BACK_PRESSED.getEventName());
            return true;
        } else if (item.getItemId() == R.id.call_screen_mark_as_listened_action) {
            AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_MENU_LISTEN_LATER_SELECTED,
                    CallPlayerProperty.CALL_ID, callId, CallPlayerProperty.ACTION_TYPE, CallPlayerProperty.REMOVE);
            // Removing the call from listen later also closes the screen.
            CallDownloadManager.getInstance().removeFromListenLater(
                    new CallItem(callDetails, opportunityAmount),
                    "call_screen_mark_as_listened_menu_item");
            finish();
            return true;
        } else if (item.getItemId() == R.id.call_screen_read_transcript_action) {
            AnalyticsManager.getInstance().trackEventWithParam(CallScreenEvent.CALL_MENU_TRANSCRIPT_SELECTED, CallPlayerProperty.CALL_ID, callId);
            // Opens this call's transcript page in a custom tab, keyed by the call id.
            AppUtils.openCustomTabUrl(this,
                    "https://app.vendor.example/call/pretty-transcript?call-id=" + callId);
            return true;
        } else if (item.getItemId() == R.id.call_screen_read_zoom_chat) {
            AnalyticsManager.getInstance().trackEvent(CallScreenEvent.CALL_MENU_ZOOM_CHAT_SELECTED);
            showZoomChat(null);
            return true;
        } else if (item.getItemId() == R.id.call_screen_show_video_action) {
            AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_VIDEO_MODE_CHANGED, CallPlayerProperty.CALL_ID,
                    callId, CallPlayerProperty.VIDEO_MODE, VideoModeValue.ON);
            // Switching between video and audio goes through the timeline fragment.
            pagerAdapter.findTimelineFragment().setPlayerType(ExoPlayerManager.PlayerType.VIDEO);
            return true;
        } else if (item.getItemId() == R.id.call_screen_hide_video_action) {
            AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_VIDEO_MODE_CHANGED, CallPlayerProperty.CALL_ID,
                    callId, CallPlayerProperty.VIDEO_MODE, VideoModeValue.OFF);
            pagerAdapter.findTimelineFragment().setPlayerType(ExoPlayerManager.PlayerType.AUDIO);
            return true;
        } else if (item.getItemId() == R.id.call_screen_score_this_call_action) {
            AnalyticsManager.getInstance().trackEventWithParam(CallScreenEvent.CALL_MENU_SCORECARDS_SELECTED, CallPlayerProperty.CALL_ID, callId);
            // Whether the user may fill in a scorecard comes from the call's scorecard
            // permissions.
            boolean canFill = callDetails != null && callDetails.getScorecardPermissions().canFill();
            ScorecardsActivity.Companion.start(this, callId, canFill);
            return true;
        } else if (android.R.id.home == item.getItemId()) {
            AnalyticsManager.getInstance().trackEventWithTwoParams(
                    CallScreenEvent.CALL_BACK_PRESSED,
                    CallPlayerProperty.CALL_ID, callId,
                    CallPlayerProperty.BACK_TYPE, "arrow");
            // The toolbar arrow asks the same pending-comment question as back, but skips the
            // draft-text and landscape checks and finishes directly.
            if (commentBar.hasPendingComment()) {
                showExitConfirmation();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs each time the menu is prepared, so item visibility follows the latest call details
        // and download state.
        AnalyticsManager.getInstance().trackEvent(CallScreenEvent.CALL_MENU_SELECTED);

        // feedback can be requested only by the call's owner
        boolean isOwner = callDetails != null && AppModel.getInstance().getUser().getId().equals(callDetails.getOwner().getId());
        // Only the call's owner sees the feedback request item; it is hidden while details are
        // null.
        menu.findItem(R.id.call_screen_request_feedback_action).setVisible(isOwner);
        // A downloaded or downloading call counts as already in listen later. Exactly one of the
        // add and mark-as-listened items is visible.
        boolean isCallDownloaded = callDetails != null && (callDetails.isAudioDownloaded(this) ||
                CallDownloadManager.getInstance().isDownloading(callDetails.getId(), MediaType.AUDIO));
        menu.findItem(R.id.call_screen_listen_later_action).setVisible(!isCallDownloaded);
        menu.findItem(R.id.call_screen_mark_as_listened_action).setVisible(isCallDownloaded);

        if (callDetails != null) {
            // The show and hide video items are switched only for video calls. For other calls
            // they keep the visibility set by the menu resource.
            if (callDetails.isVideoCall()) {
                // Make sure we only enable video/audio switch for video calls
                boolean inVideoMode = ExoPlayerManager.getInstance().getPlayerType() == ExoPlayerManager.PlayerType.VIDEO;
                menu.findItem(R.id.call_screen_show_video_action).setVisible(!inVideoMode);
                menu.findItem(R.id.call_screen_hide_video_action).setVisible(inVideoMode);
            }

            // The chat item appears only when the call has chat messages, with the count filled
            // into its title; 12 messages put 12 into the string.
            if (callDetails.getChatMessageCount() > 0) {
                MenuItem menuItem = menu.findItem(R.id.call_screen_read_zoom_chat);
                menuItem.setVisible(true);
                Integer chatMessageNum = Integer.valueOf(callDetails.getChatMessageCount());
                menuItem.setTitle(getString(R.string.call_screen_menu_read_zoom_chat, chatMessageNum));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.call_screen_menu, menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 2000 matches the record-audio request made from the comment bar's cancel
        // callback.
        if (requestCode == 2000) {
            if (permissions.length > 0 && grantResults.length > 0) {
                // Stores a preference flag keyed by the permission name, whatever the outcome.
                AppUtils.setPreferenceFlag(this, permissions[0]);
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppLog.debug("Voice comment record permission granted by user");
                } else {
                    // After a denial, a false rationale result means the system will not show the
                    // prompt again, so a long toast tells the user.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        AppLog.warn("Voice comment record permission: Got 'deny & don't ask again' by user");
                        // User clicked "CANCEL" + "Don't ask again"
                        Toast.makeText(getApplicationContext(), R.string.record_permission_denied_and_dont_ask_again, Toast.LENGTH_LONG).show();
                    } else {
                        AppLog.warn("Voice comment record permission: Got 'deny' by user");
                    }
                }
            }
        } else {
            AppLog.error("Cannot handle permission response - permissions or grantResults arrays are empty");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.debug("CallScreenActivity started");
        // Stops the background playback that onStop may have started, now that the activity is
        // visible.
        AudioPlayerService.stopPlayback(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.debug("CallScreenActivity stopped");
        // Playback moves to the background service only when the activity is not finishing,
        // details have loaded and audio is playing. It passes the call's id, title and media
        // details.
        if (!isFinishing() && callDetails != null) {
            if (playerController.isPlaying()) {  // Keep playing in the background
                AudioPlayerService.startPlayback(this, callDetails.getId(), callDetails.getTitle(), callDetails.getMediaDetails());
            }
        }
    }

    public String getTrackerId() {
        return trackerId;
    }

    public String getTranscriptSearchTerm() {
        return transcriptSearchTerm;
    }

    public void updateCommentCount(int numOfComments) {
        // Shows the comment count as the comments tab's text; a count of zero clears it to an
        // empty string.
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        String tabTitle = numOfComments > 0 ? String.valueOf(numOfComments) : "";
        tab.setText(tabTitle);
    }

    public long getCallId() {
        return callId;
    }

    public CallViewModel getViewModel() {
        return viewModel;
    }

    public CallCommentPresenter getCommentPresenter() {
        return commentPresenter;
    }

    public String getCommentDeepLinkId() {
        // Non-null only when the activity was opened through a comment deep link.
        return deepLinkCommentId;
    }

    public int getOpportunityAmount() {
        return opportunityAmount;
    }

    public CallPlayerController getPlayerController() {
        return playerController;
    }
}
