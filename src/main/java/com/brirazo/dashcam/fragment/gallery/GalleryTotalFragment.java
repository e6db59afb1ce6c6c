/*
 * Shows two tabs that each open a GalleryFragment, one for the dashcam and one for the device.
 * initView binds and labels the tabs and enables the dashcam tab from the activity's device state.
 * initAction gives both tabs one click listener. A dashcam click may first run a connection check.
 * Both paths end in openGallery, which passes the chosen tab to the new fragment as a boolean
 * argument.
 */
package com.brirazo.dashcam.fragment.gallery;

import android.os.Bundle;
import android.view.View;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.fragment.BaseFragment;
import com.brirazo.dashcam.util.DebouncedClickListener;
import com.brirazo.dashcam.view.menu.SettingItem;

public class GalleryTotalFragment extends BaseFragment {

    private SettingItem dashcamTab;
    private SettingItem deviceTab;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gallery_total;
    }

    @Override
    protected void initView() {
        // Bind each tab view and set label/icon
        dashcamTab = new SettingItem(rootView, R.id.btn_recording_dashcam);
        deviceTab  = new SettingItem(rootView, R.id.btn_saved_video);

        dashcamTab.setTitle(localize(R.string.title_video_dashcam));
        deviceTab.setTitle(localize(R.string.title_video_device));
        dashcamTab.setDescription(localize(R.string.recording_dashcam_desc));
        deviceTab.setDescription(localize(R.string.recording_device_desc));
        dashcamTab.setIcon(R.drawable.ic_recordings_dashcam);
        deviceTab.setIcon(R.drawable.ic_recordings_archive);

        refreshTabStates();
    }

    @Override
    protected void initValue() {
        // No additional data binding required
    }

    @Override
    protected void initAction() {
        bindClickListeners();
    }

    /** Update the dashcam tab from the current device state */
    private void refreshTabStates() {
        // Only the dashcam tab's enabled flag follows device state; the device tab is never
        // disabled here.
        boolean online = getMainActivity().getDeviceState().isEnabled();
        dashcamTab.setItemEnabled(online);
    }

    /** Attach click listeners to both gallery tabs */
    private void bindClickListeners() {
        // One listener instance serves both tab roots and dispatches on the clicked view's id; any
        // other id does nothing.
        DebouncedClickListener listener = new DebouncedClickListener(1000L) {
            @Override
            public void onDebouncedClick(View v) {
                if (v.getId() == R.id.btn_recording_dashcam) {
                    handleDashcamClick(v);
                } else if (v.getId() == R.id.btn_saved_video) {
                    openGallery(v.getId());
                }
            }
        };

        dashcamTab.getRoot().setOnClickListener(listener);
        deviceTab.getRoot().setOnClickListener(listener);
    }

    /** Handle dashcam tab click with connection check */
    private void handleDashcamClick(View tabView) {
        // On first run the connection is checked before opening. Success re-reads the device
        // state, so the tab's enabled flag updates, and then opens the gallery; failure opens the
        // tutorial instead. After first run the gallery opens only while the device state is
        // enabled, so a click on a disabled dashcam tab is ignored.
        if (getMainActivity().isFirstRun()) {
            getMainActivity().verifyConnection(2, success -> {
                if (success) {
                    refreshTabStates();
                    openGallery(tabView.getId());
                } else {
                    getMainActivity().openTutorial();
                }
            });
        } else if (getMainActivity().getDeviceState().isEnabled()) {
            openGallery(tabView.getId());
        }
    }

    /** Open the gallery fragment with appropriate arguments */
    private void openGallery(int tabId) {
        GalleryFragment galleryFragment = new GalleryFragment();
        Bundle args = new Bundle();
        // Any id other than the dashcam tab's gives false, so the device tab opens the gallery
        // with FILE_TYPE_BB false.
        boolean isDashcam = tabId == R.id.btn_recording_dashcam;
        args.putBoolean("FILE_TYPE_BB", isDashcam);
        galleryFragment.setArguments(args);

        // Show the gallery fragment
        navigator.showFragment(galleryFragment);
    }
}
