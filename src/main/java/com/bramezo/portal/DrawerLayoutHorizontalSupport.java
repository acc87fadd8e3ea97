/*
 * A DrawerLayout that stops intercepting touches inside a fixed band over the student list while
 * the navigation drawer is open, so the list gets those gestures instead of the drawer. set must
 * be called with all three views for the band check to run; until then, interception is left to
 * DrawerLayout.
 */
package com.bramezo.portal;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

public class DrawerLayoutHorizontalSupport extends DrawerLayout {

    private NavigationView mNavigationView;
    private RecyclerView studentList;
    private ScrollView mainScrollView;

    public DrawerLayoutHorizontalSupport(Context context) {
        super(context);
    }

    public DrawerLayoutHorizontalSupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayoutHorizontalSupport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mNavigationView != null) {
            Log.e("isInsie", "" + isInside(event));
            Log.e("isDrawerOpen", "" + isDrawerOpen(mNavigationView));
            // Returning false leaves the touch to the child views, so the list can scroll.
            if (isInside(event) && isDrawerOpen(mNavigationView)) {
                return false;
            }
        }

        // An exception from the parent's interception is logged and treated as not intercepting.
        try {
            return super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isInside(MotionEvent event) {
        Log.e("event x", "" + event.getX());
        Log.e("recycle left", "" + studentList.getLeft());
        Log.e("recycle right", "" + studentList.getRight());
        Log.e("event y", "" + event.getY());
        Log.e("recycle top", "" + mainScrollView.getTop());
        Log.e("recycle bottom", "" + (mainScrollView.getTop() + 289));
        // The band spans the list's left to right edges and 289 pixels down from the scroll view's
        // top, e.g. with a top of 100, y from 100 to 389 counts as inside.
        return event.getX() >= studentList.getLeft() && event.getX() <= studentList.getRight()
                && event.getY() >= mainScrollView.getTop() && event.getY() <= mainScrollView.getTop() + 289;
    }

    public void set(NavigationView mNavigationView, RecyclerView studentList, ScrollView mainScrollView) {
        this.studentList = studentList;
        this.mNavigationView = mNavigationView;
        this.mainScrollView = mainScrollView;
    }
}
