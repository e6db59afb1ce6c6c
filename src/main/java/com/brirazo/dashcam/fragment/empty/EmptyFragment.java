/*
 * Plain fragment that inflates fragment_empty without attaching it, leaving the container to add
 * the view; it has no state or actions.
 */
package com.brirazo.dashcam.fragment.empty;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brirazo.dashcam.R;

public class EmptyFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_empty, container, false);
    }
}
