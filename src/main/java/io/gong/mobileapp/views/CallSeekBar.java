/*
 * A seek bar that paints a call timeline under the standard thumb: coloured speaker segments, a
 * darker area after the playhead, and a highlighted snippet. setSegments flattens each speaker's
 * segments, plus the unassigned ones, into one list. It sets the bar's maximum to the duration,
 * drops segments too narrow to draw, and sorts the list by start. Both drawing and the speaker
 * lookups depend on that order. Segment times are multiplied by 1000 wherever they meet progress
 * or max, so segments are in seconds while progress and max are in milliseconds.
 * getCurrentSpeakerName and getNextSpeakerPosition find segments relative to the current progress.
 */
package io.gong.mobileapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.util.AppLog;
import app.util.AppUtils;

import androidx.core.content.res.ResourcesCompat;

import zalreto.CallSegment;
import zalreto.Speaker;

import io.gong.mobileapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CallSeekBar extends AppCompatSeekBar {
    private Paint paint;
    /**
     * Sorted by start after each setSegments call. findSegmentAtProgress relies on that order.
     */
    private List<SpeakerSegment> segments = new ArrayList<>();
    /**
     * Null means no highlight. Only the first element is ever drawn.
     */
    private List<CallSegment> snippetHighlights;
    /**
     * Vertical inset in pixels for the background and the segments. It leaves strips at the top
     * and bottom where the 3dp snippet borders are drawn.
     */
    private final int segmentInset;
    /**
     * True when there are fewer than two speakers. In that case any later segment counts as the
     * next speaker.
     */
    private boolean singleSpeaker;

    class SpeakerSegment extends CallSegment {
        /**
         * -1 marks an unidentified segment. findSegmentAtProgress also uses -1 to mean there is no
         * previous segment.
         */
        private long speakerId = -1;
        private int speakerColor;
        private String speakerName;
        private boolean unidentified;

        SpeakerSegment(CallSegment callSegment, Speaker speaker) {
            super(callSegment.getStart(), callSegment.getEnd());
            if (speaker != null) {
                this.speakerId = speaker.getId();
                this.speakerName = speaker.getName();
                // A colour resource id, not a colour value. drawSegments turns it into a colour.
                this.speakerColor = speaker.getColorRes();
            } else {
                this.unidentified = true;
            }
        }

        int getSpeakerColor() {
            return speakerColor;
        }

        String getSpeakerName() {
            // An unidentified segment reports an empty name, so getCurrentSpeakerName shows
            // nothing for it.
            return !unidentified ? speakerName : "";
        }

        long getSpeakerId() {
            return speakerId;
        }

        boolean isUnidentified() {
            return unidentified;
        }
    }

    public CallSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears the flag that lets the framework skip drawing, so the overridden draw always
        // runs.
        setWillNotDraw(false);
        int paddingHorizontal = AppUtils.dpToPx(8);
        // The padding moves the thumb and track in by 8dp, while the custom painting still covers
        // the full width from 0 to getWidth().
        setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
        segmentInset = AppUtils.dpToPx(6);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the first snippet highlight in the player:
     * a border at the top and bottom, and a filled inner area.
     */
    private void drawSnippetHighlights(Canvas canvas, float scale) {
        int borderSnippetColor = ResourcesCompat.getColor(
                getContext().getResources(), R.color.snippet_highlight_border_color, null);
        paint.setColor(borderSnippetColor);
        // scale is pixels per millisecond, and the 1000 turns seconds into milliseconds. With a
        // width of 1000px and a max of 100000ms, scale is 0.01, so a snippet starting at 20s
        // begins at 200px.
        float snippetStart = snippetHighlights.get(0).getStart() * scale * 1000;
        float snippetEnd = snippetHighlights.get(0).getEnd() * scale * 1000;
        float borderThickness = AppUtils.dpToPx(3);
        canvas.drawRect(snippetStart, 0, snippetEnd, borderThickness, paint); // top rect
        canvas.drawRect(snippetStart, getHeight() - borderThickness, snippetEnd, getHeight(), paint); // bottom rect

        int snippetBgColor = ResourcesCompat.getColor(
                getContext().getResources(), R.color.snippet_highlight_inner_color, null);
        paint.setColor(snippetBgColor);
        canvas.drawRect(snippetStart, borderThickness, snippetEnd, getHeight() - borderThickness, paint);

    }

    private void drawSegments(Canvas canvas, float scale) {
        for (SpeakerSegment segment : segments) {
            // Unidentified segments share one fixed colour. Every other segment uses its speaker's
            // colour resource.
            int segmentColorId = segment.isUnidentified() ? R.color.seek_bar_unidentified_speaker_segment : segment.getSpeakerColor();
            int segmentColor = ResourcesCompat.getColor(getContext().getResources(), segmentColorId, null);
            paint.setColor(segmentColor);
            float startX = segment.getStart() * scale * 1000;
            float endX = segment.getEnd() * scale * 1000;
            canvas.drawRect(startX, segmentInset, endX, getHeight() - segmentInset, paint);
        }
    }

    /**
     * Finds the matching segment for the current progress.
     * If findNextSegment is True, we'll take it from the next segment in the call
     * (and make sure it's a different speaker than the one in the current segment).
     */
    private SpeakerSegment findSegmentAtProgress(boolean findNextSegment) {
        // Relies on segments being sorted by start. The first segment starting after the progress
        // is found, and the one before it is taken as current. Before the first segment the first
        // one is returned; once progress passes the last start, the last one is current and there
        // is no next segment (null).
        long progress = getProgress();
        for (int i = 0; i < segments.size(); i++) {
            // The loop stops at the first segment that starts after the progress. With starts of
            // 0, 10 and 25s and a progress of 12000ms, it stops at i=2, so segment 1 is current.
            if (progress < Math.round(segments.get(i).getStart() * 1000)) {
                if (!findNextSegment) {
                    return segments.get(i > 0 ? i - 1 : 0);
                } else {
                    // Before the first segment, -1 is used as the previous speaker, so the first
                    // identified segment counts as a change.
                    long id = i > 0 ? segments.get(i - 1).getSpeakerId() : -1;
                    for (int j = i; j < segments.size(); j++) {
                        // An unidentified segment always counts as a change of speaker. If no
                        // later segment qualifies, the outer loop goes on and the method ends by
                        // returning null.
                        if (segments.get(j).getSpeakerId() != id || segments.get(j).isUnidentified() || singleSpeaker) {
                            return segments.get(j);
                        }
                    }
                }
            }
        }
        // Progress is at or past the last start, so the last segment is current.
        if (!findNextSegment && !segments.isEmpty()) {
            return segments.get(segments.size() - 1);
        }
        return null;
    }

    public void setSegments(List<Speaker> speakers, List<CallSegment> unassignedSegments, long duration) {
        // Counts speakers, not segments, so one speaker with many segments still counts as a
        // single speaker.
        singleSpeaker = speakers.size() < 2;
        segments.clear();
        setMax((int) duration);
        long start = System.nanoTime();
        for (Speaker speaker : speakers) {
            for (CallSegment callSegment : speaker.getSegments()) {
                segments.add(new SpeakerSegment(callSegment, speaker));
            }
        }
        for (CallSegment callSegment : unassignedSegments) {
            segments.add(new SpeakerSegment(callSegment, null));
        }
        // The screen width is used as an estimate of the bar's width. With 1080px and a one-hour
        // call (3600000ms), scale is 0.0003. A segment shorter than about 1.67s then rounds to
        // less than 1px and is dropped.
        float scale = (float) AppUtils.getScreenWidth(getContext()) / getMax();
        List<CallSegment> insignificantSegments = new ArrayList<>();
        for (SpeakerSegment segment : segments) {
            if (Math.round(segment.getDuration() * 1000 * scale) < 1) {
                insignificantSegments.add(segment);
            }
        }
        segments.removeAll(insignificantSegments);
        // Java's sort is stable, so segments with the same start stay in insertion order: speakers
        // first, then unassigned segments.
        Collections.sort(segments, new Comparator<SpeakerSegment>() {
            @Override
            public int compare(SpeakerSegment callSegment, SpeakerSegment t1) {
                // Starts are compared exactly. The sort is stable and keeps segments with equal
                // starts in insertion order, speakers first, then unassigned.
                return callSegment.getStart().compareTo(t1.getStart());
            }
        });
        AppLog.logTiming("Initialized CallSeekBar with " + segments.size() + " segments", start);
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Everything custom is painted before super.draw, so the seek bar's own track and thumb
        // appear on top.
        int segmentBackgroundColor = ResourcesCompat.getColor(getContext().getResources(), R.color.seek_bar_bg_color, null);
        paint.setColor(segmentBackgroundColor);
        canvas.drawRect(0, segmentInset, getWidth(), getHeight() - segmentInset, paint);
        float scale = (float) getWidth() / getMax();
        drawSegments(canvas, scale);
        if (getProgress() > 0) {
            int progressColor = ResourcesCompat.getColor(getContext().getResources(), R.color.black_semi_transparent, null);
            paint.setColor(progressColor);
            // Shades from the playhead to the right edge, darkening the part not yet played.
            canvas.drawRect(scale * getProgress(), segmentInset, getWidth(), getHeight() - segmentInset, paint);
        }
        if (snippetHighlights != null) {
            drawSnippetHighlights(canvas, scale);
        }

        super.draw(canvas);
    }

    public String getCurrentSpeakerName() {
        SpeakerSegment segment = findSegmentAtProgress(false);
        return segment != null ? segment.getSpeakerName() : "";
    }

    public long getNextSpeakerPosition() {
        CallSegment nextSegment = findSegmentAtProgress(true);
        // Returns the next speaker's start in milliseconds, ready to seek to. If no later speaker
        // is found, it returns max, the end of the call.
        return nextSegment != null ? Math.round(nextSegment.getStart() * 1000) : getMax();
    }

    public void setSnippetHighlights(List<CallSegment> callSegments) {
        // Stores the list without calling invalidate, so the highlight appears at the next redraw.
        this.snippetHighlights = callSegments;

    }
}
