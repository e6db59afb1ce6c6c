/*
 * Shows the camera's system settings (GPS mode, security LED, button LED dimming and speaker
 * volume) plus an SD card format action, and sends changes to the device. Stored values are read
 * into int fields that act as the baseline, and every control's listener calls updateApplyButton,
 * which enables Apply only while a control differs from that baseline. Apply sends the options to
 * the device and then issues a second save request; the fields and the local store are updated
 * only after both succeed. Country code and firmware version decide which rows are hidden on load,
 * and formatting runs behind a confirm dialog.
 */
package com.brirazo.dashcam.settings.fragment;

import android.animation.LayoutTransition;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.dialog.CustomDialog;
import com.brirazo.dashcam.dialog.toast.ToastManager;
import com.brirazo.dashcam.fragment.BaseFragment;
import com.brirazo.dashcam.network.HttpHelper;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.view.menu.ButtonItem;
import com.brirazo.dashcam.view.menu.OptionMenu;
import com.brirazo.dashcam.view.menu.SeekBarItem;
import com.brirazo.dashcam.view.menu.ToggleItem;

public class SystemSettingsFragment extends BaseFragment {
    private final String TAG = SystemSettingsFragment.class.getSimpleName();

    private OptionMenu gpsMenu;

    private ToggleItem securityLedMenu;

    private OptionMenu ledDimmingMenu;

    private SeekBarItem speakerVolumeMenu;

    private ButtonItem formatSdCardMenu;
    private ButtonItem applyButton;

    private CustomDialog confirmDialog;
    /**
     * The position of each label is the value sent and stored, so reordering these labels changes
     * which stored number each option means.
     */
    private String[] gpsOptions;

    private String[] ledDimmingOptions;

    private SettingPreferences settingsStore;

    private View progressView;
    /**
     * These fields hold the last stored or successfully saved values and are the baseline that
     * isSettingsChanged compares the controls against.
     */
    private int positionSystem;
    private int btnLedDimming;
    private int speakerVolume;
    private int securityLed;
    /**
     * -1 when no country is stored; 2 hides the GPS row and sends -1 for GPS, and 7 can hide the
     * security LED row on older firmware.
     */
    private int country;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_system;
    }

    @Override
    protected void initView() {
        enableLayoutTransitions();
        confirmDialog = new CustomDialog(getMainActivity());
        progressView = rootView.findViewById(R.id.progress);
    }

    @Override
    protected void initValue() {
        applyFirmwareOptionRules();
    }

    @Override
    protected void initAction() {
        getMainActivity().setTitle(localize(R.string.setting_btn_txt_system_title));
        initGpsMenu();
        initSecurityLedToggle();
        initLedDimmingMenu();
        initSpeakerVolume();
        initFormatSdCardMenu();
        // Apply is created last, so the null check in updateApplyButton skips any listener call
        // made while the earlier controls are being set up.
        initApplyButton();
        // Applies the device's enabled state to every control, then recomputes Apply so it stays
        // enabled only when something has changed.
        setControlsEnabled(getMainActivity().getDeviceState().isEnabled());
    }

    private void applyFirmwareOptionRules() {
        settingsStore = deviceConfig.getSettings();
        // position_system and btn_led_dimming later index the option arrays directly, so they must
        // be 0 to 3 and 0 to 2, or the menu setup throws ArrayIndexOutOfBoundsException.
        positionSystem = settingsStore.getIntDefault("position_system");
        securityLed = settingsStore.getIntDefault("security_led");
        btnLedDimming = settingsStore.getIntDefault("btn_led_dimming");
        speakerVolume = settingsStore.getIntDefault("speaker_volume");
        settingsStore.getBooleanDefault("dp_audio_rec");
        settingsStore.getBooleanDefault("dp_data_rec");
        settingsStore.getIntDefault("default_position_system");
        settingsStore.getIntDefault("default_security_led");
        settingsStore.getIntDefault("default_btn_led_dimming");
        settingsStore.getIntDefault("default_speaker_volume");
        country = settingsStore.getInt("country", -1);
        // Country code 2 has no GPS menu
        if (2 == country) {
            rootView.findViewById(R.id.menu_gps).setVisibility(View.GONE);
            rootView.findViewById(R.id.line_gps).setVisibility(View.GONE);
        }
        // Firmware version, "0.000" when not stored
        String fwVersion = settingsStore.getString("fw_version", "0.000");
        boolean shouldHideSecurityLed = false;
        // Firmware above 1.00: hide when the LED value is 2; otherwise hide for country code 7
        if (!TextUtils.isEmpty(fwVersion) && (fwVersion.replaceAll(",", ".")).compareTo("1.00".replaceAll(",", ".")) > 0) {
            shouldHideSecurityLed = (2 == securityLed);
            Logger.debugAlways("check HIDE_LED Option : " + shouldHideSecurityLed);
        } else {
            shouldHideSecurityLed = (7 == country);
            Logger.debugAlways("check COUNTRY Option : " + shouldHideSecurityLed);
        }

        if (shouldHideSecurityLed) {
            rootView.findViewById(R.id.menu_security_led).setVisibility(View.GONE);
            rootView.findViewById(R.id.line_security_led).setVisibility(View.GONE);
        }
    }

    private void initGpsMenu() {
        gpsOptions = new String[]{
                localize(R.string.setting_off),
                localize(R.string.system_gps),
                localize(R.string.system_glonass),
                localize(R.string.system_both)
        };
        gpsMenu = new OptionMenu(rootView, R.id.menu_gps);
        gpsMenu.setTitle(localize(R.string.system_gps));
        gpsMenu.setListId(R.id.recycler_view_gps_menu);
        gpsMenu.bindClickListener();
        // The callback ignores the chosen index and value and only recomputes whether Apply should
        // be enabled.
        gpsMenu.setOptions(getContext(), gpsOptions, (index, value) -> updateApplyButton());
        gpsMenu.setCurrentValue(gpsOptions[positionSystem]);
    }

    private void initSecurityLedToggle() {
        securityLedMenu = new ToggleItem(rootView, R.id.menu_security_led, false);
        securityLedMenu.setTitle(localize(R.string.system_security_led));
        securityLedMenu.setToggleId(R.id.toggle_security_led);
        securityLedMenu.setOnCheckedListener(isChecked -> updateApplyButton());
        // Only a stored 1 shows as on. Any other value, including 2, shows as off; off is saved as
        // 0, except that a stored 2 (the row hidden on newer firmware) is kept.
        securityLedMenu.setChecked(securityLed == 1);
    }

    private void initLedDimmingMenu() {
        ledDimmingOptions = new String[]{
                localize(R.string.system_led_dimming_auto),
                localize(R.string.system_led_dimming_dark),
                localize(R.string.system_led_dimming_bright)
        };
        ledDimmingMenu = new OptionMenu(rootView, R.id.menu_button_led_dimming);
        ledDimmingMenu.setTitle(localize(R.string.system_btn_led_dimming));
        ledDimmingMenu.setListId(R.id.recycler_view_button_led_dimming_menu);
        ledDimmingMenu.bindClickListener();
        ledDimmingMenu.setOptions(getContext(), ledDimmingOptions, (index, value) -> updateApplyButton());
        ledDimmingMenu.setCurrentValue(ledDimmingOptions[btnLedDimming]);
    }

    private void initSpeakerVolume() {
        speakerVolumeMenu = new SeekBarItem(rootView, R.id.menu_speaker_volume);
        speakerVolumeMenu.setTitle(localize(R.string.system_speaker));
        speakerVolumeMenu.setOnProgressListener(new SeekBarItem.OnProgressListener() {
            @Override
            public void onProgressChanged(int progress) {
                updateApplyButton();
            }
        });
        // The slider runs from 0 to 5, so the stored speaker_volume is expected to fall in that
        // range.
        speakerVolumeMenu.setMax(5);
        speakerVolumeMenu.setProgress(speakerVolume);
    }

    private void initFormatSdCardMenu() {
        formatSdCardMenu = new ButtonItem(rootView, R.id.menu_format_sd_card);
        formatSdCardMenu.setText(localize(R.string.system_format_sdcard));
        formatSdCardMenu.setOnClickCallback(new ButtonItem.OnClickCallback() {
            @Override
            public void onClick() {
                showFormatConfirm();
            }
        });
    }

    private void initApplyButton() {
        applyButton = new ButtonItem(rootView, R.id.btn_apply_system_setting);
        applyButton.setText(localize(R.string.btn_apply));
        applyButton.setOnClickCallback(new ButtonItem.OnClickCallback() {
            @Override
            public void onClick() {
                saveSettings();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps an open confirm dialog from outliving the fragment that owns it.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    public void saveSettings() {
        // The progress view is hidden again on each of the three outcomes: final success, a
        // failure of the first request, or a failure of the second.
        progressView.setVisibility(View.VISIBLE);

        // When the GPS row is hidden for country 2, -1 is sent in place of a menu selection.
        int gpsIndex = (2 == country) ? -1 : gpsMenu.getSelectedIndex();
        // Toggle mapping: checked sends 1; unchecked sends 2 if 2 is stored (for example when the
        // row is hidden) and 0 otherwise.
        deviceConfig.setDeviceOptions(gpsIndex, securityLedMenu.isChecked() ? 1 : (securityLed == 2 ? 2 : 0), ledDimmingMenu.getSelectedIndex(), speakerVolumeMenu.getProgress(), new HttpHelper.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                Logger.debugTagged(TAG, response, true);

                // The save request is issued only after the device has accepted the options, so a
                // failure of the first request never reaches this step.
                deviceConfig.saveSettingParam(new HttpHelper.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        // The baseline moves only here, so after either failure the controls still
                        // differ from it and Apply stays enabled for a retry.
                        positionSystem = gpsMenu.getSelectedIndex();
                        btnLedDimming = ledDimmingMenu.getSelectedIndex();
                        speakerVolume = speakerVolumeMenu.getProgress();
                        // The old securityLed is read before it is overwritten, so a stored 2
                        // survives an unchecked toggle instead of becoming 0.
                        securityLed = securityLedMenu.isChecked() ? 1 : (securityLed == 2 ? 2 : 0);
                        settingsStore.saveValue("position_system", positionSystem);
                        settingsStore.saveValue("security_led", securityLed);
                        settingsStore.saveValue("btn_led_dimming", btnLedDimming);
                        settingsStore.saveValue("speaker_volume", speakerVolume);

                        // With the baseline now equal to the controls, this recomputation disables
                        // Apply.
                        updateApplyButton();

                        ToastManager.create(getMainActivity(), localize(R.string.save_success)).show();
                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Logger.debugTagged(TAG, "setWifi error : " + errorMessage, true);
                        ToastManager.create(getMainActivity(), localize(R.string.save_failed)).show();
                        progressView.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                Logger.debugTagged(TAG, "setWifi error : " + errorMessage, true);
                ToastManager.create(getMainActivity(), localize(R.string.save_failed)).show();
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Compares each control with the last stored or saved value. The toggle counts as 1 when
     * checked and otherwise 0, or 2 when 2 is stored.
     */
    public boolean isSettingsChanged() {

        // Example: stored securityLed 2 with the toggle unchecked maps to 2 and counts as
        // unchanged, while checking it maps to 1 and counts as changed; any one of the four
        // differences is enough.
        if (this.positionSystem != gpsMenu.getSelectedIndex()
                || this.securityLed != (securityLedMenu.isChecked() ? 1 : (securityLed == 2 ? 2 : 0))
                || this.btnLedDimming != ledDimmingMenu.getSelectedIndex()
                || this.speakerVolume != speakerVolumeMenu.getProgress()) {
            return true;
        }
        return false;
    }

    private void updateApplyButton() {
        // Returns without effect until Apply has been created.
        if (applyButton != null) {
            boolean changed = isSettingsChanged();
            applyButton.setEnabledState(changed);
        }
    }

    private void setMenusEnabled(boolean enabled) {
        speakerVolumeMenu.setEnabledState(enabled);
        ledDimmingMenu.setEnabledState(enabled);
        gpsMenu.setEnabledState(enabled);
        securityLedMenu.setEnabledState(enabled);
        // Apply is set to the raw enabled flag here without a change check, so callers that
        // re-enable controls must recompute it, as setControlsEnabled does.
        applyButton.setEnabledState(enabled);

        formatSdCardMenu.setEnabledState(enabled);
    }

    private void setControlsEnabled(boolean enabled) {
        setMenusEnabled(enabled);
        // Runs after setMenusEnabled so Apply is narrowed back to whether any value has changed.
        updateApplyButton();
    }

    private void showFormatConfirm() {
        confirmDialog.setMessage(localize(R.string.dialog_sd_card_format));
        confirmDialog.setLeftButton(true, localize(R.string.txt_continue));
        confirmDialog.setRightButton(true, localize(R.string.btn_cancel));
        confirmDialog.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onLeftClick() {
                super.onLeftClick();
                Logger.debug("onpositive", true);
                progressView.setVisibility(View.VISIBLE);
                // Every control is disabled while formatting runs; on success they are not
                // re-enabled, because the activity takes over.
                setMenusEnabled(false);
                deviceConfig.formatSdCard(new HttpHelper.ResponseListener() { //sdcard format
                    @Override
                    public void onSuccess(String response) {
                        // The activity is marked disconnected before its loading screen is opened.
                        getMainActivity().setConnected(false);
                        ToastManager.create(getMainActivity(), localize(R.string.save_success_reboot)).show();
                        getMainActivity().openLoading(20000);
                        // new Handler() posts to the calling thread's Looper, and hideFragments
                        // runs 200 ms later.
                        new Handler().postDelayed(()-> {
                            getMainActivity().hideFragments();
                        }, 200);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        ToastManager.create(getMainActivity(), localize(R.string.save_failed)).show();
                        progressView.setVisibility(View.GONE);
                        // On failure the controls are re-enabled, and Apply is recomputed so it is
                        // enabled only if there are pending changes.
                        setControlsEnabled(true);
                    }
                });
            }

            @Override
            public void onRightClick() {
                super.onRightClick();
                Logger.debug("onnegative", true);
            }
        });
        confirmDialog.show();
    }

    private void enableLayoutTransitions() {
        ViewGroup menu;
        menu = rootView.findViewById(R.id.menu_gps);
        // getLayoutTransition() is used without a null check, so each of these rows must already
        // have a LayoutTransition set, or this throws NullPointerException.
        menu.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        menu = rootView.findViewById(R.id.menu_security_led);
        menu.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        menu = rootView.findViewById(R.id.menu_button_led_dimming);
        menu.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        menu = rootView.findViewById(R.id.menu_speaker_volume);
        menu.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        menu = rootView.findViewById(R.id.menu_format_sd_card);
        menu.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    }
}
