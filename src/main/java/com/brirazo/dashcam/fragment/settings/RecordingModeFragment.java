/*
 * Lets the user edit six camera recording options, each an OptionMenu whose choice is kept as an
 * integer, and sends them with one apply button. initValue loads the stored integers into fields
 * that form the baseline. initAction builds each menu from those fields, sets which menus are
 * usable, and hides the parking rows when the stored parking mode is 4. Choosing an option adjusts
 * dependent menus and calls updateApplyButton, which enables the button only when hasChanges finds
 * a selection differing from the baseline. saveSettings sends the selections, asks the device to
 * save them and stores the new baseline. When driving mode or channel changed, it also marks the
 * activity disconnected and shows the loading screen.
 */
package com.brirazo.dashcam.fragment.settings;

import android.animation.LayoutTransition;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.fragment.BaseFragment;
import com.brirazo.dashcam.network.HttpHelper;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.view.menu.ButtonItem;
import com.brirazo.dashcam.view.menu.OptionMenu;
import com.brirazo.dashcam.dialog.toast.ToastManager;

/**
 * Settings screen for recording mode.
 */
public class RecordingModeFragment extends BaseFragment {

  private final String tag = RecordingModeFragment.class.getSimpleName();

  private View progressView;

  private OptionMenu drivingModeMenu;
  private OptionMenu parkingModeMenu;
  private OptionMenu channelMenu;
  private OptionMenu drivingSensitivityMenu;
  private OptionMenu parkingSensitivityMenu;
  private OptionMenu radarMenu;

  private ButtonItem applyButton;

  private SettingPreferences settingsStore;

  private String[] channelOptions;
  private String[] drivingSensitivityOptions;
  private String[] parkingSensitivityOptions;
  private String[] radarOptions;

  /**
   * Baseline values. drivingMode, parkingMode, channel and drivingSensitivity are menu indices,
   * with driving sensitivity option 0 meaning off. parkingSensitivity and radarSensitivity use 0
   * for off and n for option n - 1, because their option arrays have no off entry. Example:
   * parkingSensitivity 3 shows parkingSensitivityOptions[2].
   */
  private int drivingMode, parkingMode, channel, drivingSensitivity, parkingSensitivity, radarSensitivity;

  /**
   * Turns on CHANGING animations, which LayoutTransition leaves off by default, for the root and
   * each menu container. getLayoutTransition returns null for a ViewGroup without a
   * LayoutTransition, so each of these views needs one from the layout.
   */
  private void enableLayoutTransitions() {
    ViewGroup root = rootView.findViewById(R.id.root_linear);
    root.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    ViewGroup menus = rootView.findViewById(R.id.menu_driving_mode);
    menus.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    menus = rootView.findViewById(R.id.menu_parking_mode);
    menus.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    menus = rootView.findViewById(R.id.menu_channel);
    menus.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    menus = rootView.findViewById(R.id.menu_driving_g_sensor);
    menus.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    menus = rootView.findViewById(R.id.menu_parking_g_sensor);
    menus.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    menus = rootView.findViewById(R.id.menu_radar);
    menus.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
  }

  private void loadPreferences(){
    settingsStore = new SettingPreferences(getMainActivity());

    drivingMode = settingsStore.getIntDefault("rec_driving_mode");
    parkingMode = settingsStore.getIntDefault("rec_parking_mode");
    // Driving mode 1 forces channel 1 and driving sensitivity 0 whatever is stored. Parking mode 0
    // forces both parking levels to 0. The baseline thus matches what updateDrivingDependents and
    // onParkingModeSelected show for those modes.
    channel = (drivingMode == 1) ? 1 : settingsStore.getIntDefault("rec_cam_channel");
    drivingSensitivity = (drivingMode == 1) ? 0 : settingsStore.getIntDefault("rec_gsensor_lv_driving");
    parkingSensitivity = (parkingMode == 0) ? 0 : settingsStore.getIntDefault("rec_gsensor_lv_parking");
    radarSensitivity = (parkingMode == 0) ? 0 : settingsStore.getIntDefault("rec_radar_lv");
    // radarOptions has two entries and is indexed with radarSensitivity - 1, so larger values are
    // capped; a stored 3 becomes 2 and shows radarOptions[1].
    if(radarSensitivity > 2) radarSensitivity = 2;

    settingsStore.getIntDefault("default_rec_driving_mode");
    settingsStore.getIntDefault("default_rec_parking_mode");
    settingsStore.getIntDefault("default_rec_cam_channel");
    settingsStore.getIntDefault("default_rec_gsensor_lv_driving");
    settingsStore.getIntDefault("default_rec_gsensor_lv_parking");
    settingsStore.getIntDefault("default_rec_radar_lv");
  }

  /**
   * Sets the displayed values of the dependent menus from the baseline fields; the enabled states
   * chosen here are overwritten right after by setMenuEnabled in initAction.
   */
  private void refreshParkingMenus() {

    String drivingSensitivityString = drivingSensitivityOptions[drivingMode == 1?0:drivingSensitivity];
    drivingSensitivityMenu.setCurrentValue(drivingSensitivityString);
    drivingSensitivityMenu.setEnabledState(drivingMode==1);

    String channelString = channelOptions[drivingMode == 1?1:channel];
    channelMenu.setCurrentValue(channelString);
    channelMenu.setEnabledState(drivingMode != 1);

    // 0 shows the localized off text; any other value n shows option n - 1.
    String parkingSensitivityString = parkingSensitivity==0?localize(R.string.setting_off):parkingSensitivityOptions[parkingSensitivity-1];
    String radarString = radarSensitivity==0?localize(R.string.setting_off):radarOptions[radarSensitivity-1];

    switch (parkingMode){
      case 0:
        radarMenu.setEnabledState(false);
        radarMenu.setCurrentValue(localize(R.string.setting_off));
        parkingSensitivityMenu.setEnabledState(false);
        parkingSensitivityMenu.setCurrentValue(localize(R.string.setting_off));
        break;
      case 1:
        radarMenu.setEnabledState(true);
        radarMenu.setCurrentValue(radarString);
        parkingSensitivityMenu.setEnabledState(true);
        parkingSensitivityMenu.setCurrentValue(parkingSensitivityString);
        break;
      case 2:
        radarMenu.setEnabledState(false);
        radarMenu.setCurrentValue(localize(R.string.setting_off));
        parkingSensitivityMenu.setEnabledState(true);
        parkingSensitivityMenu.setCurrentValue(parkingSensitivityString);
        break;
      // Any other parking mode, such as 4, enables both menus and keeps the values they were
      // created with.
      default:
        radarMenu.setEnabledState(true);
        parkingSensitivityMenu.setEnabledState(true);
        break;
    }
  }

  @Override
  protected void initAction() {

    // The order matters: refreshParkingMenus reads every menu and option array, and the menu
    // listeners call updateApplyButton, which does nothing until createApplyButton has run.
    createDrivingModeMenu();
    createParkingModeMenu();
    createChannelMenu();
    createDrivingSensitivityMenu();
    createParkingSensitivityMenu();
    createRadarMenu();
    createApplyButton();

    refreshParkingMenus();
    setMenuEnabled(getMainActivity().getDeviceState().isEnabled());

    // With stored parking mode 4, the parking mode, parking sensitivity and radar menus are hidden
    // along with the parking_line, parking_gsensor_line and radar_line views, so those settings
    // cannot be changed here.
    if (parkingMode == 4){
      rootView.findViewById(R.id.parking_line).setVisibility(View.GONE);
      rootView.findViewById(R.id.parking_gsensor_line).setVisibility(View.GONE);
      rootView.findViewById(R.id.radar_line).setVisibility(View.GONE);

      parkingModeMenu.getRoot().setVisibility(View.GONE);
      parkingSensitivityMenu.getRoot().setVisibility(View.GONE);
      radarMenu.getRoot().setVisibility(View.GONE);
    }
  }

  /**
    * Enables or disables menu items depending on current mode.
    */
  private void setMenuEnabled(boolean enabled) {
    applyMenuEnabled(enabled);

  }

  /**
   * Enables or disables all menu items, then refreshes dependent menus and apply button state.
   */
  private void applyMenuEnabled(boolean enabled) {
    setControlsEnabled(enabled);
    updateParkingDependents(enabled);
    updateApplyButton();
  }

  /**
   * Enables or disables dependent menus based on the selected driving mode and the parking mode.
   */
  private void updateParkingDependents(boolean enabled) {
    // When disabled, setControlsEnabled has already turned every menu off, so there is nothing to
    // narrow.
    if (!enabled) {
      return;
    }


    // The driving rules use the menu's current selection, while the parking rules below use the
    // stored parkingMode field rather than parkingModeMenu.
    channelMenu.setEnabledState(drivingModeMenu.getSelectedIndex() != 1);
    drivingSensitivityMenu.setEnabledState(drivingModeMenu.getSelectedIndex() != 1);

    parkingSensitivityMenu.setEnabledState(parkingMode != 0);
    // Radar is usable only for parking mode 1, parking sensitivity for every mode except 0.
    radarMenu.setEnabledState(parkingMode == 1);
  }

  /**
   * Enables or disables each menu controls and the apply button.
   */
  private void setControlsEnabled(boolean enabled) {
    channelMenu.setEnabledState(enabled);
    drivingSensitivityMenu.setEnabledState(enabled);
    drivingModeMenu.setEnabledState(enabled);
    parkingModeMenu.setEnabledState(enabled);
    parkingSensitivityMenu.setEnabledState(enabled);
    radarMenu.setEnabledState(enabled);
    applyButton.setEnabledState(enabled);
  }

  /**
   * Creates the apply button.
   */
  private void createApplyButton() {
    applyButton = new ButtonItem(rootView, R.id.btn_apply_recording_mode_setting);
    applyButton.setText(localize(R.string.btn_apply));

    applyButton.setOnClickCallback(new ButtonItem.OnClickCallback() {
      @Override
      public void onClick() {
        saveSettings();
      }
    });
  }

  /**
   * Creates channel menu.
   */
  private void createChannelMenu() {
    channelOptions = new String[] {
        localize(R.string.channel_front_front_and_rear),
        localize(R.string.channel_front_only)
    };
    channelMenu = new OptionMenu(rootView, R.id.menu_channel);
    channelMenu.setTitle(localize(R.string.recording_setting_channel));
    channelMenu.setListId(R.id.recycler_view_channel_menu);
    channelMenu.bindClickListener();
    channelMenu.setOptions(getMainActivity(), channelOptions, new OptionMenu.OnOptionSelectedListener() {
      @Override
      public void onOptionSelected(int position, String text) {
        updateApplyButton();
      }
    });
    // channel indexes channelOptions directly: 0 is front and rear, 1 is front only.
    channelMenu.setCurrentValue(channelOptions[channel]);
  }

  /**
   * Creates driving sensitivity menu.
   */
  private void createDrivingSensitivityMenu() {
    drivingSensitivityOptions = new String[] {
        localize(R.string.setting_off),
        localize(R.string.lv_01_low),
        localize(R.string.lv_02),
        localize(R.string.lv_03_mid),
        localize(R.string.lv_04),
        localize(R.string.lv_05_high)
    };
    drivingSensitivityMenu = new OptionMenu(rootView, R.id.menu_driving_g_sensor);
    drivingSensitivityMenu.setTitle(localize(R.string.recording_setting_driving_gsensor));
    drivingSensitivityMenu.setListId(R.id.recycler_view_driving_g_sensor_menu);
    drivingSensitivityMenu.bindClickListener();

    // drivingSensitivity indexes the array directly because option 0 is the off entry.
    drivingSensitivityMenu.setCurrentValue(drivingSensitivityOptions[drivingSensitivity]);

    drivingSensitivityMenu.setOptions(getMainActivity(), drivingSensitivityOptions, new OptionMenu.OnOptionSelectedListener() {
      @Override
      public void onOptionSelected(int position, String text) {
        updateApplyButton();
      }
    });
  }

  /**
   * state is true when driving mode 1 is chosen: driving sensitivity shows option 0 (off) and
   * channel shows option 1, both locked. Otherwise both are unlocked and reset to driving
   * sensitivity option 3 and channel option 0, whatever was shown before.
   */
  private void updateDrivingDependents(boolean state){
      drivingSensitivityMenu.setCurrentValue(drivingSensitivityOptions[state?0:3]);
      drivingSensitivityMenu.setEnabledState(!state);

      channelMenu.setCurrentValue(channelOptions[state?1:0]);
      channelMenu.setEnabledState(!state);
  }

  /**
   * Creates driving mode menu.
   */
  private void createDrivingModeMenu() {
    String[] options = new String[] {
        localize(R.string.driving_mode_standard),
        localize(R.string.driving_mode_race),
        localize(R.string.driving_mode_only_gsensor)
    };
    drivingModeMenu = new OptionMenu(rootView, R.id.menu_driving_mode);
    drivingModeMenu.setTitle(localize(R.string.recording_setting_driving));
    drivingModeMenu.setListId(R.id.recycler_view_driving_menu);
    drivingModeMenu.bindClickListener();
    drivingModeMenu.setCurrentValue(options[drivingMode]);
    drivingModeMenu.setOptions(getMainActivity(), options, new OptionMenu.OnOptionSelectedListener() {
      @Override
      public void onOptionSelected(int position, String text) {
        // Position 1 locks channel and driving sensitivity; any other position unlocks and resets
        // them.
        updateDrivingDependents((position == 1));
        updateApplyButton();
      }
    });
  }

  /**
   * Creates parking mode menu.
   */
  private void createParkingModeMenu() {

    String[] options;
    // The fifth option exists only when the stored mode is 4, so options[parkingMode] below can
    // index it.
    if (parkingMode==4){
      options = new String[] {
              localize(R.string.setting_off),
              localize(R.string.parking_mode_radar_gsensor),
              localize(R.string.parking_mode_only_gsensor),
              localize(R.string.parking_mode_motion_gsensor),
              "disable"
      };
    } else {
      options = new String[] {
              localize(R.string.setting_off),
              localize(R.string.parking_mode_radar_gsensor),
              localize(R.string.parking_mode_only_gsensor)
      };
    }

    parkingModeMenu = new OptionMenu(rootView, R.id.menu_parking_mode);
    parkingModeMenu.setTitle(localize(R.string.recording_setting_parking));
    parkingModeMenu.setListId(R.id.recycler_view_parking_menu);
    parkingModeMenu.bindClickListener();
    parkingModeMenu.setOptions(getMainActivity(), options, new OptionMenu.OnOptionSelectedListener() {
      @Override
      public void onOptionSelected(int position, String text) {
        onParkingModeSelected(position);
        updateApplyButton();
      }
    });

    parkingModeMenu.setCurrentValue(options[parkingMode]);

  }

  /**
   * Called when a parking mode option is selected.
   */
  private void onParkingModeSelected(int which) {
    // Both menus are enabled first and then narrowed by the chosen mode, and the shown levels are
    // reset. Mode 0 shows both off, mode 1 shows radar option 1 and parking option 2, and modes 2
    // and 3 show radar off and parking option 2. Index 4, the extra entry, matches no case, so
    // both menus stay enabled with their current values.
    radarMenu.setEnabledState(true);
    parkingSensitivityMenu.setEnabledState(true);

    switch (which) {
      case 0:
        radarMenu.setEnabledState(false);
        // Showing the off text is what makes hasChanges and saveSettings count this level as 0,
        // since they compare getCurrentValue with that text.
        radarMenu.setCurrentValue(localize(R.string.setting_off));
        parkingSensitivityMenu.setEnabledState(false);
        parkingSensitivityMenu.setCurrentValue(localize(R.string.setting_off));
        break;
      case 1:
        radarMenu.setEnabledState(true);
        radarMenu.setCurrentValue(radarOptions[1]);
        parkingSensitivityMenu.setEnabledState(true);
        parkingSensitivityMenu.setCurrentValue(parkingSensitivityOptions[2]);
        break;
      case 2:
      case 3:
        radarMenu.setEnabledState(false);
        radarMenu.setCurrentValue(localize(R.string.setting_off));
        parkingSensitivityMenu.setEnabledState(true);
        parkingSensitivityMenu.setCurrentValue(parkingSensitivityOptions[2]);
        break;
    }
  }



  /**
   * Creates parking sensitivity menu.
   */
  public void createParkingSensitivityMenu() {
    parkingSensitivityOptions = new String[] {
        localize(R.string.lv_01_low),
        localize(R.string.lv_02),
        localize(R.string.lv_03_mid),
        localize(R.string.lv_04),
        localize(R.string.lv_05_high)
    };
    parkingSensitivityMenu = new OptionMenu(rootView, R.id.menu_parking_g_sensor);
    parkingSensitivityMenu.setTitle(localize(R.string.recording_setting_parking_gsensor));
    parkingSensitivityMenu.setListId(R.id.recycler_view_parking_g_sensor_menu);
    parkingSensitivityMenu.bindClickListener();
    parkingSensitivityMenu.setOptions(getMainActivity(), parkingSensitivityOptions, new OptionMenu.OnOptionSelectedListener() {
      @Override
      public void onOptionSelected(int position, String text) {
        updateApplyButton();
      }
    });
    parkingSensitivityMenu.setCurrentValue((parkingSensitivity==0)?localize(R.string.setting_off):parkingSensitivityOptions[parkingSensitivity-1]);
  }

  /**
   * Creates radar menu.
   */
  private void createRadarMenu() {
    radarOptions = new String[] {
        localize(R.string.lv_01_low),
        localize(R.string.lv_02_high)
    };
    radarMenu = new OptionMenu(rootView, R.id.menu_radar);
    radarMenu.setTitle(localize(R.string.recording_setting_radar));
    radarMenu.setListId(R.id.recycler_view_radar_menu);
    radarMenu.bindClickListener();
    radarMenu.setOptions(getMainActivity(), radarOptions, new OptionMenu.OnOptionSelectedListener() {
      @Override
      public void onOptionSelected(int position, String text) {
        updateApplyButton();
      }
    });
    // Same 0-for-off encoding; the cap in loadPreferences keeps radarSensitivity - 1 at 0 or 1.
    radarMenu.setCurrentValue((radarSensitivity==0)?localize(R.string.setting_off):radarOptions[radarSensitivity-1]);
  }

  /**
   * Updates apply button enabled state.
   */
  private void updateApplyButton() {
    // The menu listeners call this, and initAction creates the apply button last, so applyButton
    // can still be null here.
    if (applyButton == null) {
      return;
    }

    // While the device state is not enabled, the button stays off even with pending edits.
    if (getMainActivity().getDeviceState().isEnabled()) {
      boolean hasChanges = hasChanges();
      applyButton.setEnabledState(hasChanges);
    } else {
      applyButton.setEnabledState(false);
    }
  }

  public boolean hasChanges() {

    Logger.debugTagged(tag,"mModeDriving : " + drivingMode + " // mDrivingModeMenu : " + drivingModeMenu.getSelectedIndex(),true);
    Logger.debugTagged(tag,"mModeParking : " + parkingMode + " // mParkingModeMenu : " + parkingModeMenu.getSelectedIndex(),true);
    Logger.debugTagged(tag,"mModeChannel : " + channel + " // mChannelMenu : " + channelMenu.getSelectedIndex(),true);
    Logger.debugTagged(tag,"mModeDrivingSensor : " + drivingSensitivity + " // mDrivingGsensorMenu : " + drivingSensitivityMenu.getSelectedIndex(),true);
    Logger.debugTagged(tag,"mModeParkingSensor : " + parkingSensitivity + " // mParkingGsensorMenu : " + (parkingSensitivityMenu.getSelectedIndex()+1),true);
    Logger.debugTagged(tag,"mModeRadar : " + radarSensitivity + " // mRadarMenu : " + (radarMenu.getSelectedIndex()+1),true);

    // Parking and radar selections are turned back into the stored encoding before comparing: the
    // off text gives 0, otherwise the selected index + 1. Example: baseline radar 2 with lv_01_low
    // selected (index 0) gives 1, so the result is true.
    return (drivingMode != drivingModeMenu.getSelectedIndex())
            || (parkingMode != parkingModeMenu.getSelectedIndex())
            || (channel != channelMenu.getSelectedIndex())
            || (drivingSensitivity != drivingSensitivityMenu.getSelectedIndex())
            || (parkingSensitivity != ((parkingSensitivityMenu.getCurrentValue().equals(localize(R.string.setting_off)))?0:parkingSensitivityMenu.getSelectedIndex()+1))
            || (radarSensitivity != ((radarMenu.getCurrentValue().equals(localize(R.string.setting_off)))?0:radarMenu.getSelectedIndex()+1));
  }

  /**
   * Covers only driving mode and channel, the two settings whose change sends saveSettings into
   * the restart path.
   */
  private boolean hasDrivingChanges() {
    return
            (drivingMode != drivingModeMenu.getSelectedIndex())
                    || (channel != channelMenu.getSelectedIndex());
  }

  @Override
  public void onPause() {
    super.onPause();
    // Paired with setBackButtonVisible(true) in initView and onResume.
    getMainActivity().setBackButtonVisible(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    getMainActivity().setBackButtonVisible(true);
  }

  @Override
  protected void initValue() {
    // Fills the baseline fields that the create methods in initAction use to pick each menu's
    // displayed value.
    loadPreferences();
    getMainActivity().setTitle(localize(R.string.setting_btn_txt_rec_mode_title));
  }

  @Override
  protected void initView() {
    enableLayoutTransitions();
    progressView = rootView.findViewById(R.id.progress);
    getMainActivity().setBackButtonVisible(true);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_mode;
  }

  //  Sends the selected values to the camera and, on success, writes them back to the preferences.
  public void saveSettings() {
    progressView.setVisibility(View.VISIBLE);

    // Sends the selections in the stored encoding, with the parking and radar levels converted
    // from the menu text as in hasChanges.
    deviceConfig.setRecordingOptions(
            drivingModeMenu.getSelectedIndex(),
            parkingModeMenu.getSelectedIndex(),
            channelMenu.getSelectedIndex(),
            drivingSensitivityMenu.getSelectedIndex(),
            (parkingSensitivityMenu.getCurrentValue().equals(localize(R.string.setting_off)))?0:parkingSensitivityMenu.getSelectedIndex()+1,
            (radarMenu.getCurrentValue().equals(localize(R.string.setting_off)))?0:radarMenu.getSelectedIndex()+1,
            new HttpHelper.ResponseListener() {
              @Override
              public void onSuccess(String response) {
                Logger.debugTagged(tag,response,true);
                deviceConfig.saveSettingParam(new HttpHelper.ResponseListener() {
                  @Override
                  public void onSuccess(String response) {
                    // Must be read before the baseline fields below are overwritten; afterwards
                    // the fields equal the menu indices and this would be false.
                    boolean restart = hasDrivingChanges();

                    drivingMode = drivingModeMenu.getSelectedIndex();
                    parkingMode = parkingModeMenu.getSelectedIndex();
                    channel = channelMenu.getSelectedIndex();
                    drivingSensitivity = drivingSensitivityMenu.getSelectedIndex();
                    parkingSensitivity = (parkingSensitivityMenu.getCurrentValue().equals(localize(R.string.setting_off)))?0:parkingSensitivityMenu.getSelectedIndex()+1;
                    radarSensitivity = (radarMenu.getCurrentValue().equals(localize(R.string.setting_off)))?0:radarMenu.getSelectedIndex()+1;

                    // Written only after the device confirmed both requests; updateApplyButton
                    // then finds no changes and disables the button.
                    settingsStore.saveValue("rec_driving_mode", drivingMode);
                    settingsStore.saveValue("rec_parking_mode", parkingMode);
                    settingsStore.saveValue("rec_cam_channel", channel);
                    settingsStore.saveValue("rec_gsensor_lv_driving", drivingSensitivity);
                    settingsStore.saveValue("rec_gsensor_lv_parking", parkingSensitivity);
                    settingsStore.saveValue("rec_radar_lv", radarSensitivity);

                    updateApplyButton();

                    progressView.setVisibility(View.GONE);

                    // For a driving mode or channel change, shows the save_success_reboot message,
                    // marks the activity disconnected and opens the loading screen. After 200
                    // milliseconds, posted on a Handler for this thread, it hides the fragments.
                    if (restart){
                      ToastManager.create(getMainActivity(),localize(R.string.save_success_reboot)).show();
                      getMainActivity().setConnected(false);
                      getMainActivity().openLoading(12000);
                      new Handler().postDelayed(() -> {
                        getMainActivity().hideFragments();
                      },200);
                    }
                    else {
                      ToastManager.create(getMainActivity(),localize(R.string.save_success)).show();
                    }
                  }

                  @Override
                  public void onError(String response) {
                    Logger.debugTagged(tag,"setMode error : " + response,true);
                    ToastManager.create(getMainActivity(),localize(R.string.save_failed)).show();
                    progressView.setVisibility(View.GONE);
                  }
                });

              }

              // Neither failure path touches the baseline or the preferences, so the edits stay
              // pending and hasChanges still reports them.
              @Override
              public void onError(String errorMessage) {
                Logger.debugTagged(tag,"setMode error : " + errorMessage,true);
                ToastManager.create(getMainActivity(),localize(R.string.save_failed)).show();
                progressView.setVisibility(View.GONE);
              }
            });
  }
}
