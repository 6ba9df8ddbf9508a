/*
 * Controls a navigation drawer screen made of a DrawerLayout, a CommonNavigationView and a
 * Toolbar. setup must be called once, after those views exist. It installs the toolbar as the
 * action bar, builds the drawer's header, menu and footer, lets an optional Listener customize
 * each step, and then switches the home button between hamburger and back-arrow modes. The
 * navigation view's enabled flag stores which mode is active, and onOptionsItemSelected reads it
 * to decide whether the home button opens the drawer. Drawer item clicks go to a separate item
 * listener, and the drawer closes only when that listener reports the click as handled.
 */
package com.calvotro.common.appcompat;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.calvotro.common2.CommonActivity;

public class CommonNavigation {

    /**
     * Optional hooks that let the owner customize the action bar and the drawer contents while
     * setup runs.
     */
    public interface Listener {
        void onCreateActionBar(Bundle savedInstanceState, Toolbar toolbar,
                ActionBar actionBar);

        void onCreateNavigationView(Bundle savedInstanceState,
                CommonNavigationView navigationView);

        void onPrepareNavigationMenu(CommonNavigationView navigationView,
                Menu menu);

        Menu onCreateNavigationMenu(Bundle savedInstanceState,
                CommonNavigationView navigationView);

    }

    private Activity context;
    private CommonAppCompatDelegate appCompatDelegate;
    private Listener listener;
    private DrawerLayout drawerLayout;
    private CommonNavigationView navigationView;
    private Toolbar toolbar;
    private CommonNavigationView.NavigationItemSelectedListener navigationItemSelectedListener;

    public CommonNavigation(Activity context,
            CommonAppCompatDelegate appCompatDelegate) {
        // Finds the three views by id in the activity, so the activity's content must already
        // contain them when this constructor runs.
        this(context, appCompatDelegate,
                (DrawerLayout) context.findViewById(R.id.drawer_layout),
                (CommonNavigationView) context
                        .findViewById(R.id.navigation_view),
                (Toolbar) context.findViewById(R.id.toolbar));
    }

    public CommonNavigation(Activity context,
            CommonAppCompatDelegate appCompatDelegate,
            DrawerLayout drawerLayout, CommonNavigationView navigationView,
            Toolbar toolbar) {
        this.context = context;
        this.appCompatDelegate = appCompatDelegate;

        this.drawerLayout = drawerLayout;
        this.navigationView = navigationView;
        this.toolbar = toolbar;
    }

    public void setup(Bundle savedInstanceState, boolean navigationDrawerEnabled) {

        // The toolbar has to become the support action bar first; otherwise getSupportActionBar,
        // in the next call and in setHomeAsNavigationEnabled, would not return an ActionBar backed
        // by this toolbar.
        appCompatDelegate.setSupportActionBar(toolbar);
        onCreateActionBar(savedInstanceState, toolbar,
                appCompatDelegate.getSupportActionBar());
        onCreateNavigationView(savedInstanceState, navigationView);
        // Runs after the menu has been built by onCreateNavigationView, so listeners prepare the
        // menu that is actually shown in the drawer.
        onPrepareNavigationMenu(navigationView, navigationView.getMenu());
        setHomeAsNavigationEnabled(navigationDrawerEnabled);
    }

    public void setNavigationItemSelectedListener(
            CommonNavigationView.NavigationItemSelectedListener l) {
        this.navigationItemSelectedListener = l;
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    protected void onCreateActionBar(Bundle savedInstanceState, Toolbar toolbar,
            ActionBar actionBar) {
        if (listener != null) {
            listener.onCreateActionBar(savedInstanceState, toolbar, actionBar);
        }
    }

    protected void onCreateNavigationView(Bundle savedInstanceState,
            CommonNavigationView navigationView) {

        // Wraps the item listener set on this object. With no listener set, every click counts as
        // unhandled and the drawer stays open.
        navigationView
                .setNavigationItemSelectedListener(new CommonNavigationView.NavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(int menuItemId) {

                        boolean processed = false;
                        if (navigationItemSelectedListener != null) {
                            processed = navigationItemSelectedListener
                                    .onNavigationItemSelected(menuItemId);
                        }
                        if (processed) {
                            closeNavigationDrawer();
                        }
                        return processed;
                    }
                });

        // The header is inflated before the menu and the footer after it, which gives the drawer
        // its top-to-bottom order.
        navigationView.inflateHeaderView(ScreenUtils
                .getNavigationDrawerHeaderLayout(context));

        onCreateNavigationMenu(savedInstanceState, navigationView);

        navigationView.inflateFooterView(ScreenUtils
                .getNavigationDrawerFooterLayout(context));

        if (listener != null) {
            listener.onCreateNavigationView(savedInstanceState, navigationView);
        }
        // Runs after the listener hook, so it finds the sync button in the inflated header, if the
        // header has one.
        onCreateSyncButton(navigationView);
    }

    protected void onCreateSyncButton(CommonNavigationView navigationView) {
        View img = navigationView.findViewById(R.id.header_sync_btn);
        if (img != null) {

            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click is ignored while the view still has an animation attached, so
                    // repeated taps do not restart the spin or trigger more refreshes.
                    if (view.getAnimation() == null) {
                        Animation rotation = AnimationUtils.loadAnimation(
                                context, R.anim.sync_icon_anim);
                        // A repeat count of 2 makes the rotation play three times in total.
                        rotation.setRepeatCount(2);
                        view.startAnimation(rotation);
                        // The refresh runs only when the host activity is a CommonActivity;
                        // otherwise the click just spins the icon.
                        if (context instanceof CommonActivity) {
                            ((CommonActivity) context).systemWideRefresh();
                        }
                    }
                }
            });
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        // Home opens the drawer only in drawer mode, which the navigation view's enabled flag
        // records. Otherwise this returns false so the caller can handle home itself.
        if (item.getItemId() == android.R.id.home && navigationView.isEnabled()) {
            drawerLayout.openDrawer(GravityCompat.START);
            processed = true;
        }
        return processed;
    }

    public boolean onBackPressed() {
        boolean processed = false;
        // Back closes only a drawer opened from the start edge, and returns false when it is
        // closed so the caller can go on with normal back handling.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeNavigationDrawer();
            processed = true;
        }
        return processed;
    }

    protected Menu onCreateNavigationMenu(Bundle savedInstanceState,
            CommonNavigationView navigationView) {

        Menu menu = null;
        if (listener != null) {
            menu = listener.onCreateNavigationMenu(savedInstanceState,
                    navigationView);
        }
        // When there is no listener, or the listener returns null, the default navigation menu is
        // inflated instead.
        if (menu == null) {
            menu = navigationView.inflateMenu(R.menu.default_navigation_menu,
                    context.getMenuInflater());
        }

        MenuItem item = menu.findItem(R.id.menu_app_name);
        // When the menu has an app-name item, its title becomes the application's label resource;
        // menus without that item are left alone.
        if (item != null) {
            item.setTitle(context.getApplicationInfo().labelRes);
        }

        return menu;
    }

    public void setHomeAsNavigationEnabled(boolean enabled) {

        // Assumes setup has already installed the toolbar; without it this ActionBar may be null.
        ActionBar actionBar = appCompatDelegate.getSupportActionBar();

        if (enabled) {
            // Drawer mode unlocks swiping, shows the application icon as the toolbar logo and uses
            // the hamburger as the home indicator.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable icon = context.getPackageManager().getApplicationIcon(
                    context.getApplicationInfo());

            setActionBarLogo(icon);

            actionBar
                    .setHomeAsUpIndicator(ScreenUtils
                            .getActionBarHamburgerIcon(context));
        } else {
            // Back mode closes any open drawer, locks it closed, removes the logo and uses a back
            // arrow as the home indicator.
            closeNavigationDrawer();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(null);
            actionBar.setHomeAsUpIndicator(ScreenUtils
                    .getActionBarArrowBackIcon(context));
        }
        // This flag is the state that onOptionsItemSelected checks before it opens the drawer.
        navigationView.setEnabled(enabled);
    }

    public void setActionBarLogo(Drawable d) {
        toolbar.setLogo(d);
        // The toolbar's logo view is found by checking each ImageView child for the same drawable
        // reference that was just set, and only that view is resized.
        for (int i = 0; i < toolbar.getChildCount(); ++i) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageView) {
                ImageView logoImg = (ImageView) child;
                if (d == logoImg.getDrawable()) {
                    logoImg.setAdjustViewBounds(true);
                    // Caps the logo height at the size given by the theme's actionBarIconSize
                    // attribute and lets the view keep the image's aspect ratio.
                    logoImg.setMaxHeight(context
                            .getResources()
                            .getDimensionPixelSize(
                                    ScreenUtils.resolveThemeResourseIdAttribute(context,
                                            R.attr.actionBarIconSize)));
                    // Replaces only the right padding, which sets the gap between the logo and the
                    // title.
                    logoImg.setPadding(
                            logoImg.getPaddingLeft(),
                            logoImg.getPaddingTop(),
                            context.getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.toolbar_app_icon_padding),
                            logoImg.getPaddingBottom());
                }
            }
        }
    }

    protected void onPrepareNavigationMenu(CommonNavigationView navigationView,
            Menu menu) {
        if (listener != null) {
            listener.onPrepareNavigationMenu(navigationView, menu);
        }
    }

    public void closeNavigationDrawer() {
        drawerLayout.closeDrawers();
    }

    public CommonNavigationView getNavigationView() {
        return navigationView;
    }

}
