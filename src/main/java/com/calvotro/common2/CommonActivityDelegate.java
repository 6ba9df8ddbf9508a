/*
 * Declares the lifecycle, title, menu and content-view calls an activity can hand off to a helper
 * object. It also supplies Stub, an implementation whose methods do nothing.
 * CommonProgressBarActivity uses Stub as its delegate when isAppCompat is false and builds a
 * CommonAppCompatDelegate otherwise, so its getDelegate never returns null.
 */
package com.calvotro.common2;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public interface CommonActivityDelegate {

    /**
     * Shared instance with no fields: every method returns at once, so one object can serve any
     * number of activities.
     */
    static final CommonActivityDelegate Stub = new CommonActivityDelegate() {

        @Override
        public void onPreCreate(Bundle savedInstanceState) {

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
        }

        @Override
        public void onPostCreate(Bundle savedInstanceState) {
        }

        @Override
        public void onPostResume() {

        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onStop() {

        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }

        @Override
        public void setTitle(CharSequence title) {

        }

        @Override
        public boolean isInterceptNativeMethods() {
            return false;
        }

        @Override
        public void invalidateOptionsMenu() {

        }

        // Stub gives no inflater, so code that may hold the stub has to check for null before
        // inflating menus.
        @Override
        public MenuInflater getMenuInflater() {
            return null;
        }

        @Override
        public void setContentView(int layoutResID) {

        }

        @Override
        public void setContentView(View view) {

        }

        @Override
        public void setContentView(View view, ViewGroup.LayoutParams params) {

        }

        @Override
        public void addContentView(View view, ViewGroup.LayoutParams params) {

        }

    };

    void onPreCreate(Bundle savedInstanceState);

    void onCreate(Bundle savedInstanceState);

    void onPostCreate(Bundle savedInstanceState);

    void onPostResume();

    void onDestroy();

    void onStop();

    void onConfigurationChanged(Configuration newConfig);

    void setTitle(CharSequence title);

    boolean isInterceptNativeMethods();

    void invalidateOptionsMenu();

    MenuInflater getMenuInflater();

    void setContentView(int layoutResID);

    void setContentView(View view);

    void setContentView(View view, ViewGroup.LayoutParams params);

    void addContentView(View view, ViewGroup.LayoutParams params);

}
