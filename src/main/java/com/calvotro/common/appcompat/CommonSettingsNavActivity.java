package com.calvotro.common.appcompat;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.calvotro.common2.MenuBuilder;

/**
 * Base of a settings screen in the navigation template: the toolbar shows an up arrow that closes
 * the screen (see CommonNavigationActivity.onOptionsItemSelected) and no register menu.
 */
public abstract class CommonSettingsNavActivity extends CommonNavigationActivity {

  @Override
  protected void onCreateActionBar(Bundle savedInstanceState, Toolbar toolbar, ActionBar actionBar) {
    super.onCreateActionBar(savedInstanceState, toolbar, actionBar);
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  public MenuBuilder createMenuBuilder() {
    return MenuBuilder.createEmpty(this);
  }
}
