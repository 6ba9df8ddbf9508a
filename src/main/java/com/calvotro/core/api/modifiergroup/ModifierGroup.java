/*
 * A modifier group: id, names, visibility flag, member modifiers and optional minimum and maximum
 * selection counts. Nested request types wrap either a name, a whole group, or a list of strings
 * for sending through the core request base. The factories store what they are given, and the
 * three-argument CreateRequest factory builds a group with no modifiers or limits.
 */
package com.calvotro.core.api.modifiergroup;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.Modifier;

import java.util.List;

public class ModifierGroup
{
   public String                 id;
   public String                 name;
   public String                 alternateName;
   public Boolean                showByDefault;
   public List<Modifier>         modifiers;

   /**
    * Boxed so that a missing minimum or maximum stays null instead of defaulting to zero.
    */
   public Integer  minRequired;
   public Integer  maxAllowed;

   public ModifierGroup()
   {
   }

   public ModifierGroup(String id, String name, boolean showByDefault)
   {
      this.id = id;
      this.name = name;
      // The primitive argument is boxed here, so groups built this way never have a null
      // showByDefault.
      this.showByDefault = showByDefault;
   }

   public ModifierGroup(String id, String name, boolean showByDefault, Integer minRequired, Integer maxAllowed)
   {
     // Delegates the shared fields first, then adds the limits, which may each be null.
     this(id, name, showByDefault);
     this.minRequired = minRequired;
     this.maxAllowed = maxAllowed;
   }

   public static class NameRequest extends CoreBaseRequest
   {
      public String name;

      public static NameRequest newInstance(String name)
      {
         NameRequest sr = new NameRequest();
         sr.name = name;
         return sr;
      }
   }

   public static class CreateRequest extends CoreBaseRequest
   {
      public ModifierGroup group;

      public static CreateRequest newInstance(String id, String name, boolean showByDefault)
      {
         CreateRequest cr = new CreateRequest();

         cr.group = new ModifierGroup(id, name, showByDefault);

         return cr;
      }

      public static CreateRequest newInstance(ModifierGroup group)
      {
         CreateRequest cr = new CreateRequest();

         cr.group = group;

         return cr;
      }
   }

   public static class LayoutRequest extends CoreBaseRequest
   {
      public List<String> modifiers;

      public static LayoutRequest newInstance(List<String> modifiers)
      {
         LayoutRequest lr = new LayoutRequest();
         // The list reference is stored as given, so later changes by the caller are visible
         // through the request.
         lr.modifiers = modifiers;
         return lr;
      }
   }
}
