/*
 * Shows the first pre-authorization on the current order as a card description and a formatted
 * amount, and hides its container when the order has none. If the host activity implements
 * OnInteractionListener, it receives clicks on the container, and the container also gets a
 * button-style background. An optional dimension resource id passed to newInstance adds that many
 * pixels of padding to both the left and right edges of the container when the view is created.
 */
package com.calvotro.register.fragments.orders;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.TenderInfoFactory;
import com.calvotro.common2.orders.BaseOrderFragment;
import com.calvotro.register.R;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.Payment;

import java.util.Currency;

public class PreAuthFragment extends BaseOrderFragment {

  TextView mCardInfoText;
  TextView mTotalText;
  View mContainer;
  private OnInteractionListener mListener;

  public static PreAuthFragment newInstance() { return new PreAuthFragment(); }

  /**
   * The id is stored in the arguments so it survives re-creation of the fragment; getExtraPadding
   * reads it back in onCreateView.
   */
  public static PreAuthFragment newInstance(int extraPaddingDimenId) {
    final Bundle args = new Bundle();
    args.putInt("EXTRA_PADDING_DIMEN_ID", extraPaddingDimenId);
    final PreAuthFragment fragment = new PreAuthFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.pre_auth_fragment, container, false);
    mContainer = view.findViewById(R.id.container);
    mCardInfoText = (TextView) view.findViewById(R.id.card_info_text);
    mTotalText = (TextView) view.findViewById(R.id.pre_auth_total_text);

    // The container stays hidden until an order with a pre-auth is loaded.
    mContainer.setVisibility(View.GONE);

    applyExtraPadding(mContainer, getExtraPadding());

    // The entire container area is clickable.
    mContainer.setOnClickListener(v -> notifyOfClick(getOrder()));

    return view;
  }

  @Override
  protected void onOrderLoaded() {
    updateInternal();
  }

  void updateInternal() {

    final Order order = getOrder();
    // This is reached from onOrderLoaded, so the order is present here.
    if (!order.isNotEmptyPreAuths()) {
      mContainer.setVisibility(View.GONE);
      return;
    }

    showContainer();

    // Only the first pre-auth is displayed.
    final Payment preAuth = order.getPreAuths().get(0);

    mCardInfoText.setText(formatCardInfo(preAuth));
    // The order's currency code chooses how CurrencyUtils formats the authorized amount.
    final Currency currency = Currency.getInstance(order.getCurrency());
    final long authAmount = preAuth.getAmount();

    mTotalText.setText(CurrencyUtils.longToAmountString(currency, authAmount));
  }

  private CharSequence formatCardInfo(Payment preAuthPayment) {
    final TenderInfoFactory factory = new TenderInfoFactory(preAuthPayment);
    final String cardString = factory.createTenderExtraString();
    return getString(R.string.pre_auth_fragment_card_info, cardString);
  }

  private void notifyOfClick(Order order) {
    if (mListener != null && order != null) {
      mListener.onPreAuthFragmentClicked(order);
    }
  }

  private void showContainer() {
    mContainer.setVisibility(View.VISIBLE);

    // Padding is captured before the background changes, including any extra padding added in
    // onCreateView.
    final int paddingLeft = mContainer.getPaddingLeft();
    final int paddingTop = mContainer.getPaddingTop();
    final int paddingRight = mContainer.getPaddingRight();
    final int paddingBottom = mContainer.getPaddingBottom();

    // Zero clears the background, so without a listener the container does not look like a button.
    final int backgroundResId = (mListener != null) ? R.drawable.btn_flat_gray_bg : 0;
    mContainer.setBackgroundResource(backgroundResId);

    // Setting the background resource can reset the padding, so restore the
    // previous padding (including any extra padding) afterwards.
    mContainer.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
  }

  private void applyExtraPadding(View view, int padPixelSize) {
    final int paddingLeft = view.getPaddingLeft();
    final int paddingTop = view.getPaddingTop();
    final int paddingRight = view.getPaddingRight();
    final int paddingBottom = view.getPaddingBottom();

    // Only the left and right sides grow. Example: a 16px extra on a view padded 8px on every side
    // gives 24, 8, 24, 8.
    view.setPadding(paddingLeft + padPixelSize, paddingTop, paddingRight + padPixelSize, paddingBottom);
  }

  private int getExtraPadding() {
    final Bundle args = getArguments();
    // A missing argument reads as 0, which means no extra padding and no resource lookup.
    final int paddingDimenId = (args != null) ? args.getInt("EXTRA_PADDING_DIMEN_ID") : 0;
    return (paddingDimenId != 0) ? getResources().getDimensionPixelSize(paddingDimenId) : 0;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The listener is optional. Hosts that do not implement it get a plain container, and
    // notifyOfClick ignores their clicks.
    if (activity instanceof OnInteractionListener) {
      mListener = (OnInteractionListener) activity;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // Cleared so that clicks after detaching reach no activity.
    mListener = null;
  }

  public interface OnInteractionListener {
    void onPreAuthFragmentClicked(Order order);
  }
}
