/*
 * Serves a fixed number of pager pages, each a newly created EmptyFragment for positions 0 through
 * 4.
 */
package com.brirazo.dashcam.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.brirazo.dashcam.fragment.empty.EmptyFragment;
import com.brirazo.dashcam.util.Logger;

/**
 * Pager adapter that creates a new page fragment for each valid position.
 */
public class PhotoPagerAdapter extends FragmentPagerAdapter {
    /**
     * Fixed at construction; getCount() reports it and getItem() rejects positions outside 0..count-1.
     */
    private int count;
    /**
     * Holds the last fragment getItem created; positions past 4 get this instance back, or the
     * plain Fragment made here if none was created yet.
     */
    private Fragment fragment = new Fragment();
    
    public PhotoPagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }
    
    @Override
    public int getCount() {
        return count;
    }
    
    @Override
    public Fragment getItem(int position) {
        // Out-of-range positions log an error and return null. Example: with count 7, getItem(7)
        // returns null, and getItem(6) returns the fragment made by the latest earlier call.
        if (position < 0 || count <= position) {
            Logger.error("return null!!!!!", true);
            return null;
        } else {
            switch (position) {
                case 0:
                    fragment = new EmptyFragment();
                    return fragment;
                case 1:
                    fragment = new EmptyFragment();
                    return fragment;
                case 2:
                    fragment = new EmptyFragment();
                    return fragment;
                case 3:
                    fragment = new EmptyFragment();
                    return fragment;
                case 4:
                    fragment = new EmptyFragment();
                    return fragment;
                default:
                    return fragment;
            }
        }
    }
}
