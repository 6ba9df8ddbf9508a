/*
 * Wraps one modifier group in a request object through the static factory, which stores the given
 * group reference as passed.
 */
package com.calvotro.core.api.modifiergroup.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.modifiergroup.ModifierGroup;

public class UpdateModifierGroupRequest extends CoreBaseRequest {
  public ModifierGroup group;

  public static UpdateModifierGroupRequest createInstance(
      ModifierGroup modifierGroup) {
    UpdateModifierGroupRequest request = new UpdateModifierGroupRequest();
    request.group = modifierGroup;
    return request;
  }
}
