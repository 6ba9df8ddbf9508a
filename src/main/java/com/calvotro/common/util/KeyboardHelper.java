/*
 * Shows and hides the soft keyboard for views in one activity, either at once or 200 ms later on
 * the main thread. Instance methods delegate to static versions that take the activity explicitly;
 * the delayed path posts a HideKeyboardRunnable to a main-looper Handler made on first use. Hiding
 * needs a window token, taken from the given view or else from whatever view holds focus.
 */
package com.calvotro.common.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Helpers for hiding and showing the on screen keyboards
 */
public class KeyboardHelper
{
  /**
   * Created lazily by ensureUiHandler; stays null until the first delayed hide.
   */
  private Handler uiHandler;

  private final Activity activity;

  public KeyboardHelper(Activity context)
  {
    this.activity = context;
  }

  public void hideKeyboard(final View inputView)
  {
    hideKeyboard(inputView, activity);
  }

  public void hideKeyboardDelayed(final View inputView)
  {
    ensureUiHandler();
    // The runnable keeps the view and activity until it runs 200 ms later.
    uiHandler.postDelayed(new HideKeyboardRunnable(inputView, activity), 200);
  }

  public void hideKeyboardDelayed()
  {
    // Focus is read now and may be null; the static hideKeyboard then falls back to the focus at
    // run time.
    hideKeyboardDelayed(activity.getCurrentFocus());
  }

  private void ensureUiHandler()
  {
    if (uiHandler == null)
    {
      // Bound to the main looper, so the runnable runs on the UI thread whichever thread posts it.
      uiHandler = new Handler(Looper.getMainLooper());
    }
  }

  public void showKeyboard(View inputView)
  {
    showKeyboard(inputView, activity);
  }

  /**
   * A null view does nothing; otherwise the view takes focus before the request.
   */
  public static void showKeyboard(View inputView, Activity activity) {
    if (inputView != null) {
      inputView.requestFocus();
      InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      mgr.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  public static void hideKeyboard(View inputView, Activity activity)
  {
    // A view not attached to a window also yields a null token and so falls to the focused view.
    IBinder windowToken = inputView != null ? inputView.getWindowToken() : null;
    if (windowToken == null)
    {
      View focus = activity.getCurrentFocus();
      if (focus != null)
      {
        windowToken = focus.getWindowToken();
      }
    }

    // With neither the view nor the focus giving a token, the call does nothing.
    if (windowToken != null)
    {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(windowToken, 0);
    }
  }

  static class HideKeyboardRunnable implements Runnable
  {
    private final View inputView;

    private final Activity activity;

    HideKeyboardRunnable(View inputView, Activity activity)
    {
      this.inputView = inputView;
      this.activity = activity;
    }

    @Override
    public void run()
    {
      KeyboardHelper.hideKeyboard(inputView, activity);
    }
  }
}
