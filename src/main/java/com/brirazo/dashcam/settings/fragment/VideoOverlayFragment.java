package com.brirazo.dashcam.settings.fragment;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.dialog.toast.ToastManager;
import com.brirazo.dashcam.fragment.BaseFragment;
import com.brirazo.dashcam.network.HttpHelper;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.util.CameraApi;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.view.menu.ButtonItem;
import com.brirazo.dashcam.view.menu.ToggleItem;

/**
 * Video overlay configuration screen.
 *
 * <p>Controls whether date/time and position stamps are shown in the
 * recorded video, and whether speed and its unit are shown.
 * Settings are loaded from persistent storage, sent to the dashcam,
 * and saved back locally on success.</p>
 */
public class VideoOverlayFragment extends BaseFragment {

    /**
     * Identifier for this class, used in log messages originating from this fragment.
     */
    private final String tag = VideoOverlayFragment.class.getSimpleName();

    /**
     * Toggle for including date and time stamp in video overlay.
     */
    private ToggleItem dateTimeItem;

    /**
     * Toggle for including position stamp in video overlay.
     */
    private ToggleItem positionItem;

    /**
     * Toggle for including speed readout in video overlay.
     */
    private ToggleItem speedItem;

    /**
     * Toggle for the speed unit.
     */
    private ToggleItem unitItem;

    /**
     * Button for saving the overlay configuration.
     */
    private ButtonItem applyButton;

    /**
     * Local persistent storage for reading/writing user preferences.
     */
    private SettingPreferences settingsStore;

    /**
     * Progress view shown while settings are being saved.
     */
    private View progressView;

    /**
     * Last saved state of the date/time overlay.
     */
    private boolean dateTimeEnabled;
    /**
     * Last saved state of the position overlay.
     */
    private boolean positionEnabled;
    /**
     * Last saved speed mode: 0 = speed and unit off, 1 = speed only,
     * 2 = speed and unit, 3 = unit only.
     */
    private int speedUnitMode;
    /**
     * Speed mode currently selected on screen, used to detect changes.
     */
    private int selectedSpeedUnitMode;
    /**
     * Whether the speed unit toggle should be active (speed overlay enabled).
     */
    private boolean speedEnabled;

    /**
     * Country code read from preferences; code 2 hides the position and speed options.
     */
    private int countryCode;

    /** Re-evaluates whether the apply button should be enabled based on unsaved changes. */
    private void refreshApplyButton() {
        // Toggle listeners can call this from initAction before createApplyButton has run, so a
        // missing button is skipped.
        if (applyButton != null) {
            boolean hasModifications = hasChanges();
            applyButton.setEnabledState(hasModifications);
        }
    }

    /** Enables or disables all overlay toggles and the apply button together. */
    private void setItemsEnabled(boolean enabled) {
        dateTimeItem.setEnabledState(enabled);
        positionItem.setEnabledState(enabled);
        speedItem.setEnabledState(enabled);
        // The unit toggle is usable only when the saved mode has speed on (speedEnabled), even while
        // online.
        unitItem.setEnabledState(enabled && speedEnabled);
        applyButton.setEnabledState(enabled);
    }

    /**
     * Updates all UI elements to reflect the saved state and connectivity.
     *
     * <p>Refreshes toggle items and the apply button.</p>
     *
     * @param isOnline {@code true} if the controls should be enabled
     */
    private void updateViews(boolean isOnline) {
        refreshMenuState(isOnline);
        refreshApplyButton();
    }

    private void refreshMenuState(boolean enable) {
        dateTimeItem.setChecked(dateTimeEnabled);
        positionItem.setChecked(positionEnabled);
        // Mode to toggles: 1 or 2 checks speed, 2 or 3 checks unit, and 0 leaves both off. For
        // example, mode 3 shows speed off and unit on.
        speedItem.setChecked(speedUnitMode == 1 || speedUnitMode == 2);
        unitItem.setChecked(speedUnitMode == 2 || speedUnitMode == 3);
        setItemsEnabled(enable);
    }

    /**
     * Computes the current speed mode from toggle states.
     *
     * @return 0 = speed and unit off, 1 = speed only, 2 = speed and unit, 3 = unit only
     */
    private int currentSpeedUnitMode() {
        // Inverse of the mapping in refreshMenuState. Speed on with unit off gives 1, and both off
        // gives 0.
        if (speedItem.isChecked()) {
            return unitItem.isChecked() ? 2 : 1;
        } else {
            return unitItem.isChecked() ? 3 : 0;
        }
    }

    private void createApplyButton() {
        applyButton = new ButtonItem(rootView, R.id.layout_apply_overlay_setting_button);
        applyButton.setText(localize(R.string.btn_apply));
        applyButton.setOnClickCallback(VideoOverlayFragment.this::save);
    }

    private void createDateTimeItem() {
        dateTimeItem = new ToggleItem(rootView, R.id.menu_date_time, false);
        dateTimeItem.setTitle(localize(R.string.video_overlay_date_time));
        dateTimeItem.setToggleId(R.id.toggle_overlay_date_time);
        dateTimeItem.setOnCheckedListener(isChecked ->
                refreshApplyButton()
        );
        dateTimeItem.setChecked(dateTimeEnabled);
    }

    private void createPositionItem() {
        positionItem = new ToggleItem(rootView, R.id.menu_position, false);
        positionItem.setTitle(localize(R.string.video_overlay_position));
        positionItem.setToggleId(R.id.toggle_overlay_position);
        positionItem.setOnCheckedListener(isChecked ->
                refreshApplyButton()
        );
        positionItem.setChecked(positionEnabled);
    }

    private void createSpeedItem() {
        speedItem = new ToggleItem(rootView, R.id.menu_speed, false);
        speedItem.setTitle(localize(R.string.video_overlay_speed));
        speedItem.setToggleId(R.id.toggle_overlay_speed);
        speedItem.setOnCheckedListener(isChecked -> {
            // Speed is created before unit, so setChecked in createSpeedItem can reach this before
            // unitItem exists.
            if (unitItem != null) {
                // Unit follows the speed toggle: it can be changed only while speed is on.
                unitItem.setEnabledState(isChecked);
                // Keeps selectedSpeedUnitMode equal to the on-screen mode so hasChanges can compare
                // it with the stored speedUnitMode.
                selectedSpeedUnitMode = currentSpeedUnitMode();
                refreshApplyButton();
            }
        });
        speedItem.setChecked(speedUnitMode == 1 || speedUnitMode == 2);
    }

    private void createUnitItem() {
        unitItem = new ToggleItem(rootView, R.id.menu_unit, true);
        unitItem.setTitle(localize(R.string.video_overlay_unit));
        unitItem.setToggleId(R.id.toggle_overlay_unit);
        unitItem.setOnCheckedListener(isChecked -> {
            // Same tracking as the speed listener, so a unit-only change also counts as a
            // modification.
            selectedSpeedUnitMode = currentSpeedUnitMode();
            refreshApplyButton();
        });
        unitItem.setChecked(speedUnitMode == 2 || speedUnitMode == 3);
        unitItem.setEnabledState(speedEnabled);
    }

    /** Enables animated layout transitions on all toggle item containers. */
    private void enableLayoutTransitions() {
        ViewGroup dateTimeRow = rootView.findViewById(R.id.menu_date_time);
        // getLayoutTransition() returns null unless the container has a LayoutTransition (for
        // example animateLayoutChanges in the layout), so each of these four rows needs one.
        // CHANGING is off by default in LayoutTransition and is switched on here.
        dateTimeRow.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        ViewGroup positionRow = rootView.findViewById(R.id.menu_position);
        positionRow.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        ViewGroup speedRow = rootView.findViewById(R.id.menu_speed);
        speedRow.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        ViewGroup unitRow = rootView.findViewById(R.id.menu_unit);
        unitRow.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    }

    /**
     * Loads overlay settings from persistent storage and hides items
     * irrelevant for the current country code.
     */
    private void loadSettings() {
        settingsStore = deviceConfig.getSettings();
        dateTimeEnabled = settingsStore.getBooleanDefault("ovl_date_time");
        positionEnabled = settingsStore.getBooleanDefault("ovl_position");
        speedUnitMode = settingsStore.getIntDefault("ovl_speed_unit");
        // Speed is on for modes 1 and 2. This also decides whether the unit toggle starts enabled.
        speedEnabled = speedUnitMode == 1 || speedUnitMode == 2;
        // Starting equal means hasChanges reports no speed change until a toggle moves.
        selectedSpeedUnitMode = speedUnitMode;

        // This is -1 when no country is stored, which leaves every row visible.
        countryCode = settingsStore.getInt("country", -1);

        Logger.debugTagged(tag, "country Code : " + countryCode, true);

        // Country code 2 keeps only the date/time row. The divider lines are hidden as well so no
        // separators are left behind.
        if (2 == countryCode) {
            rootView.findViewById(R.id.menu_speed).setVisibility(View.GONE);
            rootView.findViewById(R.id.menu_unit).setVisibility(View.GONE);
            rootView.findViewById(R.id.menu_position).setVisibility(View.GONE);

            rootView.findViewById(R.id.menu_speed_line).setVisibility(View.GONE);
            rootView.findViewById(R.id.menu_unit_line).setVisibility(View.GONE);
            rootView.findViewById(R.id.menu_position_line).setVisibility(View.GONE);
        }
    }

    @Override
    protected void initAction() {
        getMainActivity().setTitle(localize(R.string.setting_btn_txt_video_overlay_title));
        // The create methods read the fields filled by loadSettings. Speed must come before unit,
        // and the apply button comes last, matching the null guards in the listeners.
        createDateTimeItem();
        createPositionItem();
        createSpeedItem();
        createUnitItem();
        createApplyButton();
        // This runs last because setItemsEnabled dereferences every toggle and the apply button.
        updateViews(getMainActivity().getDeviceState().isEnabled());
    }

    @Override
    protected void initValue() {
        loadSettings();
    }

    @Override
    protected void initView() {
        enableLayoutTransitions();

        progressView = rootView.findViewById(R.id.progress);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_overlay;
    }

    /**
     * Sends the overlay configuration to the dashcam, then saves it locally.
     *
     * <p>First sends the date-time, position, and speed-unit values through
     * {@link CameraApi#setOverlayOptions}. On success, persists the new state
     * to local preferences and refreshes the apply button.</p>
     */
    public void save() {
        // Progress is hidden again on every success and error path below. For example, turning
        // date/time on from off, leaving position as stored and enabling speed without unit sends
        // (1, -1, 1). Country code 2 always sends -1 for the last two. The speed mode is sent even
        // when unchanged.
        progressView.setVisibility(View.VISIBLE);

        // -1 is sent for options that are unchanged or hidden for the current country
        deviceConfig.setOverlayOptions(dateTimeItem.isChecked() == dateTimeEnabled ? -1 : (dateTimeItem.isChecked() ? 1 : 0),
                (2 == countryCode
                        || positionItem.isChecked() == positionEnabled)
                        ? -1
                        : (positionItem.isChecked() ? 1 : 0),
                (2 == countryCode
                        ? -1
                        : currentSpeedUnitMode()),
                new HttpHelper.ResponseListener() {
                    @Override
                    public void onSuccess(String result) {
                        Logger.debugTagged(tag, result, true);
                        // Local preferences are written only after both camera calls succeed. On
                        // either failure the stored fields stay as they were, so hasChanges stays
                        // true and the apply button remains enabled for a retry.
                        deviceConfig.saveSettingParam(new HttpHelper.ResponseListener() {
                            @Override
                            public void onSuccess(String result) {
                                dateTimeEnabled = dateTimeItem.isChecked();
                                positionEnabled = positionItem.isChecked();
                                speedUnitMode = currentSpeedUnitMode();
                                // Resyncs the on-screen tracker so hasChanges sees no speed
                                // difference after saving.
                                selectedSpeedUnitMode = speedUnitMode;
                                // Same rule as loadSettings: a checked speed toggle means mode 1
                                // or 2.
                                speedEnabled = speedItem.isChecked();

                                settingsStore.saveValue("ovl_date_time", dateTimeEnabled);
                                settingsStore.saveValue("ovl_position", positionEnabled);
                                settingsStore.saveValue("ovl_speed_unit", speedUnitMode);

                                // This runs after the fields are updated, so the button turns off.
                                refreshApplyButton();

                                ToastManager.create(getMainActivity(), localize(R.string.save_success)).show();

                                progressView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(String error) {
                                ToastManager.create(getMainActivity(), localize(R.string.save_failed)).show();
                                progressView.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        Logger.debugTagged(tag, "setMode error : " + error, true);
                        ToastManager.create(getMainActivity(), localize(R.string.save_failed)).show();
                        progressView.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Returns whether any overlay setting differs from the last saved state.
     *
     * @return {@code true} if any toggle or unit mode has changed
     */
    public boolean hasChanges() {
        // Returns true while the date/time, position or unit toggle has not been created yet.
        if (dateTimeItem == null || positionItem == null || unitItem == null) {
            return true;
        }

        // Comparing speedUnitMode with selectedSpeedUnitMode catches unit-only edits. Comparing
        // speedEnabled with the speed toggle catches speed edits.
        return (dateTimeEnabled != dateTimeItem.isChecked())
                || positionEnabled != positionItem.isChecked()
                || speedUnitMode != selectedSpeedUnitMode
                || speedEnabled != speedItem.isChecked();
    }
}
