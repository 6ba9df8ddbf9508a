// Stand-in for the analytics client library's CloverAnalytics (an analytics service client, not
// served): keeps the hits it is sent in memory and sends nothing anywhere.
package com.calvotro.ga.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CloverAnalytics {
  private static final List<Map<String, String>> sSent = new ArrayList<Map<String, String>>();

  public CloverAnalytics(Context context) {
  }

  public void send(Hit hit) {
    synchronized (sSent) {
      sSent.add(hit.getParams());
    }
  }

  /** Parameters of every hit sent in this process, oldest first. */
  public static List<Map<String, String>> getSentHits() {
    synchronized (sSent) {
      return Collections.unmodifiableList(new ArrayList<Map<String, String>>(sSent));
    }
  }
}
