/*
 * Shows two on/off camera settings, audio recording and data recording, and sends them to the
 * device when the user applies them. initAction builds both toggles and the apply button, shows
 * the progress view and starts a load. The load first fetches the audio value from the device when
 * the app state is enabled. loadSettings copies the stored flags into the toggles and into
 * audioRecording and dataRecording. Those two fields are the baseline that hasChanges compares
 * against to enable the apply button. saveSettings sends both values and asks the device to save
 * its parameters; only after both calls succeed does it write the new baseline to the preferences.
 */
package com.brirazo.dashcam.fragment.settings;

import android.view.View;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.fragment.BaseFragment;
import com.brirazo.dashcam.network.HttpHelper;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.CameraApi;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.view.menu.ButtonItem;
import com.brirazo.dashcam.view.menu.ToggleItem;
import com.brirazo.dashcam.dialog.toast.ToastManager;

public class DataProtectionFragment extends BaseFragment {

  private final String tag = DataProtectionFragment.class.getSimpleName();

  private View progressView;

  private ToggleItem audioRecordingMenu;
  private ToggleItem dataRecordingMenu;

  private ButtonItem applyButton;

  private SettingPreferences settingsStore;


  /**
   * The values last loaded from or saved to the preferences; hasChanges compares the toggles with
   * these.
   */
  private boolean audioRecording, dataRecording;  //  false - OFF, true- ON
  /**
   * Stays true until loadSettings has run once, so onResume starts a reload only after the first
   * load has finished.
   */
  private boolean skipResumeReload = true;

  @Override
  public void onResume() {
    super.onResume();


    if (!skipResumeReload) {
      loadWhenConnected();
    }
  }

  @Override
  protected void initAction() {

    // Reads settingsStore, which only initValue assigns, so initValue must have run before this.
    audioRecording = settingsStore.getBooleanDefault("dp_audio_rec");
    
    Logger.debugTagged(tag,"audioRecording : " + audioRecording,true);
    dataRecording = settingsStore.getBooleanDefault("dp_data_rec");


    settingsStore.getBooleanDefault("default_dp_audio_rec");
    settingsStore.getBooleanDefault("default_dp_data_rec");



    getMainActivity().setTitle(localize(R.string.setting_btn_txt_data_protection_title));
    createAudioMenu();
    createDataMenu();
    createApplyButton();

    // setControlsEnabled enables the apply button with the same flag, but updateApplyButton runs
    // right after and replaces that with the hasChanges result.
    setEnabledAndRefresh(getMainActivity().getDeviceState().isEnabled());

    // Stays visible until loadSettings hides it, whether or not the device fetch succeeds.
    progressView.setVisibility(View.VISIBLE);

    loadWhenConnected();
  }

  @Override
  protected void initValue() {
    settingsStore = deviceConfig.getSettings();
  }


  @Override
  protected void initView() {
    progressView = rootView.findViewById(R.id.progress);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_data_protection;
  }

  /**
   * Enables or disables all controls, then refreshes enabled states.
   */
  private void setEnabledAndRefresh(boolean enabled) {
    setControlsEnabled(enabled);
    updateApplyButton();
  }

  /**
   * Enables or disables each control widget and the apply button.
   */
  private void setControlsEnabled(boolean enabled) {
    audioRecordingMenu.setEnabledState(enabled);
    dataRecordingMenu.setEnabledState(enabled);
    applyButton.setEnabledState(enabled);
  }

  /**
   * Creates the apply button.
   */
  private void createApplyButton() {
    applyButton = new ButtonItem(rootView, R.id.btn_apply_data_protection);
    applyButton.setText(localize(R.string.btn_apply));
    applyButton.setOnClickCallback(new ButtonItem.OnClickCallback() {
      @Override
      public void onClick() {
        saveSettings();
      }
    });
  }

  /**
   * Creates audio menu.
   */
  private void createAudioMenu() {
    audioRecordingMenu = new ToggleItem(rootView, R.id.menu_audio_recording, false);
    audioRecordingMenu.setTitle(localize(R.string.data_protection_audio_recording));
    audioRecordingMenu.setToggleId(R.id.toggle_data_protection_audio);
    audioRecordingMenu.setOnCheckedListener(new ToggleItem.OnCheckedListener() {
      @Override
      public void onToggled(boolean isChecked) {
        updateApplyButton();
      }
    });
  }

  /**
   * Creates data menu.
   */
  private void createDataMenu() {
    dataRecordingMenu = new ToggleItem(rootView, R.id.menu_data_recording, false);
    dataRecordingMenu.setTitle(localize(R.string.data_protection_data_recording));
    dataRecordingMenu.setToggleId(R.id.toggle_data_protection_data);
    dataRecordingMenu.setOnCheckedListener(new ToggleItem.OnCheckedListener() {
      @Override
      public void onToggled(boolean isChecked) {
        updateApplyButton();
      }
    });
    dataRecordingMenu.setChecked(dataRecording);
  }

  /**
   * Refreshes settings from the device when enabled, then loads them.
   */
  private void loadWhenConnected() {
    // Both callbacks end in loadSettings, so a failed fetch still hides the progress and shows
    // whatever is already stored. When the app state is not enabled, the stored values are used
    // without asking the device.
    if (AppState.getInstance().isEnabled()) {
      deviceConfig.fetchDpAudioRec(new CameraApi.ResultCallback() {
        @Override
        public void onSuccess() {
          loadSettings();
        }

        @Override
        public void onError() {
          loadSettings();
        }
      });
    } else {
      loadSettings();
    }
  }

  /**
   * Hides the progress and updates both toggles from the stored settings.
   */
  private void loadSettings() {
    skipResumeReload = false;
    progressView.setVisibility(View.GONE);

    // The progress is hidden and skipResumeReload cleared before this guard, so a load that
    // arrives before the menus exist still ends the loading state.
    if (audioRecordingMenu == null){
      return ;
    }

    // Both are reread: the audio value was just fetched, and the data value may have been
    // refreshed with the other settings since the menu was created.
    audioRecording = settingsStore.getBooleanDefault("dp_audio_rec");
    audioRecordingMenu.setChecked(audioRecording);
    dataRecording = settingsStore.getBooleanDefault("dp_data_rec");
    dataRecordingMenu.setChecked(dataRecording);
    updateApplyButton();
  }

  /**
   * Updates apply button enabled state.
   */
  private void updateApplyButton() {
    // createDataMenu calls setChecked before createApplyButton runs, so if that fires the toggle
    // listener, applyButton is still null here.
    if (applyButton == null) {
      return;
    }

    // Example: with audio loaded as false, checking the audio toggle makes this true and enables
    // the button; unchecking it again disables it.
    boolean hasChanges = hasChanges();
    applyButton.setEnabledState(hasChanges);
  }

  //  전송 여부 판단함수
  public boolean hasChanges() {

    //function to return true if changes were found.
    return (audioRecording != audioRecordingMenu.isChecked())
            || (dataRecording != dataRecordingMenu.isChecked());
  }

  public void saveSettings() {
    progressView.setVisibility(View.VISIBLE);


    // The device call takes integers, so each toggle is sent as 1 when checked and 0 when not.
    final int audioRec, dataRec;

    if (audioRecordingMenu.isChecked()){
      audioRec = 1;
    } else {
      audioRec = 0;
    }

    if (dataRecordingMenu.isChecked()){
      dataRec = 1;
    } else {
      dataRec = 0;
    }

    // The two requests run in sequence, with saveSettingParam starting only from the success
    // callback of setDpRecording. If either fails, the baseline and preferences stay unchanged, so
    // hasChanges still reports the edit.
    deviceConfig.setDpRecording(audioRec, dataRec, new HttpHelper.ResponseListener() {
      @Override
      public void onSuccess(String response) {
        Logger.debugTagged(tag,response,true);

        deviceConfig.saveSettingParam(new HttpHelper.ResponseListener() {
          @Override
          public void onSuccess(String response) {

            // The baseline is taken from the toggles and then written to the preferences, so
            // updateApplyButton finds no changes and the next loadSettings reads the saved state.
            audioRecording = audioRecordingMenu.isChecked();
            dataRecording = dataRecordingMenu.isChecked();

            settingsStore.saveValue("dp_audio_rec", audioRecording);
            settingsStore.saveValue("dp_data_rec", dataRecording);

            updateApplyButton();
            ToastManager.create(getMainActivity(),localize(R.string.save_success)).show();
            progressView.setVisibility(View.GONE);
          }

          @Override
          public void onError(String response) {
            Logger.debugTagged(tag,"setMode error : " + response,true);
            ToastManager.create(getMainActivity(),localize(R.string.save_failed)).show();
            progressView.setVisibility(View.GONE);
          }
        });

      }

      @Override
      public void onError(String errorMessage) {
        Logger.debugTagged(tag,"setMode error : " + errorMessage,true);
        ToastManager.create(getMainActivity(),localize(R.string.save_failed)).show();
        progressView.setVisibility(View.GONE);
      }
    });
  }
}
