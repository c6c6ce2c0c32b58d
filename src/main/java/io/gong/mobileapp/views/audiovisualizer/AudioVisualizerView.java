package io.gong.mobileapp.views.audiovisualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import io.gong.mobileapp.R;

/**
 * Bars that follow the loudness of the audio being played. Each call to setRawAudioBytes hands in
 * signed 8-bit samples centred on 0; they are split into equal runs, one per bar, and each bar's
 * height is the run's mean amplitude against full scale (128), drawn centred on the view's middle.
 */
public class AudioVisualizerView extends View {

  private static final int BAR_COUNT = 48;

  private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final float minBarHeight;
  private byte[] rawAudioBytes;

  public AudioVisualizerView(Context context) {
    this(context, null);
  }

  public AudioVisualizerView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    barPaint.setStyle(Paint.Style.FILL);
    barPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.audio_visualizer_bar, null));
    minBarHeight = getResources().getDisplayMetrics().density;
  }

  /**
   * Must be called on the main thread; the view keeps the array and redraws from it.
   */
  public void setRawAudioBytes(byte[] bytes) {
    rawAudioBytes = bytes;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    byte[] bytes = rawAudioBytes;
    if (bytes == null || bytes.length == 0) {
      return;
    }
    int bars = Math.min(BAR_COUNT, bytes.length);
    int run = bytes.length / bars;
    float left = getPaddingLeft();
    float width = getWidth() - getPaddingLeft() - getPaddingRight();
    float height = getHeight() - getPaddingTop() - getPaddingBottom();
    float centreY = getPaddingTop() + height / 2f;
    float slot = width / bars;
    float barWidth = slot * 0.6f;
    for (int bar = 0; bar < bars; bar++) {
      long sum = 0;
      for (int i = bar * run; i < (bar + 1) * run; i++) {
        sum += Math.abs(bytes[i]);
      }
      float level = Math.min(1f, sum / (float) run / 128f);
      float barHeight = Math.max(minBarHeight, level * height);
      float x = left + bar * slot + (slot - barWidth) / 2f;
      canvas.drawRect(x, centreY - barHeight / 2f, x + barWidth, centreY + barHeight / 2f, barPaint);
    }
  }
}
