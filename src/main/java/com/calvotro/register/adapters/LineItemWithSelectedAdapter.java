/*
 * Shows order line items as a checkable list, each row with price, unit line, discounts, modifiers
 * and optional printer choices. Selection and enablement are held in two boolean arrays sized from
 * the list at construction. Refunded or exchanged rows are disabled and never become selected.
 * setPrinterChoiceAdapters attaches one PrinterChoiceAdapter per row with a per-row observer that
 * selects the row once a printer is picked. deselectLineItemsWithNoSelectedPrinter clears rows
 * left without one. Everything is indexed by position, so the item list and the printer-adapter
 * list must keep the size and order they had at construction.
 */
package com.calvotro.register.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.FlowLayout;
import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.register.R;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Modification;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class LineItemWithSelectedAdapter extends ArrayAdapter<LineItem> {
  boolean showAdjustments;
  Drawable background;
  /**
   * One flag per line item by position; fixed size, so the item list must not grow after
   * construction.
   */
  boolean[] selected;
  /**
   * Computed once in the constructor: false for refunded or exchanged items.
   */
  boolean[] enabled;
  Currency currency;
  /**
   * One adapter per row, may hold nulls for rows without a chooser; null as a whole means no
   * printer choices are shown.
   */
  List<PrinterChoiceAdapter> printerChoiceAdapters;
  /**
   * Created once, one per row and indexed like printerChoiceAdapters, so the same observer object
   * can later be unregistered from an old adapter.
   */
  List<DataSetObserver> printerChoiceObservers;
  /**
   * Currency format for the default locale with the order's currency, used for the discount
   * amount.
   */
  DecimalFormat decimalFormat;
  /**
   * -1 means disabled rows show no explanatory text.
   */
  private final int disabledStringId;

  public LineItemWithSelectedAdapter(Context context, int textViewResourceId, List<LineItem> lineItems, boolean showAdjustments, Drawable dialogBackground, Currency currency) {
    this(context, textViewResourceId, lineItems, showAdjustments, dialogBackground, currency, -1);
  }

  /**
   * Refunded and exchanged line items are disabled; disabledStringId is the text shown
   * for disabled rows, or -1 for none.
   */
  public LineItemWithSelectedAdapter(Context context, int textViewResourceId, List<LineItem> lineItems, boolean showAdjustments, Drawable dialogBackground, Currency currency, int disabledStringId) {
    super(context, textViewResourceId, lineItems);
    this.currency = currency;

    decimalFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale.getDefault());
    decimalFormat.setCurrency(currency);

    this.showAdjustments = showAdjustments;
    this.background = dialogBackground;
    selected = new boolean[lineItems.size()];
    Arrays.fill(selected, false);
    enabled = new boolean[lineItems.size()];

    int i = 0;
    for (LineItem lineItem : lineItems) {
      // A null refunded or exchanged flag counts as not set, so such items stay enabled.
      if (lineItem.getRefunded() == Boolean.TRUE || lineItem.getExchanged() == Boolean.TRUE) {
        enabled[i] = false;
      } else {
        enabled[i] = true;
      }
      ++i;
    }
    this.disabledStringId = disabledStringId;
  }

  public void setPrinterChoiceAdapters(List<PrinterChoiceAdapter> printerChoiceAdapters) {
    // Observers are sized to the item count on the first call only; every later printer-adapter
    // list must be no longer than that count.
    if (this.printerChoiceObservers == null) {
      this.printerChoiceObservers = new ArrayList<DataSetObserver>(getCount());
      final int count = getCount();
      for (int i = 0; i < count; i++) {
        this.printerChoiceObservers.add(new PrinterChoiceObserver(i));
      }
    }

    // Old adapters are unregistered first so a replaced adapter can no longer select rows through
    // its observer.
    if (this.printerChoiceAdapters != null) {
      int i = 0;
      for (PrinterChoiceAdapter printerChoiceAdapter : this.printerChoiceAdapters) {
        if (printerChoiceAdapter != null) {
          printerChoiceAdapter.unregisterDataSetObserver(this.printerChoiceObservers.get(i));
        }
        i++;
      }
    }

    this.printerChoiceAdapters = printerChoiceAdapters;

    if (this.printerChoiceAdapters != null) {
      int i = 0;
      for (PrinterChoiceAdapter printerChoiceAdapter : this.printerChoiceAdapters) {
        if (printerChoiceAdapter != null) {
          printerChoiceAdapter.registerDataSetObserver(this.printerChoiceObservers.get(i));
        }
        i++;
      }
    }

    // Casts the context to Activity; the refresh is skipped while the activity is finishing.
    if (!((Activity) getContext()).isFinishing()) {
      notifyDataSetChanged();
    }
  }

  @Override
  public View getView(int pos, View convertView, ViewGroup parent) {
    ViewHolder holder;

    // Holder pattern: child views are looked up once per inflated row and reused through the tag.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.line_item_with_selected_redesign, parent, false);
      holder = new ViewHolder();

      holder.name = (TextView) convertView.findViewById(R.id.name);

      holder.unitLine = (LinearLayout) convertView.findViewById(R.id.unitLine);
      holder.unitString = (TextView) convertView.findViewById(R.id.unitNamePrice);

      holder.discountLine = (LinearLayout) convertView.findViewById(R.id.adjustmentLine1);
      holder.discountName = (TextView) convertView.findViewById(R.id.adjustmentName1);
      holder.discountPrice = (TextView) convertView.findViewById(R.id.adjustmentPrice1);

      holder.price = (TextView) convertView.findViewById(R.id.price);
      holder.modifierLayout = (LinearLayout) convertView.findViewById(R.id.modifierLayout);
      holder.disabledText = (TextView) convertView.findViewById(R.id.disabledText);

      holder.flowLayout = (FlowLayout) convertView.findViewById(R.id.flowLayout);

      holder.colorBox = convertView.findViewById(R.id.colorBox);
      holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    final LineItem item = getItem(pos);
    holder.name.setText(item.getName());
    holder.price.setText(CurrencyUtils.formatAmountForEditText(currency, String.valueOf(LineItemUtils.price(item)), null, false, null, false));

    if (item.getUnitQty() != null && item.getUnitName() != null) {
      //display unit quantity line
      holder.unitLine.setVisibility(View.VISIBLE);
      holder.unitString.setText(LineItemUtils.formattedUnitString(item, currency));
    } else {
      holder.unitLine.setVisibility(View.GONE);
    }

    // Refunded takes precedence over exchanged when labelling the name; both grey the row and hide
    // the checkbox.
    if (item.getRefunded() == Boolean.TRUE) {
      holder.name.setText(getContext().getResources().getString(R.string.refunded) + ": " + item.getName());
      convertView.setBackgroundColor(getContext().getResources().getColor(R.color.lightlyGray));
      holder.checkBox.setVisibility(View.INVISIBLE);
    } else if (item.getExchanged() == Boolean.TRUE) {
      holder.name.setText(getContext().getResources().getString(R.string.exchanged) + ": " + item.getName());
      convertView.setBackgroundColor(getContext().getResources().getColor(R.color.lightlyGray));
      holder.checkBox.setVisibility(View.INVISIBLE);
    } else {
      holder.name.setText(item.getName());
      // No listener is set on the checkbox here, so the checked state only follows the selected
      // array through setSelected and the observer.
      holder.checkBox.setChecked(isChecked(pos));
      holder.checkBox.setVisibility(View.VISIBLE);
    }

    if (item.isNotEmptyDiscounts() && showAdjustments) {
      holder.discountName.setText(LineItemUtils.getDiscountNames(item));
      holder.discountPrice.setText(CurrencyUtils.longToAmountString(currency, LineItemUtils.getDiscountAmount(item).longValue(), decimalFormat));
      holder.discountLine.setVisibility(View.VISIBLE);
    } else {
      holder.discountLine.setVisibility(View.GONE);
    }
    // Cleared on every bind because a recycled row would otherwise keep the previous item's
    // modifier rows.
    holder.modifierLayout.removeAllViews();
    // The name takes weight 1 so it fills the width and pushes the amount to the right edge.
    LayoutParams layoutParamsName = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
    LayoutParams layoutParamsPrice = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    if (item.isNotNullModifications()) {
      for (Modification m : item.getModifications()) {
        LinearLayout horizontalLinearLayout = new LinearLayout(getContext());
        horizontalLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView modName = new TextView(getContext());
        modName.setGravity(Gravity.LEFT);
        modName.setText(m.getName());
        modName.setLayoutParams(layoutParamsName);
        horizontalLinearLayout.addView(modName);

        // A modification without an amount shows its name alone.
        if (m.isNotNullAmount()) {
          TextView modAmount = new TextView(getContext());
          modAmount.setGravity(Gravity.RIGHT);
          modAmount.setText(CurrencyUtils.longToAmountString(currency, m.getAmount().longValue()));
          modAmount.setLayoutParams(layoutParamsPrice);
          horizontalLinearLayout.addView(modAmount);
        }
        holder.modifierLayout.addView(horizontalLinearLayout);
      }
    }

    final int colorInt = LineItemUtils.colorInt(getContext(), item);
    holder.colorBox.setBackgroundColor(colorInt);

    // Runs after the refunded and exchanged branch, so for enabled rows it decides the final
    // checkbox visibility. Disabled rows get the explanatory text only when an id was supplied.
    if (isEnabled(pos)) {
      holder.checkBox.setVisibility(View.VISIBLE);
      holder.disabledText.setVisibility(View.GONE);
    } else {
      holder.checkBox.setVisibility(View.INVISIBLE);
      if (this.disabledStringId != -1) {
        holder.disabledText.setVisibility(View.VISIBLE);
        holder.disabledText.setText(this.disabledStringId);
      }
    }

    boolean showPrinterChoices = false;
    if (this.printerChoiceAdapters != null) {
      holder.flowLayout.removeAllViews();
      // Requires the printer-adapter list to have an entry for every visible position.
      final PrinterChoiceAdapter pca = this.printerChoiceAdapters.get(pos);
      // With one printer or none there is nothing to choose, so the chooser stays hidden; with two
      // printers both choice views are added.
      if (pca != null && pca.getCount() > 1) {
        showPrinterChoices = true;
        final int count = pca.getCount();
        for (int i = 0; i < count; i++) {
          // Choice views are built fresh (no recycled view) on every bind.
          final View v = pca.getView(i, null, holder.flowLayout);
          holder.flowLayout.addView(v);
        }
      }
    }
    // Also hides the chooser when no printer adapters were set at all.
    holder.flowLayout.setVisibility(showPrinterChoices ? View.VISIBLE : View.GONE);

    return convertView;
  }

  public void setSelected(int pos, boolean selected) {
    setSelected(pos, selected, true);
  }

  /**
   * Ignores disabled rows and unchanged values. notify=false lets setAllChecked refresh once
   * instead of once per row.
   */
  private void setSelected(int pos, boolean selected, boolean notify) {
    if (enabled[pos] && this.selected[pos] != selected) {
      this.selected[pos] = selected;
      if (notify) notifyDataSetChanged();
    }
  }

  /**
   * Disabled rows are skipped by setSelected, so "check all" leaves them unselected.
   */
  public void setAllChecked(boolean checked) {
    int length = selected.length;
    for (int i = 0; i < length; i++) {
      setSelected(i, checked, false);
    }
    notifyDataSetChanged();
  }

  public boolean isNoneChecked() {
    return getSelectedCount() == 0;
  }

  /**
   * Also requires the row to be enabled, so a disabled row never reports checked.
   */
  public boolean isChecked(int pos) {
    return selected[pos] && enabled[pos];
  }

  /**
   * Counts the raw array. Rows only turn true through enabled checks, so disabled rows are never
   * counted.
   */
  public int getSelectedCount() {
    int count = 0;
    int length = selected.length;
    for (int i = 0; i < length; i++) {
      if (selected[i]) {
        count += 1;
      }
    }
    return count;
  }

  public int getEnabledCount() {
    int count = 0;
    int length = enabled.length;
    for (int i = 0; i < length; i++) {
      if (isEnabled(i)) {
        count += 1;
      }
    }
    return count;
  }

  /**
   * Overrides BaseAdapter.isEnabled, so ListView also treats disabled rows as not clickable.
   */
  public boolean isEnabled(int position) {
    return enabled[position];
  }

  /**
   * Bound to one row position and registered on that row's PrinterChoiceAdapter.
   */
  private class PrinterChoiceObserver extends DataSetObserver {
    final int position;

    public PrinterChoiceObserver(int position) {
      this.position = position;
    }

    @Override
    public void onChanged() {
      // Registered only on non-null adapters, so the entry at this position is non-null when this
      // fires.
      final PrinterChoiceAdapter pca = printerChoiceAdapters.get(position);
      // Choosing a printer selects the row if it is enabled. The observer never
      // deselects; deselectLineItemsWithNoSelectedPrinter does that.
      if (enabled[position] && pca.isAnyPrinterSelected() && !selected[position]) {
        selected[position] = true;
        notifyDataSetChanged();
      }
    }
  }

  private static class ViewHolder {
    TextView disabledText;
    TextView name;
    LinearLayout unitLine;
    TextView unitString;
    LinearLayout discountLine;
    TextView discountName;
    TextView discountPrice;
    TextView price;
    LinearLayout modifierLayout;
    FlowLayout flowLayout;
    View colorBox;
    CheckBox checkBox;
  }

  /**
   * Returns null when no printer adapters have been set.
   */
  public PrinterChoiceAdapter getPrinterChoiceAdapter(int pos) {
    return this.printerChoiceAdapters == null ? null : this.printerChoiceAdapters.get(pos);
  }

  /**
   * Rows whose printer adapter is null keep their selection. Nothing happens, including no
   * refresh, when no printer adapters are set.
   */
  public void deselectLineItemsWithNoSelectedPrinter() {
    if (this.printerChoiceAdapters != null) {
      final int count = getCount();
      for (int i = 0; i < count; i++) {
        final PrinterChoiceAdapter pca = this.printerChoiceAdapters.get(i);
        if (pca != null && !pca.isAnyPrinterSelected()) {
          selected[i] = false;
        }
      }

      if (!((Activity) getContext()).isFinishing()) {
        notifyDataSetChanged();
      }
    }
  }
}
