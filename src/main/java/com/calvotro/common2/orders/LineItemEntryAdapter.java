/*
 * Shows an order's entries in a list: bin entries become single header TextViews, and group
 * entries become full rows with name, quantity, price, note, discount, unit, modifiers,
 * refund/exchange and printed markers. The constructor fixes the display mode (customer, redesign
 * or classic), the currency formatter and the primary text color once. getView dispatches on entry
 * type to the two builders, which reuse convertView when they can. Group rows cache their child
 * lookups in a ViewHolder stored as the view tag. After binding, every TextView in a row is
 * restyled recursively according to isEnabled, which is always false in customer mode.
 */
package com.calvotro.common2.orders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.R;
import com.calvotro.common2.orders.v3.LineItemEntry;
import com.calvotro.common2.orders.v3.LineItemGroup;
import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.sdk.util.CustomerMode;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.LineItemPercent;
import com.calvotro.sdk.v3.order.Modification;

import java.text.DecimalFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class LineItemEntryAdapter extends ArrayAdapter<LineItemEntry> {

  /**
   * Caches the child views of one group row so a recycled row skips findViewById; colorBox and
   * spacer exist only in some layouts, so they may be null and are checked before use.
   */
  static class ViewHolder {
    TextView name;
    TextView percent;
    TextView quantity;
    LinearLayout unitLine;
    TextView unitString;
    LinearLayout discountLine;
    TextView discountName;
    TextView discountPrice;
    TextView price;
    LinearLayout modifierLayout;
    LinearLayout refundedLayout;
    LinearLayout exchangedLayout;
    TextView refundedPrice;
    TextView exchangedPrice;
    TextView note;
    ViewGroup printedLayout;
    View colorBox;
    View spacer;
  }

  private final DecimalFormat decimalFormat;
  private final Currency currency;

  private final boolean showBins;
  private final boolean showAdjustments;
  private boolean isCustomerMode;
  private View.OnClickListener qtyOnClickListener;
  private int mPrimaryTextColor;
  private final LayoutInflater mInflater;
  private Typeface robotoLight;
  private final boolean isRedesign;
  /**
   * Tag set on the TextViews created for modifiers, so that styleEnabled can pick them out and
   * give them the secondary text color in redesign mode.
   */
  private final String MODIFIER_TAG = "mod";

  public LineItemEntryAdapter(Context context, int textViewResourceId,
      List<LineItemEntry> objects, boolean showAdjustments, Currency currency,
      boolean showBins, boolean isRedesign, View.OnClickListener qtyOnClickListener) {
    super(context, textViewResourceId, objects);
    this.isRedesign = isRedesign;
    this.showAdjustments = showAdjustments;
    this.currency = currency;

    // Formats amounts in the default locale's style but with the order's currency; it is passed to
    // CurrencyUtils for the price and discount text.
    decimalFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale.getDefault());
    decimalFormat.setCurrency(currency);

    this.showBins = showBins;
    this.qtyOnClickListener = qtyOnClickListener;

    this.robotoLight = Typeface.create("sans-serif-light", Typeface.NORMAL);

    // get the primary text color from the context theme
    TypedValue typedValue = new TypedValue();
    // With resolveRefs true, a resourceId of 0 means the attribute did not resolve to a color
    // resource, so black is used as the fallback.
    context.getTheme().resolveAttribute(R.attr.primaryTextColor, typedValue, true);
    if (typedValue.resourceId != 0) {
      mPrimaryTextColor = context.getResources().getColor(typedValue.resourceId);
    } else {
      mPrimaryTextColor = context.getResources().getColor(android.R.color.black);
    }

    // Without customer rotation, customer mode comes from the stored CustomerMode state. Otherwise
    // it is inferred from the current orientation: portrait on a device whose default orientation
    // is landscape, with the platform check also true.
    if (!Platform.supportsFeature(Platform.Feature.CUSTOMER_ROTATION)) {
      this.isCustomerMode = CustomerMode.getState(context) != CustomerMode.State.DISABLED;
    } else {
      this.isCustomerMode = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
          && Platform.defaultOrientation() == Platform.Orientation.LANDSCAPE
          && Platform.isClover();
    }

    this.mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Two types, one for each entry kind, so the list recycles bin headers and group rows separately
   * and a convertView handed back is of the matching kind.
   */
  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    LineItemEntry itemEntry = getItem(position);
    if (itemEntry instanceof LineItemEntry.LineItemBinEntry) {
      return 0;
    } else if (itemEntry instanceof LineItemEntry.LineItemGroupEntry) {
      return 1;
    }
    // -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, which tells the list not to recycle views for any
    // other entry type.
    return -1;
  }

  @SuppressLint("InlinedApi")
  @Override
  public View getView(final int pos, View convertView, final ViewGroup parent) {
    View view = null;
    final LineItemEntry itemEntry = getItem(pos);
    if (itemEntry instanceof LineItemEntry.LineItemGroupEntry) {
      LineItemGroup item = ((LineItemEntry.LineItemGroupEntry) itemEntry).getLineItemGroup();
      view = getLineItemGroupView(convertView, parent, item, pos);
    } else if (itemEntry instanceof LineItemEntry.LineItemBinEntry) {
      LineItemEntry.LineItemBinEntry bin = (LineItemEntry.LineItemBinEntry) itemEntry;
      view = getLineItemBinView(convertView, parent, bin, pos);
    }
    return view;
  }

  /**
   * Builds a bin header. The layout is chosen only when inflating, and because isCustomerMode and
   * isRedesign are fixed at construction, recycled headers always match the current mode.
   */
  protected View getLineItemBinView(View convertView, ViewGroup parent, LineItemEntry.LineItemBinEntry bin, int pos) {

    TextView text;

    if (convertView == null) {
      if (isCustomerMode || !isRedesign) {
        text = (TextView) mInflater.inflate(R.layout.bin_header, parent, false);
      } else {
        text = (TextView) mInflater.inflate(R.layout.bin_header_redesign, parent, false);
      }
    } else {
      text = (TextView) convertView;
    }

    text.setText(bin.getBinName());

    // A default bin stays in the list but collapses to zero height. Named bins wrap to at most two
    // lines and end with an ellipsis.
    if (bin.isDefault()) {
      text.setMaxHeight(0);
      text.setHeight(0);
    } else {
      text.setMaxLines(2);
      text.setEllipsize(TextUtils.TruncateAt.END);
    }

    // showBins overrides the above: when false, every header is GONE, whether or not it is the
    // default.
    if (showBins) {
      text.setVisibility(View.VISIBLE);
    } else {
      text.setVisibility(View.GONE);
    }

    return text;
  }

  protected View getLineItemGroupView(View convertView, ViewGroup parent, LineItemGroup item, final int pos) {

    final View myView;
    ViewHolder holder = null;
    // A new row is inflated when there is no view to reuse or it carries no holder. The layout
    // priority is customer, then redesign, then classic.
    if (convertView == null || convertView.getTag() == null) {

      if (isCustomerMode) {
        convertView = mInflater.inflate(R.layout.customer_line_item, parent, false);
      } else if (isRedesign) {
        convertView = mInflater.inflate(R.layout.line_item_redesign, parent, false);
      } else {
        convertView = mInflater.inflate(R.layout.line_item, parent, false);
      }
      holder = new ViewHolder();
      holder.name = (TextView) convertView.findViewById(R.id.name);
      holder.percent = (TextView) convertView.findViewById(R.id.percent);
      holder.unitLine = (LinearLayout) convertView.findViewById(R.id.unitLine);
      holder.unitString = (TextView) convertView.findViewById(R.id.unitNamePrice);
      holder.discountLine = (LinearLayout) convertView.findViewById(R.id.adjustmentLine1);
      holder.discountName = (TextView) convertView.findViewById(R.id.adjustmentName1);
      holder.discountPrice = (TextView) convertView.findViewById(R.id.adjustmentPrice1);
      holder.quantity = (TextView) convertView.findViewById(R.id.quantity);
      holder.price = (TextView) convertView.findViewById(R.id.price);
      holder.modifierLayout = (LinearLayout) convertView.findViewById(R.id.modifierLayout);
      holder.refundedLayout = (LinearLayout) convertView.findViewById(R.id.refundedLayout);
      holder.exchangedLayout = (LinearLayout) convertView.findViewById(R.id.exchangedLayout);
      holder.refundedPrice = (TextView) convertView.findViewById(R.id.refundedPrice);
      holder.exchangedPrice = (TextView) convertView.findViewById(R.id.exchangedPrice);
      holder.note = (TextView) convertView.findViewById(R.id.lineItemNote);
      holder.printedLayout = (ViewGroup) convertView.findViewById(R.id.printedLayout);
      holder.colorBox = convertView.findViewById(R.id.colorBox);
      holder.spacer = convertView.findViewById(R.id.spacer);
      // Only some layouts have a selection image; it is hidden because this adapter never shows
      // selection.
      View selectedImage = convertView.findViewById(R.id.selectedImage);
      if (selectedImage != null) {
        selectedImage.setVisibility(View.GONE);
      }
      convertView.setTag(holder);
    } else {
      Object tag = convertView.getTag();
      if (tag == null) {
        throw new IllegalStateException("No ViewHolder object found for LineItemEntryAdapter");
      }
      holder = (ViewHolder) tag;
    }
    myView = convertView;

    holder.name.setText(item.nameString());

    // get line item percent
    final LineItemPercent percent = LineItemUtils.getPercent(item.aLineItem());

    // set the percent if there is one
    if (percent.isFractional()) {
      holder.percent.setVisibility(View.VISIBLE);
      holder.percent.setText(percent.toDisplayString());
    } else {
      holder.percent.setVisibility(View.GONE);
    }

    String quantityString = null;

    // The presence of colorBox identifies the layout. Those layouts format the quantity through
    // the x_quantity string resource, while the others show the raw quantity on a colored
    // background.
    if (holder.colorBox != null) {
      quantityString = getContext().getString(R.string.x_quantity, item.qtyString());
    } else {
      quantityString = item.qtyString();
    }
    holder.quantity.setText(quantityString);

    // The quantity is tagged with its LineItemGroup so the shared listener can tell which group
    // was tapped; blue marks it as clickable.
    if (qtyOnClickListener != null) {
      holder.quantity.setOnClickListener(qtyOnClickListener);

      holder.quantity.setTag(item);

      holder.quantity.setTextColor(getContext().getResources().getColor(R.color.blue_text));
    }

    holder.price.setText(CurrencyUtils.longToAmountString(currency, item.groupPrice(), decimalFormat));

    // Set by each secondary line that becomes visible (note, discount, unit, modifiers, refund,
    // exchange, printed). The spacer appears only when at least one is shown.
    boolean showSpacer = false;

    // set the item note if we have one
    if (item.note() != null) {
      // Each optional line below sets its visibility in both branches because rows are recycled;
      // otherwise a previous item's line could stay visible.
      holder.note.setText(item.note());
      holder.note.setVisibility(View.VISIBLE);
      showSpacer = true;
    } else {
      holder.note.setVisibility(View.GONE);
    }

    // Show the group discount line if the showAdjustments flag is true and there are discounts in
    // the order
    Long discount = item.getGroupDiscountAmount();
    // The discount line needs both discounts on the group and the showAdjustments flag; the amount
    // is fetched before the check either way.
    if (item.hasDiscounts() && showAdjustments) {
      holder.discountName.setText(item.getDiscountNames());
      holder.discountPrice.setText(CurrencyUtils.longToAmountString(currency, discount, decimalFormat));
      holder.discountLine.setVisibility(View.VISIBLE);
      showSpacer = true;
    } else {
      holder.discountLine.setVisibility(View.GONE);
    }

    // set the unit of measure if we have one
    LineItem aLineItem = item.aLineItem();
    // The unit line needs a line item, a unit quantity and a unit name, all non-null.
    if (aLineItem != null && aLineItem.getUnitQty() != null && aLineItem.getUnitName() != null) {
      holder.unitLine.setVisibility(View.VISIBLE);
      holder.unitString.setText(LineItemUtils.formattedUnitString(aLineItem, currency));
      showSpacer = true;
    } else {
      holder.unitLine.setVisibility(View.GONE);
    }

    // Modifier rows are rebuilt from scratch on each bind, so views left from the recycled row's
    // previous item are cleared first.
    holder.modifierLayout.removeAllViews();
    // for each modifier add a LinearLayout to the modifier layout
    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    // Shared by all modifier rows: the name takes weight 1 to fill the remaining width, and the
    // price wraps its content at the right edge.
    LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    if (item.aLineItem() != null) {
      if (item.modifications().size() > 0) {
        showSpacer = true;
        holder.modifierLayout.setVisibility(View.VISIBLE);
        for (final Modification m : item.modifications()) {
          LinearLayout horizontalLinearLayout = new LinearLayout(getContext());
          horizontalLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

          TextView name;
          if (isCustomerMode) {
            // Customer mode styles modifier text through a theme attribute passed as defStyleAttr;
            // the other modes set a small text size directly.
            name = new TextView(getContext(), null, R.attr.customerScreenListItemModifier);
          } else {
            name = new TextView(getContext());
            name.setGravity(Gravity.LEFT);
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                .getDimensionPixelSize(R.dimen.text_size_small));
          }
          name.setText(m.getName());
          name.setLayoutParams(nameParams);
          name.setTag(MODIFIER_TAG);
          horizontalLinearLayout.addView(name);

          // A price column is added only when the modification has an amount, so rows without one
          // show just the name across the full width.
          if (m.isNotNullAmount()) {
            TextView price;
            if (isCustomerMode) {
              price = new TextView(getContext(), null, R.attr.customerScreenListItemModifier);
            } else {
              price = new TextView(getContext());
              price.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                  .getDimension(R.dimen.text_size_small));
            }
            // When the line has a fractional percent, its value is passed along so the modifier
            // price covers that portion; item.size() passes the group count in both branches.
            if (percent.isFractional()) {
              price.setText(LineItemUtils.priceQuantityString(m, item.size(), percent.getValue(), currency));
            } else {
              price.setText(LineItemUtils.priceQuantityString(m, item.size(), currency));
            }
            price.setGravity(Gravity.RIGHT);
            price.setLayoutParams(priceParams);
            price.setTag(MODIFIER_TAG);
            horizontalLinearLayout.addView(price);
          }

          holder.modifierLayout.addView(horizontalLinearLayout, ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
        }
      } else {
        holder.modifierLayout.setVisibility(View.GONE);
      }

      if (item.isRefunded()) {
        holder.refundedLayout.setVisibility(View.VISIBLE);
        holder.refundedPrice.setText(item.groupRefundedString(currency));
        showSpacer = true;
      } else {
        holder.refundedLayout.setVisibility(View.GONE);
      }

      if (item.isExchanged()) {
        holder.exchangedLayout.setVisibility(View.VISIBLE);
        // The exchanged line shows the same groupRefundedString amount as the refunded line.
        holder.exchangedPrice.setText(item.groupRefundedString(currency));
        showSpacer = true;
      } else {
        holder.exchangedLayout.setVisibility(View.GONE);
      }
    }

    // item color, shown on the color box or behind the quantity
    int color;
    // A colorInt of 0 falls back to opaque mid-gray (100,100,100). Color-box layouts use the
    // context-taking colorInt overload.
    if (holder.colorBox != null) {
      if (item.colorInt(getContext()) == 0)
        color = Color.argb(255, 100, 100, 100);
      else
        color = item.colorInt(getContext());
    } else {
      if (item.colorInt() == 0)
        color = Color.argb(255, 100, 100, 100);
      else
        color = item.colorInt();
    }
    // Customer mode replaces any item color with transparent.
    if (isCustomerMode) {
      color = getContext().getResources().getColor(android.R.color.transparent);
    }
    // The color goes on the color box when the layout has one, otherwise behind the quantity text.
    if (holder.colorBox != null) {
      holder.colorBox.setBackgroundColor(color);
    } else {
      holder.quantity.setBackgroundColor(color);
    }

    if (aLineItem != null && aLineItem.getPrinted()) {
      holder.printedLayout.setVisibility(View.VISIBLE);
      showSpacer = true;
    } else {
      holder.printedLayout.setVisibility(View.GONE);
    }

    // Only some layouts include a spacer, hence the null checks in both branches.
    if (showSpacer && holder.spacer != null) {
      holder.spacer.setVisibility(View.VISIBLE);
    } else if (holder.spacer != null) {
      holder.spacer.setVisibility(View.GONE);
    }

    // Styling runs last, after the modifier TextViews have been added, so the recursive pass
    // restyles them too.
    if (isEnabled(pos)) {
      styleEnabled(myView);
    } else {
      styleDisabled(myView);
    }
    return myView;
  }

  /**
   * Walks the view tree depth-first and styles only TextViews. The cast selects the TextView
   * overload, while ViewGroups recurse into their children.
   */
  private void styleDisabled(View v) {
    if (v instanceof TextView) {
      styleDisabled((TextView) v);
    } else if (v instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) v;
      for (int i = 0; i < vg.getChildCount(); i++) {
        View view = vg.getChildAt(i);
        styleDisabled(view);
      }
    }
  }

  private void styleDisabled(TextView tv) {
    // In the classic layout the quantity text keeps its own color and font, so any clickable blue
    // and its background stay untouched.
    if ((tv.getId() == R.id.quantity) && !isRedesign) {
      // do not change font on quantity textview if view is not redesign
    } else {
      if (!isCustomerMode) {
        tv.setTextColor(getContext().getResources().getColor(R.color.gray));
      }
      // A null typeface resets staff-mode text to the default family in italic, while customer
      // mode keeps the current family and only makes it italic.
      tv.setTypeface(isCustomerMode ? tv.getTypeface() : null, Typeface.ITALIC);
    }
  }

  private void styleEnabled(View v) {
    if (v instanceof TextView) {
      styleEnabled((TextView) v);
    } else if (v instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) v;
      for (int i = 0; i < vg.getChildCount(); i++) {
        View view = vg.getChildAt(i);
        styleEnabled(view);
      }
    }
  }

  /**
   * Text color is chosen in this order: red for the adjustment name and price, secondary for
   * modifiers in redesign mode, blue for a clickable quantity, and otherwise the theme's primary
   * color. Customer mode changes no colors.
   */
  private void styleEnabled(TextView tv) {
    if ((tv.getId() == R.id.quantity) && !isRedesign) {
      // do not change font on quantity textview if view is not redesign
    } else {
      if (!isCustomerMode) {
        if (tv.getId() == R.id.adjustmentName1 || tv.getId() == R.id.adjustmentPrice1) {
          tv.setTextColor(getContext().getResources().getColor(R.color.red_text));
        } else if (isRedesign && MODIFIER_TAG.equals(tv.getTag())) {
          tv.setTextColor(getContext().getResources().getColor(R.color.secondary_text_color));
        } else {
          if ((qtyOnClickListener != null) && (tv.getId() == R.id.quantity)) {
            tv.setTextColor(getContext().getResources().getColor(R.color.blue_text));
          } else {
            tv.setTextColor(mPrimaryTextColor);
          }
        }
      }
      tv.setTypeface(isCustomerMode ? tv.getTypeface() : null, Typeface.NORMAL);
    }
  }

  /**
   * In customer mode every row is disabled, so rows cannot be tapped and getView styles them as
   * disabled (italic).
   */
  @Override
  public boolean areAllItemsEnabled() {
    return isCustomerMode ? false : super.areAllItemsEnabled();
  }

  @Override
  public boolean isEnabled(int position) {
    return isCustomerMode ? false : super.isEnabled(position);
  }

}
