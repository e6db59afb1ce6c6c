/*
 * Supplies the tutorial pages to a fragment pager. getCount limits the pager to pageCount pages,
 * and getItem builds a new fragment for each requested position.
 */
package com.brirazo.dashcam.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.brirazo.dashcam.tutorial.Tutorial01Fragment;
import com.brirazo.dashcam.tutorial.Tutorial02Fragment;

public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * Static, so every instance shares this one-page count; with 1, only position 0 passes the
     * check in getItem.
     */
    private static int pageCount = 1;
    public TabPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    /**
     * Overwritten on each getItem call and returned, so it holds the most recently built fragment.
     */
    private Fragment currentFragment = new Fragment();
    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to pageCount-1 return null instead of a fragment.
        if(position < 0 || pageCount <= position) return null;
        switch (position) {
            case 0 :
                currentFragment = new Tutorial02Fragment();
                break;
            case 1 :
                currentFragment = new Tutorial01Fragment();
                break;
        }
        return currentFragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
