/*
 * Base activity that puts each screen's content inside a shared template with a toolbar, a
 * navigation drawer and a full-screen progress bar. onCreate inflates the template and the
 * toolbar, then builds a CommonNavigation that sends its Listener callbacks to this class's
 * protected hooks and reports drawer item clicks back to onNavigationItemSelected. Subclasses
 * choose drawer mode or back-arrow mode by implementing isNavigationEnabled. Every setContentView
 * overload places the subclass's view in the template's content frame instead of replacing the
 * whole window. Home and back presses go to the navigation object first.
 */
package com.calvotro.common.appcompat;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.calvotro.common2.CommonActivity;
import com.calvotro.common2.MenuBuilder;

public abstract class CommonNavigationActivity extends CommonActivity
        implements CommonNavigationActivityInterface,
        CommonNavigationView.NavigationItemSelectedListener {

    private CommonNavigation navigation;
    private CommonAppCompatDelegate mDelegate;
    private View contentView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calls the superclass version directly because this class's own setContentView would put
        // the template inside the content frame that the template itself provides.
        super.setContentView(R.layout.template_navigation_activity);

        ViewStub toolbarstub = (ViewStub) findViewById(R.id.toolbar_viewstub);
        // The toolbar stub has to be inflated before getNavigation runs, because CommonNavigation
        // looks the toolbar up by id in its constructor.
        toolbarstub.inflate();

        progressBar = (ProgressBar) findViewById(R.id.full_screen_progress);

        // Subclasses decide here, per saved state, whether the screen starts in drawer mode or
        // back-arrow mode.
        getNavigation().setup(savedInstanceState,
                isNavigationEnabled(savedInstanceState));
    }

    @Override
    public CommonNavigation getNavigation() {
        // Built lazily so that any call to it, from onCreate or elsewhere, gets the same instance,
        // created with this activity's shared delegate.
        if (navigation == null) {
            navigation = new CommonNavigation(this, getDelegate());
            navigation
                    .setNavigationItemSelectedListener(CommonNavigationActivity.this);

            navigation.setListener(new CommonNavigation.Listener() {

                @Override
                public void onCreateActionBar(Bundle savedInstanceState,
                        Toolbar toolbar, ActionBar actionBar) {
                    CommonNavigationActivity.this.onCreateActionBar(
                            savedInstanceState, toolbar, actionBar);
                }

                @Override
                public void onCreateNavigationView(Bundle savedInstanceState,
                        CommonNavigationView navigationView) {
                    CommonNavigationActivity.this.onCreateNavigationView(
                            savedInstanceState, navigationView);
                }

                @Override
                public Menu onCreateNavigationMenu(Bundle savedInstanceState,
                        CommonNavigationView navigationView) {
                    return CommonNavigationActivity.this
                            .onCreateNavigationMenu(savedInstanceState,
                                    navigationView);
                }

                @Override
                public void onPrepareNavigationMenu(
                        CommonNavigationView navigationView, Menu menu) {
                    CommonNavigationActivity.this.onPrepareNavigationMenu(
                            navigationView, menu);
                }
            });

        }
        return navigation;
    }

    protected void onCreateActionBar(Bundle savedInstanceState, Toolbar toolbar,
            ActionBar actionBar) {
    }

    protected void onCreateNavigationView(Bundle savedInstanceState,
            CommonNavigationView navigationView) {

    }

    /**
     * Default menu for the drawer: the shared default navigation menu, with its app-name item
     * titled with the application's label.
     */
    protected Menu onCreateNavigationMenu(Bundle savedInstanceState,
            CommonNavigationView navigationView) {
        Menu menu = navigationView.inflateMenu(R.menu.default_navigation_menu,
                getMenuInflater());
        MenuItem item = menu.findItem(R.id.menu_app_name);
        item.setTitle(getApplicationInfo().labelRes);

        return menu;
    }

    @Override
    public void setContentView(int layoutResId) {
        FrameLayout contentLayout = (FrameLayout)findViewById(R.id.content_layout);
        // Inflating with the frame as parent but without attaching lets the root view keep its
        // layout parameters. setContentViewImpl adds it afterwards.
        View cv =getLayoutInflater().inflate(layoutResId, contentLayout, false);
        setContentViewImpl(cv, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = getNavigation().onOptionsItemSelected(item);

        if (!processed) {
            // In back-arrow mode the navigation object does not handle home, so home finishes this
            // activity.
            if (item.getItemId() == android.R.id.home) {
                finish();
                processed = true;
            } else {
                processed = super.onOptionsItemSelected(item);
            }
        }

        return processed;
    }

    @Override
    public boolean onNavigationItemSelected(int id) {
        // Help, legal and privacy each open their web page and return true, which makes
        // CommonNavigation close the drawer. Any other id returns false and leaves the drawer
        // open.
        boolean processed = true;
        if (id == R.id.menu_help) {
            startActivity(CommonWebViewActivity
                    .createDefaultIntentHelp(getApplicationContext()));
        } else if (id == R.id.menu_legal) {
            startActivity(CommonWebViewActivity
                    .createDefaultIntentLegal(getApplicationContext()));
        } else if (id == R.id.menu_privacy) {
            startActivity(CommonWebViewActivity
                    .createDefaultIntentPrivacy(getApplicationContext()));
        } else {
            processed = false;
        }
        return processed;
    }

    @Override
    public final void setContentView(View actualView) {
        setContentViewImpl(actualView, null);
    }

    @Override
    public final void setContentView(View actualView, ViewGroup.LayoutParams params) {
        setContentViewImpl(actualView, params);
    }

    protected void setContentViewImpl(View actualView, ViewGroup.LayoutParams params) {
        FrameLayout contentLayout = (FrameLayout)findViewById(R.id.content_layout);
        // Only one content view is kept in the frame. Setting a new one removes the previous one
        // first.
        if (contentView != null) {
            contentLayout.removeView(contentView);
        }
        contentView = actualView;
        if (params != null) {
            contentLayout.addView(contentView, params);
        } else {
            // Without parameters the view goes in at index 0, which draws it beneath any other
            // children of the frame.
            contentLayout.addView(contentView, 0);
        }
    }

    public abstract boolean isNavigationEnabled(Bundle savedInstanceState);

    @Override
    public void onBackPressed() {
        boolean processed = getNavigation().onBackPressed();

        if (!processed) {
            super.onBackPressed();
        }
    }

    @Override
    public MenuBuilder createMenuBuilder() {

        MenuBuilder menuBuilder;
        if (ScreenUtils.isLargeActionBar(this)) {
            // A large action bar gets the default menu with a refresh item, and smaller ones get
            // an empty menu.
            menuBuilder = MenuBuilder.createDefaultFromClover(this, getClover())
                    .showRefresh(true);
        } else {
            menuBuilder = MenuBuilder.createEmpty(this);
        }

        return menuBuilder;
    }

    public void showProgressBar() {
        // The content view is set to GONE rather than INVISIBLE while loading, so it takes up no
        // space. hideProgressBar undoes this.
        progressBar.setVisibility(View.VISIBLE);
        if (contentView!=null) {
            contentView.setVisibility(View.GONE);
        }
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
        if (contentView!=null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    protected void onPrepareNavigationMenu(CommonNavigationView navigationView,
            Menu menu) {
    }

    @Override
    public CommonAppCompatDelegate getDelegate() {
        // Created lazily so that getNavigation and getSupportActionBar share one AppCompat
        // delegate, whichever of them is called first.
        if (mDelegate == null) {
            mDelegate = new CommonAppCompatDelegate(this);
        }
        return mDelegate;
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void updateTestModeDisplay() {
        super.updateTestModeDisplay();
        // The action bar may still be null if this runs before the toolbar has been installed, and
        // in that case only the superclass update happens.
        if (getSupportActionBar() != null) {
            ScreenUtils.updateTestModeDisplay(getSupportActionBar(), this );
        }
    }
}
