package com.calvotro.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Customer mode, where the screen is handed to the customer. The state is announced by the sticky
 * broadcast ACTION_CUSTOMER_MODE (EXTRA_STATE holds the State name): enable and disable send it,
 * getState reads the last one.
 */
public final class CustomerMode {
  public static final String ACTION_CUSTOMER_MODE = "clover.intent.action.CUSTOMER_MODE";
  public static final String EXTRA_STATE = "clover.intent.extra.CUSTOMER_MODE";

  public enum State {ENABLED, DISABLED}

  private CustomerMode() {
  }

  public static void enable(Context context) {
    setState(context, State.ENABLED);
  }

  public static void disable(Context context) {
    setState(context, State.DISABLED);
  }

  /** The last announced state; DISABLED when none was announced. */
  public static State getState(Context context) {
    return getStateFromIntent(context.registerReceiver(null, new IntentFilter(ACTION_CUSTOMER_MODE)));
  }

  /** The state an ACTION_CUSTOMER_MODE broadcast carries; DISABLED for a null or unknown one. */
  public static State getStateFromIntent(Intent intent) {
    String name = intent != null ? intent.getStringExtra(EXTRA_STATE) : null;
    return State.ENABLED.name().equals(name) ? State.ENABLED : State.DISABLED;
  }

  @SuppressWarnings("deprecation")
  private static void setState(Context context, State state) {
    context.sendStickyBroadcast(new Intent(ACTION_CUSTOMER_MODE).putExtra(EXTRA_STATE, state.name()));
  }
}
