package com.calvotro.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The item combos (items sold together) known to the app, kept by the Application.
 */
public class CombosHelper {

  private final List<Object> combos;

  public CombosHelper(List<?> combos) {
    this.combos = new ArrayList<Object>(combos);
  }

  public List<Object> getCombos() {
    return combos;
  }
}
