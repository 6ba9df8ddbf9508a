/*
 * Supplies a search entry for a menu through a Callback that provides the Activity, the hint and
 * the starting query, and that receives query changes. createMenuItem picks one of two forms. On a
 * large action bar with the expand style off, it inflates a platform SearchView that stays open
 * and reports every change at once. Otherwise it inflates a collapsible item whose action view is
 * a ToolbarSearchView, which reports through a delayed text watcher. In the expand style a
 * separate search box item stands in for the hidden search item and swaps with it as the action
 * view expands and collapses.
 */
package com.calvotro.common.appcompat.views;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;
import android.widget.TextView;

import com.calvotro.common.appcompat.R;
import com.calvotro.common.appcompat.ScreenUtils;
import com.calvotro.common.util.KeyboardHelper;
import com.calvotro.common.views.DelayedCallbackTextWatcher;
import com.calvotro.common2.MenuBuilder;

public class ToolbarSearchViewMenuItemBuilder implements MenuBuilder.MenuItemBuilder {
  public interface Callback {
    Activity getContext();

    void onQueryChanged(String query);
    String getQueryString();
    String getHint();
  }

  private Callback callback;
  private MenuItem searchBoxMenuItem;
  private boolean isSearchFieldWithUnderline;
  private boolean isSearchBoxWithExpandStyle;

  public ToolbarSearchViewMenuItemBuilder(Callback searchCallback) {
    callback = searchCallback;
    this.isSearchFieldWithUnderline = true;
    isSearchBoxWithExpandStyle = false;  // default is off
  }

  @Override
  public int getMenuItemId() {
    return R.id.menu_search;
  }

  @Override
  public void createMenuItem(Activity context, Menu menu, MenuItem oldMenuItem) {
    // Small action bars always get the collapsible form, and the expand style forces it even on
    // large ones.
    if (!ScreenUtils.isLargeActionBar(context) || isSearchBoxWithExpandStyle) {
      createMenuItemCollapsed(context, menu, oldMenuItem);
    } else {
      createMenuItemExpanded(context, menu, oldMenuItem);
    }
  }

  protected void createMenuItemExpanded(final Activity context, Menu menu, MenuItem oldMenuItem) {
    context.getMenuInflater().inflate(R.menu.search_menu_item_appcompat, menu);
    MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
    searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    // Get the SearchView and configure it
    final SearchView sv = (SearchView) searchMenuItem.getActionView();
    sv.setQueryHint(callback.getHint());
    // Keeps the field open instead of shrinking it to an icon; a non-empty starting query is
    // filled in without being submitted.
    sv.setIconifiedByDefault(false);
    if (!isSearchFieldWithUnderline) {
      sv.setBackgroundColor(Color.TRANSPARENT);
    }
    if (!TextUtils.isEmpty(callback.getQueryString())) {
      sv.setQuery(callback.getQueryString(), false);
    }
    sv.setSuggestionsAdapter(null);

    sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling once the query is
        // reported and the keyboard is hidden.
        callback.onQueryChanged(query);
        KeyboardHelper.hideKeyboard(sv, callback.getContext());
        return false;
      }

      @Override
      public boolean onQueryTextChange(String s) {
        // Every text change is forwarded at once, with no delay as in the collapsed form;
        // returning true marks it handled.
        callback.onQueryChanged(s);
        return true;
      }
    });
  }

  protected void createMenuItemCollapsed(final Activity context, Menu menu, MenuItem oldMenuItem) {
    int styleId = R.menu.toolbar_search_view_menu_item;
    // The expand style takes precedence over the underline flag, so having both set still gives
    // the search box menu.
    if (isSearchBoxWithExpandStyle) {
      styleId = R.menu.toolbar_search_view_search_box_style_menu_item;
    } else if (!isSearchFieldWithUnderline) {
      styleId = R.menu.toolbar_search_view_plain_style_menu_item;
    }

    context.getMenuInflater().inflate(styleId, menu);
    final MenuItem menuItem = menu.findItem(getMenuItemId());
    final ToolbarSearchView toolbarSearchView = (ToolbarSearchView) menuItem.getActionView();
    final AutoCompleteTextView autoCompleteTextView = toolbarSearchView.getAutoCompleteTextView();

    if (isSearchBoxWithExpandStyle) {
      // The real search item is hidden and the search box item stands in its place. A click on the
      // box passes the hidden item to the Activity's onOptionsItemSelected, expands its action
      // view and hides the box.
      menuItem.setVisible(false);
      searchBoxMenuItem = menu.findItem(R.id.search_box_menu_item);
      TextView searchBoxTextView = (TextView) searchBoxMenuItem.getActionView().findViewById(R.id.search_box_text_view);
      searchBoxTextView.setText(callback.getHint());

      searchBoxMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          context.onOptionsItemSelected(menuItem);
          menuItem.expandActionView();
          searchBoxMenuItem.setVisible(false);
        }
      });

      toolbarSearchView.setSearchIconEnabled(true);
    } else {
      toolbarSearchView.setSearchIconEnabled(false);
      menuItem.setIcon(R.drawable.ic_menu_search_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
          | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    toolbarSearchView.setHint(callback.getHint());
    // The starting query is set before the delayed watcher is installed, so restoring it does not
    // report a change back to the callback.
    toolbarSearchView.setQuery(callback.getQueryString());
    toolbarSearchView.setTextChangedListener(new DelayedCallbackTextWatcher(new Runnable() {
      @Override
      public void run() {
        callback.onQueryChanged(toolbarSearchView.getQuery());
      }
    }));

    // With a non-empty starting query the item opens already expanded, with the cursor after the
    // last character ("cat" puts it at 3), and the search box stays hidden.
    if (!TextUtils.isEmpty(callback.getQueryString()) && callback.getQueryString().length() > 0) {
      menuItem.expandActionView();
      autoCompleteTextView.setSelection(callback.getQueryString().length());
      if (searchBoxMenuItem != null) {
        searchBoxMenuItem.setVisible(false);
      }
    }

    MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the expansion go ahead; the keyboard request is skipped when the
        // callback gives no Activity.
        final Activity activity = callback.getContext();
        if (activity != null) {
          // show the keyboard after a short delay
          autoCompleteTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
              KeyboardHelper.showKeyboard(autoCompleteTextView, activity);
            }
          }, 200);
        }
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing empties the field, which also fires the delayed watcher installed above. It
        // hides the keyboard when an Activity is available and brings the search box item back if
        // the expand style created one.
        autoCompleteTextView.setText("");
        final Activity activity = callback.getContext();
        if (activity != null) {
          KeyboardHelper.hideKeyboard(autoCompleteTextView, activity);
        }

        if (searchBoxMenuItem != null) {
          searchBoxMenuItem.setVisible(true);
        }
        return true;
      }
    });
  }

 }
