/*
 * Hosts the body of a navigation drawer: a list view filled from an inflated menu, with an
 * optional header above it and a footer below it whose fixed entries act as extra menu items. Taps
 * on list rows and taps on registered footer views both end in the single listener, which receives
 * a menu id. inflateMenu must run before setMenuItemChecked or getMenu are useful, because it
 * creates the menu and adapter they read. Headers should be added through inflateHeaderView so
 * that the click handler's position offset counts them.
 */
package com.calvotro.common.appcompat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

public class CommonNavigationView extends FrameLayout {
  /**
   * Created by inflateMenu and null until then.
   */
  private BaseAdapter adapter;
  /**
   * Filled by inflateMenu and shared by the adapter, the row click handler and setMenuItemChecked,
   * which toggles check state on its items.
   */
  private Menu menu;
  /**
   * May stay null, so each click path checks it before calling.
   */
  private NavigationItemSelectedListener listener;
  private ListView menuListView;

  /**
   * Receives the id of the chosen menu or footer item; both callers here ignore the boolean it
   * returns.
   */
  public interface NavigationItemSelectedListener {
    /**
     * Called when an item in the navigation menu is selected.
     *
     * @param menuId The selected item ID.
     */
    boolean onNavigationItemSelected(int menuId);
  }

  public CommonNavigationView(Context context) {
    this(context, null);
  }

  public CommonNavigationView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Inflates the template without attaching it, then adds it as the only child and keeps its list
   * so that headers, footers and the adapter can be installed later.
   */
  public CommonNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    LayoutInflater inflater = LayoutInflater.from(context);
    View navigationView = inflater.inflate(R.layout.template_navigation_view, this, false);
    menuListView = (ListView)navigationView.findViewById(R.id.menu_listview);
    addView(navigationView);
  }

  /**
   * Adds a header that cannot be selected, fills its optional icon, version and app-name views
   * from this package's own metadata, and returns it so callers can bind more content.
   */
  public View inflateHeaderView(int layout) {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View headerView = inflater.inflate(layout, menuListView, false);
    menuListView.addHeaderView(headerView, null, false);
    // The icon view is optional in the layout; when present it is cast to ImageView, so that id
    // must belong to an ImageView.
    View icon = headerView.findViewById(R.id.app_icon);
    if (icon != null) {
  
      try {
          // Looks up this app's own package info for its icon resource; an icon id of zero means
          // none is declared, so the view keeps the image from its layout.
          PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
          int iconId = pInfo.applicationInfo.icon;
          if (iconId > 0) {
            ((ImageView)icon).setImageDrawable(getResources().getDrawableForDensity(iconId, 640));
          }
      } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
      }
    }
    setupVersionTV(headerView);
    setupAppName(headerView);
    return headerView;
  }

  /**
   * Adds a footer that cannot be selected and wires to the listener whichever of the four standard
   * entries the layout contains; registerNavigationMenuId skips any entry that is absent.
   */
  public View inflateFooterView(int layout) {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View footerView = inflater.inflate(layout, menuListView, false);
    menuListView.addFooterView(footerView, null, false);
    registerNavigationMenuId(R.id.menu_setup, footerView);
    registerNavigationMenuId(R.id.menu_help, footerView);
    registerNavigationMenuId(R.id.menu_legal, footerView);
    registerNavigationMenuId(R.id.menu_privacy, footerView);
    setupVersionTV(footerView);
    return footerView;
  }

  /**
   * Fills the optional version view through the nav_app_version format string with the package's
   * versionName; if the lookup fails, the text stays as laid out.
   */
  private void setupVersionTV(View parent) {
    View versionView = parent.findViewById(R.id.menu_version);
    if (versionView != null && versionView instanceof TextView) {
      try {
        PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        String version = pInfo.versionName;
        ((TextView)versionView).setText(getResources().getString(R.string.nav_app_version, version));
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Sets the optional name view to the application label; any view carrying this id must be a
   * TextView, because it is cast without a check.
   */
  private void setupAppName(View parent) {
    View appName = parent.findViewById(R.id.header_app_name);
    if (appName != null) {
      ((TextView)appName).setText(getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()));
    }
  }

  /**
   * Makes a view inside the given container report menuId on click; the listener is read at click
   * time, so it may be set after registration.
   */
  public void registerNavigationMenuId(final int menuId, View footerView) {
    View menuItemView = footerView.findViewById(menuId);
    if (menuItemView != null) {
      menuItemView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          if (listener != null) {
            listener.onNavigationItemSelected(menuId);
          }
        }
      });
    }
  }

  /**
   * Builds a menu from the resource, shows it through a list adapter and returns it so callers can
   * adjust items; a later call replaces both the menu and the adapter.
   */
  public Menu inflateMenu(int menuId, MenuInflater menuInflater) {
    // The popup is never shown; it only supplies an empty Menu that the MenuInflater can fill.
    PopupMenu popup = new PopupMenu(getContext(), null);
    menu = popup.getMenu();

    menuInflater.inflate(menuId, menu);
    adapter = new BaseAdapter() {
      private final int[] CHECKED_STATE_SET = {
              android.R.attr.state_checked
      };

      @Override
      public int getCount() {
        return menu.size();
      }

      @Override
      public MenuItem getItem(int position) {
        return menu.getItem(position);
      }

      @Override
      public long getItemId(int position) {
        // Row ids are plain positions; the click handler reads the real menu id from the item
        // instead.
        return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem item = getItem(position);
        // Recycled rows keep the background set here, so only the text, typeface and check mark,
        // which depend on state, are refreshed below.
        if (convertView == null) {
          LayoutInflater inflater = LayoutInflater.from(getContext());
          convertView = inflater.inflate(R.layout.navigation_menu_item, parent, false);
          convertView.setBackground(createDefaultBackground());
        }
        CheckedTextView checkedTextView = (CheckedTextView) convertView;
        checkedTextView.setText(item.getTitle());
        checkedTextView.setTypeface(item.isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        checkedTextView.setChecked(item.isChecked());
        checkedTextView.refreshDrawableState();
        return convertView;
      }

      // Checked rows get the theme's highlight colour and all others stay transparent; if the
      // theme lacks colorControlHighlight this returns null and the row gets no background.
      private StateListDrawable createDefaultBackground() {
        TypedValue value = new TypedValue();
        StateListDrawable drawable = null;
        if (getContext().getTheme().resolveAttribute(R.attr.colorControlHighlight, value, true)) {
          drawable = new StateListDrawable();
          // States are matched in order, so the checked entry must come before the empty set,
          // which matches every state.
          drawable.addState(CHECKED_STATE_SET, new ColorDrawable(value.data));
          drawable.addState(EMPTY_STATE_SET, new ColorDrawable(Color.TRANSPARENT));
        }
        return drawable;
      }
    };
    menuListView.setAdapter(adapter);
    menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include headers: with one header, tapped position 1 becomes menu index 0,
        // and results at or past menu.size() are footer rows.
        position -= menuListView.getHeaderViewsCount();
        if(position < 0 || position >= menu.size()) {
          // Header or footer view. Not a real menu item.
          return;
        }
        int menuItemId = menu.getItem(position).getItemId();
        // Updates the highlight before notifying, so the listener already sees the new checked
        // item.
        setMenuItemChecked(menuItemId);
        if (listener != null) {
          listener.onNavigationItemSelected(menuItemId);
        }
      }
    });

    return menu;
  }

  /**
   * Checks only the item with this id and unchecks the rest; an id not in the menu clears every
   * check. inflateMenu must have run first.
   */
  public void setMenuItemChecked(int menuId) {
    for (int i = 0; i < menu.size(); ++i) {
      MenuItem item = menu.getItem(i);
      item.setChecked(menuId == item.getItemId());
    }
    adapter.notifyDataSetChanged();
  }

  public void setNavigationItemSelectedListener(NavigationItemSelectedListener listener) {
    this.listener = listener;
  }

  public Menu getMenu() {
    return menu;
  }

}
