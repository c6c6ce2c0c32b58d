/*
 * Pairs a CallComment with the playback state of its voice clip. The state starts at READY, and
 * pause, playWhenReady, setPlaybackState and reset change it. equals and hashCode use both the
 * state and the comment, so one comment in two different states gives two unequal items.
 */
package io.gong.mobileapp.screens.call.comments;

import java.util.Objects;

import zalreto.CallComment;

public class CommentPlaybackItem {

    private PlaybackState playbackState;
    private CallComment commentData;

    public CommentPlaybackItem(CallComment commentData) {
        this.commentData = commentData;
        playbackState = PlaybackState.READY;
    }

    public CallComment getCommentData() {
        return commentData;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }


    public boolean isPlaying() {
        return playbackState.equals(PlaybackState.PLAYING);
    }

    public void pause() {
        playbackState = PlaybackState.PAUSED;
    }

    public void playWhenReady() {
        playbackState = PlaybackState.PLAY_WHEN_READY;
    }

    public void setCommentData(CallComment commentData) {
        this.commentData = commentData;
    }

    public void setPlaybackState(PlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    public void reset() {
        this.playbackState = PlaybackState.READY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommentPlaybackItem that = (CommentPlaybackItem) o;

        // Assumes commentData is non-null. Two items match only when they hold equal comments and
        // the same playback state.
        return playbackState == that.playbackState && commentData.equals(that.commentData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(playbackState, commentData);
    }

    public enum PlaybackState {
        /**
         * READY is both the starting state and the state reset returns to.
         */
        READY, PLAY_WHEN_READY, PLAYING, PAUSED
    }
}
