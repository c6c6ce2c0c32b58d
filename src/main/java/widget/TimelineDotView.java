package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import io.gong.mobileapp.R;

/**
 * One day on a deal's activity timeline: a dot that grows with the day's activity count and is
 * split between outbound (from the top, clockwise) and inbound activity. A day without activity
 * is a small gray dot. The view always takes the largest dot's size, so dots of one row line up
 * on their centres.
 */
public class TimelineDotView extends View {

  /** Counts at or above this draw the largest dot. */
  private static final int MAX_COUNT = 10;

  private final Paint inboundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint outboundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF dotBounds = new RectF();
  private final float minDiameter;
  private final float maxDiameter;
  private int inbound;
  private int outbound;

  public TimelineDotView(Context context) {
    this(context, null);
  }

  public TimelineDotView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    float density = getResources().getDisplayMetrics().density;
    minDiameter = 4 * density;
    maxDiameter = 14 * density;
    inboundPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.timeline_dot_inbound, null));
    outboundPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.timeline_dot_outbound, null));
    emptyPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.timeline_dot_empty, null));
  }

  public void setCounts(int inbound, int outbound) {
    this.inbound = Math.max(0, inbound);
    this.outbound = Math.max(0, outbound);
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int size = (int) Math.ceil(maxDiameter);
    setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
        resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int total = inbound + outbound;
    float diameter = total == 0 ? minDiameter
        : minDiameter + (maxDiameter - minDiameter) * Math.min(total, MAX_COUNT) / MAX_COUNT;
    float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    float r = diameter / 2f;
    if (total == 0) {
      canvas.drawCircle(cx, cy, r, emptyPaint);
      return;
    }
    dotBounds.set(cx - r, cy - r, cx + r, cy + r);
    float outboundSweep = 360f * outbound / total;
    canvas.drawArc(dotBounds, -90f, outboundSweep, true, outboundPaint);
    canvas.drawArc(dotBounds, -90f + outboundSweep, 360f - outboundSweep, true, inboundPaint);
  }
}
