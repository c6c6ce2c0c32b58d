/*
 * Models one comment on a call, either parsed by Gson or built locally by fromDraft from a
 * CallCommentDraft. fromDraft stamps the current app user as commenter and resolves opt-in user
 * ids against AppModel's user list. Visibility is stored as the name of a CommentVisibility
 * constant and decoded when read, and stored audio paths pass through ServerConfig when read.
 * Reactions map a reaction type to its reacting users and are changed in place by toggleReaction.
 */
package zalreto;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import datetime.ActivityStartDate;
import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.model.user.UserDetails;
import app.network.ServerConfig;
import app.reaction.ReactingUser;

public class CallComment {

    public CallComment() {

    }

    /**
     * Builds a comment from a draft plus an id supplied by the caller. Text, point in time, parent
     * id and visibility come from the draft. AppModel.getInstance().getUser() is dereferenced, so
     * a user must be present.
     */
    public static CallComment fromDraft(CallCommentDraft draft, String commentId) {
        CallComment callComment = new CallComment();

        callComment.commentId = commentId;

        callComment.text = draft.getText();

        if (draft.getPointInTime() != null) {
            callComment.pointInTime = draft.getPointInTime();
        }
        if(draft.getReplyToCommentId() != null){
            callComment.replyToCommentId = draft.getReplyToCommentId();
        }
        // isReply reads replyToCommentId, so the parent id must be copied above before the type is
        // chosen. A draft with a parent id gives REPLY; one without gives NONE.
        if (callComment.isReply()) {
            callComment.type = CommentType.REPLY;
        } else {
            callComment.type = CommentType.NONE;
        }

        // A comment built from a draft counts as published, and deleted keeps its default false.
        callComment.published = true;
        callComment.visibilityType = draft.getVisibility();


        callComment.commenter = AppModel.getInstance().getUser().getUserDetails();

        // Stores the local file path of the recording. Without an audio file the comment has no
        // audio URL, so isText returns true.
        callComment.audioUrl = (draft.getAudioFile() != null) ? draft.getAudioFile().getPath() : null;

        // Keeps, in AppModel's order, each known user whose id is in the draft's opt-in list. Ids
        // that match no known user are dropped, and a draft with no list leaves optInUsers null.
        // Example: ids [u2, u9] with users u1, u2, u3 give [u2].
        callComment.optInUsers = (draft.getOptInUserIds() != null) ? AppModel.getInstance().getUsers().stream().filter(userDetails -> isUserOptedIn(draft, userDetails)).collect(Collectors.toList()) : null;

        return callComment;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallComment that = (CallComment) o;
        // commentId is dereferenced, so it must be non-null here; reactions may be null, as
        // fromDraft leaves them. creationTime and replyOnProviderMessageId take no part in
        // equality.
        return published == that.published &&
                deleted == that.deleted &&
                Objects.equals(text, that.text) &&
                Objects.equals(pointInTime, that.pointInTime) &&
                Objects.equals(replyToCommentId, that.replyToCommentId) &&
                Objects.equals(visibilityType, that.visibilityType) &&
                Objects.equals(audioDuration, that.audioDuration) &&
                commentId.equals(that.commentId) &&
                Objects.equals(type, that.type) &&
                Objects.equals(audioUrl, that.audioUrl) &&
                Objects.equals(commenter, that.commenter) &&
                Objects.equals(optInUsers, that.optInUsers) &&
                Arrays.equals(mentionedUsers, that.mentionedUsers) &&
                Objects.equals(reactions, that.reactions);
    }

    @Override
    public int hashCode() {
        // optInUsers may be null, as fromDraft leaves it without an opt-in list.
        int result = Objects.hash(text, pointInTime, replyToCommentId, visibilityType, audioDuration, commentId, type, audioUrl, commenter, published, deleted, reactions);

        result = 31 * result + Objects.hashCode(optInUsers);
        // Arrays.hashCode hashes the array's contents, matching the Arrays.equals used in equals.
        result = 31 * result + Arrays.hashCode(mentionedUsers);
        return result;
    }

    /**
     * Collects, in list order, the full names of the users from getMentionedUsers whose id differs
     * from the given one. Each user's id must be non-null, since equals is called on it.
     */
    public List<String> getOtherUserNames(String id) {
        List<String> userNames = new ArrayList<>();
        for (UserDetails userDetails : getMentionedUsers()) {

            if (!userDetails.getId().equals(id)) {
                userNames.add(userDetails.getFullName());
            }
        }

        return userNames;
    }

    /**
     * Adds the user to the list for the type, or removes them if already present by
     * ReactingUser.equals. A list that becomes empty has its key removed, so no type maps to an
     * empty list. Example: {like:[A]} toggled with (like, A) gives {}; then (like, B) gives
     * {like:[B]}.
     */
    public void toggleReaction(String type, ReactingUser reactingUser) {
        if (reactions == null) {
            reactions = new HashMap<>();
        }
        List<ReactingUser> reactingUsers = reactions.get(type);
        if (reactingUsers == null) {
            // Arrays.asList alone is fixed-size; the ArrayList copy lets later toggles add and
            // remove.
            List<ReactingUser> userList = new ArrayList<>(Arrays.asList(reactingUser));
            reactions.put(type, userList);
        } else {
            if (reactingUsers.contains(reactingUser)) { // User has reacted
                reactingUsers.remove(reactingUser);
                if (reactingUsers.isEmpty()) {
                    reactions.remove(type);
                }
            } else { // User has not reacted
                reactingUsers.add(reactingUser);
            }

        }
    }

    /**
     * The draft's opt-in list must be non-null here; fromDraft calls this only after checking it.
     */
    private static boolean isUserOptedIn(CallCommentDraft draft, UserDetails userDetails) {
        return draft.getOptInUserIds().contains(userDetails.getId());
    }

    public float getVoiceDuration(){
        return audioDuration;
    }

    public String getAudioUrl() {
        return (audioUrl != null) ? ServerConfig.toAbsoluteUrl(audioUrl) : null;
    }
    public UserDetails getSpeaker() {
        return commenter;
    }

    /**
     * fromDraft assigns only NONE and REPLY; other values arrive from parsed JSON.
     */
    public enum CommentType {
        NONE,
        LIKE,
        TIP,
        NOTE,
        REPLY,
        REACTION,
        BOOKMARK
    }

    public enum CommentVisibility {
        PUBLIC,
        PRIVATE,
        OPT_IN_USERS,
        INHERIT
    }

    @SerializedName("id")
    private String commentId;
    @SerializedName("type")
    private CommentType type;
    @SerializedName("text")
    private String text;
    /**
     * Position in the call in seconds, per the JSON key; null when absent.
     */
    @SerializedName("pointInTimeSec")
    private Long pointInTime;
    @SerializedName("replyToCommentId")
    private String replyToCommentId;
    @SerializedName("visibilityType")
    private String visibilityType;
    /**
     * Recording length in seconds; as a primitive float it is 0 when the JSON omits it.
     */
    @SerializedName("audioDurationSec")
    private float audioDuration;
    @SerializedName("audioUrl")
    private String audioUrl;
    @SerializedName("commenter")
    private UserDetails commenter;
    @SerializedName("optInUsers")
    private List<UserDetails> optInUsers;
    @SerializedName("mentionedUsers")
    private UserDetails[] mentionedUsers;
    @SerializedName("creationTime")
    private ActivityStartDate creationTime;
    @SerializedName("reactions")
    private Map<String, List<ReactingUser>> reactions;
    @SerializedName("replyOnProviderMessageId")
    private Long replyOnProviderMessageId;
    @SerializedName("isDeleted")
    private boolean deleted;
    /**
     * Has no SerializedName, so Gson maps it under its field name; fromDraft sets it true.
     */
    private boolean published;

    public CommentType getType() {
        return type;
    }

    public String getId() {
        return commentId;
    }

    public String getVisibilityType() {
        return visibilityType;
    }
    public List<UserDetails> getMentionedUsers() {
        return optInUsers;
    }

    public Long getChatMessageId() {
        return replyOnProviderMessageId;
    }

    /**
     * valueOf throws IllegalArgumentException for a name outside CommentVisibility and
     * NullPointerException for null.
     */
    public CommentVisibility getVisibility() {
        return CommentVisibility.valueOf(visibilityType);
    }

    /**
     * True when the visibility is taken from the comment replied to.
     */
    public boolean isInheritingVisibility() {
        return CommentVisibility.INHERIT.name().equals(visibilityType);
    }

    /**
     * A deleted comment stays in the list as a placeholder while it has replies.
     */
    public boolean isDeleted() {
        return deleted;
    }

    public ActivityStartDate getCreatedAt() {
        return creationTime;
    }

    public String getText() {
        return text;
    }

    public Long getPointInTimeSeconds() {
        return pointInTime;
    }

    public Map<String, List<ReactingUser>> getReactions() {
        return reactions;
    }

    public boolean isPublished() {
        return published;
    }

    public String getParentId() {
        return replyToCommentId;
    }

    public boolean isReply(){
        return (replyToCommentId != null);
    }

    public boolean isText () {
        return !hasVoiceRecording();
    }

    public boolean hasVoiceRecording() {
        return !TextUtils.isEmpty(getAudioUrl());
    }
}
