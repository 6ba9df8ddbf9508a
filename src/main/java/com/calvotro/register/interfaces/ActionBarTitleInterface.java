/*
 * Questions the action bar asks: title, back navigation, close icon.
 */
package com.calvotro.register.interfaces;

public interface ActionBarTitleInterface {
  boolean canGoBack();
  boolean isCloseIcon();
  String getFragmentTitle();
}
