/*
 * Checks two rules without opening the call screen. The first is the order in which
 * MentionUtils.sortComments lays out comments parsed from JSON. The second is how CommentEditText
 * turns mention markup into shown text and back.
 */
package io.gong.mobileapp.screens.call.comments;

import static org.junit.Assert.assertEquals;

import app.reaction.MentionUtils;
import app.util.AppUtils;

import io.gong.mobileapp.Device;
import io.gong.mobileapp.views.CommentEditText;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import zalreto.CallComment;

/** Rules the comments rest on: thread order, and mention markup kept through an edit. */
@RunWith(Device.Runner.class)
public class CommentRulesTest {

    static CommentPlaybackItem comment(String id, String parent, Long at, Long created) {
        // A null parent or creation time is concatenated as the bare word null, so Gson reads a
        // real JSON null: no reply target for top-level comments and no creation time for unsent
        // ones.
        String json = "{\"id\":\"" + id + "\",\"replyToCommentId\":" + (parent == null ? null : "\"" + parent + "\"")
                + ",\"pointInTimeSec\":" + at + ",\"creationTime\":" + (created == null ? null : "{\"epochMillis\":" + created + "}") + "}";
        return new CommentPlaybackItem(AppUtils.getGson().fromJson(json, CallComment.class));
    }

    @Test
    public void repliesFollowTheirThreadAndUnsentCommentsComeLast() {
        // Expected trace: the top-level comments sort by second, so "early" (60) comes before
        // "late" (300). "unsent" shares 300 with "late" but has no creation time, so it goes last.
        // Each reply, and a reply to a reply, follows its thread root, and the unsent reply comes
        // after the sent ones.
        List<CommentPlaybackItem> sorted = MentionUtils.sortComments(Stream.of(
                comment("late", null, 300L, 1L), comment("reply-unsent", "early", null, null),
                comment("reply-of-reply", "reply", null, 5L), comment("reply", "early", null, 4L),
                comment("unsent", null, 300L, null), comment("early", null, 60L, 2L)).collect(Collectors.toList()));
        assertEquals(List.of("early", "reply", "reply-of-reply", "reply-unsent", "late", "unsent"),
                sorted.stream().map(item -> item.getCommentData().getId()).collect(Collectors.toList()));
    }

    @Test
    public void editedTextKeepsItsMentionMarkup() {
        CommentEditText input = new CommentEditText(RuntimeEnvironment.getApplication(), null);
        input.setCommentWithMentions("Ask @[Lee Park](7002) about it");
        // The shown text keeps only the bracketed name, drops the "@[", "](7002)" markup and ends
        // with an added space; getCommentWithMentions puts the markup back around it.
        assertEquals("Ask Lee Park about it ", input.getText().toString());
        assertEquals("Ask @[Lee Park](7002) about it ", input.getCommentWithMentions());
    }
}
