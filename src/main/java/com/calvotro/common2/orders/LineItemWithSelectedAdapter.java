/*
 * Renders order line items as selectable rows, each showing a name, a price, and optionally a unit
 * line, a discount line, modifier rows and a color swatch, with a checkbox or a check image for
 * selection. Two boolean arrays, indexed by list position, hold each row's selected and enabled
 * flags. They are sized once in the constructor from the initial list and are never resized, and
 * refunded or exchanged items start disabled. Callers change rows through setSelected,
 * setAllChecked and setEnabled, which refresh the list through notifyDataSetChanged. They read the
 * results back through getSelectedItems and the count helpers.
 */
package com.calvotro.common2.orders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.FlowLayout;
import com.calvotro.common2.R;
import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.LineItemPercent;
import com.calvotro.sdk.v3.order.Modification;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class LineItemWithSelectedAdapter extends ArrayAdapter<LineItem> {

   /**
    * Selection flag per position; a row counts as checked only while the same position is also
    * enabled (see isChecked).
    */
   boolean[] selected;

   /**
    * Enabled flag per position; a disabled row hides its check controls, and setSelected ignores
    * it.
    */
   boolean[] enabled;

   /**
    * Caches the child lookups of an inflated row so that recycled rows skip findViewById.
    * selectedImage and checkBox are treated as optional: every use goes through a null check or
    * through setVisibility.
    */
   private static class ViewHolder {
    TextView  name;
    LinearLayout  unitLine;
    TextView  unitString;
    LinearLayout discountLine;
    TextView  discountName;
    TextView  discountPrice;
    TextView  quantity;
    TextView  price;
    TextView disabledText;
    FlowLayout flowLayout;
    LinearLayout modifierLayout;
    ImageView selectedImage;
    View remainingLayout;
    TextView remainingPrice;
    View colorBox;
    CheckBox checkBox;
  }

  Drawable background;
  DecimalFormat decimalFormat;
  boolean showAdjustments;
  /**
   * Off unless setShowRemaning(true) is called; it gates the remaining-amount line in getView.
   */
  boolean showRemaning;
  Currency currency;
  private final boolean isRedesign;
  /**
   * String resource shown on disabled rows; -1 means no label is shown.
   */
  private final int disabledStringId;

  /**
   * Delegates with disabledStringId -1, so disabled rows get no explanatory label.
   */
  public LineItemWithSelectedAdapter(Context context, int textViewResourceId, List<LineItem> objects, boolean showAdjustments, Drawable background, Currency currency) {
    this(context, textViewResourceId, objects, showAdjustments, background, currency, -1);
  }

  /*
   * Shows de line item with a checkboxes.
   * Also shows an label who explained the lineItem cannot be select.
   */
  public LineItemWithSelectedAdapter(Context context, int textViewResourceId,
      List<LineItem> objects, boolean showAdjustments, Drawable background,
      Currency currency, int disabledStringId)
  {
    this(context, textViewResourceId, objects, showAdjustments, background, currency, disabledStringId, false);
  }

  public LineItemWithSelectedAdapter(Context context, int textViewResourceId,
      List<LineItem> objects, boolean showAdjustments, Drawable background,
      Currency currency, int disabledStringId, boolean isRedesign)
  {
    super(context, textViewResourceId, objects);
    this.currency = currency;
    this.isRedesign = isRedesign;

      // Formats in the default locale but with the order's currency; it is used only for the
      // discount amount.
      decimalFormat = (DecimalFormat)DecimalFormat.getCurrencyInstance(Locale.getDefault());
    decimalFormat.setCurrency(currency);
    this.showAdjustments = showAdjustments;
    this.showRemaning = false;
    this.background = background;
    // Both arrays take the size of the initial list, so any later position maps to these same
    // slots.
    selected = new boolean[objects.size()];
    Arrays.fill(selected, false);
    enabled = new boolean[objects.size()];
    int i = 0;
    for(LineItem lineitem:objects) {
      // A null refunded or exchanged flag does not match Boolean.TRUE, so such items start
      // enabled.
      if(lineitem.getRefunded() == Boolean.TRUE || lineitem.getExchanged() == Boolean.TRUE) {
        enabled[i] = false;
      } else {
        enabled[i] = true;
      }
      i++;
    }
    this.disabledStringId = disabledStringId;
  }

  @Override
  public View getView(int pos, View convertView, ViewGroup parent) {
    View v = convertView;
    ViewHolder holder;
    // Only a fresh row is inflated and wired to a new holder; a recycled row reuses the holder
    // stored in its tag.
    if (v == null) {

      LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (isRedesign) {
            v = vi.inflate(R.layout.line_item_with_selected_redesign, parent, false);
        } else {
            v = vi.inflate(R.layout.line_item_with_selected, parent, false);
        }

      holder = new ViewHolder();

      holder.name = (TextView) v.findViewById(R.id.name);
      holder.unitLine = (LinearLayout) v.findViewById(R.id.unitLine);
      holder.unitString = (TextView) v.findViewById(R.id.unitNamePrice);
      holder.discountLine = (LinearLayout) v.findViewById(R.id.adjustmentLine1);
      holder.discountName = (TextView) v.findViewById(R.id.adjustmentName1);
      holder.discountPrice = (TextView) v.findViewById(R.id.adjustmentPrice1);
      holder.quantity = (TextView) v.findViewById(R.id.quantity);
      holder.price = (TextView) v.findViewById(R.id.price);
      holder.modifierLayout = (LinearLayout) v.findViewById(R.id.modifierLayout);
      holder.selectedImage = (ImageView) v.findViewById(R.id.selectedImage);
      holder.disabledText = (TextView) v.findViewById(R.id.disabledText);
      holder.flowLayout = (FlowLayout) v.findViewById(R.id.flowLayout);
      holder.remainingLayout = v.findViewById(R.id.remainingLayout);
      holder.remainingPrice = (TextView) v.findViewById(R.id.remainingPrice);
      holder.colorBox = v.findViewById(R.id.colorBox);
      holder.checkBox = (CheckBox) v.findViewById(R.id.checkbox);
      v.setTag(holder);
    } else {
      holder = (ViewHolder)v.getTag();
    }

    LineItem w = getItem(pos);
    holder.name.setText(w.getName());
    if (!isRedesign) {
        holder.quantity.setText("1");  //Always quantity 1!
    }
    // LineItemUtils.price gives a long amount, which is turned into a string before currency
    // formatting.
    holder.price.setText(CurrencyUtils.formatAmountForEditText(currency, String.valueOf(LineItemUtils.price(w)), null, false, null, false));

    LineItemPercent percentPaid = LineItemUtils.percentPaid(w);
    // The remaining line appears only when setShowRemaning(true) was called and the paid
    // percentage is nonzero and reported as fractional; otherwise it is hidden, so recycled rows
    // don't keep a stale amount.
    if(showRemaning && percentPaid.longValue() != 0 && percentPaid.isFractional() ) {
      holder.remainingLayout.setVisibility(View.VISIBLE);
      long remaining = LineItemUtils.totalAfterDiscountsAndModifiersAndRefundsRemaining(w);
      holder.remainingPrice.setText(CurrencyUtils.formatAmountForEditText(currency, String.valueOf(remaining), null, false, null, false));
    } else {
      holder.remainingLayout.setVisibility(View.GONE);
    }

    if(w.getUnitQty() != null && w.getUnitName() != null) {
      holder.unitLine.setVisibility(View.VISIBLE);
      holder.unitString.setText(LineItemUtils.formattedUnitString(w, currency));
    } else {
      holder.unitLine.setVisibility(View.GONE);
    }

    // Refunded is tested before exchanged, so an item flagged both way gets the refunded prefix.
    // Either case grays the background and hides both check controls.
    if (w.getRefunded() == Boolean.TRUE) {
      holder.name.setText(getContext().getResources().getString(R.string.refunded) + ": " + w.getName());
      v.setBackgroundColor(getContext().getResources().getColor(R.color.lightlyGray));
      setVisibility(holder.selectedImage, View.INVISIBLE);
      setVisibility(holder.checkBox, View.INVISIBLE);
    } else if (w.getExchanged() == Boolean.TRUE) {
      holder.name.setText(getContext().getResources().getString(R.string.exchanged) + ": " + w.getName());
      v.setBackgroundColor(getContext().getResources().getColor(R.color.lightlyGray));
      setVisibility(holder.selectedImage, View.INVISIBLE);
      setVisibility(holder.checkBox, View.INVISIBLE);
    } else {
      holder.name.setText(w.getName());
      // In a check-image layout, the background and the icon follow the selection, with a green
      // highlight when checked.
      if (isChecked(pos)) {
        if(holder.selectedImage != null) {
          v.setBackgroundColor(getContext().getResources().getColor(R.color.green_highlight));
          holder.selectedImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_check_on_holo_light));
        }
      } else {
        if(holder.selectedImage != null) {
          // Each row gets a new Drawable from the shared constant state, because one Drawable
          // instance cannot back several views at once.
          v.setBackgroundDrawable(background == null ? null : background.getConstantState().newDrawable());
          holder.selectedImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_check_off_holo_light));
        }
      }
        // In a checkbox layout, the background is always reset to the default, which overrides the
        // green highlight set above if both controls exist.
        if (holder.checkBox != null) {
            v.setBackgroundDrawable(background == null ? null : background.getConstantState().newDrawable());
            holder.checkBox.setChecked(isChecked(pos));
        }
        // These visibilities are provisional; the enabled check further down decides the final
        // state of both controls.
        setVisibility(holder.selectedImage, View.VISIBLE);
        setVisibility(holder.checkBox, View.VISIBLE);
    }



    if (w.isNotEmptyDiscounts() && showAdjustments) {
      holder.discountName.setText(LineItemUtils.getDiscountNames(w));
      holder.discountPrice.setText(CurrencyUtils.longToAmountString(currency, LineItemUtils.getDiscountAmount(w), decimalFormat));
      holder.discountLine.setVisibility(View.VISIBLE);
    } else {
      holder.discountLine.setVisibility(View.GONE);
    }

    // Recycled rows still hold the modifier views of their previous item, so they are cleared
    // before rebuilding.
    holder.modifierLayout.removeAllViews();

    // Each modifier name takes the leftover width through weight 1, and its price wraps its
    // content at the right. The two params objects are shared by every modifier row built below.
    LinearLayout.LayoutParams layoutParamsName =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
    LinearLayout.LayoutParams layoutParamsPrice =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    if (w.isNotNullModifications()) {
        for (Modification m : w.getModifications()) {
          LinearLayout horizontalLinearLayout = new LinearLayout(getContext());
          horizontalLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

          TextView textViewModificationName = new TextView(getContext());
          textViewModificationName.setGravity(Gravity.LEFT);
          textViewModificationName.setText(m.getName());
          textViewModificationName.setLayoutParams(layoutParamsName);
          textViewModificationName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.text_size_small));
          textViewModificationName.setTextColor(getContext().getResources().getColor(R.color.secondary_text_color));

          horizontalLinearLayout.addView(textViewModificationName);

          // Modifiers without an amount get only the name view.
          if (m.isNotNullAmount()) {
              TextView textViewModificationPrice = new TextView(getContext());
              textViewModificationPrice.setGravity(Gravity.RIGHT);
              textViewModificationPrice.setText(CurrencyUtils.longToAmountString(currency, m.getAmount()));
              textViewModificationPrice.setTextColor(getContext().getResources().getColor(R.color.secondary_text_color));
              textViewModificationPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.text_size_small));
              textViewModificationPrice.setLayoutParams(layoutParamsPrice);

              horizontalLinearLayout.addView(textViewModificationPrice);
          }

          holder.modifierLayout.addView(horizontalLinearLayout);
        }
    }

    // The redesign layout paints colorBox; the classic layout tints the quantity box instead,
    // falling back to opaque gray (100, 100, 100) when the item color is 0.
    if(isRedesign) {
        int color = LineItemUtils.colorInt(getContext(), w);
        holder.colorBox.setBackgroundColor(color);
    } else {
        int color;
        if(LineItemUtils.colorInt(w) == 0) {
          color = Color.argb(255, 100, 100, 100);
        } else {
          color = LineItemUtils.colorInt(w);
        }
        holder.quantity.setBackgroundColor(color);
    }

    // The enabled flag runs last, so it overrides the control visibility chosen in the branches
    // above.
    if(isEnabled(pos)) {
      setVisibility(holder.selectedImage, View.VISIBLE);
      setVisibility(holder.checkBox, View.VISIBLE);
      holder.disabledText.setVisibility(View.GONE);
    } else {
      setVisibility(holder.selectedImage, View.INVISIBLE);
      setVisibility(holder.checkBox, View.INVISIBLE);
      if(disabledStringId != -1) {
        holder.disabledText.setVisibility(View.VISIBLE);
        holder.disabledText.setText(disabledStringId);
      }
    }

    // flowLayout is hidden on every row.
    holder.flowLayout.setVisibility(View.GONE);
    return v;
  }

    /**
     * Null-safe because a layout may lack either the check image or the checkbox.
     */
    private void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

  /**
   * Public entry point; it always refreshes the list when the value changes.
   */
  public void setSelected(int pos, boolean selected) {
    setSelected(pos, selected, true);
  }

    private void setSelected(int pos, boolean selected, boolean notify) {
        // Disabled positions are ignored without error. An unchanged value skips the refresh, so
        // setting the same state again costs nothing.
        if(!enabled[pos]) return;
        if (this.selected[pos] != selected) {
            this.selected[pos] = selected;
            if (notify) notifyDataSetChanged();
        }

    }


  /**
   * Updates every enabled position without refreshing, then refreshes once at the end; disabled
   * rows keep their flag.
   */
  public void setAllChecked(boolean b) {
    for (int i = 0, length = selected.length; i < length; i++)
      setSelected(i, b, false);
    notifyDataSetChanged();
  }

  /**
   * Uses isChecked, so positions that are selected but disabled are left out.
   */
  public List<LineItem> getSelectedItems() {
    List<LineItem>  items = new ArrayList<>();
    for (int i = 0; i < this.getCount(); i++) {
      LineItem li = this.getItem(i);
      if (isChecked(i)) {
        items.add(li);
      }
    }
    return items;
  }

  /**
   * Compares against all rows, disabled ones included. Example: with 3 rows, 1 refunded and 2
   * selected, this returns false while isAllEnabledSelected returns true (2 == 2).
   */
  public boolean isAllSelected() {
    return getSelectedCount() == this.getCount();
  }

  public boolean isAllEnabledSelected() {
    return getSelectedCount() == getEnabledCount();
  }

  public boolean isNoneChecked() {
    return getSelectedCount() == 0;
  }

  public boolean isChecked(int pos) {
    return selected[pos] && enabled[pos];
  }

  /**
   * Counts the raw selected flags without consulting enabled.
   */
  public int getSelectedCount() {
    int numSelected = 0;
    for (boolean b : selected) {
      if (b) {
        numSelected++;
      }
    }
    return numSelected;
  }

  public void setShowRemaning(boolean show) {
    showRemaning = show;
  }

  public int getEnabledCount() {
    int numEnabled = 0;
    for(int i = 0; i < enabled.length; i++) {
      if(isEnabled(i)) {
        numEnabled++;
      }
    }
    return numEnabled;
  }

  /**
   * Overriding isEnabled also makes the ListView treat disabled rows as non-clickable.
   */
  @Override
  public boolean isEnabled(int position) {
    return enabled[position];
  }

  /**
   * Disabling clears the selection so that the counts stay consistent; re-enabling does not
   * restore the earlier selection.
   */
  public void setEnabled(int pos, boolean enabled) {
    this.enabled[pos] = enabled;
    if(!enabled) {
      selected[pos] = false;
    }
    notifyDataSetChanged();
  }

    /**
     * Builds a new list of the adapter's current items in position order.
     */
    public List<LineItem> getItems() {
        List<LineItem> lineItems = new ArrayList<>();
        for(int i = 0; i < getCount(); i++) {
            lineItems.add(getItem(i));
        }
        return lineItems;
    }

}
