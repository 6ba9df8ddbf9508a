// Stand-in for Google Analytics v3's EasyTracker (analytics service library, not served): one
// tracker per process that keeps the hits it is sent in memory and sends nothing anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EasyTracker {
  private static EasyTracker sInstance;

  private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

  private EasyTracker() { }

  public static synchronized EasyTracker getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new EasyTracker();
    }
    return sInstance;
  }

  /** Records an app view for the activity. */
  public void activityStart(Activity activity) {
    send(new MapBuilder().set("&t", "appview").set("&cd", activity.getClass().getName()).build());
  }

  public void activityStop(Activity activity) {
  }

  public synchronized void send(Map<String, String> params) {
    hits.add(params);
  }

  /** The hits sent so far, oldest first. */
  public synchronized List<Map<String, String>> getHits() {
    return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
  }
}
