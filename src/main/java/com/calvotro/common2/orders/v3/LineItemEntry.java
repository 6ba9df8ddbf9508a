/*
 * Flattens line item groups into one ordered display list. Groups are bucketed by the bin name of
 * a representative line item, and buckets are visited in the order of NaturalOrderComparator. Each
 * bucket can emit a bin header entry, followed by one entry per group in that bucket. Callers tell
 * the two entry kinds apart by subclass, LineItemBinEntry or LineItemGroupEntry.
 */
package com.calvotro.common2.orders.v3;

import android.text.TextUtils;

import com.calvotro.common2.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LineItemEntry {

    /**
     * A null list throws, but null elements are skipped. The groups inside one bin keep their
     * input order.
     */
    public static List<LineItemEntry> convertLineItemGroups(List<LineItemGroup> lineItemGroups, boolean binsEnabled) {
        if (lineItemGroups == null) {
            throw new IllegalArgumentException("List of LineItemGroup objects must not be null");
        }

        // A TreeMap is used so that iterating the map visits bins sorted by NaturalOrderComparator
        // rather than in insertion order.
        Map<String, List<LineItemGroup>> binnedLineItemGroups = new TreeMap<>(new NaturalOrderComparator());
        for (LineItemGroup lineItemGroup : lineItemGroups) {
            if (lineItemGroup == null) {
                continue;
            }
            // The bin is taken from aLineItem() of the group, so all lines in a group are filed
            // under that one line's bin.
            String lineItemGroupBinName = lineItemGroup.aLineItem().getBinName();
            // Use empty string as the default bin name
            if (lineItemGroupBinName == null) {
                // Mapping null to "" puts every group without a bin into one shared bucket, which
                // the header reports through isDefault().
                lineItemGroupBinName = "";
            }

            if (binnedLineItemGroups.containsKey(lineItemGroupBinName)) {
                // Bin already exists
                List<LineItemGroup> binLineItemGroups = binnedLineItemGroups.containsKey(lineItemGroupBinName) ? binnedLineItemGroups.get(lineItemGroupBinName) : new ArrayList<LineItemGroup>();
                binLineItemGroups.add(lineItemGroup);
            } else {
                // Bin does not exist yet -> Add bin
                List<LineItemGroup> binLineItemGroups = new ArrayList<>();
                binLineItemGroups.add(lineItemGroup);
                binnedLineItemGroups.put(lineItemGroupBinName, binLineItemGroups);
            }
        }

        List<LineItemEntry> lineItemEntries = new ArrayList<>();
        for (Map.Entry<String, List<LineItemGroup>> binEntry : binnedLineItemGroups.entrySet()) {
            // The header carries only the bin name. It is created for every bin but added to the
            // list only when bins are enabled.
            LineItemBinEntry lineItemBinEntry = new LineItemBinEntry(binEntry.getKey(), null);

            // When bins are disabled, the result is just the group entries, still ordered by bin.
            if (binsEnabled) {
                lineItemEntries.add(lineItemBinEntry);
            }
            for (LineItemGroup binLineItemGroup : binEntry.getValue()) {
                LineItemGroupEntry lineItemGroupEntry = new LineItemGroupEntry(binLineItemGroup);
                lineItemEntries.add(lineItemGroupEntry);
            }
        }

        return lineItemEntries;
    }

    public static class LineItemBinEntry extends LineItemEntry {
        private String binName = null;
        private String userData = null;

        public LineItemBinEntry() {
            // NO OP
        }

        public LineItemBinEntry(String binName, String userData) {
            this.binName = binName;
            this.userData = userData;
        }

        /**
         * True for both a null and an empty bin name, so the "" bucket built by
         * convertLineItemGroups counts as the default bin.
         */
        public boolean isDefault() {
            return TextUtils.isEmpty(getBinName());
        }

        public String getBinName() {
            return binName;
        }
    }

    public static class LineItemGroupEntry extends LineItemEntry {
        private LineItemGroup lineItemGroup;

        public LineItemGroupEntry(LineItemGroup lineItemGroup) {
            this.lineItemGroup = lineItemGroup;
        }

        public LineItemGroup getLineItemGroup() {
            return lineItemGroup;
        }
    }
}
