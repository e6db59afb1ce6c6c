package com.brirazo.dashcam.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.h;
import androidx.fragment.app.l;

import com.brirazo.dashcam.fragment.gallery.MediaListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter holding one media list fragment per category.
 */
public class FileTypePagerAdapter extends l {
    /**
     * Built once in the constructor and never replaced, so b() returns the same instance for a
     * position on every call.
     */
    private List<Fragment> fragments = new ArrayList<>();
    
    public FileTypePagerAdapter(h fm, boolean isBbFile) {
        super(fm);
        // Four pages, categories 0 to 3, all sharing the same BB-file flag.
        for (int i=0; i < 4; i++){
            Fragment frag = new MediaListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("category", i);
            bundle.putBoolean("FILE_TYPE_BB", isBbFile);
            frag.m(bundle);
            fragments.add(frag);
        }
    }
    
    @Override
    public int a() {
        return fragments != null ? fragments.size() : 0;
    }
    
    /**
     * Valid positions are 0 to 3; others throw IndexOutOfBoundsException from the list.
     */
    @Override
    public Fragment b(int position) {
        return fragments.get(position);
    }
}
