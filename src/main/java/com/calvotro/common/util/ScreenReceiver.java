/*
 * Registers itself on the given context for the screen-off and screen-on broadcasts, and turns
 * each broadcast into a call to onScreenOff or onScreenOn. Subclasses supply those two calls.
 */
package com.calvotro.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells when the screen turns off or on, between register() and unregister().
 */
public abstract class ScreenReceiver extends BroadcastReceiver {

  private final Context context;
  /**
   * This flag guards both directions. A second register adds no second registration, and an
   * unregister before any register is skipped, so the context is never asked to drop a receiver it
   * does not hold.
   */
  private boolean registered;

  public ScreenReceiver(Context context) {
    this.context = context;
  }

  public void register() {
    if (!registered) {
      IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
      filter.addAction(Intent.ACTION_SCREEN_ON);
      context.registerReceiver(this, filter);
      registered = true;
    }
  }

  public void unregister() {
    if (registered) {
      context.unregisterReceiver(this);
      registered = false;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Any other action is ignored.
    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
      onScreenOff();
    } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
      onScreenOn();
    }
  }

  protected abstract void onScreenOff();

  protected abstract void onScreenOn();
}
