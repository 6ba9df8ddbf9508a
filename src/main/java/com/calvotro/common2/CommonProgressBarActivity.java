/*
 * Activity base that installs one of two template layouts in onCreate: a navigation template with
 * an inflated toolbar, or a full-screen template, chosen by isAppCompat. All setContentView
 * overloads are final and go through setContentViewImpl, which puts the caller's view into the
 * template's content frame in place of any earlier one, so the template and its progress bar stay
 * put. showProgressBar and hideProgressBar swap visibility between the progress view and that
 * content. When isAppCompat is true, navigation and the delegate are built on first request;
 * otherwise navigation stays null and the delegate is the do-nothing stub.
 */
package com.calvotro.common2;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.calvotro.common.appcompat.CommonAppCompatDelegate;
import com.calvotro.common.appcompat.CommonNavigation;
import com.calvotro.common.appcompat.CommonNavigationActivityInterface;
import com.calvotro.common.appcompat.CommonNavigationView;
import com.calvotro.common.appcompat.CommonWebViewActivity;
import com.calvotro.common.appcompat.ScreenUtils;

public abstract class CommonProgressBarActivity extends CommonActivity
    implements CommonNavigation.Listener, CommonNavigationActivityInterface,
    CommonNavigationView.NavigationItemSelectedListener {

  protected View progressBarView;
  protected View contentView;

  private CommonActivityDelegate activityDelegate;
  private CommonNavigation navigation;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (isAppCompat()) {
      // super.setContentView is needed because this class's own overloads are final and add into a
      // frame inside the template, which must already be present.
      super.setContentView(R.layout.template_navigation_activity);
      ViewStub stub = (ViewStub) findViewById(R.id.toolbar_viewstub);
      stub.inflate();
      // isNavigationEnabled defaults to false; a subclass can override it to decide from the saved
      // state.
      getNavigation().setup(savedInstanceState, isNavigationEnabled(savedInstanceState));
    } else {
      super.setContentView(R.layout.template_full_screen);
    }
    // Looked up the same way in both modes, so both templates need a view with this id.
    progressBarView = findViewById(R.id.full_screen_progress);
  }

  public boolean isNavigationEnabled(Bundle savedInstanceState) {
    return false;
  }

  protected boolean isAppCompat() {
    return false;
  }

  @Override
  public CommonNavigation getNavigation() {
    // Stays null when isAppCompat is false, which is why onBackPressed checks for null. Both
    // listeners are set only when the object is created.
    if (isAppCompat() && navigation == null) {
      navigation = new CommonNavigation(this, (CommonAppCompatDelegate) getDelegate());
      navigation.setNavigationItemSelectedListener(this);
      navigation.setListener(this);
    }
    return navigation;
  }

  @Override
  public CommonActivityDelegate getDelegate() {
    if (activityDelegate == null) {
      // The first call fixes the choice, so isAppCompat must return the same value for the
      // activity's whole life.
      activityDelegate = isAppCompat() ? new CommonAppCompatDelegate(this) : CommonActivityDelegate.Stub;
    }
    return activityDelegate;
  }

  @Override
  public void onBackPressed() {
    // Navigation gets the back press first; the default behaviour runs only when there is no
    // navigation or it does not use the event.
    if (getNavigation() == null || !getNavigation().onBackPressed()) {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (isAppCompat()) {
      // Not null here, because isAppCompat is true and getNavigation builds it on demand.
      if (getNavigation().onOptionsItemSelected(item)) {
        return true;
      }
      int itemId = item.getItemId();
      if (itemId == android.R.id.home) {
        finish();
        return true;
      }
      if (itemId == R.id.menu_app_name) {
        return true; // NOOP for clicks on app name
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public MenuBuilder createMenuBuilder() {
    // Only a large action bar gets the inherited menu builder; any other gets an empty one.
    return ScreenUtils.isLargeActionBar(this) ? super.createMenuBuilder() : MenuBuilder
        .createEmpty(this);
  }

  @Override
  public void onCreateActionBar(Bundle savedInstanceState, Toolbar toolbar, ActionBar actionBar) {

  }

  @Override
  public void onCreateNavigationView(Bundle savedInstanceState, CommonNavigationView navigationView) {
  }

  @Override
  public Menu onCreateNavigationMenu(Bundle savedInstanceState, CommonNavigationView navigationView) {
    return null;
  }

  @Override
  public void onPrepareNavigationMenu(CommonNavigationView navigationView, Menu menu) {

  }

  @Override
  public boolean onNavigationItemSelected(int menuItemId) {
    if (menuItemId == R.id.menu_help) {
      startActivity(CommonWebViewActivity.createDefaultIntentHelp(getApplicationContext()));
      return true;
    } else if (menuItemId == R.id.menu_legal) {
      startActivity(CommonWebViewActivity.createDefaultIntentLegal(getApplicationContext()));
      return true;
    } else if (menuItemId == R.id.menu_privacy) {
      startActivity(CommonWebViewActivity.createDefaultIntentPrivacy(getApplicationContext()));
      return true;
    }
    return false;
  }

  @Override
  public final void setContentView(int layoutResID) {
    // The frame is passed only so its layout params apply; attachToRoot is false, so
    // setContentViewImpl does the actual add.
    FrameLayout contentLayout = (FrameLayout) findViewById(
        isAppCompat() ? R.id.content_layout : R.id.top_frame_layout);
    View view = getLayoutInflater().inflate(layoutResID, contentLayout, false);
    setContentViewImpl(view, null);
  }

  @Override
  public final void setContentView(View view) {
    setContentViewImpl(view, null);
  }

  @Override
  public final void setContentView(View view, ViewGroup.LayoutParams params) {
    setContentViewImpl(view, params);
  }

  protected void setContentViewImpl(View view, ViewGroup.LayoutParams params) {
    FrameLayout contentLayout = (FrameLayout) findViewById(
        isAppCompat() ? R.id.content_layout : R.id.top_frame_layout);
    // Keeps at most one content view: the earlier one is removed before the new one is added.
    if (contentView != null) {
      contentLayout.removeView(contentView);
    }
    contentView = view;
    if (params != null) {
      contentLayout.addView(contentView, params);
    } else {
      // Without params the view goes in at index 0, so it is drawn beneath any other children of
      // the frame.
      contentLayout.addView(contentView, 0);
    }
  }

  public ActionBar getSupportActionBar() {
    return getDelegate() instanceof CommonAppCompatDelegate ? ((CommonAppCompatDelegate) getDelegate())
        .getSupportActionBar() : null;
  }

  public void showProgressBar() {
    // Does nothing until a content view has been set; progressBarView comes from the lookup in
    // onCreate.
    if (contentView != null) {
      progressBarView.setVisibility(View.VISIBLE);
      contentView.setVisibility(View.GONE);
    }
  }

  public void hideProgressBar() {
    if (contentView != null) {
      progressBarView.setVisibility(View.GONE);
      contentView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void updateTestModeDisplay() {
    super.updateTestModeDisplay();
    // Only applies when a support action bar exists, which needs the app-compat delegate.
    if (getSupportActionBar() != null) {
      ScreenUtils.updateTestModeDisplay(getSupportActionBar(), this);
    }
  }

}
