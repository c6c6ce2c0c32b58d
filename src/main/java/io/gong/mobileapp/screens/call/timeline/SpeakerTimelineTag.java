/*
 * Holds the uppercase label painted on a speaker's timeline row, together with the padded
 * rectangle behind it.
 */
package io.gong.mobileapp.screens.call.timeline;

import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Locale;

import zalreto.Speaker;

class SpeakerTimelineTag {
    String label;
    Rect bounds = new Rect();

    SpeakerTimelineTag(Speaker speaker, Paint paint, int padding) {
        label = formatLabel(speaker).toUpperCase(Locale.US);
        // A label such as "37% SPEAKER" is cut to 20 characters. The bounds are measured with two
        // extra "X" characters, then padded on the left and bottom.
        label = label.substring(0, Math.min(label.length(), 20));
        paint.getTextBounds(label + "XX", 0, label.length() + 2, bounds);
        bounds.left += padding;
        bounds.bottom += padding;
    }

    private String formatLabel(Speaker speaker) {
        return speaker.getTalkPercentage() != null ? speaker.getTalkPercentage() + "% " + speaker.getDisplayName() : speaker.getDisplayName();
    }
}
