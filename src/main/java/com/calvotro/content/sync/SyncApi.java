package com.calvotro.content.sync;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The server side of a sync, per view: rows travel as JSON text. A change the server refuses
 * throws IllegalStateException (the mutation is then aborted); a network failure throws
 * IOException (it is retried later).
 */
public interface SyncApi {

  void create(String view, String uuid, String content) throws IOException;

  void update(String view, String uuid, String content) throws IOException;

  void delete(String view, String uuid, String oldContent) throws IOException;

  /** The server's current row, or null when it has none. */
  String read(String view, String uuid) throws IOException;

  /** The server's upper bound for the query's range, or null/empty when it gives none. */
  String token(String view, Map<String, List<String>> query) throws IOException;

  /** Rows changed (or, with deleted=true, deleted) in the query's range. */
  QueryResult query(String view, Map<String, List<String>> query) throws IOException;

  /** Rows of a query and the server's metadata about it (e.g. modifiedBefore, mostRecent). */
  class QueryResult {
    private final List<String> mContent;
    private final Map<String, String> mMetadata;

    public QueryResult(List<String> content, Map<String, String> metadata) {
      mContent = content;
      mMetadata = metadata;
    }

    public List<String> getContent() {
      return mContent;
    }

    public Map<String, String> getMetadata() {
      return mMetadata;
    }
  }
}
