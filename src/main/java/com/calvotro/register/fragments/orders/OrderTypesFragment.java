/*
 * Shows the merchant's non-deleted order types and applies the one the user picks to the current
 * order. In portrait, on a device whose default orientation is not landscape, the choices come
 * from a spinner built by setUpSpinner. Otherwise updateInternal fills the orderTypeList layout
 * with one button per type, each tagged with its OrderType. Both paths end in
 * handleOrderTypeSelected, which copies the type onto the order, adjusts taxRemoved when there are
 * no payments, saves asynchronously and then refreshes the activity.
 */
package com.calvotro.register.fragments.orders;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.BaseOrderFragment;
import com.calvotro.core.api.order_types.OrderType;
import com.calvotro.register.R;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v3.order.Order;

import java.util.ArrayList;
import java.util.List;

public class OrderTypesFragment extends BaseOrderFragment {

  /**
   * True until the first updateInternal call builds the spinner. After that, only update rebuilds
   * it, so an order load alone does not.
   */
  boolean init = true;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.order_types_fragment, container, false);
  }

  @Override
  protected void onOrderLoaded() {
    updateInternal();
  }

  private void handleOrderTypeSelected(View v) {
    // user selected a new order type
    OrderType orderType = (OrderType)v.getTag();
    handleOrderTypeSelected(orderType);
  }

  private void handleOrderTypeSelected(final OrderType orderType) {
    getOrderAndRun(new OrderSafeRunnable() {
      @Override
      public void run(com.calvotro.sdk.v3.order.Order order) {
        // Copies the order-types API object field by field into the v3 order model before
        // attaching it to the order.
        com.calvotro.sdk.v3.order.OrderType orderTypeV3 = new com.calvotro.sdk.v3.order.OrderType();
        orderTypeV3.setId(orderType.id);
        orderTypeV3.setIsDefault(orderType.isDefault);
        orderTypeV3.setIsDeleted(orderType.isDeleted);
        orderTypeV3.setLabel(orderType.label);
        orderTypeV3.setLabelKey(orderType.labelKey);
        orderTypeV3.setTaxable(orderType.isTaxable);
        getOrder().setOrderType(orderTypeV3);

        // Example: with no payments, picking a type whose isTaxable is false sets taxRemoved to
        // true, and picking a taxable type afterwards clears it. Once payments exist, the flag is
        // left unchanged.
        if (!order.isNotEmptyPayments()) {
          // If there are payments already, switching to off tax orders, is not allowed.
          if (orderType.isTaxable == null) {
            // NULL means taxable.
            orderType.isTaxable = true;
          }
          // A null isTaxable has just been written back as true on the shared OrderType, so later
          // picks of the same type see a non-null value.
          if (!orderType.isTaxable) {
            // If the new orderType means taxes are removed, then setTaxRemoved true.
            order.setTaxRemoved(true);
          } else {
            // ONLY if the order had taxRemoved previously, reset
            if (getOrder().getTaxRemoved()) {
              order.setTaxRemoved(false);
            }
          }
        }
        // The refresh waits for the save callback, so the activity redraws from the saved order.
        getOrderActivity().saveOrderAsync(new BaseOrderActivity.OnOrderSavedListener() {
          @Override
          public void onOrderSaved(com.calvotro.sdk.v3.order.Order order) {
            getOrderActivity().refreshActivity();
          }
        });
      }
    });
  }

  public void update() {
    // Skipped until setup completes and while the fragment is hidden. onOrderLoaded calls
    // updateInternal directly, without these checks.
    if (isSetupComplete() && isVisible()) {
      updateInternal();
      setUpSpinner();
    }
  }

  private void updateInternal() {
    Activity activity = getOrderActivity();
    if (activity == null) {
      return;
    }

    View v = getView();
    if (v == null) {
      return;
    }

    ViewGroup layoutView = (ViewGroup)v.findViewById(R.id.orderTypeList);
    // Old buttons are removed first, so repeated updates do not stack duplicate buttons.
    if (layoutView != null) {
      layoutView.removeAllViews();
    }

    List<OrderType> orderTypes = clover.getOrderTypes();
    List<String> orderTypeNames = new ArrayList<String>();
    for (OrderType org : orderTypes) {
      if (!org.isDeleted) {
        // This test matches the orientation test in setUpSpinner, so each non-deleted type appears
        // either in the spinner or as a button, never both.
        if (Platform.defaultOrientation() != Platform.Orientation.LANDSCAPE && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
          orderTypeNames.add(org.label);
        } else {
          LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.defaultPadding));

          Button button = (Button) getActivity().getLayoutInflater().inflate(R.layout.order_type_button, null);
          button.setText(org.label);
          button.setTag(org);
          button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOrderTypeSelected(v);
              }
          });
          layoutView.addView(button, layoutParams);
        }
      }
    }
    if(init) {
      setUpSpinner();
      init = false;
    }
  }


  private void setUpSpinner() {
    if(Platform.defaultOrientation() != Platform.Orientation.LANDSCAPE)
         {
      Configuration configuration = getResources().getConfiguration();

      if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {

        List<OrderType> orderTypes = clover.getOrderTypes();
        // Both lists are filled together, so a spinner position indexes both the shown label and
        // its OrderType.
        final List<OrderType> notDeletedOrderTypes = new ArrayList<>();
        final List<String> orderTypeNames = new ArrayList<String>();
        for (OrderType orgType : orderTypes) {
          if (!orgType.isDeleted) {
            notDeletedOrderTypes.add(orgType);
            orderTypeNames.add(orgType.label);
          }
        }
        Spinner spinner = (Spinner) getView().findViewById(R.id.orderTypeSpinner);

        if (orderTypeNames.size() > 0) {
          ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, orderTypeNames);
          spinner.setAdapter(spinnerAdapter);
          Order order = getOrder();
          if (order != null && order.getOrderType() != null) {

            String currentOrgType = order.getOrderType().getLabel();
            // The current type is matched by label, not by id. The first non-deleted type with an
            // equal label wins, and if nothing matches, the spinner keeps its default selection.
            int currentTypeIndex = -1;
            for (OrderType oType : notDeletedOrderTypes) {
              if (oType.label.equals(currentOrgType)) {
                currentTypeIndex = notDeletedOrderTypes.indexOf(oType);
                break;
              }
            }

            if (currentTypeIndex >= 0) {
              // Passing false selects the saved type without animating the jump.
              spinner.setSelection(currentTypeIndex, false);
            }
          }
          // The spinner reports its initial selection after layout; only later changes are handled.
          final int[] shownPosition = {spinner.getSelectedItemPosition()};
          spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
              // Example: if the order's type is at position 2, the spinner's later report of
              // position 2 is ignored, while a user pick of 0 is handled and becomes the new shown
              // position.
              if (position == shownPosition[0]) {
                return;
              }
              shownPosition[0] = position;
              handleOrderTypeSelected(notDeletedOrderTypes.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
          });
          spinner.setVisibility(View.VISIBLE);
        } else {
          // With no non-deleted types, the spinner is hidden.
          spinner.setVisibility(View.GONE);
        }
      }
    }
  }

  @Override
  public void onCloverChanged(Clover clover) {
    super.onCloverChanged(clover);

    // This refreshes only when the fragment is set up and visible; see update.
    update();
  }
}
