/*
 * Movement method that maps DOWN and UP touches to a text offset. On DOWN it selects the
 * ClickableSpan at that offset so it shows as pressed, and on UP it calls that span's onClick. A
 * touch that hits no span clears the selection and is not consumed. One shared instance is handed
 * out by getInstance.
 */
package app.util;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method that forwards taps on a {@link ClickableSpan} to the span and highlights it while pressed.
 */
public final class ClickableSpanMovement extends BaseMovementMethod {

    private static ClickableSpanMovement instance;

    /**
     * Created on the first call and reused afterwards.
     */
    public static ClickableSpanMovement getInstance() {
        if (instance == null) {
            instance = new ClickableSpanMovement();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates, e.g. a touch at x=120 with 20 px
            // total left padding and no scroll becomes x=100.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Only the first span found at the offset is clicked or highlighted when spans
            // overlap.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
                return true;
            } else {
                Selection.removeSelection(buffer);
                return false;
            }

        }
        // Other actions such as MOVE or CANCEL are not consumed and leave any selection in place.
        return false;
    }

    @Override
    public boolean canSelectArbitrarily() {
        return false;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        // Starts with no selection, so no span looks pressed when the text is attached.
        Selection.removeSelection(text);
    }
}
