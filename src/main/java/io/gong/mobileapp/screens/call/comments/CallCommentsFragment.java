/*
 * Shows a call's comments in a RecyclerView and wires the presenter and the adapter to each other.
 * Each new view gets a new adapter, which the activity's CallCommentPresenter uses as its comment
 * view. It observes the activity's view model for call details and comments. The first call
 * details for a view bind the call and attach the adapter. Each comment list hides the progress
 * bar, toggles the empty state and may scroll to and highlight a deep-linked comment. The fragment
 * instance is retained across configuration changes, but its views and adapter are rebuilt each
 * time.
 */
package io.gong.mobileapp.screens.call.comments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppLog;
import app.util.AppUtils;

import zalreto.CallDetails;
import zalreto.CommentsAndChatMessages;

import io.gong.mobileapp.R;
import io.gong.mobileapp.screens.call.CallScreenActivity;

public class CallCommentsFragment extends Fragment {

    private ContentLoadingProgressBar loadingBar;
    private RecyclerView recyclerView;
    private CommentsAdapter adapter;
    private ImageView emptyIcon;
    private TextView emptyText;

    /**
     * The arguments bundle is empty. It is set so the fragment can be recreated with the standard
     * no-argument path.
     */
    public static CallCommentsFragment newInstance() {
        CallCommentsFragment fragment = new CallCommentsFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes. onCreateView still runs again, making
        // a new adapter and a new list.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_call_comment, container, false);
        recyclerView = view.findViewById(R.id.rvComments);
        emptyIcon = view.findViewById(R.id.comments_empty_icon);
        emptyText = view.findViewById(R.id.comments_empty_text);
        adapter = new CommentsAdapter(getContext());
        // Assumes the host is a CallScreenActivity. The same presenter handles item actions and
        // supplies the voice player and link handlers.
        final CallCommentPresenter actionHandler = ((CallScreenActivity) getActivity()).getCommentPresenter();
        adapter.setActionHandler(actionHandler);
        adapter.setVoicePlayer(actionHandler.getVoiceRecorder());
        final CommentsAdapter.CommentActionListener listener = new CommentsAdapter.CommentActionListener() {
            @Override
            public void onItemInserted(int position) {
                // After an insert the empty state is updated from the adapter's count and the list
                // scrolls to the new item.
                updateEmptyState(adapter.getCommentCount());
                recyclerView.smoothScrollToPosition(position);
            }

            @Override
            public void onReplyRequested(int position) {
                recyclerView.smoothScrollToPosition(position);
            }

            @Override
            public void onListChanged() {
                updateEmptyState(adapter.getCommentCount());
            }
        };
        adapter.setListener(listener);
        adapter.setLinkHandlers(actionHandler.getLinkHandlers());
        loadingBar = view.findViewById(R.id.comments_loading_progress_bar);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CallScreenActivity callScreenActivity = (CallScreenActivity) getActivity();
        // Runs after onCreateView, so the presenter gets this view's adapter and drops any adapter
        // from an earlier view.
        callScreenActivity.getCommentPresenter().setCommentView(adapter);
        Observer<CallDetails> callDetailsObserver = this::onCallDetailsChanged;
        // The view lifecycle owner stops these observers when the view is destroyed, so a retained
        // fragment does not register them twice.
        callScreenActivity.getViewModel().getCallDetails().observe(getViewLifecycleOwner(), callDetailsObserver);
        final Observer<CommentsAndChatMessages> commentObserver = this::onCommentsChanged;
        callScreenActivity.getViewModel().getComments().observe(getViewLifecycleOwner(), commentObserver);
        // Shown until the first non-null comments arrive, when onCommentsLoaded hides it.
        loadingBar.show();
    }

    private void onCommentsChanged(CommentsAndChatMessages commentsAndChatMessages) {
        if (commentsAndChatMessages != null) {
            onCommentsLoaded(commentsAndChatMessages);
        }
    }

    private void onCallDetailsChanged(CallDetails callDetails) {
        // The first non-null update for this view calls setCall and installs the adapter with a
        // layout manager. The list has no adapter until the first update.
        if (callDetails != null) {
            AppLog.debug("Got CallDetails in Comment fragment's observer: status = " + callDetails.getStatus());
            if (recyclerView.getAdapter() == null) {
                ((CallScreenActivity) getActivity()).getCommentPresenter().setCall(callDetails.getId(), callDetails.getOwner());
                setupRecyclerView(recyclerView);
            }
            adapter.setCallDetails(callDetails);
        }
    }

    private void onCommentsLoaded(CommentsAndChatMessages commentsAndTexts) {
        loadingBar.hide();
        // The empty state counts comments only. Chat messages in the same object do not make the
        // list non-empty.
        updateEmptyState(commentsAndTexts.getComments().size());
        adapter.setComments(commentsAndTexts);
        scrollToDeepLinkedComment();
    }

    private void updateEmptyState(int size) {
        // A count of zero shows the empty icon and text and hides the list. Any other count does
        // the reverse.
        emptyIcon.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
        emptyText.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
        ((CallScreenActivity) getActivity()).updateCommentCount(size);
    }

    private void scrollToDeepLinkedComment() {
        // The activity may be gone when a late update arrives, so the deep-link lookup is skipped
        // then.
        if (getActivity() != null) {
            String deepLinkCommentId = ((CallScreenActivity) getActivity()).getCommentDeepLinkId();
            if (deepLinkCommentId != null) {
                int position = adapter.indexOfComment(deepLinkCommentId);
                // -1 means the deep-linked id is not in the adapter's list.
                if (position != -1) {
                    // Scrolling and the holder lookup only work after layout. The listener runs on
                    // every layout pass until the holder is found.
                    recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (recyclerView.getChildCount() > 0) {
                                AppLog.debug("Scrolling to deep-linked comment at position: " + position);
                                // Scroll to the comment
                                recyclerView.scrollToPosition(position);

                                // Get the ViewHolder for the target position and activate its
                                // ripple
                                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(
                                        position);
                                if (holder != null) {
                                    AppUtils.activateRippleDefault(holder.itemView);

                                    // Remove the listener once we've successfully found and
                                    // activated the holder
                                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    AppLog.debug("Item revealed successfully");
                                } else {
                                    AppLog.debug("Failed to activate ripple - view holder is null" + " - waiting for next layout cycle");
                                }
                            } else {
                                AppLog.debug("Failed to activate ripple - recycler view children are not" +
                                                     " layed-out yet" + " - waiting for next layout cycle");
                            }
                        }
                    });
                } else {
                    AppLog.warn("Failed to find comment position for comment id: " + deepLinkCommentId);
                }
            }
        }
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // Also sets a vertical, non-reversed layout manager, so items run top to bottom in adapter
        // order.
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.VERTICAL, false));
    }
}
