package com.calvotro.common.util;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.Pair;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Loads a batch of cursors, one per query plan, and delivers them as a list to
 * {@link android.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.content.Loader, Object)}
 */
public class CursorBatchLoader extends AsyncTaskLoader<List<Cursor>> {
  /**
   * There is one entry per callback, in constructor order. Entry i always pairs with cursor i of
   * each delivered list.
   */
  final List<Pair<QueryPlan, QueryCallbacks>> mQueryPlansAndCallbacks;
  final ForceLoadContentObserver mObserver;

  List<Cursor> mCursors;
  CancellationSignal mCancellationSignal;
  Uri[] mAdditionalUris;
  ContentObserver mAdditionalObserver;

  public CursorBatchLoader(Context context, QueryCallbacks... queryCallbacks) {
    super(context);
    // At least one callback is required. A null or empty argument throws.
    if (queryCallbacks == null || queryCallbacks.length == 0) {
      throw new IllegalArgumentException();
    }
    mObserver = new Loader.ForceLoadContentObserver();
    mQueryPlansAndCallbacks = new ArrayList<Pair<QueryPlan, QueryCallbacks>>();
    for (QueryCallbacks queryCallback : queryCallbacks) {
      // Each plan is created once, on the constructing thread, and every reload reuses it.
      mQueryPlansAndCallbacks.add(new Pair<QueryPlan, QueryCallbacks>(queryCallback.onCreateQueryPlan(), queryCallback));
    }
  }

  @Override
  public List<Cursor> loadInBackground() {
    // The cancel check and the signal creation share a lock with cancelLoadInBackground. A cancel
    // therefore either reaches this signal or stops the load before any query runs.
    synchronized (this) {
      if (isLoadInBackgroundCanceled()) {
        throw new OperationCanceledException();
      }
      mCancellationSignal = new CancellationSignal();
    }

    final List<Cursor> cursors = new ArrayList<Cursor>();
    try {
      for (Pair<QueryPlan, QueryCallbacks> pair : mQueryPlansAndCallbacks) {
        final QueryPlan queryPlan = pair.first;
        final QueryCallbacks queryCallbacks = pair.second;

        Cursor cursor = getContext().getContentResolver().query(queryPlan.mUri, queryPlan.mProjection, queryPlan.mSelection, queryPlan.mSelectionArgs, queryPlan.mSortOrder, mCancellationSignal);
        // A null cursor is kept as a null entry, so positions still line up with the callbacks.
        if (cursor != null) {
          try {
            // backgroundProcessCursor must not return null. Its result replaces the queried cursor.
            cursor = queryCallbacks.backgroundProcessCursor(cursor);
            // getCount() fills the cursor window here, on the worker thread.
            cursor.getCount();
            registerContentObserver(cursor, mObserver);
          } catch (RuntimeException e) {
            if (cursor != null && !cursor.isClosed()) {
              cursor.close();
            }
            throw e;
          }
        }
        cursors.add(cursor);
      }

      return Collections.unmodifiableList(cursors);
    } catch (RuntimeException e) {
      // Rethrow the exception after closing all cursors
      closeCursors(cursors);
      throw e;
    }
    finally {
      synchronized (this) {
        // The signal is cleared on every exit path, so a later cancel does not touch a finished
        // load.
        mCancellationSignal = null;
      }
    }
  }

  @Override
  public void cancelLoadInBackground() {
    super.cancelLoadInBackground();

    synchronized (this) {
      if (mCancellationSignal != null) {
        mCancellationSignal.cancel();
      }
    }
  }

  /* Runs on a worker thread */
  void registerContentObserver(Cursor cursor, ContentObserver observer) {
    cursor.registerContentObserver(observer);
  }

  /**
   * The URIs must be non-empty and can be set only once per loader. Their observer is registered
   * on the first start.
   */
  public void registerAdditionalUris(Uri... uris) {
    if (uris == null || uris.length == 0) {
      throw new IllegalArgumentException();
    }
    if (mAdditionalObserver != null) {
      throw new UnsupportedOperationException("Cannot register additional uris more than once");
    }
    mAdditionalObserver = new Loader.ForceLoadContentObserver();
    mAdditionalUris = uris;
  }

  /**
   * Called when there is new data to deliver to the client.  The
   * super class will take care of delivering it; the implementation
   * here just adds a little more logic.
   */
  @Override
  public void deliverResult(List<Cursor> cursors) {
    if (isReset()) {
      // An async query came in while the loader is stopped.  We
      // don't need the result.
      closeCursors(cursors);
      return;
    }
    // The old list is closed only after the new one is handed out. It is never closed when the
    // same list is delivered again, as onStartLoading does.
    List<Cursor> oldCursor = mCursors;
    mCursors = cursors;

    if (isStarted()) {
      final int count = mCursors.size();
      for (int i = 0; i < count; i++) {
        final Cursor cursor = mCursors.get(i);
        // onLoaded runs for each cursor by position, before the superclass delivers the whole
        // list.
        mQueryPlansAndCallbacks.get(i).second.onLoaded(this, cursor);
      }
      super.deliverResult(cursors);
    }

    if (oldCursor != null && oldCursor != cursors) {
      closeCursors(oldCursor);
    }
  }

  /**
   * Starts an asynchronous load of the cursors. When the result is ready the callbacks
   * will be called on the UI thread. If a previous load has been completed and is still valid
   * the result may be passed to the callbacks immediately.
   * <p/>
   * Must be called from the UI thread
   */
  @Override
  protected void onStartLoading() {
    if (mCursors != null) {
      // A cached result is delivered again at once. A reload follows only when content changed or
      // nothing is cached.
      deliverResult(mCursors);
    }
    if (takeContentChanged() || mCursors == null) {
      // Extra URI observers are registered only while no result is held. onReset unregisters them
      // and clears mCursors, so a later start registers them again.
      if (mAdditionalUris != null && mCursors == null) {
        for (Uri uri : mAdditionalUris) {
          getContext().getContentResolver().registerContentObserver(uri, true, mAdditionalObserver);
        }
      }
      forceLoad();
    }
  }

  /**
   * Must be called from the UI thread
   */
  @Override
  protected void onStopLoading() {
    // Attempt to cancel the current load task if possible.
    cancelLoad();
  }

  @Override
  public void onCanceled(List<Cursor> cursors) {
    // A result that arrives after cancellation is closed, not delivered.
    closeCursors(cursors);
  }

  /**
   * Null lists and null entries are accepted, and closed cursors are skipped.
   */
  private static void closeCursors(List<Cursor> cursors) {
    if (cursors != null) {
      for (Cursor cursor : cursors) {
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
      }
    }
  }

  @Override
  protected void onReset() {
    super.onReset();

    // Notify the callbacks of the reset
    if (mCursors != null) {
      // Callbacks hear of the reset only if a result was held, and before their cursors are
      // closed.
      final int count = mCursors.size();
      for (int i = 0; i < count; i++) {
        mQueryPlansAndCallbacks.get(i).second.onReset(this);
      }
    }

    onStopLoading();

    if (mAdditionalObserver != null) {
      getContext().getContentResolver().unregisterContentObserver(mAdditionalObserver);
    }

    closeCursors(mCursors);
    mCursors = null;
  }

  @Override
  public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    super.dump(prefix, fd, writer, args);
    int i = 0;
    for (Pair<QueryPlan, QueryCallbacks> pair : mQueryPlansAndCallbacks) {
      final QueryPlan queryPlan = pair.first;
      writer.print(prefix);
      writer.print("mUri=");
      writer.println(queryPlan.mUri);
      writer.print(prefix);
      writer.print("mProjection=");
      writer.println(Arrays.toString(queryPlan.mProjection));
      writer.print(prefix);
      writer.print("mSelection=");
      writer.println(queryPlan.mSelection);
      writer.print(prefix);
      writer.print("mSelectionArgs=");
      writer.println(Arrays.toString(queryPlan.mSelectionArgs));
      writer.print(prefix);
      writer.print("mSortOrder=");
      writer.println(queryPlan.mSortOrder);
      writer.print(prefix);
      writer.print("mCursor=");
      // The plan and cursor indices advance together.
      writer.println(mCursors != null ? mCursors.get(i++) : null);
      writer.print(prefix);
    }
  }

  public static interface QueryCallbacks {
    public QueryPlan onCreateQueryPlan();

    public Cursor backgroundProcessCursor(Cursor cursor);

    public void onLoaded(CursorBatchLoader loader, Cursor cursor);

    public void onReset(CursorBatchLoader loader);
  }

  /**
   * Holds the arguments for ContentResolver.query. The arrays are stored as given, not copied.
   */
  public static final class QueryPlan {
    final Uri mUri;
    final String[] mProjection;
    final String mSelection;
    final String[] mSelectionArgs;
    final String mSortOrder;

    public QueryPlan(Uri uri, String[] projection,
        String selection, String[] selectionArgs, String sortOrder) {
      this.mUri = uri;
      this.mProjection = projection;
      this.mSelection = selection;
      this.mSelectionArgs = selectionArgs;
      this.mSortOrder = sortOrder;
    }
  }
}
