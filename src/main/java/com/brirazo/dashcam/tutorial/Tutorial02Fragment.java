/*
 * Shows a static tutorial page by inflating fragment_tutorial_02; it holds no state or logic.
 */
package com.brirazo.dashcam.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brirazo.dashcam.R;

public class Tutorial02Fragment extends Fragment {

	/**
	 * attachToRoot is false because the fragment manager adds the returned view to container
	 * itself.
	 */
	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tutorial_02, container, false);
	}
}
