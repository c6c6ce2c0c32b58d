/*
 * Converts between call time and timeline pixels. computeTimelineScale picks a horizontal scale
 * from the call length, and the other two helpers round durations and quotients to whole numbers.
 */
package io.gong.mobileapp.screens.call.timeline;

import android.content.Context;

import app.util.AppUtils;

import java.util.concurrent.TimeUnit;

class TimelineScale {

    /**
     * Chooses how many ms of the call fill one screen width, in bands of whole minutes (leftover
     * seconds are truncated), and returns screen width divided by that span. Up to 3 minutes, the
     * whole call fits on one screen. Example: 600 s is 10 minutes, giving 120000 ms per screen. At
     * 1080 px that is 0.009 px/ms, so the call spans 5 screens. Above 70 minutes the span is 10%
     * of the call, so the call is always 10 screens wide.
     */
    static float computeTimelineScale(Context context, long callLengthSec) {
        float timelineScale; // span of the call, in ms, shown across one screen width
        long callLengthMin = TimeUnit.SECONDS.toMinutes(callLengthSec);
        if (callLengthMin <= 3) {
            timelineScale = TimeUnit.SECONDS.toMillis(callLengthSec);
        }
        else if (callLengthMin <= 4) {
            timelineScale = TimeUnit.MINUTES.toMillis(1) + TimeUnit.SECONDS.toMillis(30);
        }
        else if (callLengthMin <= 12) {
            timelineScale = TimeUnit.MINUTES.toMillis(2);
        }
        else if (callLengthMin <= 22) {
            timelineScale = TimeUnit.MINUTES.toMillis(3);
        }
        else if (callLengthMin <= 34) {
            timelineScale = TimeUnit.MINUTES.toMillis(4);
        }
        else if (callLengthMin <= 45) {
            timelineScale = TimeUnit.MINUTES.toMillis(4) + TimeUnit.SECONDS.toMillis(30);
        }
        else if (callLengthMin <= 56) {
            timelineScale = TimeUnit.MINUTES.toMillis(6);
        }
        else if (callLengthMin <= 70) {
            timelineScale = TimeUnit.MINUTES.toMillis(7);
        }
        else { // > 70 min
            timelineScale = 0.1f * (float)TimeUnit.SECONDS.toMillis(callLengthSec);
        }

        // "timelineScale * pixelsPerMs = screen width"
        float pixelsPerMs = AppUtils.getScreenWidth(context) / timelineScale;
        return pixelsPerMs;
    }

    static int scaleDurationToPixels(long durationMilliseconds, float pixelsPerMs) {
        // Rounds to the nearest pixel. Example: 1550 ms at 0.25 px/ms is 387.5, which rounds to
        // 388.
        return Math.round((float)durationMilliseconds * pixelsPerMs);
    }

    static int divideRounded(int dividend, double divisor) {
        // Rounds the quotient half up. Example: 7 / 2.0 = 3.5, which gives 4.
        return (int)Math.round((double)dividend/divisor);
    }
}
