/*
 * Lists the order's line item groups that belong to one bin, with that bin's name shown in a
 * header. The bin name travels in the fragment arguments. onCreateView reads it, turns null into
 * the empty string and shows the whole-table label for an empty name. getGroupedLineItems then
 * filters the parent class's groups, keeping those whose aLineItem() bin name matches and counting
 * an unset item bin as empty.
 */
package com.calvotro.register.fragments.orders;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvotro.common2.orders.v3.LineItemGroup;
import com.calvotro.register.R;

import java.util.ArrayList;
import java.util.List;

public class BinOrderFragment extends RegisterOrderListFragment {

    private String binName;

    /**
     * A null or empty bin name is shown as the whole-table label and lists the items without a
     * bin.
     */
    public static Fragment newInstance(String binName) {
        Fragment f = new BinOrderFragment();

        Bundle args = new Bundle();
        args.putString("com.calvotro.intent.extra.BIN_NAME",  binName);

        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.bin_order_fragment, group, false);
        TextView binTextView = (TextView) view.findViewById(R.id.bin_name);

        // Turning null into "" lets the filter match items that have no bin. For example,
        // newInstance(null) shows the whole-table label and lists only the unbinned groups.
        binName = getArguments().getString("com.calvotro.intent.extra.BIN_NAME");
        if (binName == null) {
            binName = "";
        }
        String displayBinName = binName;

        if(TextUtils.isEmpty(displayBinName)){
            displayBinName = getString(R.string.whole_table);
        }

        binTextView.setText(displayBinName);

        return view;
    }

    @Override
    protected List<LineItemGroup> getGroupedLineItems() {
        List<LineItemGroup> lineItemGroups = super.getGroupedLineItems();

        List<LineItemGroup> binLineItems = new ArrayList<>();
        // binName is assigned only in onCreateView, so a call made before the view exists still
        // sees null and returns an empty list.
        if(!lineItemGroups.isEmpty()) {
            for (LineItemGroup item : lineItemGroups) {
                // Items without a bin count as the whole table (""). A null binName matches no item.
                String itemBinName = item.aLineItem().getBinName();
                // The comparison keeps the original group order; a bin named "Bar" keeps only
                // groups whose item bin equals "Bar" exactly, case included.
                if (binName != null && binName.equals(itemBinName == null ? "" : itemBinName)) {
                    binLineItems.add(item);
                }
            }
        }
        return binLineItems;
    }

    @Override
    protected boolean isShowBins() {
        // Bin labels are turned off for this list, whose kept groups all share one bin.
        return false;
    }
}
