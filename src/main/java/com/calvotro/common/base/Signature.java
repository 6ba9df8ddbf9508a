/*
 * Records a hand-drawn signature as a list of strokes, and each stroke as a list of two-element
 * [x, y] integer lists. startStroke opens a new stroke and addToStroke appends to the most recent
 * one, so a stroke must be started before points are added. Both classes are Android Parcelables:
 * Signature writes its strokes as a typed list, and each Stroke writes its points as a plain list.
 */
package com.calvotro.common.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.Utils;

import java.util.List;
import java.util.Vector;

public class Signature implements Parcelable {
    public static class Stroke implements Parcelable {

        /**
         * Each point is a two-element list, x then y; toString relies on exactly that shape.
         */
        public List<List<Integer>> points = new Vector<List<Integer>>();

        public Stroke() {}

        public Stroke(Parcel in) {
            // Reads points in the order writeToParcel wrote them; the null class loader is passed
            // on to Parcel.readList as is.
            in.readList(points, null);
        }

        public Stroke(int x, int y) {
            // Negative coordinates are clamped to 0, so a point at (-3, 7) is stored as [0, 7].
            if(x < 0) x = 0;
            if(y < 0) y = 0;
            points.add(Utils.asList(x,y));
        }

        public void addPoint(int x, int y) {
            if(x < 0) x = 0;
            if(y < 0) y = 0;
            points.add(Utils.asList(x,y));
        }

        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("stroke{");
            for(List<Integer> p : points) {
                // Each point prints as "[x,y]," with a trailing comma, so two points print as
                // stroke{[1,2],[3,4],}.
                b.append(String.format("[%d,%d],", p.get(0), p.get(1)));
            }
            b.append("}");
            return b.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeList(points);
        }

        public static final Creator<Stroke> CREATOR = new Creator<Stroke>() {
            public Stroke createFromParcel(Parcel in) { return new Stroke(in); }

            public Stroke[] newArray(int size) { return new Stroke[size]; }
        };
    }

    public List<Stroke> strokes = new Vector<Stroke>();

    public Signature() {}

    public Signature(Parcel in) {
        // Must mirror writeTypedList in writeToParcel: each stroke is rebuilt through
        // Stroke.CREATOR.
        in.readTypedList(strokes, Stroke.CREATOR);
    }

    public void startStroke(int x, int y) {
        strokes.add(new Stroke(x,y));
    }

    public void addToStroke(int x, int y) {
        try {
            // Adds to the last stroke only. With no strokes, Vector.get(-1) throws
            // ArrayIndexOutOfBoundsException, which is logged below and the point is dropped.
            strokes.get(strokes.size() - 1).addPoint(x, y);
        }catch(ArrayIndexOutOfBoundsException e){
            ALog.e(this, "array index in addToStroke");
        }
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Signature{");
        for(Stroke s : strokes) {
            b.append(s.toString());
        }
        b.append("}");
        return b.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Stroke order is preserved, so the parcel round trip keeps strokes in drawing order.
        dest.writeTypedList(strokes);
    }

    public static final Creator<Signature> CREATOR = new Creator<Signature>() {
        public Signature createFromParcel(Parcel in) { return new Signature(in); }

        public Signature[] newArray(int size) { return new Signature[size]; }
    };
}
