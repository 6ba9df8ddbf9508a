/*
 * Keeps a local SQLite store in step with a remote API reached through a SyncApi. Pending local
 * mutations are uploaded, then server updates and deletions are downloaded for each sync table. A
 * caller constructs a SyncTask and must call init before any sync method, because every sync
 * method reads the fields it sets; the limit setters may be called in between. syncUpload purges
 * old mutation rows, sends pending non-fault mutations in batches, resolves faults by re-reading
 * remote content, then purges again. syncDownload walks tables forward for updates and backward
 * for deletes, passing each range's upper bound along and storing it as the table's token, and
 * repeats while the server reports newer data.
 */
package com.calvotro.content.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.calvotro.content.Schema;
import com.calvotro.content.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SyncTask {
  public static final String TAG = SyncTask.class.getSimpleName();

  /**
   * Batch size for each pending-mutation query; flushMutations also keeps looping while a batch
   * comes back exactly this full.
   */
  public static final int DEFAULT_PENDING_LIMIT = 100;
  /**
   * purgeMutations keeps at most this many non-pending mutation rows, deleting the surplus.
   */
  public static final int DEFAULT_APPLIED_LIMIT = 1000;
  /**
   * Non-pending mutation rows older than this age, seven days, are deleted by purgeMutations.
   */
  public static final long DEFAULT_APPLIED_AGE_LIMIT_MS = TimeUnit.DAYS.toMillis(7);

  // query parameters
  public static final String QPARAM_SINCE = "modifiedSince";
  /**
   * Used both as the outgoing exclusive upper bound and as a metadata key the server may return to
   * reset that bound.
   */
  public static final String QPARAM_BEFORE = "modifiedBefore";
  /**
   * Metadata key read by syncDownload: a non-empty value that differs from the bound just used
   * makes the whole download pass run again.
   */
  public static final String QPARAM_LATEST = "mostRecent";
  public static final String QPARAM_SYNC_ID = "syncId";
  public static final String QPARAM_DELETED = "deleted";

  /**
   * Added as remote=true to every change-notification URI this class sends, so observers can tell
   * sync-driven changes apart.
   */
  public static final String QPARAM_REMOTE = "remote";

  /**
   * Sent as the syncId query parameter, but only when non-empty.
   */
  private final String mSyncId;

  private Context mContext;
  private SQLiteDatabase mDatabase;
  private Schema mSchema;
  private SyncApi mSync;
  private SyncResult mSyncResult;
  private int mPendingLimit;
  private int mAppliedLimit;
  private long mAppliedAgeLimitMs;

  /**
   * The default id is the current epoch milliseconds as a decimal string.
   */
  public SyncTask() {
    this(Long.toString(System.currentTimeMillis()));
  }

  public SyncTask(String syncId) {
    mSyncId = syncId;
    mPendingLimit = DEFAULT_PENDING_LIMIT;
    mAppliedLimit = DEFAULT_APPLIED_LIMIT;
    mAppliedAgeLimitMs = DEFAULT_APPLIED_AGE_LIMIT_MS;
  }

  /**
   * Must run before sync work, since every sync method dereferences these fields; it returns this
   * so calls can be chained.
   */
  public SyncTask init(
      Context context,
      Schema schema,
      SQLiteDatabase db,
      SyncApi api,
      SyncResult syncResult) {
    mContext = context;
    mSchema = schema;
    mDatabase = db;
    mSync = api;
    mSyncResult = syncResult;
    return this;
  }

  public final Context getContext() {
    return mContext;
  }

  public final Schema getSchema() {
    return mSchema;
  }

  public final SQLiteDatabase getDatabase() {
    return mDatabase;
  }

  public final SyncApi getSyncApi() {
    return mSync;
  }

  public String getSyncToken(SyncTable table) {
    return getSyncToken(table, System.currentTimeMillis());
  }

  /**
   * For tables with a cache column, the token is raised to no earlier than currentMs minus the
   * cache window. Example: currentMs 10000, cacheMillis 3000 and stored "5000" give "7000", and a
   * null stored token also gives "7000". The stored token must then parse as a long. Tables
   * without a cache column return the stored value as is, which may be null.
   */
  public String getSyncToken(SyncTable table, long currentMs) {
    String stored = SyncProvider.getSyncToken(mDatabase, table.getViewName());
    if (table.getCacheColumn() != null) {
      long cached = currentMs - table.getCacheMillis();
      long storedMs = stored != null ? Long.valueOf(stored) : 0L;
      if (storedMs < cached) {
        stored = Long.toString(cached);
      }
    }
    return stored;
  }

  public void setSyncToken(SyncTable table, String syncToken) {
    SyncProvider.setSyncToken(mDatabase, table.getViewName(), syncToken);
  }

  public void setPendingLimit(int limit) {
    mPendingLimit = limit;
  }

  public void setAppliedLimit(int limit) {
    mAppliedLimit = limit;
  }

  public void setAppliedAgeLimitMs(long ageLimitMs) {
    mAppliedAgeLimitMs = ageLimitMs;
  }

  /**
   * Upload runs before download; an IOException from either stage stops everything after it.
   */
  public void sync() throws IOException {
    syncUpload();
    syncDownload();
  }

  public void syncUpload() throws IOException {
    // Purging on both sides of the flush keeps the mutation table trimmed before the batch queries
    // and again after the new APPLIED or ABORTED rows.
    purgeMutations(System.currentTimeMillis());
    flushMutations();
    resolveFaults();
    purgeMutations(System.currentTimeMillis());
  }

  public void syncDownload() throws IOException {
    List<SyncTable> tables = new ArrayList<>();
    for (View view : mSchema.getViews()) {
      if (view instanceof SyncTable) {
        tables.add((SyncTable) view);
      }
    }
    // Deletes visit the tables in reverse schema order, while updates use forward order.
    List<SyncTable> tablesReverse = new ArrayList<>(tables);
    Collections.reverse(tablesReverse);

    boolean mostRecent;
    do {
      mostRecent = false;
      // Null means an open upper bound for the first table. Each table's returned bound then caps
      // the next, so every table in a pass syncs up to the same point.
      String syncMax = null;
      for (SyncTable table : tables) {
        String syncMin = getSyncToken(table);
        Map<String, String> meta = syncUpdates(table, syncMin, syncMax);
        syncMax = meta.get(QPARAM_BEFORE);
        String serverSyncMax = meta.get(QPARAM_LATEST);
        // NOTE: we treat the date returned by the server as opaque
        if (!TextUtils.isEmpty(serverSyncMax) && !serverSyncMax.equals(syncMax)) {
          mostRecent = true;
        }
      }
      for (SyncTable table : tablesReverse) {
        String syncMin = getSyncToken(table);
        Map<String, String> meta = syncDeletes(table, syncMin, syncMax);
        syncMax = meta.get(QPARAM_BEFORE);
        // The token advances only after the delete step, so an IOException earlier in the pass
        // leaves it unchanged and the range is fetched again next time.
        setSyncToken(table, syncMax);
        String serverSyncMax = meta.get(QPARAM_LATEST);
        if (!TextUtils.isEmpty(serverSyncMax) && !serverSyncMax.equals(syncMax)) {
          mostRecent = true;
        }
      }
    } while (mostRecent);
    // drop cache after sync
    long currentMillis = System.currentTimeMillis();
    // Every sync table gets one dropCache call with a single timestamp once no more passes are
    // needed.
    for (SyncTable table : tables) {
      table.dropCache(mDatabase, currentMillis);
    }
  }

  /**
   * Applied or aborted mutations stop being PENDING, so each query returns the next batch.
   * Example: limit 100 and 250 pending give batches of 100, 100 and 50, and the method returns
   * 250. An exact multiple ends with one empty query.
   */
  public int flushMutations() throws IOException {
    List<Mutation> mutations;
    int value = 0;
    do {
      // get a list of pending
      mutations = listPendingMutations(mPendingLimit, false);
      for (Mutation nextOp : mutations) {
        applyOrAbortMutation(nextOp);
      }
      value += mutations.size();
    } while (mutations.size() == mPendingLimit);
    return value;
  }

  /**
   * The fault count is taken once, and i stops the loop only between batches. Example: 150 faults
   * and limit 100 give a batch of 100, then one more batch that can reach 200 processed. An empty
   * batch ends the loop early.
   */
  public int resolveFaults() throws IOException {
    int count = countPendingMutations(true);
    int value = 0;
    for (int i = 0; i < count; ) {
      List<Mutation> pendingFaults = listPendingMutations(mPendingLimit, true);
      if (pendingFaults.isEmpty()) {
        break;
      }
      for (Mutation nextOp : pendingFaults) {
        applyOrAbortMutation(nextOp);
        i++; // bounded by the fault count taken up front
      }
      value += pendingFaults.size();
    }
    return value;
  }

  /**
   * A limit of zero or less becomes a null LIMIT, so every matching row is returned.
   */
  protected final Cursor queryMutations(int limit, String where, String... args) {
    String lim = (limit > 0 ? Integer.toString(limit) : null);
    return Mutation.VIEW.query(mDatabase, null, null, where, args, null, lim);
  }

  /**
   * One ContentValues is reused for all rows and cleared after each, so no keys from one row carry
   * into the next Mutation.
   */
  protected List<Mutation> listMutations(int limit, String where, String... args) {
    ContentValues values = new ContentValues();
    List<Mutation> result = new ArrayList<>();
    Cursor cursor = queryMutations(limit, where, args);
    try {
      while (cursor.moveToNext()) {
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        result.add(Mutation.fromValues(values));
        values.clear();
      }
    } finally {
      cursor.close();
    }
    return result;
  }

  // pending faults, or pending mutations that are not faults
  protected Cursor queryPendingMutations(int limit, boolean queryFaults) {
    // The two filters match the same PENDING state and split only on whether the type is FAULT.
    String lim = (limit > 0 ? Integer.toString(limit) : null);
    String where;
    String[] args;
    if (queryFaults) {
      where = Schema.escapeId("state") + " = ? AND " + Schema.escapeId("type") + " = ?";
      args = new String[]{Mutation.State.PENDING.name(), Mutation.Type.FAULT.name()};
    } else {
      where = Schema.escapeId("state") + " = ? AND " + Schema.escapeId("type") + " != ?";
      args = new String[]{Mutation.State.PENDING.name(), Mutation.Type.FAULT.name()};
    }
    return Mutation.VIEW.query(mDatabase, null, null, where, args, null, lim);
  }

  protected List<Mutation> listPendingMutations(int limit, boolean queryFaults) {
    ContentValues values = new ContentValues();
    List<Mutation> result = new ArrayList<>();
    Cursor cursor = queryPendingMutations(limit, queryFaults);
    try {
      while (cursor.moveToNext()) {
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        result.add(Mutation.fromValues(values));
        values.clear();
      }
    } finally {
      cursor.close();
    }
    return result;
  }

  protected final int countPendingMutations(boolean queryFaults) {
    // A limit of 0 means no LIMIT clause, so getCount covers every matching row.
    Cursor c = queryPendingMutations(0, queryFaults);
    try {
      return c.getCount();
    } finally {
      c.close();
    }
  }

  /**
   * Only an IllegalStateException from the API marks the mutation ABORTED. An IOException
   * propagates before any marking, leaving the row PENDING for a later run.
   */
  protected void applyOrAbortMutation(Mutation nextOp) throws IOException {
    String view = nextOp.getViewName();
    String uuid = nextOp.getItemUuid();
    String content = nextOp.getNewContent();
    Mutation.State state;
    try {
      switch (nextOp.getType()) {
        case INSERT:
          mSync.create(view, uuid, content);
          break;
        case UPDATE:
          mSync.update(view, uuid, content);
          break;
        case DELETE:
          mSync.delete(view, uuid, nextOp.getOldContent());
          break;
        case FAULT:
          // do nothing
          break;
      }
      state = Mutation.State.APPLIED;
    } catch (IllegalStateException e) {
      state = Mutation.State.ABORTED;
    }

    String remoteContent = null;
    // Aborted and fault mutations read the server's current copy, so onMutationComplete can
    // reconcile the local row with it.
    if (state == Mutation.State.ABORTED || nextOp.getType() == Mutation.Type.FAULT) {
      remoteContent = mSync.read(view, uuid);
    }

    // getView may return null, and every later use of table checks for that.
    SyncTable table = (SyncTable) mSchema.getView(view);
    // Marking the mutation and the table callback commit together or not at all.
    mDatabase.beginTransaction();
    try {
      SyncTable.markMutation(mDatabase, nextOp, state);

      if (table != null) {
        table.onMutationComplete(mDatabase, nextOp, state, remoteContent);
      }
      mDatabase.setTransactionSuccessful();
    } finally {
      mDatabase.endTransaction();
    }

    // NOTE: we notify content provider for faults and aborted mutations only
    if ((state == Mutation.State.ABORTED || nextOp.getType() == Mutation.Type.FAULT) && table != null) {
      Uri uuidUri = table.getContentUri().buildUpon()
          .appendPath("u")
          .appendPath(nextOp.getItemUuid())
          .appendQueryParameter(QPARAM_REMOTE, Boolean.toString(true))
          .build();
      mContext.getContentResolver().notifyChange(uuidUri, null);
    }
  }

  // removes non-pending mutations older than the age limit, then trims non-pending rows beyond the applied limit
  public void purgeMutations(long timeMillis) {
    // Example: timeMillis 1000000000 with the seven-day default, 604800000 ms, gives a cutoff at
    // 395200000 ms, formatted through Mutation.formatDateTime.
    String dateTime = Mutation.formatDateTime(new Date(timeMillis - mAppliedAgeLimitMs));
    mDatabase.beginTransaction();

    try {
      String whereTime = String.format("`%s` != ? AND `%s` < ?", "state", "date_time");
      String[] whereTimeArgs = new String[]{Mutation.State.PENDING.name(), dateTime};
      Mutation.VIEW.delete(mDatabase, null, whereTime, whereTimeArgs);

      String whereCount = String.format("`%s` != ?", "state");
      String[] whereCountArgs = new String[]{Mutation.State.PENDING.name()};
      // Counts from the _nsync_mutation table directly, after the age-based delete in the same
      // transaction.
      long appliedCount = DatabaseUtils.queryNumEntries(mDatabase, "_nsync_mutation", whereCount, whereCountArgs);
      if (appliedCount > mAppliedLimit) {
        String whereDet = String.format("`%s` IN (SELECT `%s` FROM `%s` WHERE `%s` != ? LIMIT ?)",
            "_id", "_id", "_nsync_mutation", "state");
        // Example: 1200 non-pending rows and a limit of 1000 delete 200 rows. The subquery has no
        // ORDER BY, so SQLite's scan order decides which rows go.
        String[] whereDetArgs = new String[]{Mutation.State.PENDING.name(), Long.toString(appliedCount - mAppliedLimit)};
        Mutation.VIEW.delete(mDatabase, null, whereDet, whereDetArgs);
      }
      mDatabase.setTransactionSuccessful();
    } finally {
      mDatabase.endTransaction();
    }
  }

  // since is inclusive, before is exclusive
  private Map<String, List<String>> queryParams(String since, String before, boolean deleted) {
    // Null bounds are sent as empty strings. The LinkedHashMap keeps key order: syncId,
    // modifiedSince, modifiedBefore, deleted.
    Map<String, List<String>> query = new LinkedHashMap<>();
    if (!TextUtils.isEmpty(mSyncId)) {
      query.put(QPARAM_SYNC_ID, new ArrayList<String>());
      query.get(QPARAM_SYNC_ID).add(mSyncId);
    }
    query.put(QPARAM_SINCE, new ArrayList<String>());
    query.get(QPARAM_SINCE).add(since == null ? "" : since);

    query.put(QPARAM_BEFORE, new ArrayList<String>());
    query.get(QPARAM_BEFORE).add(before == null ? "" : before);

    if (deleted) {
      query.put(QPARAM_DELETED, new ArrayList<String>());
      query.get(QPARAM_DELETED).add("true");
    }
    return query;
  }

  // fetches updated rows for the range and replaces them locally; a null syncMin clears the table first
  public Map<String, String> syncUpdates(SyncTable syncTable, String syncMin, String syncMax) throws IOException {
    // range: [since, before)
    String view = syncTable.getViewName();
    Map<String, List<String>> query = queryParams(syncMin, syncMax, false);

    // A non-empty token from the server becomes the upper bound, replacing the caller's syncMax in
    // both the query and the returned metadata.
    String serverSyncMax = mSync.token(view, query);
    if (!TextUtils.isEmpty(serverSyncMax)) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, String.format("syncUpdates: token: table=%s: [%s, %s) => %s", view, syncMin, syncMax, serverSyncMax));
      }
      syncMax = serverSyncMax;
      query.put(QPARAM_BEFORE, new ArrayList<String>());
      query.get(QPARAM_BEFORE).add(syncMax);
    }
    // even if the serverMax has advanced, there might be no new updates
    SyncApi.QueryResult result = mSync.query(view, query);
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, String.format("syncUpdates: query: table=%s: => [%s, %s), %d updates", view, syncMin, syncMax, result.getContent().size()));
    }

    // A modifiedBefore in the query metadata overrides the bound once more; the map returned below
    // carries it on to the caller.
    if (result.getMetadata().containsKey(QPARAM_BEFORE)) {
      syncMax = result.getMetadata().get(QPARAM_BEFORE);
    }
    if (!result.getContent().isEmpty()) {
      List<String> updatedIds = new ArrayList<>();
      mDatabase.beginTransaction();
      try {
        // The table is cleared inside the same transaction as the replacements, so a failed
        // replace also rolls back the clear.
        if (syncMin == null) {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("syncUpdates: table=%s: clearing before updates", view));
          }
          mDatabase.delete(view, null, null);
        }
        for (String update : result.getContent()) {
          String uuid = syncTable.replace(mDatabase, update);
          // Rows for which replace returns null still count toward the update but get no
          // notification.
          if (uuid != null) {
            updatedIds.add(uuid);
          }
        }
        mDatabase.setTransactionSuccessful();
      } finally {
        mDatabase.endTransaction();
      }

      // Notifications are sent only after the transaction ends.
      for (String uuid : updatedIds) {
        Uri uuidUri = syncTable.getContentUri().buildUpon()
            .appendPath("u")
            .appendPath(uuid)
            .appendQueryParameter(QPARAM_REMOTE, Boolean.toString(true))
            .build();
        mContext.getContentResolver().notifyChange(uuidUri, null);
      }
    }

    Map<String, String> meta = new HashMap<>(result.getMetadata());
    // The caller always finds a modifiedBefore key here, though its value may be null when no
    // bound was ever known.
    if (!meta.containsKey(QPARAM_BEFORE)) {
      meta.put(QPARAM_BEFORE, syncMax);
    }

    return meta;
  }

  // fetches deleted rows for the range and removes them locally; skipped when there is no range
  public Map<String, String> syncDeletes(SyncTable syncTable, String syncMin, String syncMax) throws IOException {
    // range: [since, before)
    Map<String, String> meta;
    // Equal bounds make the half-open range empty, so no request is made and syncMax passes
    // through unchanged.
    if (TextUtils.isEmpty(syncMin) || syncMin.equals(syncMax)) {
      meta = new HashMap<>();
      meta.put(QPARAM_BEFORE, syncMax);
    } else {
      String view = syncTable.getViewName();
      Map<String, List<String>> query = queryParams(syncMin, syncMax, true);

      String serverSyncMax = mSync.token(view, query);
      if (!TextUtils.isEmpty(serverSyncMax)) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, String.format("syncDeletes: token: table=%s: [%s, %s) => %s", view, syncMin, syncMax, serverSyncMax));
        }
        syncMax = serverSyncMax;
        query.put(QPARAM_BEFORE, new ArrayList<String>());
        query.get(QPARAM_BEFORE).add(syncMax);
      }

      SyncApi.QueryResult result = mSync.query(view, query);
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, String.format("syncDeletes: query: table=%s: [%s, %s), %d deletes", view, syncMin, syncMax, result.getContent().size()));
      }

      if (result.getMetadata().containsKey(QPARAM_BEFORE)) {
        syncMax = result.getMetadata().get(QPARAM_BEFORE);
      }

      // Deletes are applied only when the server fixed an upper bound, through a token or through
      // metadata; otherwise the returned rows are ignored but the metadata is still returned.
      if (!result.getContent().isEmpty() && (!TextUtils.isEmpty(serverSyncMax) || result.getMetadata().containsKey(QPARAM_BEFORE))) {
        List<String> updatedIds = new ArrayList<>();
        mDatabase.beginTransaction();
        try {
          for (String delete : result.getContent()) {
            // deleteByContent returns the uuid to notify, or null to skip notification.
            String uuid = syncTable.deleteByContent(mDatabase, delete);
            if (uuid != null) {
              updatedIds.add(uuid);
            }
          }
          mDatabase.setTransactionSuccessful();
        } finally {
          mDatabase.endTransaction();
        }
        // notify deletion content
        for (String uuid : updatedIds) {
          Uri uuidUri = syncTable.getContentUri().buildUpon()
              .appendPath("u")
              .appendPath(uuid)
              .appendQueryParameter(QPARAM_REMOTE, Boolean.toString(true))
              .build();
          mContext.getContentResolver().notifyChange(uuidUri, null);
        }
      }

      meta = new HashMap<>(result.getMetadata());

      if (!meta.containsKey(QPARAM_BEFORE)) {
        meta.put(QPARAM_BEFORE, syncMax);
      }
    }
    return meta;
  }
}
