package com.quanovex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The trim bar of a video: the whole length, the part kept between the start and the end handle,
 * and the playhead. Dragging a handle reports the kept part in seconds.
 */
public class VideoProgressView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private OnDragCallback onDragCallback;
  private int duration;
  private int currentProgress;
  /* 两个把手的位置, 占总长的比例 */
  private float start = 0f;
  private float end = 1f;
  private boolean startDrag;
  private boolean endDrag;

  public VideoProgressView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /* 视频总长 (毫秒) */
  public void setDuration(int duration) {
    this.duration = duration;
    invalidate();
  }

  /* 播放位置 (毫秒) */
  public void setCurrentProgress(int currentProgress) {
    this.currentProgress = currentProgress;
    invalidate();
  }

  public void setOnDragCallback(OnDragCallback onDragCallback) {
    this.onDragCallback = onDragCallback;
  }

  /* 把手半径, 进度条两端各留出一个 */
  private float radius() {
    return getHeight() / 2f;
  }

  private float x(float fraction) {
    return radius() + fraction * (getWidth() - 2 * radius());
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float y = getHeight() / 2f;
    paint.setStrokeWidth(getHeight() / 6f);
    paint.setColor(Color.GRAY);
    canvas.drawLine(x(0), y, x(1), y, paint);
    paint.setColor(Color.WHITE);
    canvas.drawLine(x(start), y, x(end), y, paint);
    paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
    canvas.drawCircle(x(start), y, radius() * 0.8f, paint);
    canvas.drawCircle(x(end), y, radius() * 0.8f, paint);
    if (duration > 0) {
      float playhead = x(Math.min(1f, (float) currentProgress / duration));
      paint.setColor(Color.RED);
      paint.setStrokeWidth(4);
      canvas.drawLine(playhead, 0, playhead, getHeight(), paint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float fraction = Math.max(0f, Math.min(1f, (event.getX() - radius()) / (getWidth() - 2 * radius())));
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // the nearer handle is taken; where both stand together, the one that can move that way
        startDrag = Math.abs(fraction - start) < Math.abs(fraction - end) || (start == end && fraction < start);
        endDrag = !startDrag;
        return true;
      case MotionEvent.ACTION_MOVE:
        if (startDrag) {
          start = Math.min(fraction, end);
        } else {
          end = Math.max(fraction, start);
        }
        if (onDragCallback != null) {
          onDragCallback.time(seconds(start), seconds(end), startDrag, endDrag);
        }
        invalidate();
        return true;
      default:
        return true;
    }
  }

  private int seconds(float fraction) {
    return (int) (fraction * duration / 1000);
  }

  public interface OnDragCallback {
    /* startTime, endTime 秒; startDrag, endDrag 拖动的是哪个把手 */
    void time(int startTime, int endTime, boolean startDrag, boolean endDrag);
  }
}
