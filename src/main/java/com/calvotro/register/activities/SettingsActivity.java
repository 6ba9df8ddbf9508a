/*
 * Shows a screen of register checkboxes, wires each one once setup completes, and keeps them in
 * step with stored values. Most boxes write through the "clover" connector. Two boxes write
 * merchant settings by first reading the current setting and then saving a new one. The quantity
 * keyboard box writes a local preference. setupPreference loads the current values into the boxes
 * on first setup and on each later onCloverChanged, and the loading flag stops the listeners from
 * writing back what was just loaded. The employee permission check runs on each setup completion
 * and on each employee change after setup, and it closes the screen when access is denied.
 */
package com.calvotro.register.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.appcompat.CommonSettingsNavActivity;
import com.calvotro.common2.CheckPermissionTask;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.common2.settings.GetSettingsTask;
import com.calvotro.common2.settings.SetSettingsTask;
import com.calvotro.common2.settings.SettingFactory;
import com.calvotro.common2.settings.Settings;
import com.calvotro.register.R;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingName;

public class SettingsActivity extends CommonSettingsNavActivity {

  /**
   * Private "quantities" preferences, used here only for the show_quantity_picker flag behind the
   * quantity keyboard box.
   */
  SharedPreferences mSharedPreferences;

  CheckBox prefAllowNotesOnOrders;
  CheckBox prefRemainInCategory;
  CheckBox prefAutomaticallyGroupItems;
  CheckBox prefEnableFastPayCash;
  CheckBox prefEnableQuantityKeyboard;
  CheckBox prefAllowRemoveTaxes;
  CheckBox prefShowAllModifierGroupsPerTab;

  /**
   * Set once the views are found and their listeners attached. Until then setupPreference and
   * onCloverChanged do nothing, since the box fields are still null.
   */
  private boolean init;
  /** True while setupPreference sets the boxes, so their listeners don't save the loaded values. */
  private boolean loading;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    mSharedPreferences = getSharedPreferences("quantities", Context.MODE_PRIVATE);
    // The progress bar stays up until the fast pay setting has loaded at the end of
    // setupPreference.
    showProgressBar();
  }

  @Override
  public boolean isNavigationEnabled(Bundle savedInstanceState) {
    return false;
  }


  private void checkEmployeePermissions() {
    // A denial finishes the activity, and an allowed result leaves the screen as it is.
    new CheckPermissionTask(this, getAccount(), "_ACCESS", "com.calvotro.setup")
    {
      @Override
      protected void onAllowed() {
      }

      @Override
      protected void onNotAllowed() {
        ALog.d(this, "Employee does not have permission to view / change settings");
        finish();
      }
    }.execute();
  }

  @Override
  public void onActiveEmployeeChanged(Employee employee) {
    super.onActiveEmployeeChanged(employee);
    // Before setup completes the check is left to onSetupComplete, which runs it itself.
    if (employee != null && isSetupComplete()) {
      checkEmployeePermissions();
    }
  }

  @Override
  protected boolean onSetupComplete() {
    super.onSetupComplete();
    checkEmployeePermissions();
    // onSetupComplete can run more than once. This guard keeps the listeners from being attached
    // twice, while permission is still rechecked on every call.
    if(!init) {
      prefAllowNotesOnOrders = (CheckBox) findViewById(R.id.pref_key_allow_notes_on_orders);
      prefAllowNotesOnOrders.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (loading) return;
          CloverConnector connector = (CloverConnector) getConnector("clover");
          connector.setNotesOnOrder(isChecked, new CloverConnector.CloverCallback<>());
        }
      });

      prefRemainInCategory = (CheckBox) findViewById(R.id.pref_key_remain_in_category);
      prefRemainInCategory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (loading) return;
          CloverConnector connector = (CloverConnector) getConnector("clover");
          connector.setStayInCategory(isChecked, new CloverConnector.CloverCallback<>());
        }
      });

      prefAutomaticallyGroupItems = (CheckBox) findViewById(R.id.pref_key_automatically_group_items);
      prefAutomaticallyGroupItems.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (loading) return;
          CloverConnector connector = (CloverConnector) getConnector("clover");
          connector.setGroupLineItems(isChecked, new CloverConnector.CloverCallback<>());
        }
      });

      prefEnableFastPayCash = (CheckBox)findViewById(R.id.pref_key_enable_fast_pay);
      // Without a service plan that shows fast pay buttons, the box is hidden and gets no
      // listener, so its later setChecked in setupPreference saves nothing.
      if (servicePlan == null || !servicePlan.isShowFastPayButtons()) {
        prefEnableFastPayCash.setVisibility(View.GONE);
      } else {
        prefEnableFastPayCash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            if (loading) return;
            // The current FAST_PAY_ENABLED setting is read first only so its isNotNullDevice flag
            // can be passed to the new setting, so the saved value keeps that same flag.
            new GetSettingsTask(SettingsActivity.this, GetSettingsTask.Level.ANY) {
              @Override
              protected void onSafePostExecute(Settings settings) {
                Setting currentSetting = settings.getSetting(SettingName.FAST_PAY_ENABLED.name());

                new SetSettingsTask(SettingsActivity.this) {
                }.execute(SettingFactory.createSetting(SettingsActivity.this, SettingName.FAST_PAY_ENABLED.name(), isChecked, currentSetting.isNotNullDevice()));
              }
            }.execute(SettingName.FAST_PAY_ENABLED.name());
          }
        });

      }

      prefEnableQuantityKeyboard = (CheckBox)findViewById(R.id.pref_key_enable_qty_keyboard);
      // In portrait the box is hidden and has no listener, but setupPreference still loads its
      // stored value into it.
      if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        prefEnableQuantityKeyboard.setVisibility(View.GONE);
      }
      else {
        prefEnableQuantityKeyboard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (loading) return;
            // When this key was never saved, setupPreference reads it back as true, so the box
            // starts checked.
            mSharedPreferences.edit().putBoolean("show_quantity_picker", isChecked).apply();
          }
        });
      }

      prefAllowRemoveTaxes = (CheckBox)findViewById(R.id.pref_key_allow_remove_taxes);
      prefAllowRemoveTaxes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (loading) return;
          CloverConnector connector = (CloverConnector) getConnector("clover");
          connector.setRemoveTaxEnabled(isChecked, new CloverConnector.CloverCallback<>());
        }
      });

      prefShowAllModifierGroupsPerTab = (CheckBox)findViewById(R.id.pref_key_modifiers);
      prefShowAllModifierGroupsPerTab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
          if (loading) return;
           // The stored setting has the opposite sense of the box. Checking the box saves
           // one-group-per-tab as false, and unchecking it saves true.
           final boolean useOneModifierGroupPerTab = !isChecked;

          new GetSettingsTask(SettingsActivity.this, GetSettingsTask.Level.ANY) {
            @Override
            protected void onSafePostExecute(Settings settings) {
              Setting currentSetting = settings.getSetting(SettingName.REGISTER_APP_ONE_MODIFIER_GROUP_PER_TAB.name());

              new SetSettingsTask(SettingsActivity.this) {
              }.execute(SettingFactory.createSetting(SettingsActivity.this, SettingName.REGISTER_APP_ONE_MODIFIER_GROUP_PER_TAB.name(), useOneModifierGroupPerTab, currentSetting.isNotNullDevice()));
            }
          }.execute(SettingName.REGISTER_APP_ONE_MODIFIER_GROUP_PER_TAB.name());
        }
      });

      TextView additionalSettings = (TextView)findViewById(R.id.additional_settings);
      additionalSettings.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The setup screen is started by an implicit action. If no activity handles it, the
          // click only logs an error.
          Intent launchIntent = new Intent("com.calvotro.intent.action.START_SETUP");
          try {
            SettingsActivity.this.startActivity(launchIntent);
          } catch (ActivityNotFoundException e) {
            ALog.e(this, "Setup activity not found!");
          }
        }
      });

      // Set before setupPreference, which does nothing while init is false.
      init = true;
      // If getClover returns null here, the boxes stay unset and the progress bar stays up until
      // onCloverChanged delivers a non-null value.
      setupPreference(getClover());
    }
    return true;
  }

  @Override
  public void onCloverChanged(Clover clover) {
    // Changes that arrive before the views are wired are dropped, and the first load comes from
    // onSetupComplete instead.
    if (init) {
      setupPreference(clover);
    }
  }

  /**
   * Listeners are already attached, so each setChecked here runs with loading set, and the
   * listeners leave the loaded values unsaved.
   */
  private void setupPreference(Clover clover) {
    if (clover != null && init) {
      loading = true;
      prefAllowNotesOnOrders.setChecked(clover.isNotesOnOrder());
      prefRemainInCategory.setChecked(clover.isStayInCategory());
      prefAutomaticallyGroupItems.setChecked(clover.isGroupLineItems());
      prefEnableQuantityKeyboard.setChecked(mSharedPreferences.getBoolean("show_quantity_picker", true));

      // The callback sets loading itself because it may run after the flag below has been cleared.
      // A missing setting defaults to true, which maps to an unchecked box.
      new GetSettingsTask(SettingsActivity.this, GetSettingsTask.Level.ANY) {
        @Override
        protected void onSafePostExecute(Settings settings) {
          Boolean currentSetting = settings.getBoolean(SettingName.REGISTER_APP_ONE_MODIFIER_GROUP_PER_TAB.name(), true);

          loading = true;
          prefShowAllModifierGroupsPerTab.setChecked(!currentSetting);
          loading = false;
        }
      }.execute(SettingName.REGISTER_APP_ONE_MODIFIER_GROUP_PER_TAB.name());

      prefAllowRemoveTaxes.setChecked(clover.isRemoveTaxEnabled());
      loading = false;

      // A missing fast pay setting defaults to false. The progress bar is hidden only once this
      // result arrives.
      new GetSettingsTask(SettingsActivity.this, GetSettingsTask.Level.ANY) {
        @Override
        protected void onSafePostExecute(Settings settings) {
          boolean fastPayEnabled = settings.getBoolean(SettingName.FAST_PAY_ENABLED.name(), false);

          loading = true;
          prefEnableFastPayCash.setChecked(fastPayEnabled);
          loading = false;

          hideProgressBar();
        }
      }.execute(SettingName.FAST_PAY_ENABLED.name());
    }
  }

}
