/*
 * Stacks one horizontal RecyclerView row per speaker, showing audio segments on a shared time
 * scale, and scrolls all rows together. The layout intercepts every touch and replays it through a
 * gesture detector to each row. Only the first row has a scroll listener: it adds up the pixel
 * offset and turns it into a position for TimelineScrollListener. setTimelinePosition moves the
 * rows programmatically, with updatingPosition suppressing the scroll reports this triggers, and
 * is ignored while the user is dragging. Row count and row height come from getHeight, so
 * setCallDetails needs the view to have been measured.
 */
package io.gong.mobileapp.screens.call.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppLog;
import app.util.AppUtils;

import androidx.core.content.res.ResourcesCompat;

import zalreto.CallDetails;
import zalreto.CallSegment;
import zalreto.Speaker;

import io.gong.mobileapp.R;

import java.util.ArrayList;
import java.util.List;

public class SpeakersTimelineLayout extends LinearLayout {
    /**
     * Rows in the order they are displayed; only the first carries TimelineScrollStateListener.
     */
    private final List<RecyclerView> timelines = new ArrayList<>();
    private GestureDetectorCompat gestureDetector;
    /**
     * Horizontal pixels scrolled, added up from the first row's deltas and reset when the rows are
     * rebuilt.
     */
    private int scrollOffset;
    private List<Speaker> speakers;
    private long duration;
    private Paint textPaint;
    private float pixelsPerSecond;
    private Drawable speakerLabelBackground;
    private int labelPadding;
    private int borderColor;
    private int textColor;
    private int dividerHeight;
    private TimelineScrollListener scrollListener;
    private boolean flinging;
    private boolean updatingPosition;
    /**
     * Set by dispatchScrollEvent: true while scroll deltas are reported, false once the end is
     * reported.
     */
    private boolean touching;
    /**
     * Posted 10 ms after the finger lifts. It is cancelled if a fling starts, a tap is handled or
     * the first row goes idle, and otherwise it reports the end of the scroll.
     */
    private final Runnable scrollEndRunnable = new Runnable() {
        @Override
        public void run() {
            flinging = false;
            dispatchScrollEvent(false);
        }
    };

    public SpeakersTimelineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    private void addTimeline(Speaker speaker, int height) {
        RecyclerView recyclerView = new RecyclerView(getContext()) {
            @Override
            public void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                SpeakerTimelineTag tag = (SpeakerTimelineTag) getTag();
                speakerLabelBackground.setBounds(0, 0, tag.bounds.width(), tag.bounds.height());
                speakerLabelBackground.draw(canvas);
                textPaint.setColor(textColor);
                canvas.drawText(tag.label, 5, tag.bounds.height() - labelPadding / 2f, textPaint);

                // Draw divider
                textPaint.setColor(borderColor);
                canvas.drawRect(0f, 0f, tag.bounds.width(), dividerHeight, textPaint);
            }
        };
        // Only the first row reports scrolling, so each offset is counted once; the other rows
        // move by the same forwarded events.
        if (timelines.isEmpty()) {
            recyclerView.addOnScrollListener(new TimelineScrollStateListener());
        }

        recyclerView.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.timeline_rv_bg));
        recyclerView.setTag(new SpeakerTimelineTag(speaker, textPaint, labelPadding));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        AudioSegmentAdapter adapter = new AudioSegmentAdapter(getContext(), speaker, duration, pixelsPerSecond);
        adapter.setClickListener(segment -> onSeek(segment));
        recyclerView.setAdapter(adapter);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        // This 5dp margin is the divider that calcRowHeight subtracts for each row.
        layoutParams.topMargin = AppUtils.dpToPx(5);
        addView(recyclerView, layoutParams);
        timelines.add(recyclerView);
    }

    // Shows as many timelines as fit with at least the minimum row height
    private int countTimelines() {
        int timelineCount = speakers.size();
        int minHeight = AppUtils.dpToPx(15);
        // At density 1, a 100dp view with 8 speakers leaves 95dp. 8 rows give 95/8-5 = 6, and 7, 6
        // and 5 rows also fall below 15, while 4 rows give 23-5 = 18, so 4 rows are shown.
        while (timelineCount > 0 && calcRowHeight(timelineCount) < minHeight) {
            --timelineCount;
        }
        AppLog.debug("Calculated max number of timelines to display = " + timelineCount);
        // At least one row is always shown, even if none meets the minimum height.
        return Math.max(timelineCount, 1);
    }

    private int calcRowHeight(int timelineCount) {
        int divider = AppUtils.dpToPx(5);
        int padding = AppUtils.dpToPx(5);
        int rowMaxHeight = AppUtils.dpToPx(30);
        int freeHeight = getHeight() - padding;
        // The row height is capped at 30dp: 2 rows in 95dp free would give 47-5 = 42, which is
        // reduced to 30.
        return Math.min((freeHeight / timelineCount) - divider, rowMaxHeight);
    }

    private void scrollToTime(long timeMillis, boolean smooth) {
        // The delta from the current offset is applied to every row. scrollOffset itself is
        // updated only by the first row's scroll callback.
        int pixels = TimelineScale.scaleDurationToPixels(timeMillis, pixelsPerSecond) - scrollOffset;
        if (pixels == 0) {
            return;
        }
        for (RecyclerView timeline : timelines) {
            if (smooth) {
                timeline.smoothScrollBy(pixels, 0);
            } else {
                timeline.scrollBy(pixels, 0);
            }
        }
    }

    private void initResources() {
        gestureDetector = new GestureDetectorCompat(getContext(), new TimelineGestureListener());
        // With long press off, a held finger can still become a scroll or a tap.
        gestureDetector.setIsLongpressEnabled(false);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(AppUtils.spToPx(12));
        speakerLabelBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.speaker_label_bg, null);
        labelPadding = AppUtils.dpToPx(5);
        borderColor = ResourcesCompat.getColor(getResources(), R.color.timeline_border, null);
        textColor = ResourcesCompat.getColor(getContext().getResources(), R.color.black, null);
        dividerHeight = AppUtils.dpToPx(1);
    }

    private void dispatchScrollEvent(boolean fingerPressed) {
        // Programmatic moves are not reported back to the listener.
        if (updatingPosition) {
            return;
        }
        touching = fingerPressed;
        if (scrollListener != null) {
            // The pixel offset is turned back into a position with the same pixels-per-second
            // scale that scrollToTime uses.
            long curPos = TimelineScale.divideRounded(scrollOffset, pixelsPerSecond);
            if (fingerPressed) {
                scrollListener.onScrolled(curPos);
            } else {
                scrollListener.onScrollEnded(curPos);
            }
        }
    }

    // All touches are handled here and forwarded to the timelines
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every event goes to onTouchEvent, so the rows never receive raw touches directly.
        return true;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && scrollListener != null) {
            // Posted before the detector sees ACTION_UP, so a fling recognised on that same event
            // can cancel it.
            getHandler().postDelayed(scrollEndRunnable, 10);
        }

        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    void setCallDetails(CallDetails details) {
        // The speakers list returned by details is added to below. Old rows and the scroll offset
        // are discarded only when rows already exist.
        speakers = details.getTimelineSpeakers();
        duration = details.getDuration();
        pixelsPerSecond = TimelineScale.computeTimelineScale(getContext(), duration);
        if (!timelines.isEmpty()) {
            timelines.clear();
            removeAllViews();
            scrollOffset = 0;
        }

        // With fewer than two speakers, unidentified segments get an extra row. If there are still
        // no speakers, one unidentified row spans the whole call.
        if (speakers.size() < 2) {
            if (!details.getUnidentifiedSegments().isEmpty()) {
                speakers.add(new Speaker("Unidentified", details.getUnidentifiedSegments()));
            }
        }
        if (speakers.isEmpty()) {
            speakers.add(new Speaker("Unidentified", com.google.common.collect.ImmutableList.<CallSegment>builder().add(new CallSegment(0, duration)).build()));
        }

        long timestamp = System.nanoTime();
        int timelineCount = countTimelines();
        int rowHeight = calcRowHeight(timelineCount);
        for (int i = 0; i < timelineCount; i++) {
            addTimeline(speakers.get(i), rowHeight);
        }
        AppLog.logTiming("Added " + timelines.size() + " speaker timelines", timestamp);
    }

    public void setTimelinePosition(long timeMillis) {
        // Playback updates are skipped while touching, so they do not fight the user's drag.
        if (!touching) {
            updatingPosition = true;
            scrollToTime(timeMillis, false);
            updatingPosition = false;
        }
    }

    public void setTimelineScrollListener(TimelineScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface TimelineScrollListener {
        void onScrolled(long curPosition);

        void onScrollEnded(long curPosition);
    }

    class TimelineGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Converts the child's drawing rectangle into this layout's coordinates, which are the
         * coordinates of the events it receives.
         */
        private Rect getViewBounds(View view) {
            Rect bounds = new Rect();
            view.getDrawingRect(bounds);
            offsetDescendantRectToMyCoords(view, bounds);
            return bounds;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            for (RecyclerView timelineView : timelines) {
                // Each RecyclerView needs the down event before it will track a drag.
                timelineView.dispatchTouchEvent(e);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float v, float v1) {
            // After a fling, the end is reported when the first row reaches SCROLL_STATE_IDLE.
            getHandler().removeCallbacks(scrollEndRunnable);
            flinging = true;
            for (RecyclerView timelineView : timelines) {
                // e2 is the lifting event; forwarding it lets each row compute its own fling from
                // the events it has tracked.
                timelineView.dispatchTouchEvent(e2);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float v, float v1) {
            for (RecyclerView timelineView : timelines) {
                timelineView.dispatchTouchEvent(e2);
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The pending end report is cancelled only if this gesture did not fling, and the flag
            // is then cleared.
            if (!flinging) {
                getHandler().removeCallbacks(scrollEndRunnable);
            }
            flinging = false;
            for (RecyclerView timelineView : timelines) {
                if (isTouchInside(e, timelineView)) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) timelineView.getLayoutManager();
                    if (layoutManager == null) {
                        AppLog.error("Failed to get layout manager for recycler view - ignoring tap");
                        return false;
                    }
                    // Only visible positions are checked, since only they have view holders. A tap
                    // on a row outside every segment tries the next row and finally returns false.
                    int firstVisibleItemPos = layoutManager.findFirstVisibleItemPosition();
                    int lastVisibleItemPos = layoutManager.findLastVisibleItemPosition();
                    if (firstVisibleItemPos == RecyclerView.NO_POSITION || lastVisibleItemPos == RecyclerView.NO_POSITION) {
                        AppLog.warn("Skipping - failed to find first/last visible item position");
                        continue;
                    }
                    for (int segmentIndex = firstVisibleItemPos; segmentIndex <= lastVisibleItemPos; ++segmentIndex) {
                        AudioSegmentAdapter.SegmentViewHolder vh = (AudioSegmentAdapter.SegmentViewHolder) timelineView.findViewHolderForAdapterPosition(segmentIndex);
                        if (vh != null && isTouchInside(e, vh.segmentView)) {
                            // The click goes to the adapter's listener, which calls onSeek.
                            vh.segmentView.performClick();
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        private boolean isTouchInside(MotionEvent e, View child) {
            return getViewBounds(child).contains((int) e.getX(), (int) e.getY());
        }
    }

    class TimelineScrollStateListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                AppLog.debug("onScrollStateChanged: SCROLL_STATE_IDLE");
                // The first row has settled, so the end is reported here and the delayed report is
                // dropped.
                getHandler().removeCallbacks(scrollEndRunnable);
                dispatchScrollEvent(false);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int i, int i1) {
            // Calls with no horizontal movement are ignored. Any other delta, including one from a
            // smooth seek, marks the timeline as touching.
            if (i == 0) {
                return;
            }
            scrollOffset += i;
            dispatchScrollEvent(true);
        }
    }

    private void onSeek(CallSegment segment) {
        // The segment start is scaled by 1000 to give the timeMillis value, and the rows then
        // scroll smoothly to it.
        long offsetMillis = (long) (segment.getStart() * 1000);
        scrollToTime(offsetMillis, true);
    }
}
