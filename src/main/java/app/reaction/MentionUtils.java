package app.reaction;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import zalreto.CallComment;
import zalreto.CallDetails;

import io.gong.mobileapp.AppModel;
import io.gong.mobileapp.R;
import io.gong.mobileapp.model.user.UserDetails;
import io.gong.mobileapp.screens.call.comments.CommentPlaybackItem;
import io.gong.mobileapp.screens.call.comments.LinkHighlighter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import viewholder.CommentOptions;

/**
 * Helpers of the comment list: finding and ordering comments, the "@[name](id)" mention markup
 * of comment text, links in it, and the avatar, label and visibility parts of a comment row.
 */
public final class MentionUtils {

    private static final Pattern MENTION = Pattern.compile("@\\[([^\\]]+)\\]\\(([^)]+)\\)");

    private MentionUtils() {
    }

    /**
     * A piece of comment text: plain text, or a mention (userId set, text is the name).
     */
    public static final class Token {
        public final String text;
        public final String userId;

        Token(String text, String userId) {
            this.text = text;
            this.userId = userId;
        }

        public boolean isMention() {
            return userId != null;
        }
    }

    /**
     * Returns null when the id is null or no comment has it.
     */
    public static CallComment findCommentById(List<CommentPlaybackItem> items, String commentId) {
        if (commentId == null) {
            return null;
        }
        for (CommentPlaybackItem item : items) {
            if (commentId.equals(item.getCommentData().getId())) {
                return item.getCommentData();
            }
        }
        return null;
    }

    /**
     * The item already showing a comment with the same id, or null.
     */
    public static CommentPlaybackItem findExisting(List<CommentPlaybackItem> items, CallComment comment) {
        for (CommentPlaybackItem item : items) {
            if (item.getCommentData().getId().equals(comment.getId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Top-level comments in call-time order (then creation order), each followed by the replies of
     * its thread in creation order. Comments not yet on the server have no creation time and go
     * last among their peers.
     */
    public static List<CommentPlaybackItem> sortComments(List<CommentPlaybackItem> items) {
        Map<String, CommentPlaybackItem> byId = new HashMap<>();
        for (CommentPlaybackItem item : items) {
            byId.put(item.getCommentData().getId(), item);
        }
        List<CommentPlaybackItem> roots = new ArrayList<>();
        Map<String, List<CommentPlaybackItem>> threads = new HashMap<>();
        for (CommentPlaybackItem item : items) {
            String rootId = findThreadRoot(item.getCommentData(), byId);
            if (rootId == null) {
                roots.add(item);
            } else {
                threads.computeIfAbsent(rootId, id -> new ArrayList<>()).add(item);
            }
        }
        Comparator<CommentPlaybackItem> byCreation = Comparator.comparing(MentionUtils::creationMillis,
                Comparator.nullsLast(Comparator.naturalOrder()));
        roots.sort(Comparator.comparing((CommentPlaybackItem item) -> item.getCommentData().getPointInTimeSeconds(),
                Comparator.nullsLast(Comparator.naturalOrder())).thenComparing(byCreation));
        List<CommentPlaybackItem> sorted = new ArrayList<>(items.size());
        for (CommentPlaybackItem root : roots) {
            sorted.add(root);
            List<CommentPlaybackItem> replies = threads.get(root.getCommentData().getId());
            if (replies != null) {
                replies.sort(byCreation);
                sorted.addAll(replies);
            }
        }
        return sorted;
    }

    private static String findThreadRoot(CallComment comment, Map<String, CommentPlaybackItem> byId) {
        String rootId = null;
        String parentId = comment.getParentId();
        // Bounded by the list size, so a malformed chain can't loop.
        for (int depth = 0; parentId != null && byId.containsKey(parentId) && depth < byId.size(); depth++) {
            rootId = parentId;
            parentId = byId.get(parentId).getCommentData().getParentId();
        }
        return rootId;
    }

    private static Long creationMillis(CommentPlaybackItem item) {
        return item.getCommentData().getCreatedAt() == null ? null : item.getCommentData().getCreatedAt().getMillis();
    }

    /**
     * Splits comment text at its mentions. Null text gives no tokens.
     */
    public static List<Token> tokenize(String text) {
        List<Token> tokens = new ArrayList<>();
        if (text == null) {
            return tokens;
        }
        Matcher matcher = MENTION.matcher(text);
        int last = 0;
        while (matcher.find()) {
            if (matcher.start() > last) {
                tokens.add(new Token(text.substring(last, matcher.start()), null));
            }
            tokens.add(new Token(matcher.group(1), matcher.group(2)));
            last = matcher.end();
        }
        if (last < text.length()) {
            tokens.add(new Token(text.substring(last), null));
        }
        return tokens;
    }

    /**
     * Builds the shown text: mentions as bold names, and in plain text every match of a
     * highlighter's pattern (timestamps, URLs) as a link in its colour. Tapping a link hands the
     * matched text to its highlighter through the listener.
     */
    public static SpannableStringBuilder highlightMentions(List<LinkHighlighter> highlighters, List<Token> tokens,
            CommentListener listener) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (Token token : tokens) {
            int start = builder.length();
            builder.append(token.text);
            if (token.isMention()) {
                builder.setSpan(new MentionSpan(Typeface.BOLD, mentionAttributes(token.userId, false)), start,
                        builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (highlighters != null) {
                for (LinkHighlighter highlighter : highlighters) {
                    Matcher matcher = highlighter.getLinkPattern().matcher(token.text);
                    while (matcher.find()) {
                        int linkStart = start + matcher.start();
                        int linkEnd = start + matcher.end();
                        if (builder.getSpans(linkStart, linkEnd, ClickableSpan.class).length == 0) {
                            builder.setSpan(new LinkSpan(highlighter, matcher.group(), listener), linkStart, linkEnd,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }
        return builder;
    }

    private static final class LinkSpan extends ClickableSpan {
        private final LinkHighlighter highlighter;
        private final String link;
        private final CommentListener listener;

        LinkSpan(LinkHighlighter highlighter, String link, CommentListener listener) {
            this.highlighter = highlighter;
            this.link = link;
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            highlighter.setText(link);
            listener.onLinkClicked(highlighter);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setColor(highlighter.getLinkColor());
            paint.setUnderlineText(false);
        }
    }

    /**
     * The users named in "@[name](id)" markup, in order of appearance.
     */
    public static List<MentionUser> parseMentions(String text) {
        List<MentionUser> users = new ArrayList<>();
        for (Token token : tokenize(text)) {
            if (token.isMention()) {
                users.add(new MentionUser(token.userId, token.text, false));
            }
        }
        return users;
    }

    /**
     * The text with its markup replaced by the names, each under a MentionSpan that keeps the id.
     */
    public static SpannableStringBuilder formatMentions(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (Token token : tokenize(text)) {
            int start = builder.length();
            builder.append(token.text);
            if (token.isMention()) {
                builder.setSpan(new MentionSpan(Typeface.BOLD, mentionAttributes(token.userId, false)), start,
                        builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    private static Map<String, Object> mentionAttributes(String userId, boolean isTeam) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("userId", userId);
        attributes.put("isTeam", isTeam);
        return attributes;
    }

    private static boolean isOwnComment(CallComment comment, String currentUserId) {
        return comment.getSpeaker() != null && comment.getSpeaker().getId().equals(currentUserId);
    }

    /**
     * "You" for the user's own comments, else the commenter's name.
     */
    public static String buildSpeakerLabel(Context context, CallComment comment, String currentUserId) {
        return isOwnComment(comment, currentUserId) ? context.getString(R.string.comment_you)
                : comment.getSpeaker() == null ? "" : comment.getSpeaker().getFullName();
    }

    /**
     * "You" for the user's own comments, else the commenter's initials.
     */
    public static String buildAvatarText(Context context, CallComment comment, String currentUserId) {
        return isOwnComment(comment, currentUserId) ? context.getString(R.string.comment_you)
                : comment.getSpeaker() == null ? "" : comment.getSpeaker().getInitials();
    }

    /**
     * Colleagues (the call's owner and the company's users) get the company avatar; anyone else
     * the given default one.
     */
    public static void bindAvatar(Context context, TextView avatarView, CallDetails call, UserDetails speaker,
            Drawable defaultAvatar) {
        boolean colleague = speaker != null && (call.getOwner() != null && speaker.getId().equals(call.getOwner().getId())
                || AppModel.getInstance().findUser(speaker.getId()) != null);
        avatarView.setBackground(colleague ? ContextCompat.getDrawable(context, R.drawable.avatar_background) : defaultAvatar);
    }

    public static void bindPrivate(Context context, CommentOptions options) {
        options.visibilityText.setVisibility(View.VISIBLE);
        options.visibilityText.setText(context.getString(R.string.comment_visibility_only_me));
        options.visibilityText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_only_me_visibility, 0, 0, 0);
    }

    /**
     * Names the users besides the viewer who may see the comment.
     */
    public static void bindOptInUsers(Context context, CallComment comment, String currentUserId, CommentOptions options) {
        List<String> names = comment.getMentionedUsers() == null ? new ArrayList<>() : comment.getOtherUserNames(currentUserId);
        String who = names.isEmpty() ? context.getString(R.string.comment_you) : String.join(", ", names);
        options.visibilityText.setVisibility(View.VISIBLE);
        options.visibilityText.setText(context.getString(R.string.comment_visibility_opt_in, who));
        options.visibilityText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_owner_visibility, 0, 0, 0);
    }

    public static void clearVisibility(CommentOptions options) {
        options.visibilityText.setVisibility(View.GONE);
    }
}
