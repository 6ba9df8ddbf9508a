/*
 * Turns a tapped inventory item into one or more order line items and supplies helpers for
 * inventory queries. handleItemSelection loads the item's modifier groups, then by price type asks
 * for a unit quantity, asks for a price on a keypad, or adds the item directly. Each path ends in
 * addItemToOrder, whose background task adds one line item plus copies and then hands them to a
 * callback that may open the modifier screen. The instance flag isProcessingAddItem is shared by
 * these paths and the task to refuse new selections while an add is pending. reset clears it.
 */
package com.calvotro.register.activities;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Pair;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.appcompat.KeyPadDialogFragment;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.OrderConnectorAsyncTask;
import com.calvotro.common2.settings.GetSettingsTask;
import com.calvotro.common2.settings.Settings;
import com.calvotro.provider.InventoryContract;
import com.calvotro.register.R;
import com.calvotro.register.fragments.orders.InventoryGridFragment;
import com.calvotro.register.fragments.orders.LineItemModifiersFragment;
import com.calvotro.register.fragments.orders.LineItemModifiersFragmentOldDesign;
import com.calvotro.register.fragments.orders.ModifierGroupCreator;
import com.calvotro.register.fragments.orders.UnitQtyFragment;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.inventory.ModifierGroup;
import com.calvotro.sdk.v3.inventory.PriceType;
import com.calvotro.sdk.v3.merchant.SettingName;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RegisterUtil {
  /**
   * Passed as the fragment tag only when launchModifierScreen stacks the one-group-per-tab
   * fragment. The other layout is stacked without a tag.
   */
  public static final String MODIFIERS_FRAGMENT_TAG = LineItemModifiersFragment.class.getSimpleName();
  /**
   * Shows up to three decimals and drops trailing zeros, so 1.5 prints as "1.5" and 2.0 as "2".
   */
  public static final DecimalFormat QUANTITY_FORMAT = new DecimalFormat("#.###");

  /**
   * The two subqueries fill item_group_name from the item's group and quantity from item_stock.
   * Either is null when no matching row exists.
   */
  public static final String[] ITEM_GROUPS_AND_ITEMS_PROJECTION =
      { "_id", "uuid", "name", "price", "code", "price_type", "unit_name",
        "default_tax_rates", "alternate_name", "sku", "item_group_uuid",
        "(SELECT item_group.name FROM item_group WHERE item_group.uuid=item_group_uuid) AS item_group_name",
        "hidden",
        "(SELECT quantity FROM item_stock WHERE item_stock.item_uuid=item.uuid) AS quantity"
      };

  /**
   * Shared by every instance because getModifierGroupsForItemBlocking is static.
   */
  private static final ModifierGroupCreator mModifierGroupCreator = new ModifierGroupCreator();

  /**
   * Gets a string representation of the price stored in the cursor. Optionally appends the unit name
   *
   * @param context     The context used to get the variable price string.
   * @param currency    The currency to use in formatting the fixed price item's price.
   * @param cursor      A cursor pointing to the item data in which to retrieve the price and price type.
   * @return A string representation of the price to be displayed.
   */
  public static String getPriceString(Context context, Currency currency, Cursor cursor) {

    String priceString = "";
    // The price_type column stores the PriceType ordinal, the same encoding getPerUnitItems
    // filters on. A value outside the enum's range throws ArrayIndexOutOfBoundsException here.
    PriceType priceType = PriceType.values()[cursor.getInt(cursor.getColumnIndex("price_type"))];

    if (priceType == PriceType.FIXED) {
      priceString = CurrencyUtils.centsToDollarString(currency,
          cursor.getString(cursor.getColumnIndex("price")), false);
    } else if (priceType == PriceType.VARIABLE) {
      priceString = context.getResources().getString(R.string.variablePrice);
    } else if (priceType == PriceType.PER_UNIT) {
      // The per-unit text is the formatted price, then "/", then the unit_name column as stored.
      priceString = CurrencyUtils.centsToDollarString(currency,
          cursor.getString(cursor.getColumnIndex("price")), false) + "/" +
          cursor.getString(cursor.getColumnIndex("unit_name"));
    }

    // A price type other than the three handled above yields an empty string.
    return priceString;
  }

  /**
   * True from the moment an add is committed until it finishes without a modifier screen, fails,
   * or reset is called.
   */
  private boolean isProcessingAddItem;

  /**
   * Returns false only for a missing item, a missing order, or a pending add. Otherwise it returns
   * true as soon as a prompt is shown or a task is started, even if the user later abandons the
   * prompt. The activity must also implement InventoryGridFragment.OnItemSelectListener, or the
   * cast below throws.
   */
  public boolean handleItemSelection(final BaseRegisterActivity activity, final Item item,
      final int numItems) {

    if (item == null || activity.getOrder() == null) {
      ALog.e(RegisterUtil.class, "Handle item - item or order is null");
      return false;
    }

    // Ignore selections while a previous add is still in progress.
    if (isProcessingAddItem) {
      return false;
    }

    final InventoryGridFragment.OnItemSelectListener onItemSelectListener =
        (InventoryGridFragment.OnItemSelectListener) activity;
    // The content query runs synchronously on the calling thread before any prompt appears.
    final List<ModifierGroup> modifierGroups = getModifierGroupsForItemBlocking(activity,
        activity.getContentResolver(), item.getId());

    boolean isTemp = false;
    // The modifier screen is opened after the add if any group is shown by default or needs at
    // least one choice. The loop stops at the first such group.
    for (ModifierGroup mg : modifierGroups) {
      if (mg.getShowByDefault()) {
        isTemp = true;
        break;
      }
      if (mg.getMinRequired() != null && mg.getMinRequired() > 0) {
        isTemp = true;
        break;
      }
    }
    final boolean showByDefault = isTemp;
    final PriceType pt = item.getPriceType();

    if (pt == PriceType.PER_UNIT) {
      final UnitQtyFragment unitQtyFragment =
          UnitQtyFragment.newInstance(item.getUnitName(), item.getPrice(), 1);
      unitQtyFragment.setListener(new UnitQtyFragment.Listener() {

        @Override
        public boolean unitQuantity(int qty) {
          // The fragment's qty becomes the unit quantity of one line item, while numItems is still
          // the number of line items to create.
          RegisterUtil.this.addPerUnitPriceItemToOrder(activity, item, qty, numItems,
              new InventoryGridFragment.OnItemSelectListener() {

                @Override
                public void onItemSelected(List<LineItem> lineItems) {
                  onItemSelectListener.onItemSelected(lineItems);
                  if (showByDefault && modifierGroups.size() > 0) {
                    launchModifierScreen(activity, lineItems, showByDefault,
                        false /* show incidentals */);
                  } else {
                    isProcessingAddItem = false;
                  }
                }
              });
          return true;
        }
      });
      // Set when the quantity screen is stacked, not when it is confirmed. If the user backs out,
      // selections stay blocked until reset is called.
      isProcessingAddItem = true;
      activity.stackFragment(unitQtyFragment, R.id.mainFragment);
    } else if (pt == PriceType.VARIABLE) {
      final KeyPadDialogFragment keypadDialogFragment =
          KeyPadDialogFragment.newInstance(activity.getString(R.string.register_set_price_for, item.getName()),
              activity.getString(R.string.register_set_price), 1L, null);
      keypadDialogFragment.setButtonListeners(new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Set only when the keypad button is pressed, so other selections are still accepted
          // while the keypad is open.
          isProcessingAddItem = true;
          RegisterUtil.this.addVariablePriceItemToOrder(activity, item,
              keypadDialogFragment.getAmount(), numItems,
              new InventoryGridFragment.OnItemSelectListener() {

                @Override
                public void onItemSelected(List<LineItem> lineItems) {
                  onItemSelectListener.onItemSelected(lineItems);
                  if (showByDefault && modifierGroups.size() > 0) {
                    launchModifierScreen(activity, lineItems, showByDefault,
                        false /* show incidentals */);
                  } else {
                    isProcessingAddItem = false;
                  }
                }
              });
        }
      }, null);
      keypadDialogFragment.show(activity);
    } else {
      // The flag is raised only when a modifier screen will follow. A plain fixed-price add never
      // blocks other taps.
      if (showByDefault && modifierGroups.size() > 0) {
        isProcessingAddItem = true;
      }
      addFixedPriceItemToOrder(activity, item, numItems,
          new InventoryGridFragment.OnItemSelectListener() {

            @Override
            public void onItemSelected(List<LineItem> lineItems) {
              onItemSelectListener.onItemSelected(lineItems);
              if (showByDefault && modifierGroups.size() > 0) {
                launchModifierScreen(activity, lineItems, showByDefault,
                    false /* show incidentals */);
              } else {
                isProcessingAddItem = false;
              }
            }
          });
    }
    return true;
  }

  /**
   * Matches modifier groups whose uuid is linked to the item in item_modifier_group. The cursor
   * goes straight to the shared creator.
   */
  private static List<ModifierGroup> getModifierGroupsForItemBlocking(
      BaseOrderActivity activity, ContentResolver contentResolver, String itemId) {
    String[] selectionValues = { itemId };
    Cursor cursor = contentResolver.query(
        InventoryContract.Group.contentUriWithAccount(activity.getAccount()),
        null,
        "uuid IN (SELECT group_id FROM item_modifier_group WHERE item_id=?)",
        selectionValues, null);
    return mModifierGroupCreator.fromCursor(cursor);
  }

  private void addFixedPriceItemToOrder(final BaseOrderActivity activity,
      Item item, int quantity,
      InventoryGridFragment.OnItemSelectListener onItemSelectListener) {

    // The zero unit quantity and zero price are ignored because addItemToOrder chooses the
    // connector call by the item's price type.
    addItemToOrder(activity, item, 0, 0L, quantity, onItemSelectListener);
  }

  private void addPerUnitPriceItemToOrder(final BaseOrderActivity activity,
      Item item, int unitQuantity,
      int qty,
      InventoryGridFragment.OnItemSelectListener onItemSelectListener) {

    addItemToOrder(activity, item, unitQuantity, 0L, qty, onItemSelectListener);
  }

  private void addVariablePriceItemToOrder(final BaseOrderActivity activity,
      Item item, long price, int qty,
      InventoryGridFragment.OnItemSelectListener onItemSelectListener) {

    addItemToOrder(activity, item, 0, price, qty, onItemSelectListener);
  }

  private void addItemToOrder(final BaseOrderActivity activity,
      final Item item, final int unitQuantity, final long price, final int quantity,
      final InventoryGridFragment.OnItemSelectListener onItemSelectListener) {

    // Bin name and price type are read on the calling thread before the task starts.
    final String binName = activity.getBinName();
    final PriceType priceType = item.getPriceType();
    new OrderConnectorAsyncTask<List<LineItem>>(activity) {

      @Override
      protected Pair<Order, List<LineItem>> doInBackgroundImpl(OrderConnector orderConnector,
          Order order) throws RemoteException, ClientException, ServiceException, BindingException {
        List<LineItem> lineItems = new ArrayList<LineItem>();
        // With no order the list stays empty, which makes onSafePostExecute show the add-item
        // error.
        if (order != null) {
          try {
            LineItem lineItem = null;
            // Only these three price types produce a line item. Any other leaves lineItem null and
            // the list empty.
            switch (priceType) {
              case FIXED:
                lineItem = orderConnector.addFixedPriceLineItem(order.getId(), item.getId(), binName,
                    null);
                break;
              case PER_UNIT:
                lineItem = orderConnector.addPerUnitLineItem(order.getId(), item.getId(),
                    unitQuantity, binName, null);
                break;
              case VARIABLE:
                lineItem = orderConnector.addVariablePriceLineItem(order.getId(), item.getId(),
                    price, binName, null);
                break;
            }

            if (lineItem != null) {
              lineItems.add(lineItem);

              String lineItemId = lineItem.getId();
              // Extra copies come from one createLineItemsFrom call with the id repeated. For quantity
              // 3 the id is listed twice, giving the first line item plus two copies, all keyed by
              // the original id.
              if (quantity > 1) {
                List<String> lineItemIds = new ArrayList<String>();
                for (int i = 0; i < quantity - 1; i++) {
                  lineItemIds.add(lineItemId);
                }
                Map<String, List<LineItem>> newLineItems =
                    orderConnector.createLineItemsFrom(order.getId(), order.getId(), lineItemIds);
                lineItems.addAll(newLineItems.get(lineItemId));
              }

            }
            // Re-reading the order lets the task return it with the new line items included.
            order = orderConnector.getOrder(order.getId());
          } catch (RemoteException e) {
            isProcessingAddItem = false;
            e.printStackTrace();
          } catch (ClientException e) {
            isProcessingAddItem = false;
            e.printStackTrace();
          } catch (ServiceException e) {
            isProcessingAddItem = false;
            e.printStackTrace();
          } catch (BindingException e) {
            isProcessingAddItem = false;
            e.printStackTrace();
          }
        }
        return new Pair<Order, List<LineItem>>(order, lineItems);
      }

      @Override
      protected void onSafePostExecute(Order newOrder, List<LineItem> lineItems) {
        // Nothing was added, so the listener is not called and the modifier screen cannot open.
        // The flag is cleared here instead.
        if (lineItems == null || lineItems.isEmpty()) {
          isProcessingAddItem = false;
          Utils.showErrorDialog(activity, R.string.error, R.string.err_add_item);
        } else {
          // Example: for quantity 3, if only the first line item came back, the error is shown but
          // the listener still receives that single item.
          if (lineItems.size() < quantity) {
            Utils.showErrorDialog(activity, R.string.error, R.string.err_add_item);
          }
          // Callers in this class always pass a non-null listener, and it either opens the
          // modifier screen or clears the flag.
          if (onItemSelectListener != null) {
            onItemSelectListener.onItemSelected(lineItems);
          }
        }
      }
    }.execute();
  }

  /**
   * Returns null rather than an empty set when no row exists. getNotInClause treats null and empty
   * the same way.
   */
  public static Set<String> getItemsWithModifiers(Context context, Account account) {
    Set<String> itemsWithModifiers = null;

    Cursor c1 = context.getContentResolver().query(
        InventoryContract.ItemModifierGroup.contentUriWithAccount(account),
        new String[] { "item_id" },
        null,
        null,
        null);

    // The do-while reads the current row before advancing, so it needs the count check and
    // moveToFirst to guarantee a row.
    if (c1.getCount() > 0) {
      if (itemsWithModifiers == null) {
        itemsWithModifiers = new HashSet<String>();
      }
      c1.moveToFirst();
      int itemIdIndex = c1.getColumnIndex("item_id");
      do {
        String itemId = c1.getString(itemIdIndex);
        itemsWithModifiers.add(itemId);
      } while (c1.moveToNext());
    }
    c1.close();

    return itemsWithModifiers;
  }

  public static Set<String> getItemsWithVariants(Context context, Account account) {
    Set<String> itemsWithVariants = null;

    Cursor c2 = context.getContentResolver().query(
        InventoryContract.Item.contentUriWithAccount(account),
        new String[] { "uuid" },
        "item_group_uuid IS NOT NULL",
        null,
        null);

    if (c2.getCount() > 0) {
      if (itemsWithVariants == null) {
        itemsWithVariants = new HashSet<String>();
      }
      c2.moveToFirst();
      int uuidIndex = c2.getColumnIndex("uuid");
      do {
        String uuid = c2.getString(uuidIndex);
        itemsWithVariants.add(uuid);
      } while (c2.moveToNext());
    }
    c2.close();

    return itemsWithVariants;
  }

  public static Set<String> getPerUnitItems(Context context, Account account) {
    Set<String> perUnitItems = null;

    Cursor c2 = context.getContentResolver().query(
        InventoryContract.Item.contentUriWithAccount(account),
        new String[] { "uuid" },
        "price_type=?",
        new String[] { String.valueOf(PriceType.PER_UNIT.ordinal()) },
        null);

    if (c2.getCount() > 0) {
      if (perUnitItems == null) {
        perUnitItems = new HashSet<String>();
      }
      c2.moveToFirst();
      int uuidIndex = c2.getColumnIndex("uuid");
      do {
        String uuid = c2.getString(uuidIndex);
        perUnitItems.add(uuid);
      } while (c2.moveToNext());
    }
    c2.close();

    return perUnitItems;
  }


  /**
   * Builds a filter that excludes the given ids, for example "uuid NOT IN ('a', 'b')" for ids a
   * and b. Null or empty input returns "", meaning no filter.
   */
  public static String getNotInClause(Set<String> itemsWithModifiersOrVariants) {
    String where = "";

    if (itemsWithModifiersOrVariants != null && !itemsWithModifiersOrVariants.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      sb.append("uuid NOT IN (");

      int index = 0;
      for (String itemId : itemsWithModifiersOrVariants) {
        // Double any single quote so the id stays inside its SQL literal
        String quotedId = String.valueOf(itemId).replace("'", "''");
        // Every id but the last is followed by ", ", and the last one closes the parenthesis. For
        // one id the result is "uuid NOT IN ('a')".
        if (index < itemsWithModifiersOrVariants.size() - 1) {
          sb.append("'" + quotedId + "', ");
        } else {
          sb.append("'" + quotedId + "')");
        }

        index++;
      }

      where = sb.toString();
    }

    return where;
  }

  /**
   * Lets handleItemSelection accept selections again, for instance after the modifier screen
   * closes or a quantity prompt is abandoned.
   */
  public void reset() {
    isProcessingAddItem = false;
  }

  /**
   * The screen opens only after the setting arrives on the task's post-execute callback, not
   * during this call.
   */
  public static void launchModifierScreen(final BaseOrderActivity activity, final List<LineItem> lineItems,
      final boolean showModifiersByDefault, final boolean openShowIncidentalModifiers) {
    // Pick the modifier screen layout from the merchant setting
    GetSettingsTask getModifierPageSettingTask = new GetSettingsTask(activity, GetSettingsTask.Level.ANY) {
      @Override
      protected void onSafePostExecute(Settings settings) {
        // An unset value counts as true, so the one-group-per-tab layout is the default.
        Boolean useOneModifierGroupPerTab = settings.getBoolean(
            SettingName.REGISTER_APP_ONE_MODIFIER_GROUP_PER_TAB.name(), true);
        if (useOneModifierGroupPerTab) {
          activity.stackFragment(
              LineItemModifiersFragmentOldDesign.newInstance(lineItems, showModifiersByDefault,
                  openShowIncidentalModifiers), R.id.mainFragment,
              MODIFIERS_FRAGMENT_TAG);
        } else {
          activity.stackFragment(
              LineItemModifiersFragment.newInstance(lineItems, showModifiersByDefault,
                  openShowIncidentalModifiers), R.id.mainFragment);
        }
      }
    };
    // Only this one setting is requested.
    getModifierPageSettingTask.execute(SettingName.REGISTER_APP_ONE_MODIFIER_GROUP_PER_TAB.name());
  }
}
