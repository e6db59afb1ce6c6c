package com.brirazo.dashcam.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.brirazo.dashcam.fragment.gallery.MediaListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter holding one media list fragment per category.
 */
public class FileTypePagerAdapter extends FragmentPagerAdapter {
    /**
     * Built once in the constructor and never replaced, so getItem() returns the same instance for a
     * position on every call.
     */
    private List<Fragment> fragments = new ArrayList<>();
    
    public FileTypePagerAdapter(FragmentManager fm, boolean isBbFile) {
        super(fm);
        // Four pages, categories 0 to 3, all sharing the same BB-file flag.
        for (int i=0; i < 4; i++){
            Fragment frag = new MediaListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("category", i);
            bundle.putBoolean("FILE_TYPE_BB", isBbFile);
            frag.setArguments(bundle);
            fragments.add(frag);
        }
    }
    
    @Override
    public int getCount() {
        return fragments != null ? fragments.size() : 0;
    }
    
    /**
     * Valid positions are 0 to 3; others throw IndexOutOfBoundsException from the list.
     */
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
