/*
 * Captures a finger-drawn signature. Touch events extend an on-screen Path with quadratic curves
 * and record integer points as strokes in a Signature2. When the view size changes or a new
 * signature is set, the stored points are transformed to the view's size, optionally left-aligned,
 * and the Path is rebuilt from them. A listener hears when a stroke starts and when a stroke with
 * more than one point ends.
 */
package com.calvotro.common2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView2 extends View {

  /**
   * Last accepted touch point: the control point for the next curve and the end point of
   * touch_up's line.
   */
  private float mX, mY;
  private Path path;
  private Paint paint;
  protected Signature2 signature;

  private SignatureListener listener = null;

  private boolean leftAligned = false;
  private boolean expand = false;

  public SignatureView2(Context context, AttributeSet aset) {
    super(context, aset);
    paint = new Paint(Paint.DITHER_FLAG);
    path = new Path();
    signature = new Signature2();
    paint.setAntiAlias(true);
    paint.setDither(true);
    // Opaque white by default; setPaintColor replaces it, and onDraw draws only this path with
    // this paint.
    paint.setColor(0xFFFFFFFF);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(3);
  }

  public void setPaintColor(int c) {
    paint.setColor(c);
  }

  public interface SignatureListener {
    void onStart();

    void onStroke();

    void onClear();
  }

  public void setListener(SignatureListener l) {
    listener = l;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawPath(path, paint);
  }

  private void touch_start(float x, float y) {
    path.moveTo(x, y);
    // Points are stored as rounded pixels, e.g. 10.6 becomes 11.
    signature.startStroke(Math.round(x), Math.round(y));

    if (listener != null) {
      listener.onStart();
    }

    mX = x;
    mY = y;
  }

  private void touch_move(float x, float y) {
    // A move that arrives while the signature is empty, for example after an empty one was set,
    // starts a stroke instead.
    if (signature.isEmpty()) {
      touch_start(x, y);
    } else {
      float dx = Math.abs(x - mX);
      float dy = Math.abs(y - mY);
      // Moves under 2 pixels on both axes add nothing, and mX/mY stay, so slow moves add up.
      if (dx >= 2 || dy >= 2) {
        // The curve ends halfway: from last (10,10) to new (20,14), the control is (10,10) and the
        // end is (15,12).
        path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
        signature.addToStroke(Math.round(x), Math.round(y));
        mX = x;
        mY = y;
      }
    }
  }

  private void touch_up() {
    // Finishes the line to the last accepted point, which the midpoint curves stopped short of; no
    // point is added to the signature.
    path.lineTo(mX, mY);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = false;

    if (!isEnabled()) {
      // A disabled view consumes the event only if it is clickable or long-clickable.
      result = isClickable() || isLongClickable();
    } else {
      float x = event.getX();
      float y = event.getY();

      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          touch_start(x, y);
          invalidate();
          break;
        case MotionEvent.ACTION_MOVE:
          touch_move(x, y);
          invalidate();
          break;
        case MotionEvent.ACTION_UP:
          Signature2.Stroke stroke = signature.getLastStroke();
          // A tap records a single point, so onStroke fires only for strokes of two or more
          // points.
          if (stroke != null && stroke.size() > 1 && listener != null) {
            listener.onStroke();
          }

          touch_up();
          invalidate();
          break;
      }

      result = true;
    }

    return result;
  }

  public void setSignature(Signature2 s) {
    signature = s;

    // Before layout the size is 0, so the resize is skipped until onSizeChanged provides real
    // dimensions.
    resizeSignature(getWidth(), getHeight());

    postInvalidate();
  }

  protected void resizeSignature(int w, int h) {
    if (w > 0 && h > 0) {
      // The Path rebuilt from the stored points replaces the one drawn from live touches.
      signature.transform(w, h, expand);
      if (leftAligned) {
        signature.leftAlign();
      }
      drawStrokes();
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    resizeSignature(w, h);
  }

  protected void drawStrokes() {
    path.reset();
    for (Signature2.Stroke stroke : signature.strokes) {
      // Rebuilds the curves the same way touch_move drew them: moves to the first point, curves to
      // the midpoints of the inner points, then draws a line to the last point.
      int x = stroke.points.get(0).x, y = stroke.points.get(0).y;
      path.moveTo(x, y);
      int px = x, py = y;
      for (int i = 1; i < stroke.points.size() - 1; i++) {
        x = stroke.points.get(i).x;
        y = stroke.points.get(i).y;
        path.quadTo(px, py, (x + px) / 2, (y + py) / 2);
        px = x;
        py = y;
      }
      // The end point is clamped to non-negative, e.g. (-3, 40) becomes (0, 40).
      x = Math.max(0, stroke.points.get(stroke.points.size() - 1).x);
      y = Math.max(0, stroke.points.get(stroke.points.size() - 1).y);
      path.lineTo(x, y);
    }
  }

  public Signature2 getSignature() {
    return signature;
  }

  /**
   * This flag and expand take effect at the next resize, not immediately.
   */
  public void setLeftAligned(boolean value) {
    this.leftAligned = value;
  }

  public void setExpand(boolean value) {
    this.expand = value;
  }

}
