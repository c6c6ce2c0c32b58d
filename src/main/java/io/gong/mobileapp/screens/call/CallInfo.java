/*
 * Carries the parameters passed to CallScreenActivity.createIntent, built through CallInfoBuilder,
 * where only the call id is required. Every field is final and set once from the builder. Fields
 * never set on the builder stay null for objects and 0 for numbers; AudioPlayerService, for
 * instance, builds one with nothing but the id.
 */
package io.gong.mobileapp.screens.call;

import java.util.List;

import zalreto.CallSegment;

public class CallInfo {
    private final long id;
    private final String commentId;
    private final long initialPosition;
    private final int opportunityAmount;
    private final List<CallSegment> snippetHighlights;
    private final String title;
    private final String transcriptSearchTerm;
    private final String trackerId;

    /**
     * Private, so instances come only from CallInfoBuilder.build. The snippet list is shared with
     * the builder, not copied.
     */
    private CallInfo(CallInfoBuilder callInfoBuilder) {
        this.id = callInfoBuilder.id;
        this.title = callInfoBuilder.title;
        this.opportunityAmount = callInfoBuilder.opportunityAmount;
        this.initialPosition = callInfoBuilder.initialPosition;
        this.commentId = callInfoBuilder.commentId;
        this.snippetHighlights = callInfoBuilder.snippetHighlights;
        this.transcriptSearchTerm = callInfoBuilder.transcriptSearchTerm;
        this.trackerId = callInfoBuilder.trackerId;
    }

    /**
     * Boxes the primitive id into a Long on each call, so comparing two results with == can fail
     * for the same id; use equals.
     */
    public Long getCallId() {
        return id;
    }

    public String getCommentId() {
        return commentId;
    }

    public long getInitialPosition() {
        return initialPosition;
    }

    public int getOpportunityAmount() {
        return opportunityAmount;
    }

    public List<CallSegment> getSnippetHighlights() {
        return snippetHighlights;
    }

    public String getTitle() {
        return title;
    }

    public String getTrackerId() {
        return this.trackerId;
    }

    public String getTranscriptSearchTerm() {
        return this.transcriptSearchTerm;
    }

    public static class CallInfoBuilder {
        private String title;
        private int opportunityAmount;
        private long initialPosition;
        private String commentId;
        private List<CallSegment> snippetHighlights;
        private String transcriptSearchTerm;
        private String trackerId;
        /**
         * The only value required up front. Each with-method returns the builder itself, so calls
         * can be chained before build.
         */
        private long id;

        public CallInfoBuilder(long id) {
            this.id = id;
        }

        public CallInfoBuilder withCommentId(String commentId) {
            this.commentId = commentId;
            return this;
        }

        public CallInfoBuilder withInitialPosition(long initialPosition) {
            this.initialPosition = initialPosition;
            return this;
        }

        public CallInfoBuilder withOpportunityAmount(int opportunityAmount) {
            this.opportunityAmount = opportunityAmount;
            return this;
        }

        public CallInfoBuilder withSnippetHighlights(List<CallSegment> snippetHighlights) {
            this.snippetHighlights = snippetHighlights;
            return this;
        }

        public CallInfoBuilder withTitle(String title) {
            this.title = title;
            return this;
        }

        public CallInfoBuilder withTrackerId(String trackerId) {
            this.trackerId = trackerId;
            return this;
        }

        public CallInfoBuilder withTranscriptSearchTerm(String transcriptSearchTerm) {
            this.transcriptSearchTerm = transcriptSearchTerm;
            return this;
        }

        /**
         * Builder values are read at this moment, so later changes to the builder do not reach the
         * built CallInfo, except through the shared list.
         */
        public CallInfo build() {
            return new CallInfo(this);
        }
    }
}
