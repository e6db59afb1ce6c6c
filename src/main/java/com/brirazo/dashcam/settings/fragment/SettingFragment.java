package com.brirazo.dashcam.settings.fragment;

import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.dialog.CustomDialog;
import com.brirazo.dashcam.dialog.toast.ToastManager;
import com.brirazo.dashcam.fragment.BaseFragment;
import com.brirazo.dashcam.fragment.settings.DataProtectionFragment;
import com.brirazo.dashcam.fragment.settings.RecordingModeFragment;
import com.brirazo.dashcam.fragment.settings.WifiFragment;
import com.brirazo.dashcam.network.HttpHelper;
import com.brirazo.dashcam.util.DebouncedClickListener;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.view.menu.ButtonItem;
import com.brirazo.dashcam.view.menu.SettingItem;

/**
 * Settings hub screen that presents navigation rows for each settings sub-area.
 *
 * <p>Each row navigates to its corresponding sub-fragment (Wi-Fi, recording mode,
 * system, video overlay, data protection). A factory reset button sends the
 * dashcam command after user confirmation.</p>
 */
public class SettingFragment extends BaseFragment {

    /**
     * Navigation row for Wi-Fi network settings.
     */
    private SettingItem wifiItem;
    /** Navigation row for recording mode settings. */
    private SettingItem recordingModeItem;
    /** Navigation row for system settings. */
    private SettingItem systemItem;
    /** Navigation row for video overlay settings. */
    private SettingItem overlayItem;
    /** Navigation row for data protection settings. */
    private SettingItem dataProtectionItem;
    /** Dialog shown to confirm the factory reset action. */
    private CustomDialog factoryResetDialog;

    /**
     * Progress view shown while the factory reset is sent.
     */
    private View progressView;

    /**
     * Destructive action button that triggers a factory reset after confirmation.
     */
    private ButtonItem factoryResetButton;

    /**
     * Navigates to a settings sub-fragment via the navigator.
     *
     * @param fragment the fragment to display
     */
    private void showFragment(Fragment fragment) {
        navigator.showFragment(fragment);
    }

    /**
     * Opens the settings sub-screen corresponding to the tapped row.
     *
     * @param viewId the view ID of the tapped navigation row
     */
    private void openMenu(int viewId) {
        BaseFragment target;

        // The cases match the ids of the row roots bound in bindClickListeners, and any other id
        // does nothing. A fresh fragment is built on every tap.
        switch (viewId) {
            case R.id.btn_wifi_connection:
                target = new WifiFragment();
                break;
            case R.id.btn_video_overlay:
                target = new VideoOverlayFragment();
                break;
            case R.id.btn_recording_mode:
                target = new RecordingModeFragment();
                break;
            case R.id.btn_data_protection:
                target = new DataProtectionFragment();
                break;
            case R.id.btn_system_setting:
                target = new SystemSettingsFragment();
                break;
            default:
                return;
        }

        showFragment(target);
    }

    private void setFactoryButtonEnabled(boolean enabled) {
        factoryResetButton.setEnabledState(enabled);
    }

    /**
     * Shows the factory-reset confirmation dialog with Continue/Cancel buttons.
     *
     * <p>On confirmation, sends the factory-reset command to the dashcam,
     * displays a reboot toast, and hands control back to the navigator
     * after a short delay.</p>
     */
    private void showFactoryResetDialog() {
        // The listener is set each time the dialog opens, before the buttons and message. The
        // dialog is shown last.
        factoryResetDialog.setButtonListener(new CustomDialog.ButtonListener() {
                    @Override
                    public void onRightClick() {
                        // The right button is Cancel (see setRightButton below). It only logs, so
                        // no reset is sent.
                        super.onRightClick();
                        Logger.debug("onnegative",true);
                    }

                    @Override
                    public void onLeftClick() {
                        // The left button is Continue, the confirming action.
                        super.onLeftClick();
                        Logger.debug("onpositive",true);
                        // Progress is shown and the reset button is disabled, which blocks another
                        // tap on it until a reply arrives.
                        progressView.setVisibility(View.VISIBLE);
                        setFactoryButtonEnabled(false);

                        deviceConfig.factoryReset(new HttpHelper.ResponseListener() {
                            @Override
                            public void onSuccess(String result) {
                                // A reset is followed by a reboot, so the link is marked down and
                                // reconnection is delayed by 12000.
                                getMainActivity().setConnected(false);

                                getMainActivity().openLoading(12000);

                                ToastManager.create(getMainActivity(), localize(R.string.save_success_reboot)).show();

                                // The 200 ms delay lets the toast start before hideFragments leaves
                                // this screen. Progress and the button are not restored here
                                // because the screen is left.
                                new Handler().postDelayed(() -> getMainActivity().hideFragments(), 200L);
                            }

                            @Override
                            public void onError(String error) {
                                // Restores the screen so the user can try the reset again.
                                ToastManager.create(getMainActivity(), localize(R.string.save_failed)).show();
                                progressView.setVisibility(View.GONE);
                                setFactoryButtonEnabled(true);
                            }
                        });
                    }
                }
        );

        factoryResetDialog.setLeftButton(true, localize(R.string.txt_continue));
        factoryResetDialog.setRightButton(true, localize(R.string.btn_cancel));
        factoryResetDialog.setMessage(localize(R.string.factory_default_message));
        factoryResetDialog.show();
    }

    private void createDataProtectionItem() {
        dataProtectionItem = new SettingItem(rootView, R.id.btn_data_protection);
        dataProtectionItem.setTitle(localize(R.string.setting_btn_txt_data_protection_title));
        dataProtectionItem.setDescription(localize(R.string.setting_btn_txt_data_protection_desc));
        dataProtectionItem.setIcon(R.drawable.option_img_data);
    }

    private void createFactoryResetButton() {
        factoryResetButton = new ButtonItem(rootView, R.id.btn_factory_default);
        factoryResetButton.setText(localize(R.string.btn_txt_factory_defaults));
        factoryResetButton.setOnClickCallback(new ButtonItem.OnClickCallback() {
            @Override
            public void onClick() {
                showFactoryResetDialog();
            }
        });
    }

    private void createRecordingModeItem() {
        recordingModeItem = new SettingItem(rootView, R.id.btn_recording_mode);
        recordingModeItem.setTitle(localize(R.string.setting_btn_txt_rec_mode_title));
        recordingModeItem.setDescription(localize(R.string.setting_btn_txt_rec_mode_desc));
        recordingModeItem.setIcon(R.drawable.setting_recording_img);
    }

    private void createSystemItem() {
        systemItem = new SettingItem(rootView, R.id.btn_system_setting);
        systemItem.setTitle(localize(R.string.setting_btn_txt_system_title));
        systemItem.setDescription(localize(R.string.setting_btn_txt_system_desc));
        systemItem.setIcon(R.drawable.setting_system_img);
    }

    private void createOverlayItem() {
        overlayItem = new SettingItem(rootView, R.id.btn_video_overlay);
        overlayItem.setTitle(localize(R.string.setting_btn_txt_video_overlay_title));
        overlayItem.setDescription(localize(R.string.setting_btn_txt_video_overlay_desc));
        overlayItem.setIcon(R.drawable.setting_video_img);
    }

    private void createWifiItem() {
        wifiItem = new SettingItem(rootView, R.id.btn_wifi_connection);
        wifiItem.setTitle(localize(R.string.setting_btn_txt_wifi_title));
        wifiItem.setDescription(localize(R.string.setting_btn_txt_wifi_desc));
        wifiItem.setIcon(R.drawable.setting_wifi_img);
    }

    private void bindClickListeners() {
        // A 1000 ms debounce keeps a double tap from opening two sub-screens. The tapped view's id
        // picks the target.
        DebouncedClickListener listener = new DebouncedClickListener(1000L) {
            @Override
            public void onDebouncedClick(View v) {
                openMenu(v.getId());
            }
        };

        wifiItem.getRoot().setOnClickListener(listener);
        recordingModeItem.getRoot().setOnClickListener(listener);
        systemItem.getRoot().setOnClickListener(listener);
        overlayItem.getRoot().setOnClickListener(listener);
        dataProtectionItem.getRoot().setOnClickListener(listener);
    }

    /** Dismisses the factory reset dialog if it is still showing. */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The dialog is built in initView, so it can be null if this runs earlier.
        if (factoryResetDialog != null) {
            if (factoryResetDialog.isShowing()) {
                factoryResetDialog.dismiss();
            }
        }
    }

    @Override
    protected void initAction() {
        // The connection state is read once here, so reset is offered only if connected at this
        // moment. initView must already have built the button and the rows.
        setFactoryButtonEnabled(getMainActivity().getDeviceState().isEnabled());
        bindClickListeners();
    }

    @Override
    protected void initValue() {

    }

    @Override
    protected void initView() {
        // Built before any button exists, so the reset button always has a dialog to show.
        factoryResetDialog = new CustomDialog(getMainActivity());

        progressView = rootView.findViewById(R.id.progress);

        createWifiItem();
        createRecordingModeItem();
        createSystemItem();
        createOverlayItem();
        createDataProtectionItem();
        createFactoryResetButton();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting;
    }
}
