/*
 * Adapts AppCompat's delegate to the shared activity-delegate interface so that an activity can
 * get AppCompat behavior through composition. Each lifecycle and content-view call passes straight
 * through to one AppCompatDelegate created for the given activity. That delegate is created
 * without a callback. The host activity must forward its lifecycle calls in the normal order,
 * starting with onPreCreate. The two support action bar methods go beyond the interface and let
 * callers install a Toolbar and read back the resulting ActionBar.
 */
package com.calvotro.common.appcompat;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvotro.common2.CommonActivityDelegate;

public class CommonAppCompatDelegate implements CommonActivityDelegate {

    private AppCompatDelegate mDelegate;

    public CommonAppCompatDelegate(Activity activity) {
        mDelegate = AppCompatDelegate.create(activity,null);
    }

    @Override
    public void onPreCreate(Bundle savedInstanceState) {
        // Installs AppCompat's view factory on the layout inflater, so it has to run before any
        // layout is inflated; otherwise widgets would not be replaced by their AppCompat versions.
        mDelegate.installViewFactory();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mDelegate.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        mDelegate.onPostCreate(savedInstanceState);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return mDelegate.getMenuInflater();
    }

    @Override
    public void setContentView(int layoutResId) {
        mDelegate.setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        mDelegate.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mDelegate.setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        mDelegate.addContentView(view, params);
    }

    @Override
    public void onPostResume() {
        mDelegate.onPostResume();
    }

    @Override
    public void setTitle(CharSequence title) {
        mDelegate.setTitle(title);
    }

    @Override
    public boolean isInterceptNativeMethods() {
        // Always returns true, no matter what state the delegate is in.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mDelegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop() {
        mDelegate.onStop();
    }

    @Override
    public void onDestroy() {
        mDelegate.onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        mDelegate.invalidateOptionsMenu();
    }


    public ActionBar getSupportActionBar() {
        return mDelegate.getSupportActionBar();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        // Makes the given Toolbar act as the action bar, so getSupportActionBar returns a wrapper
        // around it after this call.
        mDelegate.setSupportActionBar(toolbar);
    }
}
