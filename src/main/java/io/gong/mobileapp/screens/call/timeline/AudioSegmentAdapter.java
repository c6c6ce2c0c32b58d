/*
 * Lays out one speaker's talk time as a horizontal strip of colored RecyclerView items, with each
 * item's pixel width proportional to its time. The constructor turns the speaker's call segments
 * into an ordered list of padding, silent and speaker items. onBindViewHolder then sizes and
 * colors one view per item. Each holder passes taps on speaker items to the listener given by
 * setClickListener. A holder captures the listener when it is created, so setClickListener has to
 * be called before the first holder is created.
 */
package io.gong.mobileapp.screens.call.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppLog;
import app.util.AppUtils;

import androidx.core.content.res.ResourcesCompat;

import io.gong.mobileapp.R;

import java.util.ArrayList;
import java.util.List;

import zalreto.CallSegment;
import zalreto.Speaker;

public class AudioSegmentAdapter extends RecyclerView.Adapter<AudioSegmentAdapter.SegmentViewHolder> {
    /**
     * Horizontal scale used by every width calculation here, including the constructor of
     * TimelineSegment.
     */
    private final float pixelsPerMs;
    private final Speaker callDetails;
    private List<TimelineSegment> segments;
    private final int edgePadding;

    private OnSegmentClickListener clickListener;

    private int silentColor;
    private int speakerColor;
    private int paddingColor;

    public AudioSegmentAdapter(Context context, Speaker callDetails, long callDuration, float pixelsPerMs) {
        this.callDetails = callDetails;
        this.pixelsPerMs = pixelsPerMs;

        this.speakerColor = ResourcesCompat.getColor(context.getResources(),callDetails.getColorRes(), null);
        this.silentColor = ResourcesCompat.getColor(context.getResources(),R.color.gong_gray_10, null);
        this.paddingColor = ResourcesCompat.getColor(context.getResources(),R.color.transparent, null);

        // Half a screen width of padding before the start and after the end
        this.edgePadding = AppUtils.getScreenWidth(context)/2;

        // Runs last because buildSegments reads edgePadding, the three colors and pixelsPerMs, all
        // set above.
        segments = buildSegments(callDetails.getSegments(), callDuration);
    }

    /**
     * Returns the whole call's width in pixels minus the summed widths of the non-padding items.
     * Adding it to the trailing padding cancels any drift left by per-item rounding. Example: a
     * 5400 px call whose items sum to 5398 px gives 2, so the strip totals 5400 px plus both edge
     * paddings. callDuration is in seconds, hence the factor of 1000.
     */
    private int computeTrailingPadding(List<TimelineSegment> segments, long callDuration) {
        long actualCallDurationMs = TimelineScale.scaleDurationToPixels(callDuration * 1000L, pixelsPerMs);

        // Difference between the expected total width and the sum of the non-padding segment widths
        long segmentsTotal = 0;
        for (int i = 0; i < segments.size(); i++) {
            TimelineSegment segment = segments.get(i);
            if (!segment.isPadding()) {
                segmentsTotal += segment.getWidth();
            }
        }
        return (int) (actualCallDurationMs - segmentsTotal);
    }

    /**
     * Segment start and end values are in seconds, like callDuration. Each speaker item follows a
     * silent gap that runs from the previous speaker's end, or from 0 for the first one, to its
     * start. The list closes with a silent tail up to callDuration and a trailing padding.
     */
    private List<TimelineSegment> buildSegments(List<CallSegment> callSegments, long callDuration) {
        // first element must be the padding that makes the first talk segment be centered in the screen
        List<TimelineSegment> ret = new ArrayList<>(callSegments.size() * 2 + 2);
        ret.add(new TimelineSegment(SegmentType.PADDING, edgePadding));
        // With no call segments the strip is the leading padding, one silent item for the whole
        // call and the trailing padding. The trailing correction below is not applied on this
        // path.
        if (callSegments.isEmpty()) {
            AppLog.warn(callDetails.getName() + " has no call segments! - skipping...(" + callDetails.getTalkPercentage() + "%)");

            // The whole call is shown as silence
            ret.add(new TimelineSegment(SegmentType.SILENT, 0f, (float) callDuration));

            ret.add(new TimelineSegment(SegmentType.PADDING, edgePadding));
            return ret;
        }

        // Running sum of exact minus rounded widths for silent and speaker items. Example: a
        // speaker item of 3.4 px rounds to 3 (sum 0.4), then a silent item of 2.4 px rounds to 2
        // (sum 0.8), then a speaker item of 3.4 px rounds to 3 (sum 1.2). That last speaker item
        // becomes 4 px, and 0.2 carries on.
        float roundingError = 0;
        for (int i = 0; i < callSegments.size(); ++i) {
            CallSegment segment = callSegments.get(i);
            if (i == 0) {
                if (segment.getStart() > 0) {
                    ret.add(new TimelineSegment(SegmentType.SILENT, 0.f, segment.getStart()));
                }
            }
            else {
                // Gap from the previous speaker's end to this start. It is added even when it has
                // zero length, which gives a 0 px item.
                ret.add(new TimelineSegment(SegmentType.SILENT, ret.get(ret.size() - 1).getEnd(), segment.getStart()));
            }

            TimelineSegment last = ret.get(ret.size() - 1);
            // The leading padding has no exact width, so it stays out of the sum. This case arises
            // when the first segment starts at 0.
            if (!last.isPadding()) {
                roundingError += last.getRoundingError();
            }

            ret.add(new TimelineSegment(SegmentType.SPEAKER, segment.getStart(), segment.getEnd()));

            TimelineSegment thisSegment = ret.get(ret.size() - 1);
            roundingError += thisSegment.getRoundingError();
            // Only speaker items with a positive width absorb the correction. Silent items and
            // zero-width items are never adjusted.
            if (Math.abs(roundingError) >= 1 && thisSegment.getWidth() > 0) {
                // Correct rounding error by adding +/- 1 pixel to the segment width, and subtracting 1 from the error
                int widthCorrect = roundingError >= 1 ? 1 : -1;
                thisSegment.addWidth(widthCorrect);
                roundingError -= widthCorrect;
            }
        }

        // Last segment needs padding to the end of call
        if (Math.round(ret.get(ret.size() - 1).getEnd()) < callDuration) {
            // Silent tail from the last speaker's end to the call end. It is added only when the
            // rounded end falls short of callDuration.
            ret.add(new TimelineSegment(SegmentType.SILENT, !ret.isEmpty() ? ret.get(ret.size() - 1).getEnd() : 0.f, (float) callDuration));
        }
        ret.add(new TimelineSegment(SegmentType.PADDING, edgePadding));

        // Must run after the trailing padding is added, because the correction goes onto the last
        // item.
        int trailingPadding = computeTrailingPadding(ret, callDuration);
        ret.get(ret.size() - 1).addWidth(trailingPadding);

        return ret;
    }

    @Override
    public void onBindViewHolder(@NonNull SegmentViewHolder holder, int position) {
        holder.segment = segments.get(position);
        // Changes the width on the existing layout params. Item views are recycled, so width and
        // color are reset on every bind.
        holder.segmentView.getLayoutParams().width = holder.segment.getWidth();
        holder.segmentView.setBackgroundColor(holder.segment.getColor());
    }

    @NonNull
    @Override
    public SegmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_call_timeline_audio_segment_rv_item, parent, false);
        // The holder keeps whichever listener is set at this moment.
        return new SegmentViewHolder(view, clickListener);
    }

    @Override
    public int getItemCount() {
        return segments.size();
    }

    void setClickListener(OnSegmentClickListener listener) {
        this.clickListener = listener;
    }

    enum SegmentType {
        SPEAKER,
        SILENT,
        PADDING
    }

    class TimelineSegment extends CallSegment {

        private SegmentType type;

        private int width;
        private float exactWidth;
        private int color;

        /**
         * width is the duration truncated to whole ms and then rounded to pixels. exactWidth keeps
         * the unrounded value, and the difference between them feeds the rounding correction in
         * buildSegments.
         */
        TimelineSegment(SegmentType type, Float start, Float end) {
            super(start, end);
            this.type = type;
            this.width = TimelineScale.scaleDurationToPixels((long) (getDuration() * 1000f), pixelsPerMs);
            this.exactWidth = getDuration() * 1000f * pixelsPerMs;
            this.color = resolveColor();
        }

        private int resolveColor() {
            switch (type) {
                case SILENT:
                    return silentColor;
                case SPEAKER:
                    return speakerColor;
                default:
                    return paddingColor;
            }
        }

        /**
         * Padding constructor: the width is given directly in pixels and exactWidth stays 0.
         * Padding is therefore kept out of the rounding-error sum.
         */
        TimelineSegment(SegmentType type, int width) {
            this.type = type;
            this.width = width;
            this.color = resolveColor();
        }

        void addWidth(int w) {
            this.width += w;
        }

        int getColor() {
            return color;
        }

        /**
         * Positive when the rounded width is narrower than the exact one.
         */
        float getRoundingError() {
            return exactWidth - width;
        }

        int getWidth() {
            return width;
        }

        boolean isPadding() {
            return type == SegmentType.PADDING;
        }

        boolean isSilent() {
            return type == SegmentType.SILENT;
        }

        @Override
        public String toString() {
            return super.toString() + ", mWidth=" + width + "} [" + type + "]";
        }
    }

    public interface OnSegmentClickListener {
        void onSegmentClick(CallSegment segment);
    }

    public class SegmentViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TimelineSegment segment;
        final View segmentView;
        final OnSegmentClickListener clickListener;


        SegmentViewHolder(View itemView, OnSegmentClickListener listener) {
            super(itemView);

            clickListener = listener;
            segmentView = itemView.findViewById(R.id.audio_segment_view);
            segmentView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps on silent and padding items are ignored; only speaker items reach the listener.
            if (!segment.isSilent() && !segment.isPadding()) {
                clickListener.onSegmentClick(segment);
            }
        }
    }
}
