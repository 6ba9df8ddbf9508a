package com.calvotro.common.metrics;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The metrics provider (authority com.calvotro.metrics). Counters are set by insert and raised by
 * update (the value is the delta); timers are inserted as metric rows. Each row has a name, a
 * value and its tags as a JSON array of {key, value} objects.
 */
public final class MetricsContract {
  public static final String AUTHORITY = "com.calvotro.metrics";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  public interface MetricColumns {
    String NAME = "name";
    String VALUE = "value";
    String TAGS = "tags";
  }

  public static final class Counter implements BaseColumns, MetricColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "counter");
  }

  public static final class Metric implements BaseColumns, MetricColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "metric");
  }
}
