/*
 * Lets the user pick modifiers for one or more order line items, shown as one tab per modifier
 * group, and writes each change to the order in the background. Three cursor loaders run in a
 * chain: item-to-group links, then the groups, then their modifiers. Their results fill the
 * modifiers map, the tabs and the grid adapter. Every tap goes through the locked flag, so only
 * one order update runs at a time; the validator callbacks release it and set the done button and
 * the tab markers. Depending on editModifiers, cancel either reverts the modifiers to the snapshot
 * taken in onCreate or deletes the line items, and done saves a changed note.
 */
package com.calvotro.register.fragments.orders;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Timers;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.FilterCursor;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.UnstableCursorLoader;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.BaseOrderFragment;
import com.calvotro.common2.orders.OrderConnectorAsyncTask;
import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.provider.InventoryContract;
import com.calvotro.register.R;
import com.calvotro.register.interfaces.ActionBarTitleInterface;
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

/**
 * Acts as its own loader callbacks, tab change listener and tab content factory. Every tab shares
 * the single grid view, whose cursor is swapped on each tab change.
 */
public class LineItemModifiersFragmentOldDesign
		extends BaseOrderFragment
		implements LoaderManager.LoaderCallbacks<Cursor>,
		TabHost.OnTabChangeListener,
		TabHost.TabContentFactory, ActionBarTitleInterface {

	/**
	 * Columns read from the item-to-modifier-group link rows by loader 50. Only group_id is used,
	 * to collect the groups that apply to the line item's item.
	 */
	private static final String[] MODIFICATIONS_PROJECTION = {
			"_id",
			"group_id",
	};
	/**
	 * Columns for the modifier group rows of loader 51. The group creator turns each row into a
	 * ModifierGroup, whose min, max and show-by-default values drive the tab titles, the default
	 * tab and tab moves.
	 */
	private static final String[] GROUPS_PROJECTION = {
			"_id",
			"name",
			"uuid",
			"min_required",
			"max_allowed",
			"show_by_default",
			"sort_order",
	};

	/**
	 * Columns for the modifier rows of loader 53. alternate_name and group_id are read by the view
	 * binder and by the grouping in onLoadFinished, even though the adapter maps only four
	 * columns.
	 */
	private static final String[] ITEM_PROJECTION = {
			"_id",
			"name",
			"price",
			"uuid",
			"alternate_name",
			"group_id",
	};
	/**
	 * True until the first onOrderLoaded starts the loader chain, so later order reloads refresh
	 * the line items without reloading groups and modifiers.
	 */
	boolean init = true;
	private SimpleCursorAdapter adapter;
	private GridView gridView;
	/**
	 * modifersCursor keeps the full modifier result of loader 53, so each tab change can wrap it
	 * in a filter for that tab's group.
	 */
	private Cursor modifersCursor, groupCursor;
	/**
	 * The first of mLineItems. Selection state, counts, titles and the note all come from it,
	 * while server writes go to every item in the list.
	 */
	private LineItem mLineItem;
	private List<LineItem> mLineItems;
	private ProgressDialog dialog;
	private TextView doneButton;
	private Button cancelButton;
	/**
	 * Gate for user actions: it is set before any order update starts and cleared by the
	 * completion listeners or the validator callbacks, so taps during a pending update are
	 * ignored. It starts true in onCreate, so nothing responds until the first validation after
	 * the modifiers load.
	 */
	private boolean locked;
	/**
	 * Groups in the same order as the tabs, so a tab index maps to its group here.
	 */
	private final List<ModifierGroup> tabIndexes = new ArrayList<ModifierGroup>();
	/**
	 * Last validity shown for each tab index; a tab flashes only when the new validity differs.
	 * Unset entries read as false.
	 */
	private final SparseBooleanArray tabsAnimatedTo = new SparseBooleanArray();
	/**
	 * Maps each group to its modifiers. Insertion order follows the sorted group rows of loader
	 * 51, and this becomes the tab order.
	 */
	private final Map<ModifierGroup, List<Modifier>> modifiers =
			new LinkedHashMap<ModifierGroup, List<Modifier>>();
	private HorizontalScrollView mHorizontalScrollView;
	private TabHost mTabHost;
	private boolean editModifiers;
	/**
	 * Count of each modifier on the first line item as it stood when the fragment was created,
	 * keyed by modifier id. The edit-mode cancel restores this state.
	 */
	private Map<String, ModifierHolder> initialModifiers;
	TextView currentModifiersTextView;
	/**
	 * Group ids linked to the line item's item, filled by loader 50 and bound as the IN arguments
	 * of loaders 51 and 53.
	 */
	private final List<String> groupIds = new ArrayList<String>();
	/**
	 * Time of onCreate, used to measure how long the first layout takes.
	 */
	private long startTime;
	private final ModifierGroupCreator mModifierGroupCreator = new ModifierGroupCreator();

	public LineItemModifiersFragmentOldDesign() {
	}

	/**
	 * Packs the line items and both flags into the arguments. The list is copied into an ArrayList
	 * because the bundle stores parcelable array lists.
	 */
	public static LineItemModifiersFragmentOldDesign newInstance(List<LineItem> lineItems, boolean showByDefault, boolean editModifiers) {
		LineItemModifiersFragmentOldDesign inst = new LineItemModifiersFragmentOldDesign();
		Bundle bundle = new Bundle();
		bundle.putBoolean("showByDefault", showByDefault);
		bundle.putBoolean("editModifiers", editModifiers);
		bundle.putParcelableArrayList("lineItems", new ArrayList<LineItem>(lineItems));
		inst.setArguments(bundle);
		return inst;
	}

	@Override
	public String getFragmentTitle() {
		// Example: an item named Burger gives that name followed by its total after discounts and
		// modifiers, in the getClover currency. Without a line item or a getClover result, the
		// fixed string is used.
		return mLineItem != null && getClover() != null ? mLineItem.getName() + " " + LineItemUtils.totalAfterDiscountAndModifiersString(mLineItem, getClover().getJavaCurrency()) : getString(R.string.L_register_Item_Modifiers);
	}

	@Override
	public boolean canGoBack() {
		return true;
	}

	@Override
	public boolean isCloseIcon() {
		return true;
	}

	public void setActivityTitle() {
		getOrderActivity().setTitle(getFragmentTitle());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startTime = SystemClock.elapsedRealtime();

		// Arguments may be absent; mLineItems and mLineItem then stay null, and onActivityCreated
		// returns before wiring any view.
		if (getArguments() != null) {
			ArrayList<LineItem> lineItems = getArguments().getParcelableArrayList("lineItems");
			if (lineItems != null) {
				// Wrapped as unmodifiable, so the list is only ever replaced; copyLineItems makes
				// mutable copies for order calls.
				mLineItems = Collections.unmodifiableList(lineItems);
			}
			editModifiers = getArguments().getBoolean("editModifiers");
		}

		if (mLineItems != null && mLineItems.size() > 0) {
			mLineItem = mLineItems.get(0);
			// Snapshot taken before any edit, so the edit-mode cancel can compute the difference
			// back to it.
			initialModifiers = assessModifiers(mLineItem);
		}
		// Stays locked until the validator first reports on the loaded groups.
		this.locked = true;
	}

	public boolean isModifiersValid() {
		// Depends on doneButton being bound, which happens in onActivityCreated.
		return doneButton.isEnabled();
	}

	private void setDoneButtonEnabled(boolean enabled) {
		// The listener is told only when the state actually changes, so repeated validations do
		// not repeat the notice.
		if (doneButton.isEnabled() != enabled) {
			doneButton.setEnabled(enabled);
			if (getActivity() instanceof LineItemModifiersFragment.Listener) {
				((LineItemModifiersFragment.Listener) getActivity()).onModifiersValid(enabled);
			}
		}
	}

	private ModifierGroupValidator getValidator() {

		// Builds a fresh validator over the current line item and the modifiers map on each call,
		// so validation sees the latest mLineItem. Per-group callbacks redraw that tab's title and
		// marker. The overall callbacks set the done button, enable cancel and release the lock,
		// in the valid case and the invalid case alike.
		return new ModifierGroupValidator(
				mLineItem,
				modifiers,
				new ModifierGroupValidator.ModifierGroupValidatorCallback() {
					@Override
					public void onModifierGroupValid(String groupId) {

						if (LogConfig.DEBUG) {
							ALog.d(this, "modifier GROUP valid: %s", groupId);
						}
						LineItemModifiersFragmentOldDesign.this.setTabTitle(groupId, true);
					}

					@Override
					public void onModifierGroupInvalid(String groupId) {

						if (LogConfig.DEBUG) {
							ALog.d(this, "modifier GROUP invalid: %s", groupId);
						}
						LineItemModifiersFragmentOldDesign.this.setTabTitle(groupId, false);
					}

					@Override
					public void onModifierGroupsValid() {

						if (LogConfig.DEBUG) {
							ALog.d(this, "modifier GROUPS valid");
						}
						LineItemModifiersFragmentOldDesign.this.setDoneButtonEnabled(true);
						LineItemModifiersFragmentOldDesign.this.cancelButton.setEnabled(true);
						LineItemModifiersFragmentOldDesign.this.locked = false;
					}

					@Override
					public void onModifierGroupsInvalid() {

						if (LogConfig.DEBUG) {
							ALog.d(this, "modifier GROUPS invalid");
						}
						LineItemModifiersFragmentOldDesign.this.setDoneButtonEnabled(false);
						LineItemModifiersFragmentOldDesign.this.cancelButton.setEnabled(true);
						LineItemModifiersFragmentOldDesign.this.locked = false;
					}
				});
	}

	private boolean isShowByDefault() {
		// Defaults to false when the flag is missing; getArguments must be non-null here.
		return getArguments().getBoolean("showByDefault", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.line_item_modifiers_old_design, container, false);

		// Resizes the window for the keyboard and keeps the keyboard hidden when the fragment
		// opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		return view;
	}

	public void setDialogTitle() {
		String title;
		// Uses the merchant currency, unlike getFragmentTitle. The title is shown only once the
		// fragment has a view.
		if (mLineItem != null && merchant != null) {
			title = mLineItem.getName() + " " + LineItemUtils.totalAfterDiscountAndModifiersString(mLineItem, merchant.getCurrency());
		} else {
			title = getString(R.string.L_register_Item_Modifiers);
		}
		if (getView() != null) {
			getOrderActivity().showFragmentTitle(title, getView());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Without line items nothing is bound, so the buttons, grid and tabs keep their layout
		// defaults.
		if (mLineItems == null || mLineItem == null) {
			ALog.d(this, "dismiss dialog, mLineItems=%s, mLineItem=%s", mLineItems, mLineItem);
			return;
		}

		final ViewTreeObserver viewTreeObserver = getView().getViewTreeObserver();
		// Records the time from onCreate to the first layout. If the activity is gone, the start
		// time is reset and the listener stays, so the next layout is measured instead.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				long stopTime = SystemClock.elapsedRealtime();
				long elapsedTime = stopTime - startTime;
				ALog.d(this, "--->Time (ms): to layout view:" + elapsedTime);

				Activity activity = LineItemModifiersFragmentOldDesign.this.getActivity();
				if (activity != null) {
					Timers.instance(activity).record(activity.getClass().getSimpleName() + "modifier.old.load.time", elapsedTime);
					viewTreeObserver.removeOnGlobalLayoutListener(this);
				} else {
					startTime = SystemClock.elapsedRealtime();
				}
			}
		});

		currentModifiersTextView = (TextView) getView().findViewById(R.id.modifierDlgModifiersList);
		if (currentModifiersTextView != null) {
			setModifierSummary();
		}

		gridView = (GridView) getView().findViewById(R.id.modifierGridView);
		int cols = 3;
		gridView.setNumColumns(cols);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

		final EditText lineItemNote = (EditText) getView().findViewById(R.id.lineItemNote);

		// Kept final so the done handler can tell whether the note text was changed.
		final String previousNote = mLineItem.getNote();
		if (previousNote != null) {
			lineItemNote.setText(previousNote);
		}

		cancelButton = (Button) getView().findViewById(R.id.cancel);

		// In edit mode, cancel undoes modifier changes; otherwise cancel removes the line items
		// from the order.
		if (editModifiers) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Locks and disables both buttons first, so a second tap cannot start another
					// revert.
					if (!locked) {
						locked = true;
						cancelButton.setEnabled(false);
						setDoneButtonEnabled(false);
						Order order = getOrder();
						if (order != null && initialModifiers != null) {
							// Works on copies, so the background task is not affected if
							// mLineItems is replaced meanwhile. The diff is taken from the first
							// copy, against a copy of the snapshot.
							List<LineItem> lineItems = copyLineItems();
							final Map<String, ModifierHolder> finalInitialModifiers =
									new HashMap<String, ModifierHolder>(initialModifiers);
							final LineItem lineItem = lineItems.get(0);
							// Only one progress dialog is kept; it is dismissed and cleared when
							// the task finishes.
							if (dialog == null) {
								dialog = new ProgressDialog(getActivity());
								dialog.show();
							}
							new OrderConnectorAsyncTask<Void>(LineItemModifiersFragmentOldDesign.this) {
								@Override
								protected Pair<Order, Void> doInBackgroundImpl(
										OrderConnector connector,
										Order order
								) throws RemoteException, ClientException, ServiceException, BindingException {

									// Example: the snapshot had cheese twice and it is now on
									// once, so the difference is 2 - 1 = 1 and one cheese is added
									// back. A modifier that was absent at first and is now on
									// three times gives -3, and three of its modifications are
									// deleted.
									Map<String, ModifierHolder> currentModifiers =
											assessModifiers(lineItem);

									List<ModifierHolder> changedModifiers =
											determineChanges(finalInitialModifiers, currentModifiers);

									// Each call returns the updated order, which is passed into
									// the next call; a zero difference makes no call.
									for (ModifierHolder modHolder : changedModifiers) {
										if (modHolder.getQuantity() > 0) {
											order = addModifiers(order, connector, modHolder);
										} else if (modHolder.getQuantity() < 0) {
											order = deleteModifiers(order, connector, modHolder);
										}
									}
									return new Pair<>(order, null);
								}

								@Override
								protected void onSafePostExecute(
										Order newOrder,
										Void aVoid
								) {
									if (dialog != null) {
										dialog.dismiss();
										dialog = null;
									}
									// Rebuilds mLineItems from the server order before the
									// activity refreshes and the fragment closes.
									updateLineItems();
									BaseOrderActivity activity =
											LineItemModifiersFragmentOldDesign.this.getOrderActivity();
									activity.refreshActivity();
									activity.dismissFragment(lineItemNote);
								}

								private Order addModifiers(
										Order order, OrderConnector connector,
										ModifierHolder modHolder) throws RemoteException,
										ClientException, ServiceException, BindingException {
									final String orderId = order.getId();
									// Uses the batch call when there are several line items or
									// more than one to add; a single modifier on one item uses the
									// plain call.
									if (lineItems.size() > 1 || modHolder.getQuantity() > 1) {
										List<String> ids = new ArrayList<String>(lineItems.size());
										for (LineItem lineItem : lineItems) {
											ids.add(lineItem.getId());
										}
										order = connector.addBatchLineItemModification(orderId, ids,
												modHolder.getModifier(), modHolder.getQuantity());
									} else {
										order = connector.addLineItemModification(orderId,
												lineItem.getId(), modHolder.getModifier());
									}
									return order;
								}

								private Order deleteModifiers(
										Order order, OrderConnector connector,
										ModifierHolder modHolder) throws RemoteException,
										ClientException, ServiceException, BindingException {
									// For each line item, collects up to the needed number of
									// modification ids that use this modifier, in list order, then
									// deletes them in one call. An item with none of them gets no
									// call.
									for (final LineItem lineItem : lineItems) {
										if (lineItem.isNotEmptyModifications()) {
											List<Modification> lineItemModifications =
													lineItem.getModifications();
											// The difference is negative for removals, so its
											// absolute value is the count to delete.
											int quantityToRemove = Math.abs(modHolder.getQuantity());
											List<String> modIdsToRemove = new ArrayList<String>();
											int i = 0;
											for (Modification lineItemMod : lineItemModifications) {
												if (modHolder.getModifier().getId()
														.equals(lineItemMod.getModifier()
																.getId())) {
													modIdsToRemove.add(lineItemMod.getId());
													i++;
													if (i >= quantityToRemove) {
														break;
													}
												}
											}
											if (!modIdsToRemove.isEmpty()) {
												order = connector.deleteLineItemModifications(
														order.getId(), lineItem.getId(),
														modIdsToRemove);
											}
										}
									}
									return order;
								}
							}.execute();
							// Runs right after the task is started, not after it finishes.
							ItemAddedFragment fragment = findItemAddedFragment();
							if (fragment != null) {
								fragment.update(null, false);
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
						setDoneButtonEnabled(false);
						new OrderConnectorAsyncTask<Void>(LineItemModifiersFragmentOldDesign.this) {

							@Override
							protected Pair<Order, Void> doInBackgroundImpl(
									OrderConnector orderConnector,
									Order order
							) throws RemoteException, ClientException, ServiceException,
									BindingException {
								// Removes every line item this fragment was opened with, in one
								// call.
								final List<String> ids = new ArrayList<String>();

								for (final LineItem item : mLineItems) {
									ids.add(item.getId());
								}
								order = orderConnector.deleteLineItems(order.getId(), ids);
								return new Pair<>(order, null);
							}

							@Override
							protected void onSafePostExecute(
									Order newOrder,
									Void aVoid
							) {
								BaseOrderActivity activity =
										LineItemModifiersFragmentOldDesign.this.getOrderActivity();
								activity.refreshActivity();
								activity.dismissFragment(lineItemNote);
							}
						}.execute();

						// Hides the item-added notice, since the items it refers to are being
						// removed.
						ItemAddedFragment fragment = findItemAddedFragment();
						if (fragment != null) {
							fragment.dismissSnackBar();
						}
					}
				}
			});
		}

		doneButton = (Button) getView().findViewById(R.id.save);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while an update is pending. Once taken here, the lock is not released on
				// any path in this handler.
				if (!locked) {
					locked = true;
					cancelButton.setEnabled(false);

					try {
						String note = lineItemNote.getText().toString();
						// Example: no previous note and an empty field counts as unchanged. A
						// previous note of Rare and an empty field counts as changed and saves
						// null, which clears the note.
						boolean noteHasChanged =
								(previousNote == null && !TextUtils.isEmpty(note)) ||
										(previousNote != null && !previousNote.equals(note));
						if (noteHasChanged) {
							// The note save dismisses the fragment and notifies the activity
							// itself once the update returns, so this path stops here.
							addNoteToLineItems(TextUtils.isEmpty(note) ? null : note);
							return;
						}
						BaseOrderActivity activity =
								LineItemModifiersFragmentOldDesign.this.getOrderActivity();
						activity.refreshActivity();
						activity.dismissFragment(lineItemNote);

						// An activity that listens for item selection gets the line items as they
						// are now.
						if (activity instanceof InventoryGridFragment.OnItemSelectListener) {
							((InventoryGridFragment.OnItemSelectListener) activity).onItemSelected(mLineItems);
						}
					} catch (Exception e) {
						ALog.e(this, e, "onClick ");
					}
				}
			}
		});
		// Starts disabled; only an all-groups-valid callback enables it.
		setDoneButtonEnabled(false);

		// The four mapped columns only decide which views the binder is called for. The binder
		// below fills every one of them itself, including the count badge, which is bound through
		// the uuid column.
		adapter = new SimpleCursorAdapter(
				getActivity(),
				R.layout.line_item_modifier_item_old_design,
				null,
				new String[]{
						"_id",
						"name",
						"price",
						"uuid"},
				new int[]{
						R.id.modifierButton,
						R.id.modifierName,
						R.id.modifierPrice,
						R.id.modifierCount},
				0);

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(
					View view,
					Cursor cursor,
					int columnIndex
			) {
				// Every column value is read from the row on each call, because the binder is
				// called once per mapped view.
				boolean result = false;

				final String modifierUUID =
						cursor.getString(cursor.getColumnIndex("uuid"));
				final String modifierName =
						cursor.getString(cursor.getColumnIndex("name"));
				final String modifierAlternateName =
						cursor.getString(cursor.getColumnIndex("alternate_name"));
				final long modifierPrice =
						cursor.getLong(cursor.getColumnIndex("price"));
				switch (view.getId()) {
					case R.id.modifierPrice: {
						if (view instanceof TextView) {
							TextView textView = (TextView) view;
							if (merchant != null) {
								textView.setText(CurrencyUtils.longToAmountString(merchant.getCurrency(), modifierPrice));
							} else {
								textView.setText("");
							}
						}
						result = true;
						break;
					}
					case R.id.modifierCount: {
						if (view instanceof Button) {
							// A Modifier is built from the row so that LineItemUtils can count its
							// matches on the current line item.
							Modifier modifier = new Modifier();
							modifier.setPrice(modifierPrice);
							modifier.setAlternateName(modifierAlternateName);
							modifier.setName(modifierName);
							modifier.setId(modifierUUID);
							int count = LineItemUtils.modifierCount(mLineItem, modifier);
							// The badge appears only for a count of two or more; a single
							// selection is shown by the button highlight alone.
							if (count > 1) {
								Button button = (Button) view;
								button.setText("" + count);
								view.setVisibility(View.VISIBLE);
							} else {
								view.setVisibility(View.GONE);
							}
						}
						result = true;
						break;
					}
					case R.id.modifierName: {
						if (view instanceof TextView) {
							TextView textView = (TextView) view;
							textView.setText(modifierName);
						}
						result = true;
						break;
					}
					case R.id.modifierButton: {
						if (view instanceof LinearLayout) {
							final LinearLayout button = (LinearLayout) view;

							final Modifier modifier = new Modifier();
							modifier.setPrice(modifierPrice);
							modifier.setAlternateName(modifierAlternateName);
							modifier.setName(modifierName);
							modifier.setId(modifierUUID);
							// The highlight follows whether the current line item already has this
							// modifier, so recycled views are restyled on every bind.
							if (LineItemUtils.containsModifier(mLineItem, modifier)) {
								selectButton((LinearLayout) view);
							} else {
								deselectButton((LinearLayout) view);
							}

							// The click listener is set again on every bind, so it captures the
							// modifier of the row now shown.
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									if (!locked) {
										locked = true;
										setDoneButtonEnabled(false);
										try {
											boolean hasModifer = LineItemUtils.containsModifier(mLineItem, modifier);
											final int count = LineItemUtils.modifierCount(mLineItem, modifier);
											// Three cases: a modifier that is not present is added
											// once; one present more than once opens the quantity
											// dialog; one present exactly once is removed.
											if (!hasModifer) {
												addModifier(modifier, new OnModifierChangedListener() {
													@Override
													public void onModifierChanged() {

														cancelButton.setEnabled(true);
														locked = false;
														setModifierSummary();
														setDialogTitle();
														selectButton((LinearLayout) view);
														getValidator().validate();

														// After an add, moves on when this group has reached
														// its maximum.
														if (shouldMoveToNextModifierGroup()) {
															moveToNextModifierGroup();
														}
													}
												}, 1);
											} else if (count > 1) {
												// The dialog starts from the current count; its
												// listener retakes the lock and applies only the
												// difference.
												LineItemModifierQuantityFragment dlg = LineItemModifierQuantityFragment.newInstance(modifier.getName(), LineItemUtils.modifierCount(mLineItem, modifier));
												dlg.setListener(new LineItemModifierQuantityFragment.Listener() {
													@Override
													public void quantityChanged(int quantity, int oldQuantity) {
														locked = true;
														updateModifierQuantity(modifier, quantity, oldQuantity, new OnModifierChangedListener() {
															@Override
															public void onModifierChanged() {

																cancelButton.setEnabled(true);
																locked = false;
																getOrderActivity().refreshActivity();
																// Redraws the grid so counts and highlights follow
																// the new line item.
																gridView.invalidateViews();
																getValidator().validate();
															}
														});
													}
												});
												getOrderActivity().stackFragment(dlg, R.id.mainFragment);
												// Backing out of the dialog calls no listener, so the lock is
												// released now and taken again when a quantity is saved.
												getValidator().validate();
											} else {
												removeModifier(modifier, new OnModifierChangedListener() {
													@Override
													public void onModifierChanged() {

														cancelButton.setEnabled(true);
														locked = false;
														setModifierSummary();
														setDialogTitle();
														deselectButton((LinearLayout) view);
														getValidator().validate();
													}
												}, 1);
											}
										} catch (Exception e) {
											ALog.e(this, e, "onClick ");
										}
									}
								}
							});

							// A long press always opens the quantity dialog, even for a modifier
							// not yet on the line item.
							button.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									if (!locked) {
										locked = true;
										cancelButton.setEnabled(false);
										setDoneButtonEnabled(false);
										try {
											LineItemModifierQuantityFragment dlg = LineItemModifierQuantityFragment.newInstance(modifier.getName(), LineItemUtils.modifierCount(mLineItem, modifier));
											dlg.setListener(new LineItemModifierQuantityFragment.Listener() {
												@Override
												public void quantityChanged(int quantity, int oldQuantity) {
													locked = true;
													updateModifierQuantity(modifier, quantity, oldQuantity, new OnModifierChangedListener() {
														@Override
														public void onModifierChanged() {

															cancelButton.setEnabled(true);
															locked = false;
															getOrderActivity().refreshActivity();
															gridView.invalidateViews();
															getValidator().validate();

															if (shouldMoveToNextModifierGroup()) {
																moveToNextModifierGroup();
															}
														}
													});
												}
											});
											getOrderActivity().stackFragment(dlg, R.id.mainFragment);
											// As for the tap above: released now, taken again on save.
											getValidator().validate();

										} catch (Exception e) {
											ALog.e(this, e, "onLongClick ");
										}
									}
									// Returning true consumes the long press, so the click
									// listener does not also run.
									return true;
								}
							});
						}
						result = true;
						break;
					}
				}
				// A false result leaves a view to the adapter's default binding. Every mapped view
				// id is handled above, so that happens only for an unexpected id.
				return result;
			}
		});

		gridView.setAdapter(adapter);

		mHorizontalScrollView = (HorizontalScrollView) getView().findViewById(R.id.modifierDlgHScrollView);
		mTabHost = (TabHost) getView().findViewById(R.id.tabhost);
		// setup must be called before createTabs adds tabs.
		mTabHost.setup();
	}

	private ModifierGroup getCurrentGroup() {
		// Relies on createTabs filling tabIndexes in tab order.
		final int tabId = mTabHost.getCurrentTab();
		ModifierGroup group = tabIndexes.get(tabId);
		return group;
	}

	/**
	 * Applies only the difference: a new value of 5 from an old 2 adds 3, a new 1 from an old 4
	 * removes 3, and an equal value just calls the listener.
	 */
	private void updateModifierQuantity(Modifier modifier, int quantity, int oldQuantity, OnModifierChangedListener onModifierChangedListener) {
		if (quantity < oldQuantity) {
			removeModifier(modifier, onModifierChangedListener, oldQuantity - quantity);
		} else if (quantity > oldQuantity) {
			addModifier(modifier, onModifierChangedListener, quantity - oldQuantity);
		} else if (onModifierChangedListener != null) {
			onModifierChangedListener.onModifierChanged();
		}
	}

	/**
	 * Mutable copies made with the LineItem copy constructor; the list is empty when there are no
	 * line items.
	 */
	private List<LineItem> copyLineItems() {
		List<LineItem> lineItems = new ArrayList<LineItem>();
		if (mLineItems != null) {
			for (LineItem lineItem : mLineItems) {
				lineItems.add(new LineItem(lineItem));
			}
		}
		return lineItems;
	}

	/**
	 * When there is no order, nothing happens and the listener is not called.
	 */
	private void addModifier(Modifier modifier, OnModifierChangedListener onModifierChangedListener, int quantity) {
		final Order order = getOrder();
		if (order != null) {
			final List<LineItem> lineItems = copyLineItems();
			final LineItem lineItem = lineItems.get(0);
			new OrderConnectorAsyncTask<Void>(LineItemModifiersFragmentOldDesign.this) {
				@Override
				protected Pair<Order, Void> doInBackgroundImpl(
						OrderConnector connector,
						Order order
				) throws RemoteException, ClientException, ServiceException, BindingException {

					final String orderId = order.getId();
					// Example: two line items with a quantity of one still take the batch call,
					// with both item ids and quantity 1.
					if (lineItems.size() > 1 || quantity > 1) {
						List<String> ids = new ArrayList<String>(lineItems.size());
						for (LineItem lineItem : lineItems) {
							ids.add(lineItem.getId());
						}
						order = connector.addBatchLineItemModification(orderId, ids, modifier, quantity);
					} else {
						order = connector.addLineItemModification(orderId, lineItem.getId(), modifier);
					}
					return new Pair<>(order, null);
				}

				@Override
				protected void onSafePostExecute(
						Order order, Void aVoid
				) {
					// Reloads the line items before calling the listener, so its summary, title
					// and validation read the updated mLineItem.
					updateLineItems();
					if (onModifierChangedListener != null) {
						onModifierChangedListener.onModifierChanged();
					}
				}
			}.execute();
		}
	}

	private void removeModifier(Modifier modifier, OnModifierChangedListener onModifierChangedListener, int quantity) {
		final Order order = getOrder();
		if (order != null) {
			// Matching is by modifier id, so any modification using this modifier counts toward
			// the quantity.
			final String modId = modifier.getId();
			final List<LineItem> lineItems = copyLineItems();

			new OrderConnectorAsyncTask<Void>(LineItemModifiersFragmentOldDesign.this) {
				@Override
				protected Pair<Order, Void> doInBackgroundImpl(
						OrderConnector connector,
						Order order
				) throws RemoteException, ClientException, ServiceException, BindingException {

					for (final LineItem lineItem : lineItems) {
						if (lineItem.isNotEmptyModifications()) {
							List<Modification> lineItemModifications = lineItem.getModifications();
							// Example: a quantity of 2 with three matching modifications on an
							// item deletes the first two.
							int quantityToRemove = quantity;
							List<String> modIdsToRemove = new ArrayList<String>();
							int i = 0;
							for (Modification lineItemMod : lineItemModifications) {
								if (modId.equals(lineItemMod.getModifier().getId())) {
									modIdsToRemove.add(lineItemMod.getId());
									i++;
									if (i >= quantityToRemove) {
										break;
									}
								}
							}
							if (!modIdsToRemove.isEmpty()) {
								order = connector.deleteLineItemModifications(order.getId(), lineItem.getId(), modIdsToRemove);
							}

						}
					}
					return new Pair<>(order, null);
				}

				@Override
				protected void onSafePostExecute(
						Order order, Void aVoid
				) {
					updateLineItems();
					if (onModifierChangedListener != null) {
						onModifierChangedListener.onModifierChanged();
					}
				}
			}.execute();
		}
	}

	private void addNoteToLineItems(final String note) {
		final Order order = getOrder();
		if (order != null) {
			final List<LineItem> lineItems = copyLineItems();

			new OrderConnectorAsyncTask<List<LineItem>>(this) {
				@Override
				protected Pair<Order, List<LineItem>> doInBackgroundImpl(
						OrderConnector connector,
						Order order
				) throws RemoteException, ClientException, ServiceException, BindingException {
					final String orderId = order.getId();

					for (LineItem lineItem : lineItems) {
						lineItem.setNote(note); //null is valid!
					}
					// Updates all copies in one call, then fetches the order again, so the task
					// returns the current order along with the updated items.
					List<LineItem> updatedLineItems = connector.updateLineItems(orderId, lineItems);
					order = connector.getOrder(orderId);
					return new Pair<>(order, updatedLineItems);
				}

				@Override
				protected void onSafePostExecute(
						Order order, List<LineItem> lineItems
				) {
					// Keeps the old list if the server returned no items.
					if (lineItems != null && !lineItems.isEmpty()) {
						mLineItems = lineItems;
						mLineItem = mLineItems.get(0);
					}

					BaseOrderActivity activity = getOrderActivity();
					activity.dismissFragment((EditText) getView().findViewById(R.id.lineItemNote));
					if (activity instanceof InventoryGridFragment.OnItemSelectListener) {
						((InventoryGridFragment.OnItemSelectListener) activity).onItemSelected(mLineItems);
					}
				}
			}.execute();
		}
	}

	@Override
	protected void onOrderLoaded() {
		// The loader chain starts only once; every load of the order still refreshes the line
		// items.
		if (init) {
			this.setDialogTitle();
			// Loader 50 reads the links between the item and its modifier groups. Its result
			// starts loader 51, which in turn starts loader 53.
			getLoaderManager().restartLoader(50, null,
					this);
			init = false;
		}
		updateLineItems();
	}

	private void updateLineItems() {
		getOrderAndRun(new OrderSafeRunnable() {
			@Override
			public void run(Order order) {
				// Replaces each held line item with the order's current version, matched by id and
				// kept in the held order; items no longer in the order drop out. If none remain,
				// the fragment closes. If the order has no line items at all, nothing here
				// changes.
				Map<String, LineItem> lineItemsLookup = new HashMap<>();
				if (order.isNotEmptyLineItems()) {
					for (LineItem lineItem : order.getLineItems()) {
						lineItemsLookup.put(lineItem.getId(), lineItem);
					}
					List<LineItem> newLineItems = new ArrayList<>();
					for (LineItem li : mLineItems) {
						LineItem updatedLi = lineItemsLookup.get(li.getId());
						if (updatedLi != null) {
							newLineItems.add(updatedLi);
						}
					}
					if (newLineItems.isEmpty()) {
						getOrderActivity().dismissFragment();
					} else {
						mLineItems = Collections.unmodifiableList(newLineItems);
						mLineItem = newLineItems.get(0);
					}
					setActivityTitle();
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		if (mTabHost != null) {
			// Detached so that a tab change during teardown does not call onTabChanged, which
			// reads getView.
			mTabHost.setOnTabChangedListener(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Always reports valid on destruction, whatever the last validation was.
		if (getActivity() instanceof LineItemModifiersFragment.Listener) {
			((LineItemModifiersFragment.Listener) getActivity()).onModifiersValid(true);
		}
	}

	private void createTabs(Collection<ModifierGroup> groups) {
		// The tab shown before the rebuild is kept if there was one; otherwise the first
		// show-by-default group becomes current.
		String tag = mTabHost.getCurrentTabTag();
		boolean foundTab = tag != null;
		// The change listener is off while tabs are rebuilt, so clearing and adding tabs does not
		// swap cursors; onTabChanged is called once explicitly afterwards.
		mTabHost.setOnTabChangedListener(null);
		mTabHost.clearAllTabs();
		tabIndexes.clear();
		tabsAnimatedTo.clear();
		for (ModifierGroup group : groups) {
			tabIndexes.add(group);
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(group.getId());
			// Content comes from createTabContent, which returns the shared grid for every tab.
			tabSpec.setContent(this);
			View tabTitle = LayoutInflater.from(getActivity()).inflate(R.layout.modifier_group_tab_title_old_design,null);
			tabSpec.setIndicator(tabTitle);

			if (group.getShowByDefault() && !foundTab) {
				tag = group.getId();
			}

			// Each tab is first marked valid. Because tabsAnimatedTo was just cleared and reads
			// false, this first call flashes the tab green; the validate call that follows
			// createTabs then marks the invalid groups.
			mTabHost.addTab(tabSpec);

			// Now, update the title
			setTabTitle(group.getId(), true);

			if (!TextUtils.isEmpty(tag) && tag.equals(group.getId())) {
				foundTab = true;
			}
		}

		// tabs weight
		TabWidget tabs = mTabHost.getTabWidget();
		// Gives each tab equal weight, a fixed height of 90 and centered gravity, with padding on
		// the tab and on its title.
		for (int index = 0; index < tabs.getTabCount(); ++index) {
			View tab = tabs.getChildTabViewAt(index);
			LinearLayout.LayoutParams layoutParams =
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							90,
							1f
					);
			layoutParams.gravity = Gravity.CENTER;
			tab.setLayoutParams(layoutParams);
			tab.setPadding(0, 20, 0, 20);

			TextView textView = (TextView) tab.findViewById(android.R.id.title);
			if (textView != null) {
				textView.setPadding(10, 0, 10, 0);
			}
		}

		mTabHost.setFocusableInTouchMode(false);
		mTabHost.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// When no tab was found, the tag default is requested.
		if (foundTab) {
			mTabHost.setCurrentTabByTag(tag);
		} else {
			mTabHost.setCurrentTabByTag("default");
		}
		onTabChanged(mTabHost.getCurrentTabTag());

		mTabHost.setOnTabChangedListener(this);
		if (getView() != null) {
			// The scroll is posted 100 ms later because scrollToCurrentTab reads tab widths, which
			// the new tabs get only after layout.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollToCurrentTab();
				}
			}, 100);
		}
	}

	/**
	 * Redraws one tab: the title shows the pick bounds and then the group name, with the bounds in
	 * bold. The invalid marker is shown or hidden, and a flash runs only when the state changes.
	 */
	private void setTabTitle(String groupId, boolean valid) {
		for (int i = 0; i < tabIndexes.size(); i++) {
			ModifierGroup group = tabIndexes.get(i);
			if (group.getId().equals(groupId)) {
				View tabView = mTabHost.getTabWidget().getChildAt(i);
				if (tabView != null) {
					TextView titleText = (TextView) tabView.findViewById(R.id.text);
					ImageView invalidImage = (ImageView) tabView.findViewById(R.id.invalid_image);
					ViewGroup flashLayout = (ViewGroup) tabView.findViewById(R.id.flash_layout);
					// Example: a group with min 1 and max 1 gets the pick-N text for 1 as its
					// bounds.
					String pickBounds = new ModifierGroupRequiredTitle(getActivity(), tabIndexes.get(i)).toString();
					String tabTitle = getString(R.string.modifierTabTitle, pickBounds, tabIndexes.get(i).getName());
					titleText.setText(boldTabTitle(tabTitle, 0, pickBounds.length()));

					// Flash if we are different from what we're currently at, otherwise just set the properties
					boolean flash = valid != tabsAnimatedTo.get(i);
					tabsAnimatedTo.put(i, valid);
					if (!valid) {
						invalidImage.setVisibility(View.VISIBLE);
						if (flash) {
							flash(flashLayout, true);
						}
					} else {
						invalidImage.setVisibility(View.GONE);
						if (flash) {
							flash(flashLayout, false);
						}
					}
				}
				break;
			}

		}
	}

	/**
	 * Uppercases the whole string, then bolds the characters from bStart up to bEnd.
	 */
	private SpannableStringBuilder boldTabTitle(String str, int bStart, int bEnd) {
		SpannableStringBuilder tabStringBuilder =
				new SpannableStringBuilder(str.toUpperCase());
		tabStringBuilder
				.setSpan(new StyleSpan(Typeface.BOLD), bStart, bEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return tabStringBuilder;
	}

	/**
	 * Fades the view background from transparent to the base color at alpha 64 of 255 and back
	 * again, 125 ms each way, 250 ms in all.
	 */
	private void flash(View v, boolean isInvalid) {
		final int baseColor;
		if (isInvalid) {
			baseColor = this.getResources().getColor(R.color.red);
		} else {
			baseColor = this.getResources().getColor(R.color.station_green);
		}
		int animColor = Color.argb(64, Color.red(baseColor), Color.green(baseColor), Color.blue
				(baseColor));
		int endColor = Color.argb(0, Color.red(animColor), Color.green(animColor), Color.blue(animColor));
		ValueAnimator backgroundForwardAnimator = ObjectAnimator.ofInt(v, "backgroundColor",endColor, animColor);
		backgroundForwardAnimator.setDuration(125);
		backgroundForwardAnimator.setEvaluator(new ArgbEvaluator());

		ValueAnimator backgroundReverseAnimator = ObjectAnimator.ofInt(v, "backgroundColor", animColor, endColor);
		backgroundReverseAnimator.setDuration(125);
		backgroundReverseAnimator.setEvaluator(new ArgbEvaluator());

		// Marks transient state so the view is kept while its background animates.
		v.setHasTransientState(true);
		AnimatorSet set = new AnimatorSet();
		set.play(backgroundForwardAnimator).before(backgroundReverseAnimator);
		set.start();
	}

	@Override
	public View createTabContent(String s) {
		// Every tab shows the same grid; onTabChanged swaps its cursor.
		return gridView;
	}

	@Override
	public void onTabChanged(String tabId) {
		// A local start time, separate from the field, for timing the layout after a tab change.
		final long startTime = SystemClock.elapsedRealtime();

		final ViewTreeObserver viewTreeObserver = getView().getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				long stopTime = SystemClock.elapsedRealtime();
				long elapsedTime = stopTime - startTime;
				ALog.d(this, "--->Time (ms): to layout view (tab change):" + elapsedTime);

				Activity activity = LineItemModifiersFragmentOldDesign.this.getActivity();
				if (activity != null) {
					Timers.instance(activity).record(activity.getClass().getSimpleName() + "modifier.old.tab.change.time", elapsedTime);
					viewTreeObserver.removeOnGlobalLayoutListener(this);
				}
			}
		});

		mTabHost.clearFocus();
		// Tab tags are group ids, so filtering the full modifier cursor on group_id by the tag
		// shows only that group's modifiers. Before loader 53 has a result, or when that result is
		// empty, the adapter is left alone.
		if (modifersCursor != null && modifersCursor.moveToFirst()) {
			String tabTag = mTabHost.getCurrentTabTag();
			Cursor filterCursor = new FilterCursor(modifersCursor, "group_id", tabTag);
			if (adapter != null) {
				adapter.swapCursor(filterCursor);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> cursorLoader = null;
		// Returns null when the fragment is detached.
		if (getActivity() == null) {
			ALog.d(this, "onCreateLoader when activity does not exist id=%s", id);
			return null;
		}
		switch (id) {
			case 50: {
				final Uri uri = InventoryContract.ItemModifierGroup.contentUriWithAccount(getAccount());
				String selection = "item_id=?";
				// Selects the link rows for the item of the first line item.
				String[] selectionArgs = new String[]{mLineItem.getItem().getId()};

				cursorLoader = new UnstableCursorLoader(getActivity(), uri, MODIFICATIONS_PROJECTION, selection, selectionArgs, null);
				break;
			}
			case 51: {
				final Uri uri = InventoryContract.Group.contentUriWithAccount(getAccount());
				final String selection;
				final List<String> args;
				final String sortOrder;
				// In show-by-default mode, only groups flagged show_by_default or with a
				// min_required above zero are loaded; otherwise every linked group is.
				if (isShowByDefault()) {
					// Example: with two group ids the selection becomes uuid IN (?,?) AND
					// (show_by_default=? OR (min_required NOT NULL AND min_required>?)), with the
					// two ids followed by 1 and 0 as arguments.
					selection = String.format("%s IN (%s) AND (%s=? OR (%s NOT NULL AND %s>?))",
							"uuid",
							createSqlArgsString(groupIds.size()),
							"show_by_default",
							"min_required", "min_required");
					args = new ArrayList<>(groupIds);
					args.add("1");
					args.add("0");
					// COALESCE with Integer.MAX_VALUE puts groups without a sort order after the
					// others, then sorts by name.
					sortOrder = "COALESCE(modifier_group.sort_order,2147483647), modifier_group.name COLLATE LOCALIZED ASC";
					cursorLoader =
							new UnstableCursorLoader(getActivity(), uri, GROUPS_PROJECTION,
									selection, args.toArray(new String[0]), sortOrder);

				} else {
					selection = "uuid IN (" + createSqlArgsString(groupIds.size()) + ")";
					args = groupIds;
					sortOrder = "COALESCE(modifier_group.sort_order,2147483647), modifier_group.name COLLATE LOCALIZED ASC";
					cursorLoader =
							new UnstableCursorLoader(getActivity(), uri, GROUPS_PROJECTION,
									selection, args.toArray(new String[0]), sortOrder);
				}

				break;
			}
			case 53: {
				final Uri uri = InventoryContract.Modifier.contentUriWithAccount(getAccount());
				// Loads the modifiers of every linked group at once; tabs later filter them by
				// group_id.
				final String selection = String.format("%s IN (%s)",
						"group_id", createSqlArgsString(groupIds.size()));
				final String sortOrder = "sort_order,name ASC";

				cursorLoader =
						new UnstableCursorLoader(getActivity(), uri, ITEM_PROJECTION, selection,
								groupIds.toArray(new String[0]), sortOrder);
				break;
			}
		}
		return cursorLoader;
	}

	/**
	 * Builds the placeholder list for an IN clause: 3 gives ?,?,? with a capacity of 5. Zero
	 * throws. Loaders 51 and 53 avoid that because loader 51 is started only after loader 50 finds
	 * at least one group.
	 */
	private static String createSqlArgsString(int length) {
		if (length < 1) {
			throw new RuntimeException("length must be >0");
		}
		final StringBuilder sb = new StringBuilder((length * 2) - 1);
		sb.append("?");
		for (int i = 1; i < length; i++) {
			sb.append(",?");
		}
		return sb.toString();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		final int id = cursorLoader.getId();
		switch (id) {
			case 50: {
				// Rebuilt from scratch on each result, so stale ids do not carry over.
				groupIds.clear();
				if (cursor != null && cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						String groupId = cursor.getString(cursor.getColumnIndex("group_id"));
						groupIds.add(groupId);
						cursor.moveToNext();
					}
					// No links means the item has no modifier groups, so the fragment closes; the
					// dismissal is posted to run after this callback returns.
					getLoaderManager().restartLoader(51, null, this);
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							getOrderActivity().dismissFragment();
						}
					});
				}
				break;
			}
			case 51: {
				// groupCursor is cleared here; the new cursor is only read by the group creator.
				if (groupCursor != null) {
					groupCursor.close();
					groupCursor = null;
				}
				// Keys are recreated with empty lists so loader 53 can fill them.
				modifiers.clear();
				final List<ModifierGroup> groups = mModifierGroupCreator.fromCursor(cursor);
				for (final ModifierGroup group : groups) {
					modifiers.put(group, new ArrayList<Modifier>());
				}
				getLoaderManager().restartLoader(53, null, this);
				break;
			}
			case 53: {
				// Held for filtering in onTabChanged.
				modifersCursor = cursor;
				// Lists are cleared before filling, so a reload does not duplicate modifiers.
				for (List<Modifier> groupModifiers : modifiers.values()) {
					groupModifiers.clear();
				}
				if (cursor != null && cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						Modifier modifier = new Modifier();
						// Only the id and name are needed for validation and selection checks.
						modifier.setId(cursor.getString(cursor.getColumnIndex("uuid")));
						modifier.setName(cursor.getString(cursor.getColumnIndex("name")));

						final String groupId =
								cursor.getString(cursor.getColumnIndex("group_id"));
						// A modifier row whose group_id matches no loaded group is skipped. This
						// happens when loader 51 filtered that group out in show-by-default mode,
						// since loader 53 still queries every linked group.
						for (ModifierGroup group : modifiers.keySet()) {
							if (group.getId().equals(groupId)) {
								modifiers.get(group).add(modifier);
								break;
							}
						}

						cursor.moveToNext();
					}
				}

				// Tabs are built from the map keys in group order. Validation then marks each tab
				// and the done button and releases the lock.
				createTabs(modifiers.keySet());
				getValidator().validate();
				break;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		int id = cursorLoader.getId();
		switch (id) {
			// With the group data gone, the tabs are removed.
			case 51: {
				if (mTabHost != null) {
					mTabHost.setCurrentTab(0);
					mTabHost.clearAllTabs();
				}
				break;
			}
			case 53: {
				if (adapter != null) {
					adapter.swapCursor(null);
				}
				break;
			}
		}
	}

	private void scrollToCurrentTab() {
		View tabView = mTabHost.getTabWidget().getChildTabViewAt(mTabHost.getCurrentTab());
		if (tabView != null) {
			int hsvWidth = mHorizontalScrollView.getWidth();
			int previousWidth = 0;
			for (int i = 0; i < mTabHost.getCurrentTab(); i++) {
				previousWidth += mTabHost.getTabWidget().getChildTabViewAt(i).getWidth();
			}
			// Centers the current tab. With earlier tabs 100 and 120 wide, a current tab 80 wide
			// and a view 200 wide: 40 + 220 - 100 = 160. Results below zero are clamped.
			int scrollTo = (tabView.getWidth() / 2) + previousWidth - (hsvWidth / 2);
			scrollTo = Math.max(0, scrollTo);
			mHorizontalScrollView.scrollTo(scrollTo, 0);
		}
	}

	/**
	 * Selected buttons use white text, unselected ones black.
	 */
	private void selectButton(LinearLayout button) {
		button.setSelected(true);
		((TextView) button.findViewById(R.id.modifierName)).setTextColor(Color.WHITE);
		((TextView) button.findViewById(R.id.modifierPrice)).setTextColor(Color.WHITE);
	}

	private void deselectButton(LinearLayout button) {
		button.setSelected(false);
		((TextView) button.findViewById(R.id.modifierName)).setTextColor(Color.BLACK);
		((TextView) button.findViewById(R.id.modifierPrice)).setTextColor(Color.BLACK);
		((TextView) button.findViewById(R.id.modifierPrice)).setTextColor(Color.BLACK);
	}

	private void setModifierSummary() {
		// Needs currentModifiersTextView, which onActivityCreated binds and checks before the
		// first call.
		if (mLineItem != null) {
			// The scrolling movement method lets a long modifier list scroll inside the text view.
			currentModifiersTextView.setText(LineItemUtils.modificationsString(getActivity(), mLineItem));
			currentModifiersTextView.setMovementMethod(new ScrollingMovementMethod());
		}
	}

	/**
	 * True only when the current group's max_allowed is set and exactly that many of its modifiers
	 * are on the line item; a group without a maximum never advances.
	 */
	private boolean shouldMoveToNextModifierGroup() {
		int numSelected = 0;

		ModifierGroup group = getCurrentGroup();

		for (Modifier mod : modifiers.get(group)) {
			if (LineItemUtils.containsModifier(mLineItem, mod)) {
				numSelected++;
			}
		}

		return group.getMaxAllowed() != null && group.getMaxAllowed().intValue() == numSelected;
	}

	private void moveToNextModifierGroup() {
		boolean foundNext = false;
		// Searches only the tabs after the current one; earlier groups are not revisited.
		for (int i = mTabHost.getCurrentTab() + 1; i < mTabHost.getTabWidget().getTabCount(); i++) {
			if (i < mTabHost.getTabWidget().getTabCount()) {
				if (groupNeedsMods(i)) {
					mTabHost.setCurrentTab(i);
					foundNext = true;
					break;
				}
			}
		}

		if (foundNext) {
			scrollToCurrentTab();
		}
	}

	/**
	 * A group needs modifiers when none is selected or fewer than its min_required are. Example:
	 * min 2 with 1 selected gives true, while no minimum with 1 selected gives false.
	 */
	private boolean groupNeedsMods(int tabIdx) {

		ModifierGroup group = tabIndexes.get(tabIdx);
		List<Modifier> mods = modifiers.get(group);
		if (group != null && mods != null) {
			int numSelected = 0;
			for (Modifier mod : mods) {
				if (LineItemUtils.containsModifier(mLineItem, mod)) {
					numSelected++;
				}
			}
			return numSelected == 0 ||
					(group.getMinRequired() != null &&
							group.getMinRequired().intValue() > numSelected);
		}
		return false;
	}

	/**
	 * Called after an add or remove task finishes, or at once when a quantity is unchanged.
	 */
	public interface OnModifierChangedListener {
		public void onModifierChanged();
	}


	/**
	 * Pairs a modifier with a count. In assessModifiers the count is the quantity on the line
	 * item; in determineChanges it is a signed difference.
	 */
	class ModifierHolder {
		private Modifier modifier;
		private int quantity;

		public ModifierHolder(Modifier modifier, int quantity) {
			this.modifier = modifier;
			this.quantity = quantity;
		}

		public ModifierHolder(ModifierHolder modifierHolder) {
			this.modifier = modifierHolder.getModifier();
			this.quantity = modifierHolder.getQuantity();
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
	 * Counts modifications per modifier id. Example: cheese twice and bacon once gives cheese 2
	 * and bacon 1. A null modifications list gives an empty map.
	 */
	public Map<String, ModifierHolder> assessModifiers(
			LineItem lineItem
	) {
		Map<String, ModifierHolder> modHolders = new HashMap<String, ModifierHolder>();
		List<Modification> modifications = lineItem.getModifications();
		if (modifications != null) {
			for (Modification modification : modifications) {
				Modifier lineItemModifier = modification.getModifier();
				ModifierHolder modifierHolder = modHolders.get(lineItemModifier.getId());
				if (modifierHolder == null) {
					// Copies the modifier so the map does not hold the line item's own object.
					Modifier mod = new Modifier(lineItemModifier);
					modifierHolder = new ModifierHolder(mod, 0);
					modHolders.put(mod.getId(), modifierHolder);
				}
				modifierHolder.setQuantity(modifierHolder.getQuantity() + 1);
			}
		}
		return modHolders;
	}

	public List<ModifierHolder> determineChanges(
			Map<String, ModifierHolder> initialModHolders,
			Map<String, ModifierHolder> currentModHolders
	) {
		// Returns one entry per modifier seen in either map. The cancel task adds positive values,
		// deletes negative ones and skips zero.
		List<ModifierHolder> list = new ArrayList<ModifierHolder>();

		// Entries present initially, with the difference between the initial and the current quantity
		for (Map.Entry<String, ModifierHolder> entry : initialModHolders.entrySet()) {
			String key = entry.getKey();
			ModifierHolder initialHolder = entry.getValue();
			// Example: initial 3 and current 1 gives 2 to add back; initial 1 and current 2 gives
			// -1 to delete.
			if (currentModHolders.get(key) != null) {
				list.add(new ModifierHolder(
						initialHolder.getModifier(),
						initialHolder.getQuantity() - currentModHolders.get(key).getQuantity()));
			} else {
				// Removed since then, restore the full initial quantity
				list.add(new ModifierHolder(initialHolder));
			}
		}
		// Now, we need to simply add the entries that are in current that are not in initial
		for (Map.Entry<String, ModifierHolder> entry : currentModHolders.entrySet()) {
			String key = entry.getKey();
			if (initialModHolders.get(key) == null) {
				ModifierHolder currentHolder = entry.getValue();
				// Change the quantity to be a negative number to signal a deletion
				list.add(new ModifierHolder(currentHolder.getModifier(), currentHolder.getQuantity() * -1));
			}
		}
		return list;
	}

	private ItemAddedFragment findItemAddedFragment() {
		// Looks the fragment up by its simple class name used as a tag; any other kind of fragment
		// under that tag yields null.
		Fragment itemAdded = getFragmentManager().findFragmentByTag(ItemAddedFragment.class.getSimpleName());
		if (!(itemAdded instanceof ItemAddedFragment)) {
			itemAdded = null;
		}
		return (ItemAddedFragment) itemAdded;
	}


	/**
	 * Builds the pick-bounds text for a group from its min_required and max_allowed.
	 */
	private static class ModifierGroupRequiredTitle {
		private final Context context;
		private final ModifierGroup group;

		ModifierGroupRequiredTitle(Context context, ModifierGroup group) {
			this.context = context;
			this.group = group;
		}

		@Override
		public String toString() {
			String title = "";
			Integer min = group.getMinRequired();
			Integer max = group.getMaxAllowed();

			// Example: no min with a max of 3 uses the up-to text with 3; a min of 2 with no max
			// uses the N-plus text; min 1 and max 3 uses the range text.
			if (min == null && max == null) {
				// no min, no max
				title = context.getString(R.string.modifierGroupRequiredNone);

			} else if (min == null && max != null) {
				// no min, max != null
				title = context.getString(R.string.modifierGroupRequiredUpTo, max);

			} else if (min != null && max == null) {
				// min != null, max == null
				title = context.getString(R.string.modifierGroupRequiredPickNPlus, min);

			} else if (min.equals(max)) {
				// min == max != null
				title = context.getString(R.string.modifierGroupRequiredPickN, min);

			} else if (min != null && max != null) {
				// min != null, max != null, min != max
				title = context.getString(R.string.modifierGroupRequiredPickRange, min, max);
			}

			return title;
		}

	}
}
