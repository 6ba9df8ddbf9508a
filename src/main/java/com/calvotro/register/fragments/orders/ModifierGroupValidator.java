/*
 * Checks in the background whether a line item meets the min and max of each modifier group, and
 * reports through a callback. The constructor copies the line item and the group-to-modifiers map.
 * validate then counts, for each group, how often its modifiers occur in the copy, stores a
 * verdict, and posts one callback per group and then one overall callback through a Handler. A
 * modifier may be given as a Modifier or as an id string; other types are ignored.
 */
package com.calvotro.register.fragments.orders;

import android.os.AsyncTask;
import android.os.Handler;

import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.inventory.ModifierGroup;
import com.calvotro.sdk.v3.order.LineItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ModifierGroupValidator<T> {
    /**
     * Per-group methods arrive first, one per group, followed by exactly one of the two overall
     * methods.
     */
    interface ModifierGroupValidatorCallback {
        void onModifierGroupValid(String modifierGroupId);
        void onModifierGroupInvalid(String modifierGroupId);
        void onModifierGroupsValid();
        void onModifierGroupsInvalid();
    }

    private final Map<ModifierGroup, List<T>> modifierGroupToModifiersMap;

    private final LineItem lineItem;
    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the
     * validator, and all callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    private final ModifierGroupValidatorCallback callback;

    /**
     * Group id to verdict, written in the background task and read by the final posted runnable.
     */
    private final Map<String, Boolean> valids = new HashMap<String, Boolean>();

    ModifierGroupValidator(LineItem lineItem, Map<ModifierGroup, List<T>> modifierGroupToModifiersMap,
                           ModifierGroupValidatorCallback callback) {
        // Working on copies keeps later changes to the caller's line item or map out of the
        // background count.
        this.lineItem = new LineItem(lineItem);
        this.modifierGroupToModifiersMap = new HashMap<ModifierGroup, List<T>>(modifierGroupToModifiersMap);
        this.callback = callback;
    }

    void validate() {
        // Nothing runs and no callback fires when the line item is null.
        if(lineItem != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    for (final ModifierGroup group : modifierGroupToModifiersMap.keySet()) {
                        int count = 0;
                        for(T modifier : modifierGroupToModifiersMap.get(group)) {
                            String modifierId = null;
                            if(modifier instanceof Modifier) {
                                modifierId = ((Modifier)modifier).getId();
                            }
                            else if(modifier instanceof String) {
                                modifierId = (String) modifier;
                            }

                            if(modifierId != null) {
                                if(LineItemUtils.containsModifier(lineItem, modifierId)) {
                                    count += LineItemUtils.modifierCount(lineItem, modifierId);
                                }
                            }
                        }

                        final boolean isValid;
                        // Worked example: min 1 and max 2 with a count of 3 is invalid, a count of
                        // 0 is invalid, and 1 or 2 is valid. A missing limit is not checked.
                        if (group.getMinRequired() != null && count < group.getMinRequired()) {
                            isValid = false;
                        } else if (group.getMaxAllowed() != null && count > group.getMaxAllowed()) {
                            isValid = false;
                        } else {
                            isValid = true;
                        }

                        valids.put(group.getId(), isValid);

                        // callback
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isValid) {
                                    callback.onModifierGroupValid(group.getId());
                                } else {
                                    callback.onModifierGroupInvalid(group.getId());
                                }
                            }
                        });
                    }

                    // callback
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean isAllValid = true;
                            for (Boolean isValid : valids.values()) {
                                if (!isValid) {
                                    isAllValid = false;
                                    break;
                                }
                            }

                            if (isAllValid) {
                                callback.onModifierGroupsValid();
                            } else {
                                callback.onModifierGroupsInvalid();
                            }
                        }
                    });

                    return null;
                }
            }.execute();
        }
    }
}
