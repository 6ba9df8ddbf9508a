/*
 * Shows modifier groups as one vertical grid: each group is a full-width header row followed by
 * one quantity button per modifier, with modifier data read from a cursor. setData must run before
 * anything else; it stores the caller's lookup maps, which decide each row's type, span and cursor
 * row, and it builds the adapter and grid layout. A change on a button updates per-group and
 * per-modifier counts, recomputes that group's validity, redraws its header hint and tells the
 * listener whether the group is exactly full and whether every required group is valid.
 * setValidGroupsMap seeds validity from outside, and moveToModifierGroup brings a group header to
 * the top while the scroll listener times the jump.
 */
package com.calvotro.register.fragments.orders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Timers;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.register.R;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.inventory.ModifierGroup;
import com.calvotro.sdk.v3.order.LineItem;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Keep
public class ModifierGroupScrollView extends RecyclerView {

    /**
     * Always this view itself, assigned in initViews.
     */
    private RecyclerView modifierGroupsRecyclerView;
    /**
     * Nonzero only between moveToModifierGroup and the next onScrolled callback, which reads it
     * and then clears it.
     */
    private long smoothScrollStartTime;
    private LineItem lineItem;
    private List<String> groupIds;
    private Currency currency;
    private Cursor modifiersCursor;
    private int numGridButtonColumns;
    private int modifierButtonPadding = getContext().getResources().getDimensionPixelSize(R.dimen.halfPadding);
    private Drawable checkDrawable;
    private Drawable alertDrawable;
    /**
     * Running selected count per modifier group id. setData replaces it with the caller's map
     * object, so counts added here land in that same map.
     */
    private Map<String, Integer> modifierGroupQuantityMap = new HashMap<>();
    /**
     * Adapter position to cursor row for button rows. Its key count is the adapter's item count,
     * so it needs a key for every position, header rows included.
     */
    private Map<Integer, Integer> adapterPosToCursorPosMap;
    /**
     * Group id to its latest validity, written by areModifiersValid and setValidGroupsMap and read
     * when a header binds.
     */
    private Map<String, Boolean> validGroupsMap = new HashMap<>();
    /**
     * Modifier id to the count added through this view's buttons, never below zero.
     */
    private Map<String, Integer> modifierQuantityMap = new HashMap<>();
    /**
     * Its keys are the header positions; getItemViewType, onBindViewHolder and the span lookup all
     * test membership here.
     */
    private Map<Integer, ModifierGroup> adapterPositionToModifierGroupMap;
    private Map<String, Integer> modifierGroupIdToAdapterPositionMap;
    private Map<String, ModifierGroup> modifierGroupIDToModifierGroupMap;
    private ModifierQuantityChangedListener modifierQuantityChangedListener;
    /**
     * Ids of groups with a min or max set; only these decide the allValid flag.
     */
    private List<String> requiredModifierGroups = new ArrayList<>();

    public ModifierGroupScrollView(Context context) {
        super(context);
        initViews();
    }

    public ModifierGroupScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        modifierGroupsRecyclerView = this;
        modifierGroupsRecyclerView.setHasFixedSize(true);

        modifierButtonPadding = getContext().getResources().getDimensionPixelSize(R.dimen.halfPadding);
        numGridButtonColumns = getContext().getResources().getInteger(R.integer.default_col_count);
        checkDrawable = getContext().getResources().getDrawable(R.drawable.check_green);
        alertDrawable = getContext().getResources().getDrawable(R.drawable.notification_warning);

        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (smoothScrollStartTime > 0) {
                    // A scroll started by moveToModifierGroup; record its timing.
                    long elapsedTime = SystemClock.elapsedRealtime() - smoothScrollStartTime;
                    if (dy < 0) {
                        dy = dy * -1;
                    }
                    // Worked example: dy of -600 px is made positive, and with 300 ms elapsed the
                    // speed is 1000 * 600 / 300 = 2000 px per second.
                    float speed = 1000 * ((float) dy / elapsedTime);
                    ALog.d(this, "-->Smooth scroll time (ms) = " + elapsedTime + " dy = " + dy + " speed: (px/sec) " + speed);
                    Timers.instance(getContext()).record(getContext().getClass().getSimpleName() + "modifier.new.tab.change.time", elapsedTime);
                    Timers.instance(getContext()).record(getContext().getClass().getSimpleName() + "modifier.new.scroll.speed", (int) speed);
                    // Cleared so that later scrolls by the user are not recorded as tab changes.
                    smoothScrollStartTime = 0;
                }
            }
        });
    }

    public void setData(LineItem lineItem,
                        Map<String, Integer> modifierGroupQuantityMap,
                        List<String> groupIds,
                        Cursor cursor,
                        Map<Integer, ModifierGroup> adapterPositionToModifierGroupMap,
                        Map<String, Integer> modifierGroupIdToAdapterPositionMap,
                        Map<String, ModifierGroup> modifierGroupIDToModifierGroupMap,
                        Map<Integer, Integer> adapterPosToCursorPosMap,
                        Currency currency,
                        ModifierQuantityChangedListener modifierQuantityChangedListener) {

        ALog.d(this, "---> setData begin ---");
        this.lineItem = lineItem;
        this.modifierGroupQuantityMap = modifierGroupQuantityMap;
        this.groupIds = groupIds;
        this.currency = currency;
        this.modifierQuantityChangedListener = modifierQuantityChangedListener;
        this.adapterPositionToModifierGroupMap = adapterPositionToModifierGroupMap;
        this.modifierGroupIdToAdapterPositionMap = modifierGroupIdToAdapterPositionMap;
        this.modifierGroupIDToModifierGroupMap = modifierGroupIDToModifierGroupMap;
        this.adapterPosToCursorPosMap = adapterPosToCursorPosMap;

        // Must come after modifierGroupIDToModifierGroupMap is assigned, because the group objects
        // are looked up in it.
        initializeRequiredModifierGroupsList(groupIds);

        modifierGroupsRecyclerView.setAdapter(new ModifierGroupsAdapter(cursor));

        // The layout manager takes its column count from the default_col_count resource read in
        // initViews.
        CustomGridLayoutManager layoutManager = new CustomGridLayoutManager(getContext(), numGridButtonColumns);

        addItemDecoration(new GridItemSpaceDecoration(modifierButtonPadding));
        layoutManager.setAutoMeasureEnabled(false);
        modifierGroupsRecyclerView.setLayoutManager(layoutManager);
        modifierGroupsRecyclerView.setNestedScrollingEnabled(false);
        modifierGroupsRecyclerView.setHasFixedSize(true);
        ALog.d(this, "---> setData end ---");

    }

    public void updateLineItem(LineItem lineItem) {
        this.lineItem = lineItem;
    }

    public void moveToModifierGroup(String modifierGroupId) {
        if (modifierGroupsRecyclerView != null && modifierGroupId != null && modifierGroupIdToAdapterPositionMap != null) {
            Integer position = modifierGroupIdToAdapterPositionMap.get(modifierGroupId);
            if (position != null) {
                smoothScrollStartTime = SystemClock.elapsedRealtime();
                // Goes through CustomGridLayoutManager.scrollToPosition, which places the header
                // at offset 0, the top of the view.
                modifierGroupsRecyclerView.scrollToPosition(position);
            }
        }
    }

    private void setModifierGroupHint(String modifierGroupId, View button, boolean valid) {
        // The id must be a key in modifierGroupIdToAdapterPositionMap, since the looked-up Integer
        // is unboxed to int. Rebinding the header row makes ModifierGroupViewHolder.bindView read
        // validGroupsMap again.
        int position = modifierGroupIdToAdapterPositionMap.get(modifierGroupId);
        modifierGroupsRecyclerView.getAdapter().notifyItemChanged(position, false);
    }

    @Keep
    public interface ModifierQuantityChangedListener {
        /**
         * change is the button's delta. validAndFilled is true only when the group is valid and
         * its count equals its max. allValid covers only the required groups.
         */
        void modifierQuantityChanged(ModifierGroup modifierGroup,
                                            Modifier modifier,
                                            int change,
                                            boolean validAndFilled,
                                            boolean allValid);
    }

    /**
     * Holder for a full-width group header that shows the group name and a hint about how many
     * modifiers to pick.
     */
    class ModifierGroupViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout modifierGroupItem;
        public TextView hint;
        public TextView modifierGroupTitle;

        public ModifierGroupViewHolder(LinearLayout v) {
            super(v);
            modifierGroupItem = v;
            hint = (TextView) modifierGroupItem.findViewById(R.id.hint);
            modifierGroupTitle = (TextView) modifierGroupItem.findViewById(R.id.modifierGroupName);
        }

        public void bindView(ModifierGroup modifierGroup) {
            String itemTitle;
            String hintText;

            itemTitle = modifierGroup.getName();
            ModifierGroupRequiredTitle modifierGroupRequiredTitle = new ModifierGroupRequiredTitle(getContext(),
                    modifierGroup);
            hintText = modifierGroupRequiredTitle.toString();

            // The hint view may be absent from the inflated layout, in which case only the title
            // is set.
            if (hint != null) {
                hint.setText(hintText);
                Boolean valid = null;

                if (validGroupsMap != null) {
                    valid = validGroupsMap.get(modifierGroup.getId());
                } else {
                    valid = true;
                }

                // A group with no entry in validGroupsMap counts as invalid, so it shows the alert
                // drawable and yellow background until it is validated.
                if (valid != null && valid) {
                    hint.setCompoundDrawablesWithIntrinsicBounds(checkDrawable, null, null, null);
                    hint.setBackgroundColor(getResources().getColor(R.color.main_green_30));
                } else {
                    hint.setCompoundDrawablesWithIntrinsicBounds(alertDrawable, null, null, null);
                    hint.setBackgroundColor(getResources().getColor(R.color.main_yellow_30));
                }
            }

            modifierGroupTitle.setText(itemTitle);
            // The group id is kept as the row's tag.
            modifierGroupItem.setTag(modifierGroup.getId());
        }

    }

    /**
     * Every cell gets the same padding on all four sides, so two neighbouring buttons end up 2 *
     * padding apart, for example 16 px for a padding of 8.
     */
    public class GridItemSpaceDecoration extends RecyclerView.ItemDecoration {
        // The spacing from each grid button.
        private final int padding;

        public GridItemSpaceDecoration(int padding) {
            this.padding = padding;
        }

        @Override
        public void getItemOffsets(Rect outRect,
                                   View view,
                                   RecyclerView parent,
                                   RecyclerView.State state) {
            outRect.top = padding;
            outRect.bottom = padding;
            outRect.right = padding;
            outRect.left = padding;
        }
    }

    class GridButtonViewHolder extends RecyclerView.ViewHolder {
        public CustomQuantityButton button;

        public GridButtonViewHolder(CustomQuantityButton b) {
            super(b);
            button = b;
            // Runs for each quantity change on this button. The modifier comes from the tag set in
            // bindView, so the holder must be bound first.
            button.setListener(new CustomQuantityButton.OnClickListener() {
                @Override
                public void onQuantityChanged(int delta) {

                    Modifier modifier = (Modifier) button.getTag();
                    // The group is found through the modifier's group reference id and has to be
                    // present in modifierGroupIDToModifierGroupMap.
                    ModifierGroup modifierGroup = modifierGroupIDToModifierGroupMap.
                            get(modifier.getModifierGroup().getId());

                    ALog.d(ModifierGroupScrollView.this, "==> Modifier Group: " + modifierGroup
                            + " Modifier: " + modifier);

                    // Counts are updated first because areModifiersValid reads the group count
                    // written here.
                    addToQuantityMap(modifier, delta);

                    boolean valid = areModifiersValid(modifierGroup);
                    setModifierGroupHint(modifierGroup.getId(), button, valid);

                    // Only a valid group is checked for being full; an invalid one always reports
                    // false.
                    boolean canMoveToNextGroup = false;
                    if (valid) {
                        canMoveToNextGroup = canMoveToNextModifierGroup(modifierGroup);
                    }
                    modifierQuantityChangedListener.modifierQuantityChanged(
                            modifierGroup,
                            modifier,
                            delta,
                            canMoveToNextGroup,
                            areAllModifierGroupsValid());
                }
            });
        }

        public void bindView(Modifier modifier) {
            // Holders are recycled, so quantity state is reset before this modifier's values are
            // applied.
            CustomQuantityButton button = this.button;

            button.setHasQuantity(false);
            button.setQuantity(0);
            button.setTitle(modifier.getName());

            if (modifier.hasPrice()) {
                // The subtitle is set only when the modifier has a price.
                button.setSubTitle(CurrencyUtils.longToAmountString(currency, modifier.getPrice()));
            }

            button.setHasQuantity(true);

            // Selected when the line item already holds the modifier or when it has been changed
            // through this view.
            boolean selected = LineItemUtils.containsModifier(lineItem, modifier)
                    || modifierQuantityMap.containsKey(modifier.getId());

            if (selected) {
                // The line item's count wins. The local count is used only when the line item has
                // none, for example a modifier added here but not yet in the line item.
                int quantity = LineItemUtils.modifierCount(lineItem, modifier);
                if (quantity == 0) {
                    quantity = modifierQuantityMap.get(modifier.getId());
                }

                button.setHasQuantity(true);
                button.setQuantity(quantity);
            }
            button.setTag(modifier);
            button.setVisibility(VISIBLE);
        }

        /**
         * position is a cursor row taken from adapterPosToCursorPosMap, not an adapter position. A
         * Modifier is built from the row's named columns and bound like any other.
         */
        public void bindView(Cursor cursor, int position) {

            if (cursor.moveToPosition(position)) {
                Modifier m = new Modifier();
                m.setId(cursor.getString(cursor.getColumnIndex("modifier_uuid")));

                m.setName(cursor.getString(cursor.getColumnIndex("modifier_name")));

                String modifierGroupUuid = cursor.getString(cursor.getColumnIndex("modifier_group_uuid"));
                m.setModifierGroup(new Reference().setId(modifierGroupUuid));
                m.setPrice(cursor.getLong(cursor.getColumnIndex("modifier_price")));
                m.setAlternateName(cursor.getString(cursor.getColumnIndex("modifier_alternate_name")));
                bindView(m);
            } else {
                // If the row cannot be reached, the button keeps whatever a previous bind left on
                // it.
                ALog.d(this, "Could not move cursor to: " + position);
            }
        }
    }

    public class ModifierGroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Cursor cursor;

        public ModifierGroupsAdapter(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder vh;
            // Resource ids are used as the view type values, so the two values returned by
            // getItemViewType must match here.
            if (viewType == R.id.viewtype_modifier_group_header) {
                LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.line_item_modifier_item, parent, false);

                vh = new ModifierGroupViewHolder(v);
            } else {
                // Return the buttons Grid holder.
                vh = new GridButtonViewHolder(new CustomQuantityButton(getContext()));
            }
            return vh;
        }

        @Override
        public int getItemViewType(int position) {
            // A position that is a key of the header map is a header; every other position is a
            // button.
            return (adapterPositionToModifierGroupMap.keySet().contains(position))
                    ? R.id.viewtype_modifier_group_header
                    : R.id.viewtype_modifier_buttons_grid;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (adapterPositionToModifierGroupMap.keySet().contains(position)) {
                ModifierGroupViewHolder viewHolder = (ModifierGroupViewHolder) holder;
                viewHolder.bindView(adapterPositionToModifierGroupMap.get(position));
            } else {
                GridButtonViewHolder viewHolder = (GridButtonViewHolder) holder;
                // The adapter position is turned into a cursor row before binding.
                viewHolder.bindView(cursor, adapterPosToCursorPosMap.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return adapterPosToCursorPosMap.keySet().size();
        }
    }

    private static class ModifierGroupRequiredTitle {
        private final Context context;
        private final ModifierGroup group;
        ModifierGroupRequiredTitle(Context context, ModifierGroup group) {
            this.context = context;
            this.group = group;
        }

        @Override
        public String toString() {
            String required = null;
            Integer minRequired = group.getMinRequired();
            Integer maxAllowed = group.getMaxAllowed();


            if (minRequired == null && maxAllowed == null) {
                required = context.getString(R.string.modifierGroupRequiredNone);
            } else if (minRequired == null && maxAllowed != null) {
                required = context.getString(R.string.modifierGroupRequiredUpTo, maxAllowed);
            } else if (minRequired != null && maxAllowed == null) {
                required = context.getString(R.string.modifierGroupRequiredPickNPlus, minRequired);
            } else if (minRequired.equals(maxAllowed)) {
                required = context.getString(R.string.modifierGroupRequiredPickN, minRequired);
            } else if (minRequired != null && maxAllowed != null) {
                required = context.getString(R.string.modifierGroupRequiredPickRange, minRequired, maxAllowed);
            } else {
                required = "";
            }


            return required;

        }
    }


    /**
     * Grid manager whose header rows span the full width and whose scrolls put the target at the
     * top.
     */
    private class CustomGridLayoutManager extends GridLayoutManager {
        private RecyclerView.SmoothScroller smoothScroller;

        public CustomGridLayoutManager(Context context, final int spanCount) {
            super(context, spanCount);
            smoothScroller = new CustomSmoothScroller(context);

            setSpanSizeLookup(new SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    // If the position is a group header return the span count. Otherwise return 1 for the modifier buttons.
                    return adapterPositionToModifierGroupMap.keySet().contains(position)
                            ? spanCount
                            : 1;
                }
            });
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView,
                                           RecyclerView.State state,
                                           int position) {
            // One scroller instance is reused, and its target is reset on each call.
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        @Override
        public void scrollToPosition(int position) {
            // Offset 0 aligns the target row with the top edge instead of scrolling only until it
            // is visible.
            scrollToPositionWithOffset(position, 0);
        }

        /**
         * Class used to override the default behaviour of the scroller so it always scrolls to the
         * top of the item.
         */
        private class CustomSmoothScroller extends LinearSmoothScroller {
            public CustomSmoothScroller(Context context) {
                super(context);
            }

            // Returns the vector in the "direction" of scrolling that points to the position of the target view.

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Direction comes from the grid manager, so the scroller moves up or down toward
                // the target.
                return CustomGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int getVerticalSnapPreference() {
                // Snaps the target view's top to the top of the list.
                return SNAP_TO_START;
            }
        }
    }

    /**
     * An empty required list gives true. A required group with no recorded validity counts as
     * invalid.
     */
    private boolean areAllModifierGroupsValid() {
        boolean valid = true;

        for (String requiredModifierGroupId : requiredModifierGroups) {
            Boolean groupValid = validGroupsMap.get(requiredModifierGroupId);
            if (groupValid == null || !groupValid) {
                valid = false;
                break;
            }
        }

        return valid;
    }

    /**
     * Ids with no group in modifierGroupIDToModifierGroupMap are skipped. Groups with neither a
     * min nor a max are never required.
     */
    private void initializeRequiredModifierGroupsList(List<String> modifierGroupIds) {
        for (String modifierGroupId : modifierGroupIds) {
            ModifierGroup modifierGroup = modifierGroupIDToModifierGroupMap.get(modifierGroupId);

            if (modifierGroup != null) {
                if (modifierGroup.getMaxAllowed() != null || modifierGroup.getMinRequired() != null) {
                    requiredModifierGroups.add(modifierGroup.getId());
                }
            }
        }
    }

    /**
     * The verdict is also stored in validGroupsMap for the header hint. A group with no count yet
     * is valid even if it has a min, for example min 1 with no entry. With min 1, max 2 and count
     * 3, the check fails on the max.
     */
    private boolean areModifiersValid(ModifierGroup modifierGroup) {
        Integer currentQuantity = modifierGroupQuantityMap.get(modifierGroup.getId());

        boolean valid = true;
        if (currentQuantity != null) {
            if (modifierGroup.getMaxAllowed() != null) {
                if (currentQuantity > modifierGroup.getMaxAllowed()) {
                    valid = false;
                }
            }

            if (modifierGroup.getMinRequired() != null) {
                if (currentQuantity < modifierGroup.getMinRequired()) {
                    valid = false;
                }
            }
        }

        validGroupsMap.put(modifierGroup.getId(), valid);
        return valid;
    }

    /**
     * True only when the count is exactly the max, for example 2 of max 2. A group without a max
     * never reports full.
     */
    private boolean canMoveToNextModifierGroup(ModifierGroup modifierGroup) {
        boolean canMove = false;
        Integer currentQuantity = modifierGroupQuantityMap.get(modifierGroup.getId());

        if (currentQuantity != null) {
            if (modifierGroup.getMaxAllowed() != null) {
                if (currentQuantity.intValue() == modifierGroup.getMaxAllowed().intValue()) {
                    canMove = true;
                }
            }
        }
        return canMove;
    }

    /**
     * Both counts are clamped at zero on their own. For example, a group count of 1 and a delta of
     * -2 give 0, not -1, and the same applies to the modifier's count.
     */
    private void addToQuantityMap(Modifier modifier, int delta) {
        String modifierGroupId = modifier.getModifierGroup().getId();

        Integer quantity = modifierGroupQuantityMap.get(modifierGroupId);

        /**
         * If the quantity is null it means it hasn't been initialized yet, so we use the current
         * delta as the value.
         */
        if (quantity == null) {
            quantity = delta;
        }
        /**
         * If it has been initialized, we add the current delta to it.
         */
        else {
            quantity += delta;
        }

        // Don't allow anything less than zero.
        if (quantity < 0) {
            quantity = 0;
        }

        // Update map.
        modifierGroupQuantityMap.put(modifierGroupId, quantity);

        /**
         * Increment the modifier count.
         */
        Integer modifierQty = modifierQuantityMap.get(modifier.getId());
        if (modifierQty == null) {
            modifierQty = delta;
        } else {
            modifierQty += delta;
        }

        // Don't allow anything less than zero.
        if (modifierQty < 0) {
            modifierQty = 0;
        }

        modifierQuantityMap.put(modifier.getId(), modifierQty);
    }

    /**
     * Adds only ids not already present, so a verdict computed locally by areModifiersValid is
     * kept. For example, with {a: true} held locally and {a: false, b: false} passed in, the
     * result is {a: true, b: false}.
     */
    public void setValidGroupsMap(Map<String, Boolean> modifierGroupIDToValid) {
        ALog.d(this, "---> setValidGroupsMap ---");

        // The key set is a live view of validGroupsMap.
        Set<String> originalKeys = validGroupsMap.keySet();
        for (String newKey : modifierGroupIDToValid.keySet()) {
            if (originalKeys != null && originalKeys.contains(newKey)) {
                continue;
            } else {
                // Add missing key and object.
                validGroupsMap.put(newKey, modifierGroupIDToValid.get(newKey));
            }
        }

        // Rebinds every row so headers pick up the new verdicts. The adapter exists only after
        // setData.
        getAdapter().notifyDataSetChanged();
    }

}
