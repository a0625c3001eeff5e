package com.quanovex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

/** The crop outline: a dashed circle of the given diameter in px, in the middle of the view. */
public class DashedCircleOverlay extends View {
  private final int diameter;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public DashedCircleOverlay(Context context, int diameter) {
    super(context);
    this.diameter = diameter;
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(Color.WHITE);
    paint.setStrokeWidth(4);
    paint.setPathEffect(new DashPathEffect(new float[]{24, 16}, 0));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, diameter / 2f, paint);
  }
}
