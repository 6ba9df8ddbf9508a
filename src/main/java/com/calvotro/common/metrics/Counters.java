package com.calvotro.common.metrics;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.calvotro.common.ThreadValues;
import com.calvotro.common.analytics.ALog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Increment counters in the background and asynchronously flush them to the metrics
 * content provider.
 *
 */
public final class Counters extends DelayedMetrics {
  private final Object mLock = new Object();
  private final HashMap<String, Integer> mInsertCache = new HashMap<String, Integer>();
  private final HashMap<String, Integer> mUpdateCache = new HashMap<String, Integer>();
  private final ThreadValues mValues = new ThreadValues();

  /**
   * Replaced only inside init, under the class lock.
   */
  private static WeakReference<Counters> REFERENCE = new WeakReference<Counters>(null);

  /**
   * Return a weakly-held singleton instance of the Counters class.
   *
   * Multiple activities can run at the same time. We don't want them
   * constantly resetting the metrics flush queues, so we make sure to
   * use one instance to manage counters queueing.
   *
   * The instance is weakly held, so it can be garbage collected once
   * nothing else references it.
   */
  public static Counters instance(Context context) {
    // Unlocked fast path. On a miss, init checks again under the class lock, so racing callers get
    // the same instance.
    Counters instance = REFERENCE.get();
    if (instance == null) {
      instance = Counters.init(context);
    }
    return instance;
  }

  private Counters(Context context) {
    super(context);
  }

  /**
   * Adds 1 to the value of {@param name} in the background
   *
   * @param name
   *          the name of the counter that should be incremented
   */
  public void increment(String name) {
    increment(name, 1);
  }

  /**
   * Adds {@param value} to the value of {@param name} in the background
   *
   * @param name
   *          the name of the counter that should be incremented
   */
  public void increment(String name, int value) {
    // shouldQueue is read before the update, so only the first increment into an empty cache
    // schedules a flush. For example, increment("a") followed by increment("b", 3) within the
    // delay gives one flush with a=1 and b=3.
    boolean shouldQueue;
    synchronized(mLock) {
      shouldQueue = shouldFlushLocked(); // queue if the cache is empty
      updateLocked(name, value);
    }
    if (shouldQueue) {
      queueFlushDelayed();
    }
  }

  /**
   * Caller must hold mLock. The value is added to the pending delta, so repeated names sum, and
   * the int sum wraps on overflow.
   */
  private void updateLocked(String name, int value) {
    Integer existing = mUpdateCache.get(name);
    if (existing == null) {
      existing = 0;
    }
    mUpdateCache.put(name, existing+value);
  }

  private boolean shouldFlushLocked() {
    return mInsertCache.isEmpty() && mUpdateCache.isEmpty();
  }

  @Override
  protected void queueFlushNow() {
    final HashMap<String, Integer> inserts;
    final HashMap<String, Integer> updates;
    synchronized(mLock) {
      // Snapshot and clear under the lock. Increments that arrive while this batch is written see
      // an empty cache and schedule their own flush.
      inserts = (HashMap<String, Integer>)mInsertCache.clone();
      updates = (HashMap<String, Integer>)mUpdateCache.clone();

      // Clear the local copies so that other threads can run freely
      mInsertCache.clear();
      mUpdateCache.clear();
    }

    if (!inserts.isEmpty() || !updates.isEmpty()) {
      Runnable task = new Runnable() {
        @Override
        public void run() {
          // Absolute values from inserts are written before the deltas from updates are applied.
          for (String counter : inserts.keySet()) {
            setBlocking(counter, inserts.get(counter));
          }
          for (String counter : updates.keySet()) {
            incBlocking(counter, updates.get(counter));
          }
        }
      };

      // If the pool rejects the task, merge the data back into the caches
      // and re-queue a deferred flush.
      boolean executed = false;
      try {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        executed = true;
      } catch (RejectedExecutionException ignored) {
      }
      if (!executed) {
        // Entries cached after the snapshot overwrite the old insert values, so newer values win.
        // Old deltas are added back onto any new ones.
        synchronized (mLock) {
          inserts.putAll(mInsertCache);
          mInsertCache.putAll(inserts);
          for (String key : updates.keySet()) {
            updateLocked(key, updates.get(key));
          }
        }
        // The merged data is retried after the standard delay.
        queueFlushDelayed();
      }
    }
  }

  private static synchronized Counters init(Context context) {
    Counters instance = REFERENCE.get();
    if (instance == null) {
      instance = new Counters(context);
      REFERENCE = new WeakReference<Counters>(instance);
    }
    return instance;
  }


  public void setBlocking(String name, int value) {
    setBlocking(name, value, null);
  }

  /**
   * Sends an absolute value through an insert. When there is no account or metrics provider, it is
   * skipped with a debug log. Provider errors are logged, never thrown.
   */
  public void setBlocking(String name, int value, List<Tag> tags) {
    if (!shouldSendMetrics()) {
      ALog.d(this, "skipping set %s to %s", name, value);
      return;
    }

    ContentValues values = mValues.get();
    values.put("name", mAppPrefix + name);
    values.put("value", value);
    values.put("tags", getTagsJson(tags));

    try {
      mResolver.insert(MetricsContract.Counter.CONTENT_URI, values);
    } catch (Exception e) {
      ALog.d(this, e, "failed to set %s to %s", name, value);
    }
  }

  public void incBlocking(String name, int value) {
    incBlocking(name, value, null);
  }

  /**
   * Sends the value as a delta through an update on the counter URI. Same skip and error handling
   * as setBlocking.
   */
  public void incBlocking(String name, int value, List<Tag> tags) {
    if (!shouldSendMetrics()) {
      ALog.d(this, "skipping inc %s by %s", name, value);
      return;
    }

    ContentValues values = mValues.get();
    values.put("name", mAppPrefix + name);
    values.put("value", value);

    String tagsJson = getTagsJson(tags);
    if (tagsJson != null) {
      values.put("tags", tagsJson);
    }

    try {
      mResolver.update(MetricsContract.Counter.CONTENT_URI, values, null, null);
    } catch (Exception e) {
      ALog.d(this, e, "failed to inc %s by %s", name, value);
    }
  }
}
