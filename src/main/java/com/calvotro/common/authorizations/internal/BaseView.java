package com.calvotro.common.authorizations.internal;

/**
 * Common interface for views.
 *
 * @param <T> the presenter type bound to this view
 */
public interface BaseView<T> {

  /**
   * Sets the presenter. This is required by the model/view/presenter design pattern and allows the presenter to bind to the view.
   *
   * @param presenter The presenter that wants to bind to this view.
   */
  void setPresenter(T presenter);

}
