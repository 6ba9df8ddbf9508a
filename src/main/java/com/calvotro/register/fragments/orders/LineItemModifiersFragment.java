/*
 * Shows the modifier groups for the item of the first selected line item, and applies each
 * modifier quantity change to every selected line item of the current order. In onCreate a cursor
 * loader queries the item's modifiers. setViewData groups the cursor rows by modifier group and
 * hands the result to ModifierGroupScrollView and the tabs. A validator then fills validGroupsMap
 * and enables the Done button. Each quantity change goes through an OrderConnectorAsyncTask, and
 * updateLineItems then refreshes mLineItems from the order. The shared locked flag makes the
 * buttons ignore clicks while a load or server call is running. Cancel either reverts the
 * modifiers to the snapshot taken in onCreate or deletes the line items, depending on
 * editModifiers.
 */
package com.calvotro.register.fragments.orders;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Timers;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.UnstableCursorLoader;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.BaseOrderFragment;
import com.calvotro.common2.orders.OrderConnectorAsyncTask;
import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.provider.InventoryContract;
import com.calvotro.register.R;
import com.calvotro.register.interfaces.ActionBarTitleInterface;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.inventory.ModifierGroup;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Modification;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LineItemModifiersFragment extends BaseOrderFragment
    implements LoaderManager.LoaderCallbacks<Cursor>, ActionBarTitleInterface
{
  private static final String TAG = LineItemModifiersFragment.class.getSimpleName();
  /**
   * Loader id used by onCreateLoader, onLoadFinished and onLoaderReset to recognise this
   * fragment's single modifier query.
   */
  private static final int LOADER_MODIFIER_GROUPS_AND_MODIFIERS = 54;
  /**
   * Always the first entry of mLineItems. Its item id drives the loader query, and its
   * modifications feed the initial snapshot, the group quantities and the validator.
   */
  private LineItem        mLineItem;
  /**
   * The selected line items, kept in selection order. updateLineItems and addNoteToLineItems
   * replace the list after server changes.
   */
  private List<LineItem>  mLineItems;
  private TabLayout       tabLayout;
  /**
   * Guards the loader start in onCreate so it runs once for this instance.
   */
  private boolean         init = true;
  private long            cursorLoaderStartTime;
  private Button          doneButton;
  private Button          cancelButton;
  /**
   * Chooses the Cancel behaviour: true reverts modifier changes, false deletes the selected line
   * items.
   */
  private boolean         editModifiers;
  private ProgressDialog  dialog;
  /**
   * Modifier id to count for mLineItem, captured in onCreate before any change. Cancel in edit
   * mode diffs the current state against it.
   */
  private Map<String, ModifierHolder> initialModifiers;
  private Drawable checkDrawable;
  private Drawable alertDrawable;
  /**
   * While true, the Cancel, Done and quantity-change paths ignore or block input. It is set in
   * onCreate and cleared when the validator reports or when the cursor is empty.
   */
  private boolean locked;
  /**
   * Set when the load finishes before getClover() or the scroll view is ready. onSetupComplete
   * then replays setViewData with the saved cursor.
   */
  private boolean bCallSetData;
  private Cursor cursor;

  /**
   * A LinkedHashMap keeps groups in cursor order. createTabs iterates it in the same order
   * groupIds is filled, so tab index i belongs to groupIds.get(i).
   */
  private final Map<ModifierGroup, List<String>> modifierGroupToModifierIdsMap =
      new LinkedHashMap<>();
  private final List<String> groupIds = new ArrayList<>();

  private ModifierGroupScrollView modifiersScrollView;
  private long startTime;


  /**
   * Shows the line item name followed by its total after discount and modifiers. It falls back to
   * a generic title while there is no line item or getClover() is null.
   */
  @Override public String getFragmentTitle() {
    if (mLineItem != null && getClover() != null) {
      return mLineItem.getName() + " " + LineItemUtils
          .totalAfterDiscountAndModifiersString(mLineItem, getClover().getJavaCurrency());
    } else {
      return getString(R.string.L_register_Item_Modifiers);
    }
  }

  @Override public boolean canGoBack() {
    return true;
  }

  @Override public boolean isCloseIcon() {
    return true;
  }

  //This argument contains the list of line items that do need to be updated.
  //This list might contain two line items if the user went through the following steps:
  //  -adds one item to the order
  //  -adds another item to the order
  //  -selects both line items and tries to add modifiers
  public static LineItemModifiersFragment newInstance(List<LineItem>lineItems, boolean showByDefault, boolean editModifiers) {
    LineItemModifiersFragment f = new LineItemModifiersFragment();
    Bundle bundle = new Bundle();
    // showByDefault becomes the show_by_default query parameter in onCreateLoader.
    bundle.putBoolean("showByDefault", showByDefault);
    bundle.putBoolean("editModifiers", editModifiers);
    bundle.putParcelableArrayList("lineItems", new ArrayList<>(lineItems));
    f.setArguments(bundle);
    return f;
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Start point for the layout-time metric recorded in onActivityCreated.
    startTime = SystemClock.elapsedRealtime();

    // First get the parent line item (Item selected for order), we need this to show the name
    if (getArguments() != null) {
      ArrayList<LineItem> lineItems =
          this.getArguments().getParcelableArrayList("lineItems");
      if (lineItems != null) {
        // Wrapped as unmodifiable; updateLineItems wraps its rebuilt list the same way.
        mLineItems = Collections.unmodifiableList(lineItems);
      }
      editModifiers = this.getArguments().getBoolean("editModifiers");
    }

    // assuming here list cannot by empty
    // but just to be safe, this should not cause exception
    if (mLineItems != null && mLineItems.size() > 0) {
      mLineItem = mLineItems.get(0);
      // Snapshot taken before the user changes anything, so edit-mode Cancel can restore it.
      initialModifiers = assessModifiers(mLineItem);
    }

    checkDrawable = getResources().getDrawable(R.drawable.check_green);
    alertDrawable = getResources().getDrawable(R.drawable.notification_warning);

    // Stays locked until setViewData either validates the groups or finds no modifiers.
    locked = true;

    if (init) {
      // Initialize the loader and fetch the modifier groups and modifiers for the item
      ALog.d(this, "--> starting loaders ---");
      cursorLoaderStartTime = System.currentTimeMillis();
      // onCreateLoader reads mLineItem, which is why the first line item is picked above before
      // the loader starts.
      getLoaderManager().restartLoader(LOADER_MODIFIER_GROUPS_AND_MODIFIERS, null, this);
      init = false;
    }
  }

  /**
   * Validity is read from the Done button's enabled state, so this needs onActivityCreated to have
   * assigned doneButton.
   */
  public boolean isModifiersValid() {
    return doneButton.isEnabled();
  }

  /**
   * Listener activities are notified only when the state actually flips, so repeated calls with
   * the same value send no callback.
   */
  private void setDoneButtonEnabled(boolean enabled) {
    if (doneButton.isEnabled() != enabled) {
      doneButton.setEnabled(enabled);
      if (getActivity() instanceof LineItemModifiersFragment.Listener) {
        ((LineItemModifiersFragment.Listener)getActivity()).onModifiersValid(enabled);
      }
    }
  }

  /**
   * The per-group callbacks record each group id's validity in validGroupsMap. The overall
   * callbacks then refresh tab icons and the scroll view, set Done to the overall result,
   * re-enable Cancel and unlock. setViewData builds a fresh validator after each data load.
   */
  private ModifierGroupValidator getValidator() {
    return new ModifierGroupValidator<>(mLineItem, modifierGroupToModifierIdsMap, new ModifierGroupValidator.ModifierGroupValidatorCallback() {
      @Override public void onModifierGroupValid(String groupId) {
        if (LogConfig.DEBUG) {
          ALog.d(this, "modifier GROUP valid: %s", groupId);
        }
        validGroupsMap.put(groupId, true);
      }

      @Override public void onModifierGroupInvalid(String groupId) {
        if (LogConfig.DEBUG) {
          ALog.d(this, "modifier GROUP invalid: %s", groupId);
        }
        validGroupsMap.put(groupId, false);
      }

      @Override
      public void onModifierGroupsValid() {
        if (LogConfig.DEBUG) {
          ALog.d(this, "modifier GROUPS valid");
        }
        setDoneButtonEnabled(true);
        cancelButton.setEnabled(true);
        updateTabs();
        modifiersScrollView.setValidGroupsMap(validGroupsMap);
        locked = false;
      }
      @Override
      public void onModifierGroupsInvalid() {
        if (LogConfig.DEBUG) {
          ALog.d(this, "modifier GROUPS invalid");
        }
        setDoneButtonEnabled(false);
        cancelButton.setEnabled(true);
        updateTabs();
        modifiersScrollView.setValidGroupsMap(validGroupsMap);
        locked = false;
      }
    });
  }

  private boolean isShowByDefault() {
    // Defaults to false when the flag is absent; assumes the arguments bundle exists.
    return getArguments().getBoolean("showByDefault", false);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
    View v = inflater.inflate(R.layout.line_item_modifiers, group, false);
    // Keeps the keyboard hidden when the screen opens and resizes the window when it appears, so
    // the note field and buttons stay reachable.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|
      WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    return v;
  }

  public void setActivityTitle() {
    getOrderActivity().setTitle(getFragmentTitle());
  }

  @Override
  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);

    // make sure we have some data
    if (mLineItems != null && mLineItem != null) {
      final ViewTreeObserver viewTreeObserver = getView().getViewTreeObserver();
      // Measures the time from onCreate to the first layout that happens with an activity
      // attached. The timer is recorded once, and then the listener removes itself.
      viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          long elapsedTime = SystemClock.elapsedRealtime() - startTime;
          ALog.d(this, "--->Time (ms): to layout view:" + elapsedTime);
          final Activity activity = getActivity();
          if (activity != null) {
            Timers.instance(activity).record(activity.getClass().getSimpleName() + "modifier.new.load.time", elapsedTime);
            viewTreeObserver.removeOnGlobalLayoutListener(this);
          }
          else {
            // Detached during this layout, so the clock restarts and the next layout is measured
            // instead.
            startTime = SystemClock.elapsedRealtime();
          }
        }
      });

      modifiersScrollView = (ModifierGroupScrollView) getView().findViewById(R.id.modifierGroupsScrollView);

      // Get the existing note if there is one...
      final EditText lineItemNote = ((EditText) getView().findViewById(R.id.lineItemNote));
      // Kept for the Done handler, which compares it with the edited text to decide whether a note
      // update is needed.
      final String previousNote = mLineItem.getNote();

      if (previousNote != null) {
        lineItemNote.setText(previousNote);
      }

      cancelButton = (Button) getView().findViewById(R.id.cancel);
      // In edit mode Cancel restores the modifiers captured in initialModifiers; otherwise Cancel
      // removes the selected line items from the order.
      if (editModifiers) {
        cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (!locked) {
              final Order order = getOrder();
              // initialModifiers exists only when onCreate found a line item, so without it or an
              // order the click does nothing.
              if (order != null && initialModifiers != null) {
                locked = true;
                cancelButton.setEnabled(false);
                //disable the "Done" button while processing.
                setDoneButtonEnabled(false);

                // Copies and the snapshot map are taken on the UI thread before the task starts,
                // so the background work diffs against fixed data.
                final List<LineItem> lineItems = copyLineItems();
                final Map<String, ModifierHolder> finalInitialModifiers = new HashMap<>(initialModifiers);
                final LineItem lineItem = lineItems.get(0);

                // show progress dialog to indicate that processing is in progress
                if (dialog == null) {
                  dialog = new ProgressDialog(getActivity());
                  dialog.show();
                }

                new OrderConnectorAsyncTask<Void>(LineItemModifiersFragment.this) {

                  @Override
                  protected Pair<Order, Void> doInBackgroundImpl(OrderConnector orderConnector,
                                                                 Order currentOrder) throws RemoteException, ClientException,
                      ServiceException, BindingException {
                    Order order = currentOrder;
                    // Diffs initial minus current per modifier. A positive quantity re-adds that
                    // many and a negative one deletes that many. Zero entries, meaning unchanged
                    // modifiers, match neither branch and are skipped.
                    Map<String, ModifierHolder> currentModifiers = assessModifiers(lineItem);
                    List<ModifierHolder> holders = determineChanges(finalInitialModifiers, currentModifiers);
                    for (ModifierHolder holder : holders) {
                      if (holder.getQuantity() > 0) {
                        order = addModifiers(order, orderConnector, holder);
                      } else if (holder.getQuantity() < 0) {
                        order = deleteModifiers(order, orderConnector, holder);
                      }
                    }
                    return new Pair<>(order, null);
                  }

                  @Override
                  protected void onSafePostExecute(Order newOrder, Void aVoid) {
                    // Dismiss the progress dialog.
                    if (dialog != null) {
                      dialog.dismiss();
                      dialog = null;
                    }
                    //update the line items list after modification of the modifiers
                    //this way, if the user changes the modifiers again before dismissing the fragment
                    //the list with the line items passed as argument when launching the fragment will be
                    //consistent with the latest state of those line items.
                    updateLineItems();
                    BaseOrderActivity orderActivity = getOrderActivity();
                    orderActivity.refreshActivity();
                    orderActivity.dismissFragment(lineItemNote);
                  }

                  private Order addModifiers(Order order, OrderConnector orderConnector,
                      ModifierHolder holder) throws RemoteException, ClientException,
                      ServiceException, BindingException {
                    Order updatedOrder;
                    // The batch call is used for several line items or a count above one. Example:
                    // one line item needing one modifier back takes the single
                    // addLineItemModification call.
                    if (lineItems.size() > 1 || holder.getQuantity() > 1) {
                      List<String> lineItemIds = new ArrayList<>(lineItems.size());
                      for(LineItem item : lineItems) {
                        lineItemIds.add(item.getId());
                      }
                      updatedOrder = orderConnector.addBatchLineItemModification(order.getId(), lineItemIds, holder.getModifier(), holder.getQuantity());
                    }
                    else {
                      updatedOrder = orderConnector.addLineItemModification(order.getId(), lineItem.getId(), holder.getModifier());
                    }
                    return updatedOrder;
                  }

                  private Order deleteModifiers(Order order, OrderConnector orderConnector,
                      ModifierHolder holder) throws RemoteException, ClientException,
                      ServiceException, BindingException {
                    int i;
                    // One delete call per line item, carrying the ids of its modifications whose
                    // modifier matches the holder.
                    for(LineItem lineItem : lineItems) {
                      if (lineItem.isNotEmptyModifications()) {
                        List<Modification> lineItemModifications = lineItem.getModifications();
                        List<String> modIdsToRemove = new ArrayList<>();
                        i = 0;
                        for (Modification lineItemMod : lineItemModifications) {
                          if (holder.getModifier().getId().equals(lineItemMod.getModifier().getId())) {
                            modIdsToRemove.add(lineItemMod.getId());
                            // The holder quantity is negative here, and i counts down from zero.
                            // For quantity -2 the first match gives i = -1, which is not at or
                            // below -2, so the loop goes on. The second match gives -2 and breaks,
                            // so two ids are collected.
                            if (--i <= holder.getQuantity()) {
                              break;
                            }
                          }
                        }
                        if(!modIdsToRemove.isEmpty()) {
                          order = orderConnector.deleteLineItemModifications(order.getId(), lineItem.getId(), modIdsToRemove);
                        }
                      }
                    }

                    return order;
                  }
                }.execute();

                // If an ItemAddedFragment is registered under its class-name tag, update is called
                // on it.
                ItemAddedFragment itemAddedFragment = findItemAddedFragment();
                if (itemAddedFragment != null) {
                  itemAddedFragment.update(null, false);
                }
              }
            }
          }
        });
      } else {
        cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (!locked) {
              locked = true;
              cancelButton.setEnabled(false);

              //disable the "Done" button while processing.
              setDoneButtonEnabled(false);

              new OrderConnectorAsyncTask<Void>(LineItemModifiersFragment.this) {
                @Override
                protected Pair<Order, Void> doInBackgroundImpl(OrderConnector orderConnector,
                    Order currentOrder) throws RemoteException, ClientException, ServiceException,
                    BindingException {
                  Order order = currentOrder;
                  List<String> lineItemIds = new ArrayList<>();
                  // Every selected line item is deleted in one deleteLineItems call.
                  for (LineItem li : mLineItems) {
                    lineItemIds.add(li.getId());
                  }
                  order = orderConnector.deleteLineItems(order.getId(), lineItemIds);
                  return new Pair<>(order, null);
                }

                @Override
                protected void onSafePostExecute(Order newOrder, Void aVoid) {
                  //no need to update the line items in this case since everything will be deleted.
                  BaseOrderActivity orderActivity = getOrderActivity();
                  orderActivity.refreshActivity();
                  orderActivity.dismissFragment(lineItemNote);
                }
              }.execute();
              ItemAddedFragment itemAddedFragment = findItemAddedFragment();
              if (itemAddedFragment != null) {
                itemAddedFragment.dismissSnackBar();
              }
            }
          }

        });
      }

      // Done only writes the note when it changed. A null previous note with an empty field is no
      // change. A previous "x" with an emptied field sends null, which clears the note.
      doneButton = (Button) getView().findViewById(R.id.save);;
      doneButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (!locked) {
            locked = true;
            cancelButton.setEnabled(false);
            try {
              final String note = lineItemNote.getText().toString();
              final boolean isNoLongerNull = (previousNote == null && !TextUtils.isEmpty(note));
              final boolean hasChangedFromPrevious = ((previousNote != null) && !previousNote.equals(note));
              if (isNoLongerNull || hasChangedFromPrevious) {
                addNoteToLineItems(TextUtils.isEmpty(note) ? null : note);
              } else {
                BaseOrderActivity orderActivity = getOrderActivity();
                orderActivity.refreshActivity();
                // Finally dismiss myself one last time!
                orderActivity.dismissFragment(lineItemNote);
                // Activities that handle item selection receive the current line items once the
                // screen closes.
                if (orderActivity instanceof InventoryGridFragment.OnItemSelectListener) {
                  ((InventoryGridFragment.OnItemSelectListener) orderActivity).onItemSelected(mLineItems);
                }
              }
            } catch (Exception e) {
              ALog.e(this, e, "onClick ");
            }
          }
        }
      });
      //disable the "Done" button while loading.
      setDoneButtonEnabled(false);

      tabLayout = (TabLayout) getView().findViewById(R.id.tabs);
      // Tabs are shown only in landscape on a device where Platform.isClover() holds and whose
      // default orientation is landscape. Elsewhere they are hidden but still filled, because tab
      // indexes are used for icons and selection.
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
          Platform.isClover() && Platform.defaultOrientation() == Platform.Orientation.LANDSCAPE) {
        tabLayout.setOnTabSelectedListener(tabSelectedListener);
      } else {
        tabLayout.setVisibility(View.GONE);
      }
    } else {
      ALog.d(this, "dismiss dialog, mLineItems=%s, mLineItem=%s", mLineItems, mLineItem);
    }
  }

  /**
   * The service plan decides whether custom modifiers are shown; onSetupComplete applies this to
   * the note field.
   */
  private void updateCustomModifierView(View view) {
    if (!getOrderActivity().getServicePlan().isShowCustomModifiers()) {
      view.setVisibility(View.GONE);
    }
    else {
      view.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onSetupComplete() {
    super.onSetupComplete();
    // Replays a load that finished before setup was complete, then clears the flag so it runs only
    // once.
    if (bCallSetData) {
      setViewData(cursor);
      bCallSetData = false;
    }

    // remove the note input field if the plan is not correct
    updateCustomModifierView(getView().findViewById(R.id.lineItemNote));
  }

  /**
   * Returns a list of LineItem copies made with the copy constructor, or an empty list when
   * mLineItems is null.
   */
  private List<LineItem> copyLineItems() {
    List<LineItem> lineItems = new ArrayList<>();
    if (mLineItems != null) {
      for(LineItem lineItem : mLineItems) {
        lineItems.add(new LineItem(lineItem));
      }
    }

    return lineItems;
  }

  /**
   * Uses the same batch-versus-single rule as the edit-mode Cancel path. Connector exceptions are
   * printed and swallowed, so on failure the pair carries the order as it was passed in.
   */
  private Pair<Order, Void> addModifier(OrderConnector orderConnector, Order currentOrder, List<LineItem> lineItems, Modifier modifier, int quantity) {
    Order order = currentOrder;
    String orderId = order.getId();
    LineItem lineItem = lineItems.get(0);
    try {
      if (lineItems.size() > 1 || quantity > 1) {
        List<String> lineItemIds = new ArrayList<>(lineItems.size());
        for(LineItem item : lineItems) {
          lineItemIds.add(item.getId());
        }
        order = orderConnector.addBatchLineItemModification(orderId, lineItemIds, modifier, quantity);
      } else {
        order = orderConnector.addLineItemModification(orderId, lineItem.getId(), modifier);
      }
    }
    catch (RemoteException e) {
      e.printStackTrace();
    }
    catch (ClientException e) {
      e.printStackTrace();
    }
    catch (ServiceException e) {
      e.printStackTrace();
    }
    catch (BindingException e) {
      e.printStackTrace();
    }

    return new Pair<>(order, null);
  }

  /**
   * quantity is a positive count. For each line item it collects the ids of up to that many
   * modifications with this modifier. Example: with quantity 2, a line item holding three matches
   * loses two, and one holding a single match loses that one.
   */
  private Pair<Order, Void> removeModifier(OrderConnector orderConnector, Order currentOrder, List<LineItem> lineItems, Modifier modifier, int quantity) {
    Order order = currentOrder;
    String orderId = order.getId();
    String modId = modifier.getId();

    try {
      int i;
      for(LineItem lineItem : lineItems) {
        if (lineItem.isNotEmptyModifications()) {
          List<Modification> lineItemModifications = lineItem.getModifications();
          List<String> modIdsToRemove = new ArrayList<>();
          i = 0;
          for (Modification lineItemMod : lineItemModifications) {
            if (modId.equals(lineItemMod.getModifier().getId())) {
              modIdsToRemove.add(lineItemMod.getId());
              // Unlike deleteModifiers, the counter climbs from zero and is compared with a
              // positive quantity.
              if (++i >= quantity) {
                break;
              }
            }
          }
          if(!modIdsToRemove.isEmpty()) {
            order = orderConnector.deleteLineItemModifications(order.getId(), lineItem.getId(), modIdsToRemove);
          }
        }
      }
    }
    catch (RemoteException e) {
      e.printStackTrace();
    }
    catch (ClientException e) {
      e.printStackTrace();
    }
    catch (ServiceException e) {
      e.printStackTrace();
    }
    catch (BindingException e) {
      e.printStackTrace();
    }

    return new Pair<>(order, null);
  }

  /**
   * The sign of the value picks the direction and its magnitude the count. For example, -3 removes
   * three of the modifier from each selected line item. A value of zero sends nothing, and with no
   * order loaded no task runs, so the listener is not called.
   */
  private void updateModifierQuantity(final Modifier modifier, final OnModifierChangedListener onModifierChangedListener, final int newQuantity) {
    Order order = getOrder();
    if(order != null) {
      new OrderConnectorAsyncTask<Void>(this) {

        @Override
        protected Pair<Order, Void> doInBackgroundImpl(OrderConnector orderConnector,
                                                       Order currentOrder) throws RemoteException, ClientException,
            ServiceException, BindingException {

          Pair<Order, Void> result = null;
          // The copies are taken inside the background task, from whatever mLineItems holds when
          // it runs.
          List<LineItem> lineItems = copyLineItems();
          LineItem item = lineItems.get(0);
          if (newQuantity > 0) {
            result = addModifier(orderConnector, currentOrder, lineItems, modifier, newQuantity);
          }
          else if (newQuantity < 0) {
            result = removeModifier(orderConnector, currentOrder, lineItems, modifier, newQuantity * -1);
          }

          return result;
        }

        @Override
        protected void onSafePostExecute(Order newOrder, Void aVoid) {
          // The line items are refreshed from the new order before the title, which includes the
          // modifier total, is redrawn.
          updateLineItems();
          setActivityTitle();
          if (onModifierChangedListener != null) {
            onModifierChangedListener.onModifierChanged();
          }
        }
      }.execute();
    }
  }

  /**
   * A null note clears the note on every selected line item. After updating the line items, the
   * order is fetched again so the task returns its latest state.
   */
  private void addNoteToLineItems(final String note) {
    final Order order = getOrder();

    if (order != null) {
      final List<LineItem> lineItems = copyLineItems();
      new OrderConnectorAsyncTask<List<LineItem>>(this) {
        @Override
        protected Pair<Order, List<LineItem>> doInBackgroundImpl(OrderConnector orderConnector,
                                                                 Order currentOrder) throws RemoteException, ClientException,
            ServiceException, BindingException {
          List<LineItem> updatedLineItems;
          Order order = currentOrder;
          for(LineItem lineItem : lineItems) {
            lineItem.setNote(note);
          }
          updatedLineItems = orderConnector.updateLineItems(currentOrder.getId(), lineItems);
          order = orderConnector.getOrder(currentOrder.getId());
          return new Pair<>(order, updatedLineItems);
        }

        @Override
        protected void onSafePostExecute(Order newOrder, List<LineItem> lineItems) {
          // The returned line items replace the selection only when the list is non-empty, so an
          // empty result keeps the previous items.
          if (lineItems != null && !lineItems.isEmpty()) {
            mLineItems = lineItems;
            mLineItem = mLineItems.get(0);
          }
          BaseOrderActivity orderActivity = getOrderActivity();
          EditText lineItemNote = (EditText)getView().findViewById(R.id.lineItemNote);
          // Finally dismiss myself one last time!
          orderActivity.dismissFragment(lineItemNote);

          if (orderActivity instanceof InventoryGridFragment.OnItemSelectListener) {
            ((InventoryGridFragment.OnItemSelectListener) orderActivity).onItemSelected(mLineItems);
          }

        }
      }.execute();
    }
  }

  @Override
  protected void onOrderLoaded() {
    // A freshly loaded order may have added or removed the selected line items, so the selection
    // is rebuilt from it.
    updateLineItems();
  }

  /**
   * Rebuilds mLineItems from the latest order in the original selection order and drops items no
   * longer present. If none remain, the fragment is dismissed. An order with no line items at all
   * also counts as none remaining.
   */
  private void updateLineItems() {
    getOrderAndRun(new OrderSafeRunnable() {
      @Override
      public void run(Order order) {
        // Line items of the latest order, indexed by id, so each selected item can be looked up in
        // one step.
        Map<String, LineItem> lineItemMap = new HashMap<>();
        if (order.isNotEmptyLineItems()) {
          for (LineItem lineItem : order.getLineItems()) {
            lineItemMap.put(lineItem.getId(), lineItem);
          }
        }

          List<LineItem> newLineItems = new ArrayList<>();
          for (LineItem lineItem : mLineItems) {
            LineItem newLineItem = lineItemMap.get(lineItem.getId());
            if (newLineItem != null) {
              newLineItems.add(newLineItem);
            }
          }
          //immediately delete this fragment if all the line items have been removed from the order.
          if (newLineItems.isEmpty()) {
            getOrderActivity().dismissFragment();
          }
          else {
            mLineItems = Collections.unmodifiableList(newLineItems);
            mLineItem = newLineItems.get(0);
            //it can be null if the ModifierGroupScrollView has not been initialized yet.
            if (modifiersScrollView != null) {
              // Keeps the scroll view pointed at the refreshed first line item, whose modification
              // counts have changed.
              modifiersScrollView.updateLineItem(mLineItem);
            }
          }

          setActivityTitle();
      }
    });
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Reports valid on the way out, so the activity is not left treating modifiers as invalid
    // after this screen is gone.
    if (getActivity() instanceof LineItemModifiersFragment.Listener) {
      ((LineItemModifiersFragment.Listener) getActivity()).onModifiersValid(true);
    }
  }

  /**
   * Each tab's tag is the ModifierGroup set in createTabs. Selecting or reselecting a tab scrolls
   * the view to that group.
   */
  private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
    private void moveToGroup(TabLayout.Tab tab) {
      ModifierGroup group = (ModifierGroup) tab.getTag();
      modifiersScrollView.moveToModifierGroup(group.getId());
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
      moveToGroup(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
      moveToGroup(tab);
    }
  };

  private Map<String, ModifierGroup> modifierGroupMap = new HashMap<>();

  /**
   * Every tab starts with the check icon, and updateTabs swaps in the warning icon for invalid
   * groups once the validator has run.
   */
  private void createTabs(Collection<ModifierGroup> groups) {
    for (ModifierGroup group : groups) {
      tabLayout.addTab(tabLayout.newTab().setText(group.getName()).setTag(group).setIcon(checkDrawable));
      modifierGroupMap.put(group.getId(), group);
    }
  }

  /**
   * Group id to validity, written by the validator callbacks and read for tab icons and by the
   * scroll view.
   */
  private Map<String, Boolean> validGroupsMap = new HashMap<>();

  private void updateTabs() {
    if (validGroupsMap != null) {
      // Tab i pairs with groupIds.get(i) because both were built in cursor order. Unboxing
      // requires an entry for every group id, so this runs only after the validator has reported
      // each group.
      for (int i = 0, size = groupIds.size(); i < size; i++) {
        String groupId = groupIds.get(i);
        boolean isValid = validGroupsMap.get(groupId).booleanValue();
        tabLayout.getTabAt(i).setIcon(isValid ? checkDrawable : alertDrawable);
      }
    }
  }

  /**
   * Builds a query from the modifiers content URI plus the item id, the account name and type, and
   * show_by_default. It returns null when detached or for an unknown id.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle)
  {
    if (getActivity() == null)
    {
      ALog.d(this, "onCreateLoader when activity does not exist id=%s", loaderId);
      return null;
    }
    else if (loaderId == LOADER_MODIFIER_GROUPS_AND_MODIFIERS) {
      Uri.Builder builder = InventoryContract.Item.MODIFIERS_CONTENT_URI.buildUpon();
      builder.appendPath(mLineItem.getItem().getId());
      builder.appendQueryParameter("account_name", this.getAccount().name);
      builder.appendQueryParameter("account_type", this.getAccount().type);
      builder.appendQueryParameter("show_by_default", String.valueOf(this.isShowByDefault()));
      // Groups without a sort order sort as the largest int and so come after ordered ones, with
      // ties broken by localized name. setViewData opens a new group whenever the group uuid
      // changes between rows, so it depends on this ordering keeping a group's rows together.
      return new UnstableCursorLoader(getActivity(), builder.build(),
          null,
          null,
          null,
          "COALESCE(modifier_group.sort_order,2147483647), modifier_group.name COLLATE LOCALIZED ASC");
    }

    return null;
  }

  /**
   * Walks the cursor once and builds the group structures the scroll view needs. Each group takes
   * a heading position plus one position per modifier. Example: group G1 with modifiers a and b,
   * then G2 with c, gives adapter-to-cursor positions 0→0, 1→0, 2→1, 3→2, 4→2, headings {0:G1,
   * 3:G2} and group positions {G1:0, G2:3}.
   */
  private void setViewData(Cursor cursor) {
    // Get the modifier groups and modifiers from observed item
    if (cursor != null && cursor.moveToFirst()) {

      String lastCursorModGroupId = null;
      ModifierGroup lastModifierGroup = null;
      Map<String, ModifierGroup> groupIdToModifierGroupMap = new HashMap<>();
      Map<Integer, ModifierGroup> modifierGroupViewPositionMap = new HashMap<>();
      Map<String, Integer> modifierGroupPositionMap = new HashMap<>();
      Map<Integer, Integer> adapterPosToCursorPosMap = new HashMap<>();

      //need to build the map here so that we know immediately what to display at a rendering event
      int adapterPos = 0;
      // Cleared before rebuilding, so a reloaded cursor does not duplicate groups, ids or tabs.
      modifierGroupToModifierIdsMap.clear();
      groupIds.clear();
      tabLayout.removeAllTabs();
      while (!cursor.isAfterLast()) {

        // TextUtils.equals accepts the null starting id, so the first row always opens a group.
        if (!TextUtils.equals(lastCursorModGroupId, cursor.getString(cursor.getColumnIndex("modifier_group_uuid")))) {
          // Create a new ModifierGroup
          lastModifierGroup = createModifierGroup(cursor);
          lastCursorModGroupId = lastModifierGroup.getId();
          modifierGroupToModifierIdsMap.put(lastModifierGroup, new ArrayList<String>());
          modifierGroupToModifierIdsMap.get(lastModifierGroup).add(cursor.getString(cursor.getColumnIndex("modifier_uuid")));
          groupIdToModifierGroupMap.put(lastCursorModGroupId, lastModifierGroup);
          groupIds.add(lastCursorModGroupId);
          modifierGroupViewPositionMap.put(adapterPos, lastModifierGroup);
          modifierGroupPositionMap.put(lastModifierGroup.getId(), adapterPos);
          //the group heading and the group's first modifier both map to this cursor row
          adapterPosToCursorPosMap.put(adapterPos++, cursor.getPosition());
          adapterPosToCursorPosMap.put(adapterPos++, cursor.getPosition());
        }
        else {
          adapterPosToCursorPosMap.put(adapterPos++, cursor.getPosition());
          modifierGroupToModifierIdsMap.get(lastModifierGroup).add(cursor.getString(cursor.getColumnIndex("modifier_uuid")));
        }

        cursor.moveToNext();
      }

      // Each group's quantity is the sum of mLineItem's counts for the group's modifiers. Example:
      // modifiers a and b, with a applied twice and b once, give 3.
      Map<String, Integer> modifierGroupQuantityMap = new HashMap<>();
      initializeModifierGroupQuantityMap(modifierGroupQuantityMap);

      ALog.d(this, "---> calling SetData ---");

      modifiersScrollView.setData(mLineItem, modifierGroupQuantityMap, groupIds, cursor, modifierGroupViewPositionMap, modifierGroupPositionMap, groupIdToModifierGroupMap, adapterPosToCursorPosMap,
          getClover().getJavaCurrency(), modifierQuantityChangedListener);
      createTabs(modifierGroupToModifierIdsMap.keySet());

      // The validator callbacks enable the buttons and unlock the screen, so nothing is usable
      // until this runs.
      getValidator().validate();
    }
    else {
      // With no modifier rows there is nothing to validate, so Done is enabled and input unlocked
      // straight away.
      setDoneButtonEnabled(true);
      locked = false;
    }
  }

  @Override
  public void onLoadFinished (Loader<Cursor> cursorLoader, Cursor cursor) {
    if (cursorLoader.getId() == LOADER_MODIFIER_GROUPS_AND_MODIFIERS) {
      ALog.d(this, "Load finished: " + LOADER_MODIFIER_GROUPS_AND_MODIFIERS
          + " time = " + (System.currentTimeMillis() - cursorLoaderStartTime));
      // Both the currency from getClover() and the scroll view are needed by setViewData, so the
      // cursor is kept until onSetupComplete.
      if (getClover() == null || modifiersScrollView == null) {
        // Keep the cursor until setup is complete
        bCallSetData = true;
        this.cursor = cursor;
      } else {
        setViewData(cursor);
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> cursorLoader) {
    if (cursorLoader.getId() == LOADER_MODIFIER_GROUPS_AND_MODIFIERS) {
      // On reset the selection returns to the first tab, if any tabs exist.
      if (tabLayout != null && tabLayout.getTabCount() > 0) {
        tabLayout.getTabAt(0).select();
      }
    }
  }

  /**
   * Reads the current row. A minimum or maximum of zero or below leaves that limit unset on the
   * group.
   */
  private static ModifierGroup createModifierGroup(Cursor cursor)
  {
    ModifierGroup modifierGroup = new ModifierGroup();
    String id = cursor.getString(cursor.getColumnIndex("modifier_group_uuid"));
    modifierGroup.setId(id);
    modifierGroup.setName(cursor.getString(cursor.getColumnIndex("modifier_group_name")));
    int min = cursor.getInt(cursor.getColumnIndex("modifier_group_min_required"));
    if (min > 0)
    {
      modifierGroup.setMinRequired(min);
    }
    int max = cursor.getInt(cursor.getColumnIndex("modifier_group_max_allowed"));
    if (max > 0)
    {
      modifierGroup.setMaxAllowed(max);
    }
    return modifierGroup;
  }

  /**
   * Counts modifications per modifier id, keeping a copy of the modifier for each. Example:
   * modifications A, B, A give {A:2, B:1}. Null modifications give an empty map.
   */
  public Map<String, ModifierHolder> assessModifiers(LineItem lineItem) {
    Map<String, ModifierHolder> holders = new HashMap<>();
    List<Modification> modifications = lineItem.getModifications();
    if (modifications != null) {
      for(Modification modification : modifications) {
        Modifier lineItemModifier = modification.getModifier();
        ModifierHolder holder = holders.get(lineItemModifier.getId());
        if (holder == null) {
          Modifier modifier = new Modifier(lineItemModifier); //this is a simple trick to have a deep copy of the object
          holder = new ModifierHolder(modifier, 0);
          holders.put(modifier.getId(), holder);
        }
        holder.setQuantity(holder.getQuantity()+1);
      }
    }
    return holders;
  }

  /**
   * Each quantity is initial minus current. Example: initial {A:2} and current {A:1, B:1} give
   * A:+1 and B:-1; initial-only ids keep their full count. The ids from initial come first in map
   * order, followed by ids found only in current.
   */
  public List<ModifierHolder> determineChanges(Map<String, ModifierHolder> initial, Map<String, ModifierHolder> current) {
    List<ModifierHolder> results = new ArrayList<>();
    for (Map.Entry<String, ModifierHolder> initialEntry : initial.entrySet()) {
      String initialId = initialEntry.getKey();
      ModifierHolder initialHolder = initialEntry.getValue();
      if (current.get(initialId) != null) {
        results.add(new ModifierHolder(initialHolder.getModifier(), initialHolder.getQuantity() - current.get(initialId).getQuantity()));
      } else {
        //if the modifier is not in the current list of holder, increase its quantity by the value it has in initialHolder
        results.add(new ModifierHolder(initialHolder));
      }
    }

    //now, add the newly created modifiers
    for (Map.Entry<String, ModifierHolder> currentEntry : current.entrySet()) {
      if (initial.get(currentEntry.getKey()) == null) {
        //if the modifier is not in the initial list of holder, negate its quantity so it gets removed
        ModifierHolder holder = currentEntry.getValue();
        results.add(new ModifierHolder(holder.getModifier(), holder.getQuantity() * (-1)));
      }
    }

    return results;
  }

  /**
   * Implemented by the hosting activity to learn whenever the Done button's enabled state changes.
   */
  public interface Listener {
    public void onModifiersValid(boolean valid);
  }

  private ItemAddedFragment findItemAddedFragment() {
    // Returns null when no fragment has the tag or the tagged fragment is of another type.
    Fragment mainFragment = getFragmentManager().findFragmentByTag(ItemAddedFragment.class.getSimpleName());
    mainFragment = mainFragment instanceof ItemAddedFragment ? (ItemAddedFragment)mainFragment : null;
    return (ItemAddedFragment)mainFragment;
  }

  /**
   * Pairs a modifier with a count. In determineChanges the count is a signed difference rather
   * than a total.
   */
  class ModifierHolder {
    private Modifier modifier;
    private int quantity;

    public ModifierHolder(Modifier modifier, int quantity) {
      this.modifier = modifier;
      this.quantity = quantity;
    }

    public ModifierHolder(ModifierHolder holder) {
      // Shares the same Modifier reference as the source holder and copies only the count.
      this.modifier = holder.getModifier();
      this.quantity = holder.getQuantity();
    }

    public Modifier getModifier() {
      return modifier;
    }

    public int getQuantity() {
      return quantity;
    }

    public void setQuantity(int quantity) {
      this.quantity = quantity;
    }
  }

  /**
   * Called after a modifier change has been applied and the line items refreshed.
   */
  public interface OnModifierChangedListener {
    void onModifierChanged();

  }

  /**
   * Fills the map with group id to current modifier count, using the groups and modifier ids built
   * in setViewData.
   */
  private void initializeModifierGroupQuantityMap(Map<String, Integer> map) {
    Set<ModifierGroup> groupSet = modifierGroupToModifierIdsMap.keySet();
    for (ModifierGroup group : groupSet) {
      List<String> modifiersList = modifierGroupToModifierIdsMap.get(group);
      int qty = 0;
      for(String modifierId : modifiersList) {
        qty+= LineItemUtils.modifierCount(mLineItem, modifierId);
      }
      map.put(group.getId(), qty);
    }
  }

  /**
   * The tab icon is refreshed first and the screen locked. Then the change is sent, and completion
   * unlocks it and sets Done from the flag the scroll view passed in. Finally the group's tab is
   * selected.
   */
  private ModifierGroupScrollView.ModifierQuantityChangedListener modifierQuantityChangedListener = new ModifierGroupScrollView.ModifierQuantityChangedListener() {
    @Override
    public void modifierQuantityChanged(final ModifierGroup group, Modifier modifier, int newQty, boolean canMoveToNextModifierGroup, boolean allModifierGroupsAreValid) {
      //update the corresponding tab
      Boolean isValid = validGroupsMap.get(group.getId());
      // Boolean.TRUE.equals treats a group with no recorded validity as invalid instead of
      // unboxing null.
      tabLayout.getTabAt(groupIds.indexOf(group.getId())).setIcon(Boolean.TRUE.equals(isValid) ? checkDrawable : alertDrawable);

      //disable the "Done" button while processing.
      setDoneButtonEnabled(false);
      locked = true;
      updateModifierQuantity(modifier,
          new OnModifierChangedListener() {
            @Override
            public void onModifierChanged() {
              cancelButton.setEnabled(true);
              setDoneButtonEnabled(allModifierGroupsAreValid);
              locked = false;
            }
          }, newQty);
      // and also set the tab to the new group
      // we need to disable the listener, otherwise it would try to move again to the top of the group!
      int index = groupIds.indexOf(group.getId());
      // Detaching the listener keeps this selection from calling moveToGroup, which would scroll
      // back to the group's top.
      tabLayout.setOnTabSelectedListener(null);
      tabLayout.getTabAt(index).select();
      tabLayout.setOnTabSelectedListener(tabSelectedListener);
    }
  };

}
