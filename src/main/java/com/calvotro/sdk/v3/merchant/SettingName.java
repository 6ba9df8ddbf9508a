package com.calvotro.sdk.v3.merchant;

/**
 * Names of the merchant and device settings the settings service keeps; a setting is looked up by
 * the constant's name.
 */
public enum SettingName {
  ALLOW_MARKETING_DEFAULT,
  FAST_PAY_ENABLED,
  FEATURE_FLAG_REGISTER_PREAUTH,
  LARGE_INVENTORY_THRESHOLD,
  REGISTER_APP_ONE_MODIFIER_GROUP_PER_TAB,
  REGISTER_AUTH_AMOUNT,
  REGISTER_AUTH_ENABLED
}
