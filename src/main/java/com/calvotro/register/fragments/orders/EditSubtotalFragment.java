/*
 * Builds the order subtotal editing screen: it inflates the layout, binds the inherited subtotal,
 * discount, tax and service-charge views, and embeds a total row as a child fragment. Once the
 * base class reports setup complete, a loader is restarted over the account's enabled service
 * charges. The first row of that query becomes mServiceCharge, which decides what the service row
 * shows and what its button says. The tax and service buttons hand their work to TaxChargesUtil.
 * Adding and removing discounts goes to the host activity only when that host is a
 * PointOfSaleActivity.
 */
package com.calvotro.register.fragments.orders;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.TaxChargesUtil;
import com.calvotro.common2.UnstableCursorLoader;
import com.calvotro.common2.orders.SubtotalFragment;
import com.calvotro.common2.orders.TotalFragment;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.orders.v3.ServiceChargeUtils;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.register.R;
import com.calvotro.register.activities.PointOfSaleActivity;
import com.calvotro.register.interfaces.ActionBarTitleInterface;
import com.calvotro.sdk.v3.base.ServiceCharge;
import com.calvotro.sdk.v3.order.Discount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditSubtotalFragment extends SubtotalFragment implements LoaderManager.LoaderCallbacks<Cursor>, ActionBarTitleInterface {

  private TaxChargesUtil taxChargesUtil;

  private Button toggleTax;
  private Button toggleService;
  private Button done;

  ServiceCharge mServiceCharge;

  /**
   * Fixed to 0 by the constructor and passed to restartLoader; onCreateLoader does not look at the
   * id, so this loader is the only one the fragment handles.
   */
  final int SERVICE_CHARGE_LOADER_ID;

  public EditSubtotalFragment() {
    this.SERVICE_CHARGE_LOADER_ID = 0;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.edit_subtotal_fragment, container, false);

    // Rebuilt on each view creation so the toggle listeners below always work through the current
    // order activity.
    taxChargesUtil = new TaxChargesUtil(getOrderActivity());

    subtotalAmount = (TextView) v.findViewById(R.id.orderListSubtotalText);
    discountLayout = (LinearLayout) v.findViewById(R.id.orderListDiscountLayout);
    taxAmount = (TextView) v.findViewById(R.id.orderListTaxText);
    taxLabel = (TextView) v.findViewById(R.id.orderListTaxLabel);

    subtotalLayout = (LinearLayout) v.findViewById(R.id.orderListSubtotalLayout);
    taxLayout = (LinearLayout) v.findViewById(R.id.orderListTaxLayout);

    // Service charge layout interaction.
    serviceChargeLayout = v.findViewById(R.id.orderServiceLayout);
    serviceChargeText = (TextView) v.findViewById(R.id.orderServiceText);
    serviceChargeAmount = (TextView) v.findViewById(R.id.orderServiceAmount);

    done = (Button) v.findViewById(R.id.done_button);

    // The flag is handed to TotalFragment through its arguments.
    Bundle bundle = new Bundle();
    bundle.putBoolean("isRedesign", true);
    TotalFragment total = new TotalFragment();
    total.setArguments(bundle);
    // A child of this screen, added once: it goes and comes back with this screen's view.
    if (getChildFragmentManager().findFragmentByTag("totalFragment") == null) {
      getChildFragmentManager().beginTransaction().add(R.id.total_row, total, "totalFragment").commit();
    }

    Button addDiscount = (Button) v.findViewById(R.id.add_discount);
    addDiscount.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only the point of sale adds order discounts; on the bin screen the button does nothing.
        if (getActivity() instanceof PointOfSaleActivity) {
          ((PointOfSaleActivity)getActivity()).addOrderDiscount();
        }
      }
    });

    toggleTax = (Button) v.findViewById(R.id.toggle_tax);
    // The label names the action the next click will take: "add" while tax is removed from the
    // order, "remove" otherwise.
    toggleTax.setText(getOrder().getTaxRemoved() ? getResources().getString(R.string.add) : getResources().getString(R.string.remove));
    // INVISIBLE rather than GONE keeps the button's space in the row when removing tax is not
    // allowed.
    toggleTax.setVisibility(taxChargesUtil.shouldHaveRemoveTax() ? View.VISIBLE : View.INVISIBLE);
    toggleTax.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The order's tax state changes first and the label is read from it afterwards, so the
        // text matches the new state.
        taxChargesUtil.toggleTax();

        ((Button) v).setText(getOrder().getTaxRemoved() ? getResources().getString(R.string.add) : getResources().getString(R.string.remove));
      }
    });

    toggleService = (Button) v.findViewById(R.id.toggle_service);
    toggleService.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // mServiceCharge is null until the loader delivers a row, or when no enabled charge
        // exists; it is passed along as is.
        taxChargesUtil.toggleService(mServiceCharge);
      }
    });

    done.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getOrderActivity().dismissFragment();
      }
    });

    return v;
  }

  @Override
  protected void onSetupComplete() {
    super.onSetupComplete();
    // restartLoader rather than initLoader makes each completed setup query the enabled charges
    // again, with results arriving in onLoadFinished.
    getLoaderManager().restartLoader(SERVICE_CHARGE_LOADER_ID, null, this);

    // This only sets the starting visibility; updateServiceChargeView can still hide the row later
    // when there is no charge to show.
    if (!getOrderActivity().getServicePlan().isShowServiceCharges()){
      serviceChargeLayout.setVisibility(View.GONE);
    } else {
      serviceChargeLayout.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {

    // Stays null when the fragment has no activity, so no query is built.
    UnstableCursorLoader loader = null;

    if (getActivity() != null) {
      Uri uri = MerchantsContract.ServiceCharge.contentUriWithAccount(getAccount());

      // The selection keeps only rows whose enabled column is 1; with no sort order given, the
      // provider decides which row comes first.
      loader = new UnstableCursorLoader(
          getActivity(),
          uri,
          null,
          "enabled=?",
          new String[] {"1"},
          null);
    }
    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Only the first row is read; a null or empty cursor clears the cached charge.
    if (cursor != null && cursor.moveToFirst()) {
      mServiceCharge = ServiceChargeUtils.fromCursor(cursor);
    } else {
      mServiceCharge = null;
    }

    updateServiceChargeView();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  @Override
  protected void updateServiceChargeView() {
     // The order's own charge wins and offers "remove"; otherwise the merchant's enabled charge is
     // shown with "add"; with neither, the row is hidden.
     if (getOrderActivity().getServicePlan().isShowServiceCharges()){
        if (getOrder().getServiceCharge() != null) {
          updateServiceChargeView(getOrder().getServiceCharge());
          toggleService.setText(getResources().getString(R.string.remove));
        } else if (mServiceCharge != null) {
          updateServiceChargeView(mServiceCharge);
          toggleService.setText(getResources().getString(R.string.add));
        } else {
          serviceChargeLayout.setVisibility(View.GONE);
        }
     }
  }

  @Override
  protected void updateDiscountView() {
    // Cleared first so that repeated updates rebuild the list instead of adding duplicate rows.
    discountLayout.removeAllViews();
    Long subtotal = OrderUtils.subtotal(getOrder());

    // Discount amounts are worked out by OrderUtils against the subtotal computed just above.
    List<Discount> currentDiscounts = OrderUtils.getDiscountAdjustments(getOrder(), subtotal);

    for (final Discount discount : currentDiscounts) {
      View listItemView = getActivity().getLayoutInflater().inflate(R.layout.discount_item, null);
      TextView discountView = (TextView) listItemView.findViewById(R.id.discount_name);
      TextView discountViewValue = (TextView) listItemView.findViewById(R.id.discount_amount);
      Button removeButton = (Button) listItemView.findViewById(R.id.remove_discount);

      discountView.setText(discount.isNotNullName() ? discount.getName() : Utils.toTitleCase(getString(R.string.discount)));
      discountViewValue.setText(CurrencyUtils.longToAmountString(merchant.getCurrency(), discount.getAmount()));

      // The discount is stored on the button so the shared listener can read the id from the view
      // that was clicked.
      removeButton.setTag(discount);
      removeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String discountId = ((Discount)v.getTag()).getId();
          if (getActivity() instanceof PointOfSaleActivity) {
            ((PointOfSaleActivity)getActivity()).removeDiscount(new ArrayList<String>(Arrays.asList(discountId)));
          }
        }
      });

      discountLayout.addView(listItemView);
    }
    // With no discounts the whole section collapses.
    discountLayout.setVisibility(currentDiscounts.size() > 0 ? View.VISIBLE : View.GONE);
  }

  @Override
  public String getFragmentTitle() {
    return getString(R.string.orderSubtotal);
  }

  @Override
  public boolean canGoBack() {
    return true;
  }

  @Override
  public boolean isCloseIcon() {
    return false;
  }
}
