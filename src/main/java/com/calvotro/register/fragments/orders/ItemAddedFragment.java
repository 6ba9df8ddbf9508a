/*
 * Shows a summary bar for the current order: the number of line items, the order total, a review
 * button and, on the point of sale, an optional fast pay panel. The base order fragment refreshes
 * it through onOrderLoaded and onSetupComplete. Callers can also call update after adding items to
 * show a snackbar naming what was added. The snackbar's undo action deletes exactly those items in
 * a background order task, then rewrites the count and total from the returned order. Views are
 * bound in onActivityCreated, and update writes to them without null checks, so it needs that step
 * done first.
 */
package com.calvotro.register.fragments.orders;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.orders.BaseOrderFragment;
import com.calvotro.common2.orders.OrderConnectorAsyncTask;
import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.register.R;
import com.calvotro.register.activities.PointOfSaleActivity;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;

import java.util.ArrayList;
import java.util.List;

public class ItemAddedFragment extends BaseOrderFragment {
  private Button reviewOrderButton;
  private View shoppingBasket;
  private TextView numItems;
  private TextView orderTotal;
  private Snackbar snackbar;
  /**
   * Set while an undo deletion is running, so repeated taps on undo start only one background
   * task; cleared when the task posts its result.
   */
  private boolean processing;
  /**
   * Items handed over through the newInstance arguments; stays null when newInstance was given
   * null.
   */
  private List<LineItem> lineItems;
  /**
   * Created at most once by updateFastPayLayout and kept for later updates.
   */
  private FastPayFragment fastPayFragment;
  private RelativeLayout fastPayLayout;
  private View fastPayDivider;

  /**
   * Refreshes count and total from the loaded order without a snackbar.
   */
  @Override
  protected void onOrderLoaded() {
    update(getOrder().getLineItems(), false);
  }

  /**
   * Copies the items into an ArrayList because the bundle stores parcelable lists only in that
   * type; with null items no arguments are set, so onCreate leaves lineItems null.
   */
  public static ItemAddedFragment newInstance(List<LineItem> lineItems) {
    ItemAddedFragment f = new ItemAddedFragment();
    Bundle args = new Bundle();
    if (lineItems != null) {
      ArrayList<LineItem> lineItemArrayList = new ArrayList<LineItem>(lineItems.size());
      lineItemArrayList.addAll(lineItems);
      args.putParcelableArrayList("lineItems", lineItemArrayList);
      f.setArguments(args);
    }
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      lineItems = getArguments().getParcelableArrayList("lineItems");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_item_added, container, false);
  }

  /**
   * Shortens a name longer than maxchars to its first 17 characters plus "...", using fixed
   * positions; with the single caller's maxchars of 20, a 25-character name becomes a 20-character
   * string.
   */
  private String ellipsize(String input, int maxchars) {
    if (input != null && input.length() > maxchars) {
      StringBuilder sb = new StringBuilder(input.substring(0, 20));
      sb.replace(17, 20, "...");
      input = sb.toString();
    }
    return input;
  }

  /**
   * Setup can finish before an order exists; update reads everything from getOrder() and resets
   * the views when there is no order, so null items are acceptable here.
   */
  @Override
  protected void onSetupComplete() {
    super.onSetupComplete();
    update(getOrder() != null ? getOrder().getLineItems() : null, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    reviewOrderButton = (Button) getView().findViewById(R.id.btn_review_order);
    shoppingBasket = getView().findViewById(R.id.shopping_basket);
    // Both the review button and the basket icon share this handler.
    OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only the point of sale has an order list screen to switch to; the bin screen shows it
        // beside the grid.
        if (getActivity() instanceof PointOfSaleActivity) {
          ((PointOfSaleActivity)getActivity()).showOrderListFragment();
        }
      }
    };
    reviewOrderButton.setOnClickListener(listener);
    shoppingBasket.setOnClickListener(listener);
    orderTotal = (TextView) getView().findViewById(R.id.total);
    numItems = (TextView) getView().findViewById(R.id.number_of_items);
    fastPayLayout = (RelativeLayout) getView().findViewById(R.id.fastPayFragment);
    fastPayDivider = (View) getView().findViewById(R.id.fast_pay_divider);
  }

  /**
   * Builds a long snackbar from the first added item's name (shortened to 20 characters) and its
   * price after discounts and modifiers, plus how many items were added. Returns early when there
   * are no items, no Clover connection or no view.
   */
  private void showSnackbar(final List<LineItem> lineItems) {
    if (lineItems == null || lineItems.isEmpty()) {
      return;
    }

    String nameStr = lineItems.get(0).getName();
    Clover clover = getClover();

    if (clover == null) return;
    if (getView() == null) return;

    String cost = CurrencyUtils.longToAmountString(clover.getJavaCurrency(), LineItemUtils.totalAfterDiscountAndModifiers(lineItems.get(0)));

    // Captured as a final so the undo task deletes the same number of items the message announced.
    final int size = lineItems.size();
    String body = String.format(getActivity().getResources().getString(R.string.item_added_msg), ellipsize(nameStr, 20), cost, size);

    snackbar = Snackbar.make(getActivity().findViewById(R.id.snackbar_layout), body, Snackbar.LENGTH_LONG)
        .setAction(getActivity().getResources().getString(R.string.undo).toUpperCase(), new OnClickListener() {
          @Override
          public void onClick(View v) {
            // Ignores further taps while a deletion is still in flight.
            if (!processing) {
              processing = true;
              new OrderConnectorAsyncTask<List<LineItem>>(ItemAddedFragment.this) {
                @Override
                protected Pair<Order, List<LineItem>> doInBackgroundImpl(OrderConnector orderConnector, Order currentOrder) throws RemoteException, ClientException, ServiceException, BindingException {
                  // Collects the id of every item named in this snackbar, so undo removes the
                  // whole batch; three items added together are all deleted.
                  ArrayList<String> lineItemIds = new ArrayList<String>();
                  for (int i = 0; i < size; i++) {
                    lineItemIds.add(lineItems.get(i).getId());
                  }
                  Order order = orderConnector.deleteLineItems(currentOrder.getId(), lineItemIds);
                  // Only the updated order is needed on the UI thread, so the second pair value is
                  // null.
                  return new Pair<>(order, null);
                }

                @Override
                protected void onSafePostExecute(Order newOrder, List<LineItem> lineItems) {
                  super.onSafePostExecute(newOrder, lineItems);
                  processing = false;
                  // An order left with no line items reports none, so the count is set to 0
                  // directly.
                  if (newOrder.isNotEmptyLineItems()) {
                    numItems.setText(String.valueOf(newOrder.getLineItems().size()));
                  }
                  else {
                    numItems.setText("0");
                  }
                  orderTotal.setText(CurrencyUtils.longToAmountString(getClover().getJavaCurrency(), newOrder.getTotal()));
                  dismissSnackBar();
                }
              }.execute();
            }
          }
        });

    // Restyles the default snackbar with a gray background, the primary text color and one text
    // line, so a long message is cut instead of wrapped.
    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.gray_10));
    TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
    tv.setTextColor(getResources().getColor(R.color.primary_text_color));
    tv.setMaxLines(1);
    snackbar.show();
  }

  /**
   * Puts the bar into its empty-order state: buttons disabled, zero count, a zero total in the
   * merchant's currency and fast pay hidden. The divider is only changed when the fast pay
   * container exists in this layout.
   */
  private void initViews() {
    reviewOrderButton.setEnabled(false);
    shoppingBasket.setEnabled(false);
    numItems.setText("0");
    orderTotal.setText(CurrencyUtils.longToAmountString(getClover().getJavaCurrency(), 0));
    if (fastPayLayout != null) {
      fastPayLayout.setVisibility(View.GONE);
      fastPayDivider.setVisibility(View.GONE);
    }
  }

  /**
   * Count and total come from the fragment's current order, not from the lineItems argument, which
   * only feeds the snackbar. No order, or an order without line items, falls back to initViews and
   * shows no snackbar even when one is requested.
   */
  public void update(List<LineItem> lineItems, boolean showSnackBar) {
    Order latestOrder = getOrder();
    if (latestOrder != null && latestOrder.isNotEmptyLineItems()) {
      reviewOrderButton.setEnabled(true);
      shoppingBasket.setEnabled(true);
      numItems.setText(String.valueOf(latestOrder.getLineItems().size()));
      orderTotal.setText(CurrencyUtils.longToAmountString(getClover().getJavaCurrency(), getOrder().getTotal()));
      updateFastPayLayout();
      if (showSnackBar) {
        showSnackbar(lineItems);
      }
    }
    else {
      initViews();
    }
  }

  /**
   * Does nothing when no snackbar has been created yet.
   */
  public void dismissSnackBar() {
    if (snackbar != null) {
      snackbar.dismiss();
    }
  }

  /**
   * Fast pay shows only when the host is the point of sale, fast pay is enabled there and the
   * service plan allows its buttons; otherwise the panel and divider are hidden. Layouts without
   * the fastPayFragment container skip all of this.
   */
  public void updateFastPayLayout() {
    if (fastPayLayout != null) {
      if (getOrderActivity() instanceof PointOfSaleActivity && ((PointOfSaleActivity)getOrderActivity()).fastPayEnabled() && getOrderActivity().getServicePlan().isShowFastPayButtons()) {
        fastPayLayout.setVisibility(View.VISIBLE);
        fastPayDivider.setVisibility(View.VISIBLE);
        // The fast pay panel is added once; later updates only show it again.
        if (fastPayFragment == null) {
          fastPayFragment = FastPayFragment.newInstance(false);
          getFragmentManager().beginTransaction().add(R.id.fastPayFragment, fastPayFragment, "fastPay").commit();
        }
      }
      else {
        fastPayLayout.setVisibility(View.GONE);
        fastPayDivider.setVisibility(View.GONE);
      }
    }
  }
}
