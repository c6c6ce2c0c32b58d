/*
 * Feeds a call's comments, replies and voice comments to a RecyclerView as four row types, chosen
 * by whether a comment is a reply and whether it is text or voice. setComments builds the list,
 * reusing items already held so their playback state survives. Binding looks up each row's parent
 * comment and linked chat message, then fills labels, visibility badges, actions, selection
 * dimming and reaction chips. The CommentEventListener methods add, remove, replace or select
 * items, refresh rows and report positions back through CommentActionListener. The action handler,
 * listener and call details must be set before rows are created or clicked, because those paths
 * use them directly.
 */
package io.gong.mobileapp.screens.call.comments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics2.AnalyticsManager;
import app.analytics2.CallPlayerProperty;
import app.analytics2.CallScreenEvent;
import app.reaction.CommentEventListener;
import app.reaction.CommentListener;
import app.reaction.MentionUtils;
import app.reaction.ReactingUser;
import app.server.api.ServerApi;
import app.util.AppLog;
import app.util.AppUtils;

import zalreto.CallComment;
import zalreto.CallDetails;
import zalreto.ChangeDirection;
import zalreto.ChatMessage;
import zalreto.CommentsAndChatMessages;
import zalreto.ReactionInput;

import com.google.android.material.chip.Chip;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import viewholder.CommentOptions;
import viewholder.CommentViewHolder;
import viewholder.VoiceCommentViewHolder;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CommentEventListener {

  /**
   * Receives positions and list changes from this adapter. Positions come from indexOf, so -1
   * arrives when an item is no longer in the list.
   */
  interface CommentActionListener {

    void onReplyRequested(int position);

    void onListChanged();

    void onItemInserted(int position);
  }

  private final Context context;
  private final Drawable defaultAvatar;
  private final int disabledActionColor;
  private final int enabledActionColor;

  /**
   * Backs every row. setComments, removeComment and addComment replace it with a new list, so
   * other code must read the field rather than keep a reference to it.
   */
  private List<CommentPlaybackItem> comments = new ArrayList<>();
  private CommentActionListener listener;
  private CommentListener actionHandler;
  private VoiceCommentManager voicePlayer;
  private List<LinkHighlighter> linkHandlers;
  /**
   * Chat messages from the last setComments call. A row links to one by matching its
   * chatMessageId.
   */
  private List<ChatMessage> zoomChats = new ArrayList<>();
  /**
   * Maps a comment's new ID to the ID it replaced, which getItemId reads.
   */
  private final Map<String, String> replacedCommentIds = new HashMap<>();
  private CallDetails callDetails;
  private String currentUserId;
  /**
   * While set, every other row is dimmed and has its actions and voice controls disabled.
   * clearSelection sets it back to null.
   */
  private CommentPlaybackItem selectedItem;

  CommentsAdapter(Context context) {
    this.context = context;
    this.defaultAvatar = AppUtils.getTintedDrawable(context, R.drawable.speaker_default_avatar, R.color.non_company_comment);
    disabledActionColor = ContextCompat.getColor(context, R.color.comment_action_disabled);
    enabledActionColor = ContextCompat.getColor(context, R.color.comment_action_enabled);

    // Stable ids require getItemId to return the same value for a comment across updates.
    // replacedCommentIds exists to keep that true when a comment is replaced.
    setHasStableIds(true);
  }

  public void setComments(CommentsAndChatMessages commentsAndChatMessages) {
    // toItems reads this.comments before this assignment, so it finds existing items in the
    // previous list.
    this.comments = new ArrayList<>(toItems(commentsAndChatMessages.getComments()));
    this.zoomChats = commentsAndChatMessages.getChatMessages();
    notifyDataSetChanged();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    CommentPlaybackItem item = comments.get(position);
    String parentId = item.getCommentData().getParentId();
    // Finds the parent comment for replies; it is passed on so the holder can record the parent's
    // ID.
    CallComment parent = MentionUtils.findCommentById(comments, parentId);
    String avatarText;
    Long chatMessageId = item.getCommentData().getChatMessageId();
    ChatMessage chatMessage = null;
    // The first chat whose message ID equals the comment's chatMessageId is shown in the zoom
    // group. The result stays null when no chat matches.
    if (chatMessageId != null) {
      chatMessage = zoomChats.stream()
          .filter(chatMessage1 -> zoomChatMatches(chatMessageId, chatMessage1))
          .findFirst().orElse(null);
    }
    CommentOptions commentHolder = (CommentOptions) holder;
    // The holder keeps the item so its own actions can reach the comment data.
    commentHolder.item = item;
    // Types come from getItemViewType. Top-level rows (0 text, 2 voice) are labelled with time and
    // speaker; replies (1 text, 3 voice) get the speaker's full name, or an empty label when there
    // is no speaker.
    switch (holder.getItemViewType()) {
      case 0:
        ((CommentViewHolder) commentHolder).bodyText
            .setText(buildBodyText(item));
        avatarText = buildTimeLabel(item);
        break;
      case 1:
        ((CommentViewHolder) commentHolder).bodyText
            .setText(buildBodyText(item));
        avatarText = item.getCommentData().getSpeaker() == null ? "" : item.getCommentData().getSpeaker().getFullName();
        break;
      case 2:
        avatarText = buildTimeLabel(item);
        bindVoiceView(item, commentHolder);
        break;
      case 3:
        avatarText = item.getCommentData().getSpeaker() == null ? "" : item.getCommentData().getSpeaker().getFullName();
        bindVoiceView(item, commentHolder);
        break;
      default:
        throw new IllegalArgumentException("Got unsupported viewType: "
            + holder.getItemViewType());
    }
    // Shared binding runs last and hides the label when avatarText is empty.
    bindCommentView(item, commentHolder, avatarText, parent, chatMessage);

  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view;
    RecyclerView.ViewHolder holder;
    // Layouts mirror getItemViewType. Each holder receives actionHandler at creation, so
    // setActionHandler must be called before the first row is made.
    switch (viewType) {
      case 0:
        view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_call_comment_rv_item, parent, false);
        holder = new CommentViewHolder(view, actionHandler);
        break;
      case 1:
        view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_call_comment_reply_rv_item, parent, false);
        holder = new CommentViewHolder(view, actionHandler);
        break;
      case 2:
        view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_call_comment_voice_rv_item, parent, false);
        holder = new VoiceCommentViewHolder(view, actionHandler);
        break;
      case 3:
        view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_call_comment_voice_reply_rv_item, parent, false);
        holder = new VoiceCommentViewHolder(view, actionHandler);
        break;
      default:
        throw new IllegalArgumentException("Got unsupported viewType: " + viewType);
    }
    return holder;
  }

  private void bindCommentView(CommentPlaybackItem item, CommentOptions commentOptions,
      String avatarText, CallComment parent, ChatMessage chatMessage) {

    // Null for top-level comments, or when the parent is not in the list.
    commentOptions.parentId = parent == null ? null : parent.getId();
    CallComment callComment = commentOptions.item.getCommentData();
    commentOptions.root.setOnClickListener(v -> onCommentClicked(callComment, item, v));

    CallComment commentData = item.getCommentData();
    // INHERIT clears the visibility views, like the default case.
    switch (commentData.getVisibility()) {
      case PRIVATE:
        MentionUtils.bindPrivate(context, commentOptions);
        break;
      case OPT_IN_USERS:
        MentionUtils.bindOptInUsers(context, item.getCommentData(), currentUserId, commentOptions);
        break;
      case INHERIT:
        MentionUtils.clearVisibility(commentOptions);
        break;
      default:
        MentionUtils.clearVisibility(commentOptions);
        break;
    }

    // An empty label, e.g. on a reply without a speaker, is hidden. Bookmarks get a leading icon;
    // other comments pass 0, which clears any icon left on a recycled holder.
    if (!TextUtils.isEmpty(avatarText)) {
      commentOptions.labelText.setVisibility(View.VISIBLE);
      commentOptions.labelText.setText(avatarText);
      int drawableRes = callComment.getType() == CallComment.CommentType.BOOKMARK
          ? R.drawable.comment_bookmark : 0;
      commentOptions.labelText.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
    } else {
      commentOptions.labelText.setVisibility(View.GONE);
    }

    // A comment still on its way to the server (CallComment.fromDraft) has no creation time yet: it was made now.
    commentOptions.timeText.setText(AppUtils.getRelativeTime(context, callComment.getCreatedAt() != null ? callComment.getCreatedAt().getDate() : new Date()));

    if (commentOptions.avatarText != null) {
      String youText = MentionUtils.buildAvatarText(context, item.getCommentData(), currentUserId);
      commentOptions.avatarText.setText(youText);

      MentionUtils.bindAvatar(context, commentOptions.avatarText, callDetails,
          item.getCommentData().getSpeaker(), defaultAvatar);

      // Labels longer than two characters use the you-icon text size, shorter ones the regular
      // icon size. Either size is applied as raw pixels.
      if (youText.length() > 2) {
        commentOptions.avatarText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.comment_you_icon_text_size));
      } else {
        commentOptions.avatarText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.comment_icon_text_size));
      }
    }

    // A comment counts as the user's own only when a speaker exists and its ID equals
    // currentUserId, which setCallDetails fills in.
    boolean isYourComment = item.getCommentData().getSpeaker() != null
        && item.getCommentData().getSpeaker().getId().equals(currentUserId);
    commentOptions.setOwnComment(isYourComment);
    final boolean commentIsDeleted = item.getCommentData().isDeleted();
    // Both branches set every action and the deleted indicator, because holders are reused across
    // comments. Only text holders have an edit action.
    if (commentIsDeleted) {
      commentOptions.replyAction.setEnabled(false);
      commentOptions.replyAction.setTextColor(disabledActionColor);
      if (commentOptions instanceof CommentViewHolder) {
        CommentViewHolder textHolder = (CommentViewHolder) commentOptions;
        textHolder.editAction.setEnabled(false);
        textHolder.editAction.setTextColor(disabledActionColor);
      }
      commentOptions.deletedIndicator.setVisibility(View.VISIBLE);
    } else {
      commentOptions.replyAction.setEnabled(true);
      commentOptions.replyAction.setTextColor(enabledActionColor);
      if (commentOptions instanceof CommentViewHolder) {
        CommentViewHolder textHolder = (CommentViewHolder) commentOptions;
        textHolder.editAction.setEnabled(true);
        textHolder.editAction.setTextColor(enabledActionColor);
      }
      commentOptions.deletedIndicator.setVisibility(View.GONE);
    }

    // With no selection every row is fully opaque. Once a row is selected, the others fade to 0.3
    // and lose delete, reply and edit, while the selected row follows its deleted state.
    if (selectedItem == null || item.equals(selectedItem)) {
      commentOptions.root.setAlpha(1f);
      commentOptions.deleteAction.setEnabled(!commentIsDeleted);
      commentOptions.replyAction.setEnabled(!commentIsDeleted);
      if (commentOptions instanceof CommentViewHolder) {
        ((CommentViewHolder) commentOptions).replyAction.setEnabled(!commentIsDeleted);
      }
    } else {
      commentOptions.root.setAlpha(0.3f);
      commentOptions.deleteAction.setEnabled(false);
      commentOptions.replyAction.setEnabled(false);
      if (commentOptions instanceof CommentViewHolder) {
        ((CommentViewHolder) commentOptions).editAction.setEnabled(false);
      }
    }

    // The zoom group is shown only when a chat matched and the layout has all three views.
    // Otherwise the problem is logged, not thrown.
    if (chatMessage != null) {
      if (commentOptions.zoomGroup != null && commentOptions.zoomTitle != null &&
          commentOptions.zoomSubtitle != null) {
        commentOptions.zoomGroup.setVisibility(View.VISIBLE);
        commentOptions.zoomGroup.setOnClickListener(v -> onZoomClicked(callComment, v));
        commentOptions.zoomTitle.setText(chatMessage.getFullName());
        commentOptions.zoomSubtitle.setText(chatMessage.getMessage());
      } else {
        AppLog.logException(new RuntimeException("Can't populate zoom chat, view not ready"));
      }
    } else if (commentOptions.zoomGroup != null) {
      commentOptions.zoomGroup.setVisibility(View.GONE);
    }

    commentOptions.reactAction.setOnClickListener(v -> onAddReactionClicked(item, callComment, v));

    // Reaction views are hidden first so a recycled holder never shows the previous comment's
    // chips. They stay hidden when there are no reactions.
    commentOptions.reactionsContainer.setVisibility(View.GONE);
    for (View chip : commentOptions.reactionChips) {
      chip.setVisibility(View.INVISIBLE);
    }

    Map<String, List<ReactingUser>> reactions =
            callComment.getReactions();

    if (reactions != null && !reactions.isEmpty()) {
      bindReactionChips(commentOptions, reactions);
    }
  }

  /**
   * A missing point in time counts as 0. For example, 75 seconds becomes 75000 ms before
   * formatting, and the speaker label is appended after a space.
   */
  private String buildTimeLabel(CommentPlaybackItem commentItem) {
    CallComment commentData = commentItem.getCommentData();
    long millis = commentData.getPointInTimeSeconds() == null ? 0L : TimeUnit.SECONDS.toMillis(commentData
        .getPointInTimeSeconds());
    String formattedTime = AppUtils.formatElapsedTime(millis);
    return formattedTime + " " + MentionUtils.buildSpeakerLabel(context, commentData, currentUserId);
  }

  private void bindVoiceView(CommentPlaybackItem item, CommentOptions commentHolder) {
    VoiceCommentViewHolder holder = (VoiceCommentViewHolder) commentHolder;
    // Rounds to whole seconds: a duration of 74.6 becomes 75, which DateUtils shows as 01:15.
    int voiceDuration = Math.round(item.getCommentData().getVoiceDuration());

    holder.durationText.setText(DateUtils.formatElapsedTime(voiceDuration));

    // onVoicePlaybackStarted sets PLAY_WHEN_READY. Starting playback here and moving the item to
    // PLAYING keeps a later rebind from starting it again.
    switch (item.getPlaybackState()) {
      case PLAY_WHEN_READY:
        holder.startPlayback(voicePlayer);
        item.setPlaybackState(CommentPlaybackItem.PlaybackState.PLAYING);
        holder.durationText.setVisibility(View.INVISIBLE);
        break;
      case READY:
        holder.showReady();
        item.setPlaybackState(CommentPlaybackItem.PlaybackState.READY);
        holder.durationText.setVisibility(View.VISIBLE);
        break;
      case PLAYING:
        holder.showPlaying(voicePlayer);
        holder.durationText.setVisibility(View.INVISIBLE);
      case PAUSED:
        holder.showPlaying(voicePlayer);
        break;
    }
    // The play/pause icon follows isPlaying, separately from the state switch above.
    holder.playButton.setImageDrawable(ContextCompat.getDrawable(context, item.isPlaying()
        ? R.drawable.comment_voice_pause : R.drawable.comment_voice_play));

    // Voice controls follow the same selection rule as the text actions.
    if (selectedItem == null || item.equals(selectedItem)) {
      holder.voiceBubble.setEnabled(true);
      holder.playButton.setEnabled(true);
    } else {
      holder.voiceBubble.setEnabled(false);
      holder.playButton.setEnabled(false);
    }
  }

  private SpannableStringBuilder buildBodyText(CommentPlaybackItem commentItem) {
    return MentionUtils.highlightMentions(linkHandlers,
        MentionUtils.tokenize(commentItem.getCommentData().getText()), actionHandler);
  }

  /**
   * Keeps the given order. When findExisting returns an item from the current list, that item is
   * reused with the new data; otherwise a new item is made.
   */
  private List<CommentPlaybackItem> toItems(List<CallComment> comments) {
    List<CommentPlaybackItem> items = new ArrayList<>();
    for (CallComment comment : comments) {
      CommentPlaybackItem item = MentionUtils.findExisting(this.comments, comment);
      if (item != null) {
        item.setCommentData(comment);
      } else {
        item = new CommentPlaybackItem(comment);
      }
      items.add(item);
    }
    return items;
  }

  /**
   * Returning true consumes the long press so no click follows it.
   */
  private boolean onReactionLongPress(Map<String, List<ReactingUser>> reactions, String currentEmoji, View view) {
    ReactionsActivity.Companion.launch(context, reactions, currentEmoji);
    return true;
  }

  /**
   * The reactions screen opens on the first emoji key, which is also the first chip shown.
   */
  private void onMoreReactionsClick(Map<String, List<ReactingUser>> reactions, String[] emojis, View view) {
    ReactionsActivity.Companion.launch(context, reactions, emojis[0]);
  }

  /**
   * Analytics reads callDetails, so setCallDetails must have run first. A comment without a point
   * in time is passed on as its parent, looked up by parentId; any other comment is passed as
   * itself.
   */
  private void onCommentClicked(CallComment commentData, CommentPlaybackItem item, View view) {
    AnalyticsManager.getInstance().trackEventWithTwoParams(CallScreenEvent.CALL_COMMENT_SELECTED,
        CallPlayerProperty.CALL_ID, callDetails.getId(),
        CallPlayerProperty.COMMENT_ID, commentData.getId());
    if (selectedItem == null || item.equals(selectedItem)) {

      actionHandler.onItemSelected(commentData.getPointInTimeSeconds() == null ?
          MentionUtils.findCommentById(comments, item.getCommentData().getParentId()) : commentData);
    } else {

      // Tapping a dimmed row while another row is selected only resets the draft.
      actionHandler.resetDraft(false);
    }
  }

  private void onZoomClicked(CallComment commentData, View view) {
    actionHandler.onZoomChatClicked(commentData);
  }

  /**
   * The row's position goes out first (-1 if the item is gone), then the handler is asked to add a
   * reaction.
   */
  private void onAddReactionClicked(CommentPlaybackItem item, CallComment callComment, View view) {

    listener.onReplyRequested(comments.indexOf(item));
    actionHandler.onAddReactionRequested(callComment);
  }

  /**
   * isDecrement is true when the user already has this reaction, so the click removes it;
   * otherwise it adds one.
   */
  public void onReactionClicked(boolean isDecrement, String reaction, CallComment callComment, CommentOptions commentHolder,
      ReactingUser reactingUser, View view) {
    final String direction = isDecrement ? ChangeDirection.DECREASE.name() : ChangeDirection.INCREASE.name();
    if (isDecrement) {
      AnalyticsManager.getInstance().trackEvent(CallScreenEvent.CALL_COMMENT_EXISTING_REACTION_REMOVED);
    } else {
      AnalyticsManager.getInstance().trackEvent(CallScreenEvent.CALL_COMMENT_EXISTING_REACTION_ADDED);
    }
    updateReaction(reaction, direction, callComment.getId(), commentHolder, reactingUser);
  }

  @Override
  public void removeComment(CommentPlaybackItem item) {
    String commentId = item.getCommentData().getId();
    List<CommentPlaybackItem> filtered = new ArrayList<>();
    comments.remove(item);

    for (CommentPlaybackItem current : this.comments) {
      String parentId = current.getCommentData().getParentId();
      if (parentId == null || !parentId.equals(commentId)) {
        filtered.add(current);
      }
    }

    this.comments = filtered;
    notifyDataSetChanged();
    listener.onListChanged();
  }

  @Override
  public void replaceComment(String currentCommentId, CallComment newComment) {
    if (!currentCommentId.equals(newComment.getId())) {
      replacedCommentIds.put(newComment.getId(), currentCommentId);
    }
    updateCommentById(currentCommentId, newComment);
  }

  /**
   * A fresh item replaces the old one, so the old item's playback state is not carried over.
   */
  private void replaceAt(CallComment newComment, int position) {
    comments.set(position, new CommentPlaybackItem(newComment));
    notifyItemChanged(position);
  }

  @Override
  public void onVoicePlaybackStarted(int position, VoiceCommentManager player) {
    comments.get(position).playWhenReady();
    notifyDataSetChanged();
  }

  @Override
  public void clearSelection() {
    selectedItem = null;
    notifyDataSetChanged();
  }

  @Override
  public void addComment(CallComment commentData) {
    // The item is appended and the list sorted, so indexOf after sorting gives the inserted row's
    // real position.
    CommentPlaybackItem item = new CommentPlaybackItem(commentData);
    comments.add(item);

    comments = MentionUtils.sortComments(comments);
    notifyDataSetChanged();
    listener.onItemInserted(comments.indexOf(item));
  }

  @Override
  public void selectComment(CommentPlaybackItem item) {
    selectedItem = item;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return comments.size();
  }

  /**
   * Returns the first position with exactly this ID, or -1 when none matches.
   */
  public int indexOfComment(String commentId) {
    return IntStream.range(0, comments.size())
        .filter(position -> commentMatches(commentId, position))
        .findFirst().orElse(-1);
  }

  /**
   * Resets every voice comment except the one at position {@code position}.
   * <p>
   * If the position is null, all voice comments are reset.
   */
  @Override
  public void resetVoiceCommentsExcept(Integer position) {
    for (int i = 0; i < comments.size(); i++) {
      CommentPlaybackItem item = comments.get(i);
      // Only items with a recording are touched; text comments keep their state.
      if (item.getCommentData().hasVoiceRecording()) {
        if (position == null || i != position) {
          item.reset();
        }
      }
    }
    notifyDataSetChanged();
  }

  @Override
  public void onVoicePlaybackPaused(int position, VoiceCommentManager player) {
    comments.get(position).pause();
    notifyDataSetChanged();
  }

  @Override
  public int getItemViewType(int position) {
    CommentPlaybackItem commentData = comments.get(position);
    // The reply flag picks the pair and the text flag the member: 0 or 2 for top-level text or
    // voice, 1 or 3 for replies.
    if (!commentData.getCommentData().isReply()) {
      return commentData.getCommentData().isText() ?
          0 : 2;
    }
    return commentData.getCommentData().isText() ?
        1 : 3;
  }

  @Override
  public void onRefresh() {
    notifyDataSetChanged();
  }

  @Override
  public long getItemId(int position) {
    CommentPlaybackItem item = comments.get(position);
    String id = item.getCommentData().getId();
    // A replaced comment reports its original ID's hash, so RecyclerView sees the same row.
    if (replacedCommentIds.containsKey(id)) {
      id = replacedCommentIds.get(id);
    }
    return id.hashCode();
  }

  @Override
  public void updateComment(CallComment callComment) {
    updateCommentById(callComment.getId(), callComment);
  }

  public int getCommentCount() {
    return comments.size();
  }

  void setActionHandler(CommentListener listener) {
    this.actionHandler = listener;
  }

  public void setLinkHandlers(List<LinkHighlighter> linkHandlers) {
    this.linkHandlers = linkHandlers;
  }

  public void setVoicePlayer(VoiceCommentManager voicePlayer) {
    this.voicePlayer = voicePlayer;
  }

  public void setListener(CommentActionListener listener) {
    this.listener = listener;
  }

  public void setCallDetails(CallDetails callDetails) {
    this.callDetails = callDetails;
    // Also reads the logged-in user's ID, used for own-comment checks, labels and avatars.
    currentUserId = AppModel.getInstance().getUser().getId();
  }

  private void updateCommentById(String commentId, CallComment newComment) {
    // Replaces only the first row with this ID; nothing happens when no row matches.
    IntStream.range(0, comments.size())
        .filter(position -> positionMatchesComment(commentId, position))
        .findFirst()
        .ifPresent(position -> replaceAt(newComment, position));
  }

  private boolean commentMatches(String commentId, int position) {
    return commentId.equals(comments.get(position).getCommentData().getId());
  }

  private static boolean zoomChatMatches(Long messageId, ChatMessage chatMessage1) {
    return messageId.longValue() == chatMessage1.getMessageId();
  }

  private boolean positionMatchesComment(String commentId, int position) {
    return comments.get(position).getCommentData().getId().equals(commentId);
  }

  private void updateReaction(String emoji, String direction, String id, CommentOptions commentOptions,
      ReactingUser reactingUser) {
    // Sends the change to the server and toggles the local copy at once, without waiting for a
    // reply, then rebinds every row.
    ServerApi.getInstance().reactToComment(new ReactionInput(direction, emoji), id);
    commentOptions.item.getCommentData()
        .toggleReaction(emoji, reactingUser);
    notifyDataSetChanged();
  }

  private void bindReactionChips(CommentOptions commentOptions,
      Map<String, List<ReactingUser>> reactions) {
    CallComment data = commentOptions.item.getCommentData();
    commentOptions.reactionsContainer.setVisibility(View.VISIBLE);

    // Shows at most three emoji chips, in the map's key order, and chip index 3 is the overflow
    // chip. For example, five emojis show the first three plus "+ 2".
    int reactionCount = Math.min(reactions.size(), 3);
    String[] emojis = reactions.keySet().toArray(new String[0]);

    // Built from the logged-in user. contains then uses ReactingUser equality to tell whether that
    // user already chose each emoji.
    final ReactingUser reactingUser = new ReactingUser(AppModel.getInstance().getUser().getId(),
        AppModel.getInstance().getUser().getFullName());

    for (int i = 0; i < reactionCount; i++) {
      String emoji = emojis[i];
      List<ReactingUser> emojiReactions = reactions.get(emoji);
      boolean isSelected = emojiReactions != null && emojiReactions.contains(reactingUser);
      Chip chip = (Chip) commentOptions.reactionChips.get(i);
      chip.setText(emoji + " " + reactions.get(emojis[i]).size());
      chip.setVisibility(View.VISIBLE);
      chip.setChipBackgroundColorResource(isSelected ? R.color.gong_purple_10 : R.color.gong_gray_20);
      // isSelected is passed as isDecrement, so tapping a chip the user already chose removes
      // their reaction.
      chip.setOnClickListener(view -> onReactionClicked(isSelected, emoji, data, commentOptions, reactingUser, view));
      chip.setLongClickable(true);
      chip.setOnLongClickListener(view -> CommentsAdapter.this.onReactionLongPress(reactions, emoji, view));
    }

    Chip moreReactionsChip = (Chip) commentOptions.reactionChips.get(3);
    if (reactions.size() > 3) {
      moreReactionsChip.setText("+ " + (emojis.length - 3));
      moreReactionsChip.setVisibility(View.VISIBLE);
      moreReactionsChip.setOnClickListener(view -> CommentsAdapter.this.onMoreReactionsClick(reactions, emojis, view));
    } else {
      moreReactionsChip.setVisibility(View.INVISIBLE);
    }
  }
}
