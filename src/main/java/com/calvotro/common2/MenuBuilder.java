/*
 * Collects menu options through chained setters and custom item builders, and build() then
 * rebuilds an Android options menu from scratch in a fixed order. Before clearing, build() looks
 * up the existing search, device selector and custom items. Their replacements can then copy state
 * from them, such as a typed query or a spinner selection, through the MenuItemListener or
 * MenuItemBuilder callbacks. Fixed items use OptionsMenu ordinals as item ids, and the static
 * updateMenuItems uses those ids to find the connection and syncing items and set their icon,
 * title and visibility from a Clover instance.
 */
package com.calvotro.common2;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SearchView;
import android.widget.Spinner;

import com.calvotro.common.R;
import com.calvotro.common2.clover.Clover;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * This helper class makes it easier to create action bar menus for Clover applications.
 */
public class MenuBuilder {
    /**
     * Used for resources and the menu inflater in build(), so it must be the activity whose menu
     * is being built.
     */
    private Activity context;
    private int searchMenuRes;
    private int deviceSelectorMenuRes;

    private boolean showRefresh;
    private boolean showExit;
    private boolean isShowHelp;
    private boolean showSetup;
    private boolean showSyncing;
    private boolean isSearchEnabled;
    private boolean isDeviceSelectorEnabled;

    /**
     * A non-null state only makes build() add an empty-titled placeholder item; updateMenuItems
     * fills in its icon and title later.
     */
    private Clover.ConnectionState connectionState;
    private String userName;
    private String printStatus;
    private String cardReaderStatus;

    private MenuItemListener searchMenuItemListener;
    private MenuItemListener deviceSelectorMenuItemListener;

    /**
     * Custom items in the order they were added; build() creates them in this order, after the
     * inflated search and device selector items and before refresh.
     */
    private ArrayList<MenuItemBuilder> menuItemBuilders = new ArrayList<MenuItemBuilder>();

    /**
     * Shared static instances; these listener classes hold no fields, so one instance can serve
     * every builder.
     */
    public static MenuItemListener defaultSearchMenuItemListener = new SearchMenuItemListener();
    public static MenuItemListener defaultDeviceSelectorMenuItemListener = new DeviceSelectorMenuItemListener();

    private MenuBuilder(Activity context) {
        this.context = context;
    }

    public static MenuBuilder createEmpty(Activity context) {
        return new MenuBuilder(context);
    }

    // Creates a builder preset from the given Clover state
    public static MenuBuilder createDefaultFromClover(Activity activity, Clover clover) {
        MenuBuilder mb = new MenuBuilder(activity);

        // A null clover yields the same empty builder as createEmpty.
        if (clover != null) {
            mb.connectionState(clover.getConnectionStatus());

            // Set directly because there is no public setter for syncing; the item starts visible
            // and updateMenuItems then shows it only while clover.isSyncing() is true.
            mb.showSyncing = true;

            // Exit is enabled only when self-service is on; otherwise it keeps its default of
            // false.
            if (clover.isSelfServiceEnabled()) {
                mb.showExit(true);
            }
        }

        return mb;
    }

    public MenuBuilder showRefresh(boolean showRefresh) {
        this.showRefresh = showRefresh;
        return this;
    }

    public MenuBuilder showHelp(boolean showHelp) {
        this.isShowHelp = showHelp;
        return this;
    }

    /**
     * menuResId must be a menu resource containing an item with id menu_device_selector for
     * build() to find it; a null listener leaves the inflated selector without an adapter or
     * restored selection.
     */
    public MenuBuilder enableDeviceSelector(boolean enableDeviceSelector, MenuItemListener menuItemListener, int menuResId) {
        this.isDeviceSelectorEnabled = enableDeviceSelector;
        this.deviceSelectorMenuItemListener = menuItemListener;
        this.deviceSelectorMenuRes = menuResId;
        return this;
    }

    public MenuBuilder showPrintStatus(String status) {
        this.printStatus = status;
        return this;
    }

    public MenuBuilder connectionState(Clover.ConnectionState connectionState) {
        this.connectionState = connectionState;
        return this;
    }

    public MenuBuilder showExit(boolean showExit) {
        this.showExit = showExit;
        return this;
    }

    public MenuBuilder showUserName(String userName) {
        this.userName = userName;
        return this;
    }

    /**
     * Wraps the arguments in a MenuItemBuilder so the item is created during build(); actionEnum
     * takes MenuItem.SHOW_AS_ACTION_* flags, and a null click listener leaves clicks to the
     * activity's onOptionsItemSelected.
     */
    public MenuBuilder addIconMenuItem(final int iconResId, final int menuId, final String titleText,
                                       final int actionEnum, final android.view.MenuItem.OnMenuItemClickListener menuItemClickListener) {
        return addCustomMenuItem(new MenuItemBuilder() {
            @Override
            public int getMenuItemId() {
                return menuId;
            }

            @Override
            public void createMenuItem(Activity context, Menu menu, MenuItem oldMenuItem) {
                // The old item passed in is ignored, so items added this way carry no state across
                // rebuilds.
                android.view.MenuItem menuItem = menu.add(Menu.NONE, getMenuItemId(), Menu.NONE, titleText).setIcon(iconResId);
                menuItem.setShowAsAction(actionEnum);
                if (menuItemClickListener != null) {
                    menuItem.setOnMenuItemClickListener(menuItemClickListener);
                }
            }
        });
    }

    /**
     * Same as the overload above, with the item always pinned to the action bar.
     */
    public MenuBuilder addIconMenuItem(final int iconResId, final int menuId, final String titleText,
                                       final android.view.MenuItem.OnMenuItemClickListener menuItemClickListener) {
        return addIconMenuItem(iconResId, menuId, titleText, MenuItem.SHOW_AS_ACTION_ALWAYS, menuItemClickListener);
    }

    public MenuBuilder addCustomMenuItem(MenuItemBuilder menuItemBuilder) {
        menuItemBuilders.add(menuItemBuilder);
        return this;
    }

    /**
     * Must run each time the menu is created or invalidated; it returns the same menu object it
     * was given.
     */
    public Menu build(Menu menu) {
        // Old items are looked up before clear() because findItem cannot find them afterwards; the
        // old objects still hold their action views, which the listeners read.
        android.view.MenuItem oldSearchMenuItem = menu.findItem(R.id.menu_search);
        android.view.MenuItem oldDeviceSelectorMenuItem = menu.findItem(R.id.menu_device_selector);

        HashMap<Integer, android.view.MenuItem> oldCustomMenuItems = new HashMap<Integer, android.view.MenuItem>();
        // Builders that share an id all receive the same old item, since the map holds one entry
        // per id.
        for (MenuItemBuilder menuItemBuilder : menuItemBuilders) {
            android.view.MenuItem oldMenuItem = menu.findItem(menuItemBuilder.getMenuItemId());
            if (oldMenuItem != null) {
                oldCustomMenuItems.put(menuItemBuilder.getMenuItemId(), oldMenuItem);
            }
        }

        // clear the menu so that it is rebuilt from scratch
        menu.clear();

        Resources res = context.getResources();

        // Items added here come first in the options menu
        if (connectionState != null) {
            // Every item in build() uses order 0, so items appear in the order they are added; the
            // empty title is replaced by updateMenuItems.
            menu.add(0, OptionsMenu.connection_state.ordinal(), 0, "")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (cardReaderStatus != null) {
            menu.add(0, OptionsMenu.card_reader_status.ordinal(), 0, cardReaderStatus)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (printStatus != null) {
            menu.add(0, OptionsMenu.printer_error.ordinal(), 0, printStatus)
                    .setIcon(res.getDrawable(R.drawable.icon_printer))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (showSyncing) {
            menu.add(0, OptionsMenu.syncing.ordinal(), 0, res.getString(R.string.menuSyncing))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // The inflated resource must contain menu_search, otherwise the listener receives null in
        // place of the new item.
        if (isSearchEnabled) {
            android.view.MenuInflater inflater = context.getMenuInflater();
            inflater.inflate(searchMenuRes, menu);
            android.view.MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
            if (searchMenuItemListener != null) {
                searchMenuItemListener.onMenuItemRefreshed(searchMenuItem, oldSearchMenuItem);
            }
        }

        if (isDeviceSelectorEnabled) {
            android.view.MenuInflater inflater = context.getMenuInflater();
            inflater.inflate(deviceSelectorMenuRes, menu);
            android.view.MenuItem deviceSelectorMenuItem = menu.findItem(R.id.menu_device_selector);
            if (deviceSelectorMenuItemListener != null) {
                deviceSelectorMenuItemListener.onMenuItemRefreshed(deviceSelectorMenuItem, oldDeviceSelectorMenuItem);
            }
        }
        
        // Each builder gets its own old item, or null when the menu had no item with its id, as on
        // the first build.
        if (menuItemBuilders.size() > 0) {
            for (MenuItemBuilder menuItemBuilder : menuItemBuilders) {
                menuItemBuilder.createMenuItem(context, menu, oldCustomMenuItems.get(menuItemBuilder.getMenuItemId()));
            }
        }

        if (showRefresh) {
            menu.add(Menu.NONE, OptionsMenu.refresh.ordinal(), Menu.NONE, res.getString(R.string.menuRefresh))
                    .setIcon(res.getDrawable(R.drawable.ic_menu_refresh))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // The user name is shown as a submenu whose only child is the logout entry; both use the
        // user_group group id.
        if (userName != null) {
            SubMenu subMenu = menu.addSubMenu(OptionsMenu.user_group.ordinal(), OptionsMenu.user_menu.ordinal(), Menu.NONE, userName)
                    .setIcon(context.getResources().getDrawable(R.drawable.ic_action_user));
            subMenu.add(OptionsMenu.user_group.ordinal(), OptionsMenu.user_logout.ordinal(), Menu.NONE, context.getResources().getString(R.string.menuEmployeeLogout));
            subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (showExit) {
            menu.add(Menu.NONE, OptionsMenu.exit.ordinal(), Menu.NONE, res.getString(R.string.menuExit))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (showSetup) {
            menu.add(Menu.NONE, OptionsMenu.setup.ordinal(), Menu.NONE, context.getResources().getString(R.string.menuSetupTitle))
                    .setIcon(context.getResources().getDrawable(android.R.drawable.ic_menu_preferences))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // The item is looked up again and its icon and show-as-action flags are replaced, so
            // the values set on the previous line do not remain.
            menu.findItem(OptionsMenu.setup.ordinal())
                    .setIcon(R.drawable.ic_menu_preferences)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (isShowHelp) {
            menu.add(Menu.NONE, OptionsMenu.help.ordinal(), Menu.NONE, res.getString(R.string.menuHelpActivityTitle))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return menu;
    }

    /**
     * Static so callers can refresh item state without a builder; it touches only items that
     * build() created and skips any it cannot find. A null clover leaves the menu untouched.
     */
    public static Menu updateMenuItems(Menu menu, Clover clover, View viewToRefocus) {
        if (clover != null) {
            android.view.MenuItem menuConnectionState = menu.findItem(OptionsMenu.connection_state.ordinal());
            if (menuConnectionState != null) {
                if (clover.getConnectionStatus() != null) {
                    // Only DISCONNECTED and LIMITED make the item visible with a matching icon and
                    // title; every other state, and a null state, hides it.
                    switch (clover.getConnectionStatus()) {
                        case DISCONNECTED:
                            menuConnectionState.setIcon(R.drawable.icon_offline);
                            menuConnectionState.setTitle(R.string.menuOffline);
                            menuConnectionState.setVisible(true);
                            break;
                        case LIMITED:
                            menuConnectionState.setIcon(R.drawable.icon_limited);
                            menuConnectionState.setTitle(R.string.menuLimited);
                            menuConnectionState.setVisible(true);
                            break;
                        default:
                            menuConnectionState.setVisible(false);
                            break;
                    }
                } else {
                    menuConnectionState.setVisible(false);
                }
            }
            android.view.MenuItem menuSyncing = menu.findItem(OptionsMenu.syncing.ordinal());
            if (menuSyncing != null) {
                menuSyncing.setVisible(clover.isSyncing());
            }

            // After the items change, the given view gets focus back if it does not already have
            // it.
            if (viewToRefocus != null && !viewToRefocus.hasFocus()) {
                viewToRefocus.requestFocus();
            }
        }
        return menu;
    }

    public static class DeviceSelectorMenuItemListener implements MenuItemListener {
        @Override
        public void onMenuItemRefreshed(android.view.MenuItem deviceSelectorMenuItem, android.view.MenuItem oldDeviceSelectorMenuItem) {
            // The action view must be a Spinner declared by the device selector menu resource;
            // each rebuild gets a fresh adapter from R.array.show_devices_list.
            Spinner spinner = (Spinner) deviceSelectorMenuItem.getActionView();
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    spinner.getContext(), R.array.show_devices_list, R.layout.device_selector_spinner_item);
            spinner.setAdapter(adapter);
            if (oldDeviceSelectorMenuItem != null) {
                Spinner oldSpinner = (Spinner) oldDeviceSelectorMenuItem.getActionView();
                // The old selection is clamped to the last index of the new adapter: with 3
                // entries and an old position of 5, position 2 is selected.
                spinner.setSelection(Math.min(adapter.getCount() - 1, oldSpinner.getSelectedItemPosition()));
            }
        }
    }

    public static class SearchMenuItemListener implements MenuItemListener {
        @Override
        public void onMenuItemRefreshed(android.view.MenuItem searchMenuItem, android.view.MenuItem oldSearchMenuItem) {
            SearchView sv = (SearchView) searchMenuItem.getActionView();
            // The query is read from the old SearchView before the new one is touched; with no old
            // item it stays null.
            CharSequence query = oldSearchMenuItem == null ? null : ((SearchView) oldSearchMenuItem.getActionView()).getQuery();
            // Only a non-empty query is restored: the view is expanded, the text set without
            // submitting it, and focus cleared.
            if (oldSearchMenuItem != null && TextUtils.isEmpty(query) == false) {
                sv.onActionViewExpanded();
                sv.setQuery(query, false);
                sv.clearFocus();
            }
        }
    }

    /**
     * Ordinals double as menu item ids in build() and updateMenuItems, so inserting or reordering
     * constants changes those ids; an id passed to addIconMenuItem that equals an ordinal would be
     * found by the same lookups.
     */
    public static enum OptionsMenu {
        updates,
        connection_state,
        add_test_mode,
        remove_test_mode,
        new_update,
        refresh,
        user_group,
        user_menu,
        user_clockin,
        user_logout,
        user_single,
        user_name,
        setup,
        print_queue,
        help,
        accounts,
        exit,
        home,
        printer_error,
        card_reader_status,
        syncing
    }

    /**
     * Called by build() after the new item is inflated; oldMenuItem is the instance found before
     * clear(), or null.
     */
    public static interface MenuItemListener {
        public void onMenuItemRefreshed(android.view.MenuItem menuItem, android.view.MenuItem oldMenuItem);
    }

    /**
     * build() calls getMenuItemId to find the old item before clearing; createMenuItem must add
     * its own item to the menu.
     */
    public static interface MenuItemBuilder {
        public int getMenuItemId();

        public void createMenuItem(Activity context, Menu menu, MenuItem oldMenuItem);
    }
}
