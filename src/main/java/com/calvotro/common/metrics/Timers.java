package com.calvotro.common.metrics;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.calvotro.common.ThreadValues;
import com.calvotro.common.analytics.ALog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Record timers in the background and asynchronously flush them to the metrics
 * content provider.
 *
 */
public final class Timers extends DelayedMetrics {
  /**
   * Unlike Counters, each recorded value is kept as its own item in arrival order. Nothing is
   * merged.
   */
  private final Object mLock = new Object();
  private final ArrayList<CacheItem> mInsertCache = new ArrayList<CacheItem>();
  private final ThreadValues mValues = new ThreadValues();

  private static WeakReference<Timers> REFERENCE = new WeakReference<Timers>(null);

  /**
   * Returns the weakly-held singleton Timers instance.<br><br>
   * If there is no instance yet or the previously referenced one has been collected, this will return a new
   * instance, otherwise this will return the current instance. Call Timers.instance(context) anywhere you need this object.
   *
   * @return an instance of the Timers object
   */
  public static Timers instance(Context context) {
    // Unlocked fast path. On a miss, init checks again under the class lock, so racing callers
    // share one instance.
    Timers instance = REFERENCE.get();
    if (instance == null) {
      instance = Timers.init(context);
    }
    return instance;
  }

  /**
   * Private constructor. To instantiate this class use Timers.instance(context)
   */
  private Timers(Context context) {
    super(context);
  }

  /**
   * Record a timer value in the background.
   *
   * @param name
   *          the name of the timer that should be recorded
   * @param value
   *          the value of the timer (ie. elapsed time)
   */
  public void record(String name, long value) {
    record(name, value, null);
  }

  /**
   * Record a timer value in the background.
   *
   * @param name
   *          the name of the timer that should be recorded
   * @param value
   *          the value of the timer (ie. elapsed time)
   */
  public void record(String name, long value, List<Tag> tags) {
    // For example, three records within the delay produce one flush task that inserts three rows.
    boolean shouldQueue;
    synchronized (mLock) {
      // Determine whether or not we should queue the flush. When
      // the cache is currently empty, we know we'll need to queue
      // the flush to process items in the cache.

      shouldQueue = shouldFlushLocked();
      // The tags list is kept by reference until the flush, so callers should not change it
      // afterwards.
      mInsertCache.add(new CacheItem(name, value, tags));
    }

    if (shouldQueue) {
      queueFlushDelayed();
    }
  }

  private boolean shouldFlushLocked() {
    return mInsertCache.isEmpty();
  }

  @Override
  protected void queueFlushNow() {
    final ArrayList<CacheItem> inserts;

    // Records arriving after this point see an empty cache and schedule their own flush.
    synchronized (mLock) {
      // Copy the current cache state.
      inserts = (ArrayList<CacheItem>)mInsertCache.clone();

      // Clear the local copies so that other threads can run freely
      mInsertCache.clear();
    }

    if (!inserts.isEmpty()) {
      Runnable task = new Runnable() {
        @Override
        public void run() {
          // Rows are inserted in the order they were recorded.
          for (CacheItem item : inserts) {
            insertBlocking(item.name, item.value, item.tags);
          }
        }
      };

      // If the pool rejects the task, put the items back into the cache
      // and re-queue a deferred flush.
      boolean executed = false;
      try {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        executed = true;
      } catch (RejectedExecutionException ignored) {
      }
      if (!executed) {
        synchronized (mLock) {
          // Returned items go after any recorded in the meantime, so the order can change on
          // retry.
          mInsertCache.addAll(inserts);
        }
        queueFlushDelayed();
      }
    }
  }

  private static synchronized Timers init(Context context) {
    Timers instance = REFERENCE.get();
    if (instance == null) {
      instance = new Timers(context);
      REFERENCE = new WeakReference<Timers>(instance);
    }
    return instance;
  }

  /**
   * Inserts one row into the Metric table per call. It is skipped with a debug log when there is
   * no account or provider, and provider errors are logged, not thrown.
   */
  public void insertBlocking(String name, long value, List<Tag> tags) {
    if (!shouldSendMetrics()) {
      ALog.d(this, "skipping timing %s of %s", name, value);
      return;
    }

    ContentValues values = mValues.get();
    values.put("name", mAppPrefix + name);
    values.put("value", value);
    values.put("tags", getTagsJson(tags));

    try {
      mResolver.insert(MetricsContract.Metric.CONTENT_URI, values);
    } catch (Exception e) {
      ALog.d(this, e, "failed to timing %s of %s", name, value);
    }
  }

  public interface Stopwatch {
    public void stop();
  }

  private static class CacheItem {
    final String name;
    final long value;
    final List<Tag> tags;

    /**
     * Stores the arguments as given; tags may be null.
     */
    public CacheItem(String name, long value, List<Tag> tags) {
      this.name = name;
      this.value = value;
      this.tags = tags;
    }
  }
}
