package com.calvotro.common2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parcelables kept as files (their marshalled bytes) in a directory of the app's cache, one file per
 * key; plus the helpers for turning a Parcelable into bytes and back.
 */
public class ParcelableCache<T extends Parcelable> {

  private final File dir;
  private final Parcelable.Creator<T> creator;

  public ParcelableCache(Context context, String name, Parcelable.Creator<T> creator) {
    this.dir = new File(context.getCacheDir(), name);
    this.creator = creator;
  }

  public synchronized void put(String key, T value) {
    if (!dir.isDirectory() && !dir.mkdirs()) {
      return;
    }
    try (FileOutputStream out = new FileOutputStream(new File(dir, key))) {
      out.write(marshall(value));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /** Null when nothing is stored under key or it cannot be read. */
  public synchronized T get(String key) {
    File file = new File(dir, key);
    if (!file.isFile()) {
      return null;
    }
    try (FileInputStream in = new FileInputStream(file)) {
      return unmarshall(readBytes(in), creator);
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      return null;
    }
  }

  public synchronized void remove(String key) {
    new File(dir, key).delete();
  }

  public static byte[] marshall(Parcelable parcelable) {
    Parcel parcel = Parcel.obtain();
    try {
      parcelable.writeToParcel(parcel, 0);
      return parcel.marshall();
    } finally {
      parcel.recycle();
    }
  }

  public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
    Parcel parcel = Parcel.obtain();
    try {
      parcel.unmarshall(bytes, 0, bytes.length);
      parcel.setDataPosition(0);
      return creator.createFromParcel(parcel);
    } finally {
      parcel.recycle();
    }
  }

  /** Reads the stream to its end. */
  public static byte[] readBytes(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
