package com.calvotro.common.views;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Runs the callback once the text has stopped changing for a short while (300 ms by default), so a
 * search is not started for every key typed.
 */
public class DelayedCallbackTextWatcher implements TextWatcher {

  public static final long DEFAULT_DELAY_MS = 300;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable callback;
  private final long delayMs;

  public DelayedCallbackTextWatcher(Runnable callback) {
    this(callback, DEFAULT_DELAY_MS);
  }

  public DelayedCallbackTextWatcher(Runnable callback, long delayMs) {
    this.callback = callback;
    this.delayMs = delayMs;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    handler.removeCallbacks(callback);
    handler.postDelayed(callback, delayMs);
  }
}
