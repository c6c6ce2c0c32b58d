/*
 * Shows one library folder's subfolders and calls in a list, and sends taps on that list to folder
 * navigation, the call screen or listen-later downloads. start puts the folder id and display name
 * into the intent. onCreate reads them, sets up the toolbar and RecyclerView, and asks ServerApi
 * for the folder. The callback then either shows an error or passes the contents to showContents,
 * which installs a LibraryAdapter with section headers. This activity is the adapter's Listener,
 * so row taps come back here, and a local broadcast receiver, registered from onCreate until
 * onDestroy, marks updated calls in the current adapter.
 */
package io.gong.mobileapp.screens.libraries;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import app.analytics2.AnalyticsManager;
import app.analytics2.DownloadProperty;
import app.analytics2.LibraryItemProperty;
import app.analytics2.LibraryScreenEvent;
import app.analytics2.ListenLaterEvent;
import zalreto.CallSegment;
import zalreto.MediaType;
import app.styleable.Broadcasts;
import decoration.SectionHeaderDecoration;
import download.CallDownloadManager;
import app.folders.Folder;
import app.folders.FolderContents;
import app.highlights.Highlight;
import io.gong.mobileapp.GongApplication;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.libraries.LibraryItem;
import io.gong.mobileapp.screens.call.CallInfo;
import io.gong.mobileapp.screens.call.CallScreenActivity;
import io.gong.mobileapp.views.CallDownloadProgressView;
import io.gong.mobileapp.views.RequestInfoView;
import app.network.ActivityErrorListener;
import app.network.CachedResult;
import app.server.api.ServerApi;
import app.util.AppLog;

import java.util.List;
import java.util.stream.Collectors;

public class LibraryActivity extends AppCompatActivity implements LibraryAdapter.Listener {

    /**
     * Extra keys are prefixed with the fully qualified class name so they cannot clash with extras
     * other screens put in the same intent.
     */
    private static final String KEY_PREFIX = LibraryActivity.class.getName() + ".";
    private static final String PARENT_FOLDER_ID_EXTRA = KEY_PREFIX + "EXTRA_PARENT_FOLDER_ID";
    private static final String PARENT_FOLDER_NAME_EXTRA = KEY_PREFIX + "EXTRA_PARENT_FOLDER_NAME";

    /**
     * Filled from the intent in onCreate and sent with the library request; it is -1 when the
     * launching intent carries no id.
     */
    private long parentFolderId;
    private RecyclerView recyclerView;
    private RequestInfoView requestInfoView;

    /**
     * Reacts to ACTION_CALL_UPDATED broadcasts by setting a listen override on the matching call
     * row and redrawing the list.
     */
    private final BroadcastReceiver callUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LibraryAdapter adapter = (LibraryAdapter) recyclerView.getAdapter();
            // The adapter is only set once the library has loaded with content
            if (adapter == null) {
                return;
            }
            List<LibraryItem> calls = adapter.getCalls();
            // 0 is the fallback for a missing extra, so a broadcast without a call id changes
            // nothing.
            long callId = intent.getLongExtra(Broadcasts.EXTRA_CALL_ID, 0);
            if (callId != 0) {
                // Scans the adapter's call list for the first item whose id matches; subfolders
                // are not searched.
                LibraryItem updatedCallItem = calls.stream()
                                                      .filter(call -> isSameCall(callId, call))
                                                      .findAny()
                                                      .orElse(null);
                if (updatedCallItem != null) {
                    // The item object is the one the adapter binds from, so changing it here is
                    // enough for the redraw to pick it up.
                    updatedCallItem.setListenOverride(true);
                    calls.indexOf(updatedCallItem);
                    // Redraws every row rather than only the changed one.
                    adapter.notifyDataSetChanged();
                } else {
                    AppLog.error("Failed to find updated CallItem in recent calls");
                }
            }
        }

        private static boolean isSameCall(long callId, LibraryItem call) {
            return call.getId() == callId;
        }
    };

    /**
     * Opens a library screen for the given folder; onSubfolderClick uses this to go down one
     * level, each level being its own activity on the back stack.
     */
    public static void start(Context context, long parentFolderId, String folderName) {
        Intent intent = new Intent(context, LibraryActivity.class);
        intent.putExtra(PARENT_FOLDER_ID_EXTRA, parentFolderId);
        intent.putExtra(PARENT_FOLDER_NAME_EXTRA, folderName);
        context.startActivity(intent);
    }

    // region Life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports this screen to analytics before any layout work.
        AnalyticsManager.getInstance().screen(getClass());
        setContentView(R.layout.activity_library);
        parentFolderId = getIntent().getLongExtra(PARENT_FOLDER_ID_EXTRA, -1);
        // The folder name from the intent is used as the title when the extra is present;
        // otherwise the generic library title string is used.
        String title = getIntent().hasExtra(PARENT_FOLDER_NAME_EXTRA) ?
                               getIntent().getStringExtra(PARENT_FOLDER_NAME_EXTRA) :
                               getString(R.string.library_activity_title);
        Toolbar toolbar = findViewById(R.id.toolbar_library_activity);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
        // Both views must be assigned before loadLibrary, because the request callbacks write to
        // them.
        requestInfoView = findViewById(R.id.request_info_library_activity);
        // The progress bar stays visible until the request either succeeds or fails.
        requestInfoView.setProgressBarVisible(true);
        recyclerView = findViewById(R.id.recycler_view_library);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        loadLibrary();
        // Registered on the application context's LocalBroadcastManager; onDestroy must unregister
        // the same receiver instance.
        LocalBroadcastManager.getInstance(GongApplication.getContext()).registerReceiver(callUpdateReceiver, new IntentFilter(Broadcasts.ACTION_CALL_UPDATED));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager keeps a reference to the receiver, and the receiver reaches this activity's
        // RecyclerView, so skipping this keeps the activity reachable after destruction.
        LocalBroadcastManager.getInstance(GongApplication.getContext()).unregisterReceiver(callUpdateReceiver);
    }

    // endregion

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, closes this level and returns to the
        // previous screen.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // region Load LIBRARY

    private void showContents(FolderContents contents) {
        // With no subfolders and no calls no adapter is set, so the broadcast receiver returns
        // early on this screen.
        if (contents.getSubFolders().isEmpty() && contents.getCalls().isEmpty()) {
            requestInfoView.setRequestStatus(RequestInfoView.RequestStatus.NO_DATA);
        } else {
            // This activity is passed three times: as Context, as LifecycleOwner for the call
            // progress views, and as the row-tap Listener.
            LibraryAdapter adapter = new LibraryAdapter(this, this, contents, this);
            recyclerView.setAdapter(adapter);
            // The decoration asks the adapter for each row's header text, so one header is drawn
            // above the folders and one above the calls.
            SectionHeaderDecoration sectionHeaderDecoration = new SectionHeaderDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_section_header_height),
                                                                                             true, adapter);
            recyclerView.addItemDecoration(sectionHeaderDecoration);
            }
    }

    private void loadLibrary() {
        // The start time is taken before the request so logTiming can report the full round-trip.
        long serverCallStart = System.nanoTime();
        ServerApi.getInstance().getCallLibrary(parentFolderId, new ActivityErrorListener<CachedResult<FolderContents>>(this) {
            @Override
            protected void handleError(VolleyError error, boolean cachedResultDelivered) {
                // An error always ends in the ERROR status, whether or not a cached result was
                // already delivered.
                requestInfoView.setProgressBarVisible(false);
                requestInfoView.setRequestStatus(RequestInfoView.RequestStatus.ERROR);
            }

            @Override
            protected void onSuccess(CachedResult<FolderContents> libraryResult, boolean isCached) {
                // The log line records the folder and call counts received, together with the
                // elapsed time.
                FolderContents contents = libraryResult.getValue();
                AppLog.logTiming("Got Library (" + contents.getSubFolders().size() + " sub-folders, " + contents.getCalls().size() + " calls)",
                                        serverCallStart);
                // The progress bar is hidden before showContents, which then sets either the
                // NO_DATA status or the list.
                requestInfoView.setProgressBarVisible(false);
                showContents(contents);
            }
        });
    }

    // endregion

    // region LibraryAdapter.Listener

    @Override
    public void onSubfolderClick(Folder subFolder, int position) {
        // Folder ids arrive as strings and are parsed to long; a non-numeric id throws
        // NumberFormatException before the new screen opens.
        LibraryActivity.start(this, Long.parseLong(subFolder.getId()), subFolder.getName());
        AnalyticsManager.getInstance().trackEventAtPositionWithParam(LibraryScreenEvent.LIBRARY_FOLDER_SELECTED, position,
                                                                        LibraryItemProperty.FOLDER_TYPE, subFolder.getFolderType());
    }

    @Override
    public void onCallClick(LibraryItem clickedCall, int position) {
        // The call screen gets the id, title and opportunity amount, plus the call's highlights as
        // snippet segments when there are any.
        CallInfo.CallInfoBuilder infoBuilder = new CallInfo.CallInfoBuilder(clickedCall.getId());
        infoBuilder.withTitle(clickedCall.getTitle()).withOpportunityAmount(clickedCall.getOpportunityAmount());
        List<Highlight> highlights = clickedCall.getHighlights();
        // Calls with a null or empty highlight list open without snippet highlights.
        if (clickedCall.getHighlights() != null && !clickedCall.getHighlights().isEmpty()) {
            infoBuilder.withSnippetHighlights(highlights.stream()
                                               .map(LibraryActivity::toHighlight)
                                               .collect(Collectors.toList()));
        }
        CallScreenActivity.start(this, infoBuilder.build());
        // HAS_NOTE is true when the note is non-empty; getNote() is dereferenced directly, so it
        // must not be null here.
        AnalyticsManager.getInstance().trackEventAtPositionWithParam(LibraryScreenEvent.LIBRARY_CALL_SELECTED, position,
                                                                        LibraryItemProperty.HAS_NOTE, !clickedCall.getNote().isEmpty());
    }

    @Override
    public void onListenLaterClick(CallDownloadProgressView.CallDownloadAction action, LibraryItem call, int position) {
        // The action comes from the progress view's current state, so one tap target either queues
        // or removes the download.
        switch (action) {
            case ADD:
                // Listen-later downloads fetch audio only, tagged with the list-item source string
                // that REMOVE uses too.
                CallDownloadManager.getInstance().startDownload(call, MediaType.AUDIO, "library_list_item");
                AnalyticsManager.getInstance().trackEventAtPositionWithParam(ListenLaterEvent.LISTEN_LATER_ADD_CLICKED, position,
                                                                                DownloadProperty.SCREEN_NAME, LibraryScreenEvent.LIBRARY_CALL_SELECTED.getEventName());
                break;
            case REMOVE:
                CallDownloadManager.getInstance().removeFromListenLater(call, "library_list_item");
                AnalyticsManager.getInstance().trackEventAtPositionWithParam(ListenLaterEvent.LISTEN_LATER_REMOVE_CLICKED, position,
                                                                                DownloadProperty.SCREEN_NAME, LibraryScreenEvent.LIBRARY_CALL_SELECTED
                                                                                                                      .getEventName());
                break;
            default:
                // Any other action is only logged, with no download change and no analytics event.
                AppLog.debug("Got " + action);
                break;
        }
    }

    // endregion


    private static CallSegment toHighlight(Highlight highlight) {
        // Copies only the start and end of a highlight into the segment type that CallInfo
        // expects.
        return new CallSegment(highlight.start, highlight.end);
    }
}
