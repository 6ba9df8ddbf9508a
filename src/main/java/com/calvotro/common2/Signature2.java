package com.calvotro.common2;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A signature as strokes of whole-pixel points, as drawn on SignatureView2. It can be scaled to
 * fit a view and moved to its left edge.
 */
public class Signature2 implements Parcelable {

  /** One pen-down to pen-up line. */
  public static class Stroke {
    public final List<Point> points = new ArrayList<Point>();

    public Stroke() {
    }

    public Stroke(int x, int y) {
      addPoint(x, y);
    }

    /** Negative coordinates are stored as 0. */
    public void addPoint(int x, int y) {
      points.add(new Point(Math.max(0, x), Math.max(0, y)));
    }

    public int size() {
      return points.size();
    }
  }

  public final List<Stroke> strokes = new ArrayList<Stroke>();

  public Signature2() {
  }

  protected Signature2(Parcel in) {
    int strokeCount = in.readInt();
    for (int i = 0; i < strokeCount; i++) {
      Stroke stroke = new Stroke();
      int pointCount = in.readInt();
      for (int j = 0; j < pointCount; j++) {
        stroke.addPoint(in.readInt(), in.readInt());
      }
      strokes.add(stroke);
    }
  }

  /** Begins a new stroke at the point. */
  public void startStroke(int x, int y) {
    strokes.add(new Stroke(x, y));
  }

  /** Extends the latest stroke, or starts one when there is none. */
  public void addToStroke(int x, int y) {
    Stroke last = getLastStroke();
    if (last == null) {
      startStroke(x, y);
    } else {
      last.addPoint(x, y);
    }
  }

  public Stroke getLastStroke() {
    return strokes.isEmpty() ? null : strokes.get(strokes.size() - 1);
  }

  public boolean isEmpty() {
    return strokes.isEmpty();
  }

  /**
   * Scales the signature to fit a w x h area, keeping its proportions, and centres it there. Unless
   * expand is set, a signature that already fits is only centred, never enlarged.
   */
  public void transform(int w, int h, boolean expand) {
    int[] b = bounds();
    if (b == null) {
      return;
    }
    int bw = Math.max(1, b[2] - b[0]);
    int bh = Math.max(1, b[3] - b[1]);
    float scale = Math.min((float) (w - 1) / bw, (float) (h - 1) / bh);
    if (!expand && scale > 1f) {
      scale = 1f;
    }
    float dx = (w - bw * scale) / 2f;
    float dy = (h - bh * scale) / 2f;
    for (Stroke stroke : strokes) {
      for (Point p : stroke.points) {
        p.set(Math.max(0, Math.round((p.x - b[0]) * scale + dx)), Math.max(0, Math.round((p.y - b[1]) * scale + dy)));
      }
    }
  }

  /** Moves the signature so its leftmost point is at x = 0. */
  public void leftAlign() {
    int[] b = bounds();
    if (b == null) {
      return;
    }
    for (Stroke stroke : strokes) {
      for (Point p : stroke.points) {
        p.x -= b[0];
      }
    }
  }

  /** {minX, minY, maxX, maxY}, or null without points. */
  private int[] bounds() {
    int[] b = null;
    for (Stroke stroke : strokes) {
      for (Point p : stroke.points) {
        if (b == null) {
          b = new int[] {p.x, p.y, p.x, p.y};
        } else {
          b[0] = Math.min(b[0], p.x);
          b[1] = Math.min(b[1], p.y);
          b[2] = Math.max(b[2], p.x);
          b[3] = Math.max(b[3], p.y);
        }
      }
    }
    return b;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(strokes.size());
    for (Stroke stroke : strokes) {
      dest.writeInt(stroke.points.size());
      for (Point p : stroke.points) {
        dest.writeInt(p.x);
        dest.writeInt(p.y);
      }
    }
  }

  public static final Parcelable.Creator<Signature2> CREATOR = new Parcelable.Creator<Signature2>() {
    @Override
    public Signature2 createFromParcel(Parcel in) {
      return new Signature2(in);
    }

    @Override
    public Signature2[] newArray(int size) {
      return new Signature2[size];
    }
  };
}
