/*
 * Dialog fragment that lists the merchant's discounts in a grid and applies the chosen one to the
 * whole order or to one line item's group. Once the order is loaded, the arguments decide the
 * target, and the grid is filled only once. A fixed discount is applied at once. A custom
 * percentage or custom amount first needs the ADD_CUSTOM_DISCOUNT permission, either already held
 * or granted through an employee authentication activity whose result resumes the flow, and then a
 * keypad dialog collects the value. applyDiscount sets the approver, checks that the item would
 * not go below zero, and sends the change through the order connector in a background task, after
 * which the dialog closes and the activity refreshes.
 */
package com.calvotro.register.fragments.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.appcompat.KeyPadDialogFragment;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.views.KeyPadView3;
import com.calvotro.common2.CheckPermissionTask;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.BaseOrderFragment;
import com.calvotro.common2.orders.OrderConnectorAsyncTask;
import com.calvotro.common2.orders.v3.LineItemGroup;
import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.register.R;
import com.calvotro.register.activities.BaseRegisterActivity;
import com.calvotro.register.adapters.DiscountAdapter;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class DiscountLineItemFragment extends BaseOrderFragment {

    /**
     * Request codes for the employee authentication activity; onActivityResult uses them to
     * restore which custom discount was picked.
     */
    private static final int ADD_CUSTOM_DISCOUNT_PERCENTAGE = 100;
    private static final int ADD_CUSTOM_DISCOUNT_AMOUNT = 101;

    private boolean isOrderDiscount;
    private View content;
    /**
     * Set once populateViews succeeds, so later calls of onOrderLoaded do not rebuild the grid
     * adapter.
     */
    private boolean init;
    private DiscountAdapter mDiscountAdapter;
    /**
     * Group holding the target line item; it stays null for order discounts, which makes
     * copyLineItemGroup return an empty group.
     */
    private LineItemGroup lineItemGroup;
    /**
     * Employee recorded as approver, taken from the arguments or an authentication result, or
     * otherwise set to the current employee in applyDiscount.
     */
    private String approverId;

    // whether the custom percentage discount was picked rather than the custom amount one
    private boolean isPercentage;

    public static DiscountLineItemFragment newInstance() {
        return newInstance(null, null);
    }

    public static DiscountLineItemFragment newInstance(String lineItemId) {
        return newInstance(lineItemId, null);
    }

    /**
     * Arguments are stored only when non-null, so onOrderLoaded reads absent keys as null, and a
     * null lineItemId selects an order discount.
     */
    public static DiscountLineItemFragment newInstance(String lineItemId, String approverId) {
        final DiscountLineItemFragment fragment = new DiscountLineItemFragment();
        Bundle args = new Bundle();
        if (lineItemId != null) {
            args.putString("lineItemId", lineItemId);
        }
        if (approverId != null) {
            args.putString("approverId", approverId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns false while content or the grid is missing, so onOrderLoaded tries again on its next
     * call.
     */
    private boolean populateViews() {
        if (content != null) {
            final GridView gridView = (GridView) content.findViewById(R.id.customDiscountGridView);

            if (gridView != null) {
                final Resources res = getResources();
                gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                mDiscountAdapter = new DiscountAdapter(getActivity(), ((BaseRegisterActivity) getActivity()).getMerchantDiscounts(), merchant.getCurrency());
                gridView.setAdapter(mDiscountAdapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                        // The order is fetched first because the custom amount dialog caps its
                        // value with the order subtotal for order discounts.
                        getOrderAndRun(new OrderSafeRunnable() {
                            @Override
                            public void run(final Order order) {
                                Discount value = ((DiscountAdapter)parent.getAdapter()).getOrderDiscount(position);
                                // Custom entries are told apart from merchant discounts only by
                                // their names matching the two custom string resources.
                                if (!res.getString(R.string.customDiscountPercent).equals(value.getName()) && !res.getString(R.string.customDiscountAmount).equals(value.getName())) {
                                    applyDiscount(value);
                                } else {
                                    isPercentage = res.getString(R.string.customDiscountPercent).equals(value.getName());
                                    // If the permission is held, the keypad opens directly;
                                    // otherwise an employee with the permission must authenticate,
                                    // and onActivityResult continues from there.
                                    new CheckPermissionTask(DiscountLineItemFragment.this, getAccount(), "ADD_CUSTOM_DISCOUNT") {

                                        @Override
                                        protected void onAllowed() {
                                            showCustomDiscountDialog(order);
                                        }

                                        @Override
                                        protected void onNotAllowed() {

                                            Intent intent = new Intent("clover.intent.action.AUTHENTICATE_EMPLOYEE");
                                            intent.putExtra("clover.intent.extra.PERMISSIONS", "ADD_CUSTOM_DISCOUNT");
                                            intent.putExtra("clover.intent.extra.SHOW_CANCEL_BUTTON", true);
                                            intent.putExtra("clover.intent.extra.REASON", DiscountLineItemFragment.this.getResources().getString(R.string.enterPasscodeCustomDiscount));
                                            // the request code tells which custom discount was picked
                                            startActivityForResult(intent, isPercentage ? ADD_CUSTOM_DISCOUNT_PERCENTAGE : ADD_CUSTOM_DISCOUNT_AMOUNT);

                                        }
                                    }.execute();
                                }
                            }
                        });
                    }
                });

                // show the divider only when the grid overflows at the bottom
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted so it runs after the grid has laid out its children; if the last
                        // child's bottom lies below the grid's height, the list overflows and the
                        // divider is shown.
                        int last = gridView.getChildCount() - 1;
                        if (gridView.getChildAt(last) != null) {
                            if (gridView.getChildAt(last).getBottom() > gridView.getHeight()) {
                                content.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                            } else {
                                content.findViewById(R.id.divider).setVisibility(View.GONE);
                            }
                        } else {
                            content.findViewById(R.id.divider).setVisibility(View.GONE);
                        }
                    }
                });

                // isOrderDiscount is set from the arguments in onOrderLoaded before this runs, so
                // the title set here matches the target even if onCreateDialog used an earlier
                // value.
                getDialog().setTitle(isOrderDiscount ? R.string.order_discounts : R.string.item_discounts);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onOrderLoaded() {
        getView();

        final String orderLineItemId = getArguments() != null ? getArguments().getString("lineItemId") : null;

        approverId = getArguments() != null ? getArguments().getString("approverId") : null;

        // if lineItemId is null, it's an order discount
        isOrderDiscount = (orderLineItemId == null);

        if (!init) {
            init = populateViews();

        }

        // A line item that can't be found in any group closes the dialog instead of leaving
        // lineItemGroup null.
        if (!isOrderDiscount) {
            Pair<LineItemGroup, Integer> lineItemGroupIntegerPair = findLineItemGroup(orderLineItemId);
            if (lineItemGroupIntegerPair == null) {
                dismiss();
            } else {
                lineItemGroup = lineItemGroupIntegerPair.first;
            }
        }
    }

    private Pair<LineItemGroup, Integer> findLineItemGroup(String lineItemId) {
        // Grouping follows the isGroupLineItems setting, so the group found may hold several items
        // or just one.
        List<LineItemGroup> lineItemGroups = LineItemUtils.getGroupedLineItems(getClover().isGroupLineItems(), getOrder().getLineItems());
        return findLineItemGroup(lineItemId, lineItemGroups);
    }

    /**
     * Linear scan that returns the first group containing the id together with that group's index,
     * or null when no group does.
     */
    private Pair<LineItemGroup, Integer> findLineItemGroup(final String lineItemId, List<LineItemGroup> lineItemGroups) {

        int lineItemPosition = -1;
        LineItemGroup foundLineItemGroup = null;

        for (int i = 0; i < lineItemGroups.size(); i++) {
            LineItemGroup lineItemGroup = lineItemGroups.get(i);
            LineItem lineItem = lineItemGroup.getLineItem(lineItemId);
            if (lineItem != null) {
                lineItemPosition = i;
                foundLineItemGroup = lineItemGroup;
                break;
            }
        }

        if (foundLineItemGroup == null || lineItemPosition == -1) {
            return null;
        }

        return new Pair<>(foundLineItemGroup, lineItemPosition);
    }

    private void applyDiscount(final Discount discount) {
        final String orderId = getOrder().getId();
        // Kept in the field, so once set it is reused for later discounts from this fragment.
        if (approverId == null) {
            approverId = getEmployee().getId();
        }
        Reference approverRef = new Reference();
        approverRef.setId(approverId);
        discount.setApprover(approverRef);
        // Builds new LineItem objects from the group's items, so the checks and requests below
        // work on these rather than on the shown group.
        final LineItemGroup lineItems = copyLineItemGroup();

        LineItem li = lineItems.aLineItem();
        if (li != null) {
            // Sum of this item's existing discounts plus the new one; only one item of the group
            // is checked.
            long total = LineItemUtils.getDiscountAmount(li);

            if (discount.hasAmount() && discount.isNotNullAmount()) {
                total += discount.getAmount();
            } else if (discount.hasPercentage() && discount.isNotNullPercentage()) {


                // Percentages are whole numbers, so e.g. 15 becomes 0.15 for the estimate.
                double percentage = (discount.getPercentage() / 100.00);
                long estimate = LineItemUtils.estimatedDiscount(li, percentage);
                total += estimate;


            }

            // Refuses a discount that would make the item's total negative; e.g. with existing
            // discounts of 0, an item at 300 after modifiers and a -500 amount gives -200, so only
            // a toast is shown.
            if ((LineItemUtils.totalAfterModifiers(li) + total) < 0) {
                Toast.makeText(getActivity(), R.string.discountAmountError, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        new OrderConnectorAsyncTask<Void>(this) {
            @Override
            protected Pair<Order,Void> doInBackgroundImpl(OrderConnector orderConnector, final Order currentOrder) throws RemoteException, ClientException, ServiceException, BindingException {
                Order order;
                // Order discounts ignore the line items, a group of several items gets the same
                // discount once per item in one batch call, and a single item uses its own id.
                if (isOrderDiscount) {
                    order = orderConnector.addDiscount(orderId, discount);
                }
                else if (lineItems.size() > 1) {
                    List<String> lineItemIds = new ArrayList<>(lineItems.size());
                    for (LineItem lineItem : lineItems) {
                        lineItemIds.add(lineItem.getId());
                    }
                    List<Discount> discounts = Collections.nCopies(lineItemIds.size(), discount);
                    order = orderConnector.addBatchLineItemDiscounts(orderId, lineItemIds, discounts);
                }
                else {
                    order = orderConnector.addLineItemDiscount(orderId, lineItems.aLineItem().getId(), discount);
                }
                return new Pair<Order,Void>(order, null);
            }

            @Override
            protected void onSafePostExecute(Order newOrder, Void nothting) {
              // Runs after the order change: closes this dialog, redraws the order, and finishes
              // the activity if it was opened just for discounts.
              dismiss();
              getOrderActivity().refreshActivity();
              finishEditDiscounts();
            }
        }.execute();
    }

    public Discount createDiscount(String name, Long amount, Long percentage) {
        final Discount discount = new Discount();
        discount.setName(name);
        discount.setAmount(amount);
        discount.setPercentage(percentage);
        return discount;
    }

    private void showCustomDiscountDialog(Order order) {

        final BaseOrderActivity activity = (BaseOrderActivity) getActivity();
        final Currency currency = activity.getMerchant().getCurrency();
        final KeyPadDialogFragment fragment;
        // The percentage keypad accepts whole numbers from 1 to 100 and passes the entered value
        // straight on.
        if (isPercentage) {
            fragment = KeyPadDialogFragment.newInstance(
                activity.getString(R.string.custom_percentage_discount),
                activity.getString(R.string.apply),
                1L, 100L);
            fragment.setKeypadMode(KeyPadView3.KeypadMode.QUANTITY);
            fragment.setLayout(R.layout.discount_percent_dialog_layout);
            fragment.setAmountTextView(R.id.percentAmount);
            fragment.setButtonListeners(new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    onPercentageApply(fragment.getAmount());
                }
            }, null);
        }
        else {
            Long min = 1L;
            // An amount discount can't exceed the order subtotal or, for a line item, its group's
            // price after modifiers; lineItemGroup is set in onOrderLoaded for line item
            // discounts.
            Long max = isOrderDiscount ? OrderUtils.subtotal(order) : lineItemGroup.groupPriceAfterModifiers();

            fragment = KeyPadDialogFragment.newInstance(
                activity.getString(R.string.custom_amount_discount),
                activity.getString(R.string.apply),
                min, max);
            fragment.setButtonListeners(new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // The keypad value is turned into a currency string here and parsed back in
                    // onAmountApply.
                    String amount = CurrencyUtils.longToAmountString(
                        currency,
                        fragment.getAmount());
                    onAmountApply(amount);
                }
            }, null);
        }
        fragment.show(activity);
    }

    private void onPercentageApply(long val) {
        try {
            // The percentage is stored as the whole-number value with no amount, and the name is
            // built from the percent_off resource.
            Discount d = createDiscount(getString(R.string.percent_off, val), null, val);
            applyDiscount(d);
        }
        catch (NumberFormatException ex) {
            ALog.i(this, ex, "Can not create discount for percent value %s", String.valueOf(val));
        }
    }

    private void onAmountApply(String amount) {
        if (!TextUtils.isEmpty(amount)) {
          String t = CurrencyUtils.stripCurrencyAndGrouping(this.merchant.getCurrency(), amount);

          try {
            // Amount discounts are stored as negative values; e.g. 1250 formatted, stripped and
            // parsed back gives 1250, stored as -1250, while the name shows the positive amount
            // again.
            Long perAmount = CurrencyUtils.amountStringToLong(t, merchant.getCurrency()) * -1;

            Discount d = createDiscount(getString(R.string.custom_discount_off, CurrencyUtils.longToAmountString(merchant.getCurrency(), perAmount * -1)), perAmount, null);
            applyDiscount(d);
          } catch (NumberFormatException ex) {
            ALog.i(this, ex, "Can not create discount for amount value %s", amount);
          }
        }
    }

    /**
     * Returns an empty group when lineItemGroup is null, which is the order discount case.
     */
    private LineItemGroup copyLineItemGroup() {
        LineItemGroup newLineItemGroup = new LineItemGroup();
        if (lineItemGroup != null) {
            for (LineItem lineItem : lineItemGroup) {
                newLineItemGroup.add(new LineItem(lineItem));
            }
        }

        return newLineItemGroup;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog hosts it; populateViews finds the grid
        // in this view later.
        content = getActivity().getLayoutInflater().inflate(R.layout.discount_amount_fragment, null);

        // Not cancelable, so back presses and outside touches don't close the dialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
            .setView(content)
            .setTitle(isOrderDiscount ? R.string.order_discounts : R.string.item_discounts)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishEditDiscounts();
                }
            });

        return dialogBuilder.create();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ADD_CUSTOM_DISCOUNT_PERCENTAGE || requestCode == ADD_CUSTOM_DISCOUNT_AMOUNT) {
                // The authenticated employee becomes the approver, replacing the one from the
                // arguments.
                approverId = data.getStringExtra("clover.intent.extra.EMPLOYEE_ID");
                // Restored from the request code because this callback arrives separately from the
                // click that set it.
                isPercentage = (requestCode == ADD_CUSTOM_DISCOUNT_PERCENTAGE);

                getOrderAndRun(new OrderSafeRunnable() {
                    @Override
                    public void run(final Order order) {
                        showCustomDiscountDialog(order);
                    }
                });

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void finishEditDiscounts() {
        // Only when the activity was started with this extra does leaving the dialog also end the
        // activity with RESULT_OK; otherwise the activity stays open.
        if (getActivity().getIntent().getBooleanExtra("com.calvotro.intent.action.REGISTER_SHOW_DISCOUNT", false)) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }
}
