package com.calvotro.common.appcompat.views;

import android.text.TextWatcher;

/**
 * A search field for the toolbar: hint, query text and a watcher for its changes.
 */
public interface ToolbarSearchViewInterface {
  void setHint(String hint);

  void setTextChangedListener(TextWatcher textChangedListener);

  void setQuery(String query);

  String getQuery();
}
