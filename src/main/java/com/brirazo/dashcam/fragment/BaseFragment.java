/*
 * Common base for the app's fragments. On attach it captures the hosting MainActivity. In onCreate
 * it fetches the shared StoragePaths and CameraApi instances and the activity's FragmentNavigator.
 * onCreateView then inflates the subclass's layout and runs initView, initValue and initAction in
 * that order. The fragment lifecycle calls onAttach and onCreate before onCreateView, so these
 * fields are set before any hook runs.
 */
package com.brirazo.dashcam.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.navigation.FragmentNavigator;
import com.brirazo.dashcam.util.CameraApi;
import com.brirazo.dashcam.util.StoragePaths;

import java.util.Locale;

public abstract class BaseFragment extends Fragment {

    protected Context context;
    protected MainActivity activity;
    protected CameraApi deviceConfig;
    protected StoragePaths preferences;
    protected View rootView;
    protected FragmentNavigator navigator;

    protected static float halfAlpha = 0.5f;
    protected static float fullAlpha = 1f;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(getLayoutId(), container, false);
        // Returning true consumes every touch on the root, so taps on empty areas are not passed
        // on to views lying behind this fragment.
        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        initView();
        initValue();
        initAction();
        return this.rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        this.activity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        this.preferences = StoragePaths.getInstance(this.context);
        this.deviceConfig = CameraApi.getInstance(this.context);
        // Relies on activity having been set in onAttach, which the lifecycle runs before
        // onCreate.
        this.navigator = getMainActivity().getFragmentStack();

        initLocale();
    }

    protected void initLocale() {
        // Reads the default locale; the result is not used
        Locale.getDefault();
    }

    protected MainActivity getMainActivity() {
        return this.activity;
    }

    /**
     * The override does not call super, so the fragment writes nothing into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }


    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initValue();

    protected abstract void initAction();

    /**
     * Resolves through the attached activity, which is null before onAttach.
     */
    public String localize(int resID) {
        return activity.getString(resID);
    }
}
