/*
 * Response to an item sync in which each catalog collection arrives as a list paired with its own
 * string marker, so each collection advances independently. The marker names here differ from
 * those in ItemSyncRequest (for example modifierSyncMarker here versus lastSyncModifierMarker
 * there), so values must be mapped field by field.
 */
package com.calvotro.common.message;

import com.calvotro.common.base.Attribute;
import com.calvotro.common.base.ClientItem;
import com.calvotro.common.base.ItemGroup;
import com.calvotro.common.base.ItemLayout;
import com.calvotro.common.base.ItemModifierGroup;
import com.calvotro.common.base.Modifier;
import com.calvotro.common.base.ModifierGroup;
import com.calvotro.common.base.Option;
import com.calvotro.common.base.OptionItem;
import com.calvotro.common.base.Tag;
import com.calvotro.common.base.TagItem;
import com.calvotro.common.base.TagPrinter;
import com.calvotro.core.ItemTaxRate;
import com.calvotro.core.api.taxrates.TaxRate;

import java.util.List;

public class ItemSyncResponse {
  /**
   * A primitive flag that reads false when absent, unlike the boxed responseIsLimited below.
   */
  public boolean allItems;
  public List<ClientItem> items;
  public String lastSyncMarker;
  public List<Modifier> modifiers;
  public String modifierSyncMarker;
  public List<Tag> tags;
  public String tagSyncMarker;
  public List<ItemLayout> itemLayouts;
  public String itemLayoutsSyncMarker;

  /**
   * ItemTaxRate comes from a different package than the TaxRate used in taxRates below; the two
   * are distinct types.
   */
  public List<ItemTaxRate> itemTaxRates;
  public String itemTaxRatesSyncMarker;

  public List<Option> options;
  public String optionsSyncMarker;
  
  public List<OptionItem> optionItems;
  public String optionItemsSyncMarker;

  public List<TaxRate> taxRates;
  public String taxRatesSyncMarker;
  
  public List<TagPrinter> tagPrinters;
  public String tagPrinterSyncMarker;
  
  public List<Attribute> attributes;
  public String attributesSyncMarker;
  
  public List<ModifierGroup> modifierGroups;
  public String modifierGroupSyncMarker;

  public List<ItemGroup> itemGroups;
  public String itemGroupsSyncMarker;  

  public List<ItemModifierGroup> itemModifierGroups;
  public String itemModifierGroupSyncMarker;
  
  public List<TagItem> tagItems;
  public String tagItemSyncMarker;
  
  /**
   * Boxed, so null (unset) must be handled separately from false.
   */
  public Boolean responseIsLimited;

}
