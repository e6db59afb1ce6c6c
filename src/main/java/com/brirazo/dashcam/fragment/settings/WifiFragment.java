/*
 * Lets the user edit the SSID, password and band of the device's Wi-Fi access point and send them
 * to the device. Saved values come from the settings store in initValue and from the device in
 * loadWifiPassword. Input filters limit the characters and length of each field, and each edit or
 * band pick runs validateForm, which enables the apply button only for a non-empty SSID, an
 * acceptable password and a change from the saved values. Applying chains two requests, setWifiAp
 * then applyWifiParam, after which the submitted values become the new saved baseline, are written
 * to the store, and the screen is hidden. The saved* fields are that baseline, and every change
 * check compares against them.
 */
package com.brirazo.dashcam.fragment.settings;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.brirazo.dashcam.dialog.toast.ToastManager;
import com.brirazo.dashcam.fragment.BaseFragment;
import com.brirazo.dashcam.network.HttpHelper;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.view.menu.ButtonItem;
import com.brirazo.dashcam.view.menu.OptionMenu;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiFragment extends BaseFragment {

    /**
     * Log tag, also read by the nested callbacks through WifiFragment.this.
     */
    final String tag = WifiFragment.class.getSimpleName();

    /**
     * Enforced only through the LengthFilter built in createSsidFilters; longer pasted text is
     * truncated, not rejected.
     */
    private static Integer maxSsidLength = 27;
    /**
     * Checked in validateForm on top of isPasswordValid, whose pattern alone accepts 8 characters,
     * so the effective minimum is 10.
     */
    private static Integer minPasswordLength = 10;
    private static Integer maxPasswordLength = 20;

    private ButtonItem applyButton;
    AppCompatEditText ssidEdit;
    AppCompatEditText passwordEdit;
    private TextView ssidValidation;
    SettingPreferences settingsStore;
    /**
     * Saved baseline for the SSID field, replaced with the submitted text after a successful
     * apply.
     */
    String savedSsid;
    /**
     * Placeholder of the password's length as stored by SaveSuccessCallback, shown in the password
     * field when AppState reports not enabled.
     */
    private String savedPasswordLength;
    /**
     * Actual password from the device, or the last submitted one; compared with the field to
     * detect changes.
     */
    String savedPassword;
    /**
     * Index into bandSpeeds, so it must be 0 or 1 when setupBandSpeed runs.
     */
    Integer savedBand;
    private OptionMenu bandMenu;
    private String[] bandSpeeds;
    private RelativeLayout ssidLayout, passwordLayout;
    View progressView;

    // Special characters accepted besides letters and digits
    private final int[] specialCharCodes = {32, 33, 35, 36, 37, 40, 41, 42, 43, 44, 45, 46, 47, 58, 59, 61, 63, 64, 91, 93, 94, 95, 96, 123, 124, 125, 126};


    /**
     * Stays false when the WifiManager service is unavailable, which hides the band menu in
     * initValue.
     */
    private boolean is5GHzSupported = false;


    /**
     * Requires at least 8 characters, one uppercase letter, one lowercase letter, one digit, and
     * one non-word character, underscore or asterisk; for example "Abcdefg1!x" matches, while
     * "abcdefg1!x" fails for lack of an uppercase letter.
     */
    private boolean isPasswordValid(String password) {
        String pattern = "^(?=.{8,})(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9])(?=.*\\W|.*[_]|.*[*]).*$";

        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(password);
        Logger.debugTagged(tag, "password is valid : " + matcher.matches(), true);

        return matcher.matches();
    }

    /**
     * Every control touched here must already exist, so setupBandSpeed and setupApplyButton have
     * to run before this is first called.
     */
    private void setFormEnabled(boolean isEnabled) {

        ssidLayout.setAlpha(isEnabled ? fullAlpha : halfAlpha);
        passwordLayout.setAlpha(isEnabled ? fullAlpha : halfAlpha);


        passwordEdit.setEnabled(isEnabled);
        ssidEdit.setEnabled(isEnabled);
        bandMenu.setEnabledState(isEnabled);
        applyButton.setEnabledState(isEnabled);
        updateTextColors(isEnabled);
    }

    private void updateTextColors(boolean isEnabled) {
        passwordEdit.setTextColor(ContextCompat.getColor(getMainActivity(), com.brirazo.dashcam.R.color.default_text_color));
        passwordEdit.setTextColor(ContextCompat.getColor(getMainActivity(), isEnabled ? com.brirazo.dashcam.R.color.default_text_color : com.brirazo.dashcam.R.color.color_7e7e7e));
        ssidEdit.setTextColor(ContextCompat.getColor(getMainActivity(), !isEnabled ? com.brirazo.dashcam.R.color.color_7e7e7e : com.brirazo.dashcam.R.color.default_text_color));
    }

    /**
     * Both fields' window tokens are passed, so the keyboard closes whichever field held focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getMainActivity().getSystemService(getMainActivity().INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(ssidEdit.getWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
        }
    }

    /**
     * The isEnabled check stops a click on a visually disabled button from starting a save.
     */
    private void setupApplyButton() {
        applyButton = new ButtonItem(rootView, com.brirazo.dashcam.R.id.btn_apply_wifi_setting);
        applyButton.setText(localize(com.brirazo.dashcam.R.string.btn_apply));
        applyButton.setOnClickCallback(new ButtonItem.OnClickCallback() {
            @Override
            public void onClick() {
                if (applyButton.isEnabled()) {
                    saveWifiSettings();
                }

            }
        });
    }


    /**
     * Choosing an option reruns validateForm, so switching band alone can enable applying.
     */
    private void setupBandSpeed() {
        bandSpeeds = new String[]{
                localize(com.brirazo.dashcam.R.string.band_speed_01),
                localize(com.brirazo.dashcam.R.string.band_speed_02)};

        bandMenu = new OptionMenu(rootView, com.brirazo.dashcam.R.id.menu_band_speed);
        bandMenu.setTitle(localize(com.brirazo.dashcam.R.string.wifi_band_speed));
        bandMenu.bindClickListener();
        bandMenu.setOptions(getContext(), bandSpeeds, new OptionMenu.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, String value) {
                validateForm();
            }
        });
        // Throws if savedBand is null or not 0 or 1, so initValue must have loaded it first.
        bandMenu.setCurrentValue(bandSpeeds[savedBand]);
    }


    private void loadWifiPassword() {
        deviceConfig.getWifiPassword(new HttpHelper.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                // setText fires the password watcher, so validateForm runs with the device's
                // password as both the field and the saved value.
                passwordEdit.setText(savedPassword = response.trim());
                if (!TextUtils.isEmpty(savedSsid)) {
                    refreshApplyButton();
                }
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                // A failed read is treated as a lost connection: the form is disabled and the
                // activity's disconnect handling runs, and the progress view is left as it is.
                getMainActivity().setConnected(false);
                applyButton.setEnabledState(false);
                setFormEnabled(false);
                getMainActivity().new ConnectionHandler().onDisconnected();
            }
        });
    }


    /**
     * SSID input allows spaces; password input blocks them.
     */
    private void setupInputValidation() {
        ssidEdit.setFilters(createSsidFilters(maxSsidLength,false));

        passwordEdit.setFilters(createSsidFilters(maxPasswordLength,true));

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                validateForm();
            }
        });
        ssidEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateForm();
            }
        });
    }

    /**
     * Enables applying when the band or SSID differs from the saved values, or the password
     * differs, without checking validity; right after a save everything matches and the button
     * turns off.
     */
    final void refreshApplyButton() {
        boolean enable = (!(savedBand == bandMenu.getSelectedIndex() && Objects.requireNonNull(ssidEdit.getText()).toString().equals(savedSsid)) || !Objects.requireNonNull(passwordEdit.getText()).toString().equals(savedPassword));
        if (null != applyButton) {
            applyButton.setEnabledState(enable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Edit mode is switched on in initView and onResume and off here, so leaving the screen
        // always clears it.
        getMainActivity().setBackButtonVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().setBackButtonVisible(true);
    }

    @Override
    public void onStop() {

        Logger.debugAlways("wifi fragment onStop");
        hideKeyboard();
        super.onStop();
    }


    /**
     * The character filter runs before the LengthFilter, so disallowed characters are dropped
     * first and the remainder is then cut to maxLength.
     */
    public InputFilter[] createSsidFilters(int maxLength, boolean blockSpace) {
        return new InputFilter[]{
                new InputFilter() {
                    private boolean isAllowedChar(char c) {
                        if (Character.isLetterOrDigit(c)) {
                            return true;
                        }
                        for (int code : specialCharCodes) {
                            // With blockSpace set, a space leaves the loop at once and is rejected
                            // even if the table lists it.
                            if(c == ' ' && blockSpace) {
                                break;
                            }
                            if (c == code) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {
                        StringBuilder sb = new StringBuilder(end - start);
                        boolean allAllowed = true;

                        for (int i = start; i < end; i++) {
                            char c = source.charAt(i);
                            if (isAllowedChar(c)) {
                                sb.append(c);
                            } else {
                                allAllowed = false;
                            }
                        }

                        // Returning null tells the framework to accept the input unchanged;
                        // otherwise only the allowed characters are inserted, for example pasting
                        // "a b" into the password field yields "ab".
                        if (allAllowed) {
                            return null;
                        } else {
                            // Spans from styled input are copied onto the filtered text so its
                            // formatting is kept.
                            if (source instanceof Spanned) {
                                SpannableString sp = new SpannableString(sb);
                                TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                                return sp;
                            } else {
                                return sb;
                            }
                        }
                    }
                },
                new InputFilter.LengthFilter(maxLength)
        };
    }

    /**
     * Order matters: setFormEnabled needs the band menu and apply button created first, the text
     * watchers are added after the initial form state, the button is forced off, and only then is
     * the device asked for the current password.
     */
    @Override
    protected void initAction() {
        getMainActivity().setTitle(localize(com.brirazo.dashcam.R.string.setting_btn_txt_wifi_title));
        setupBandSpeed();
        setupApplyButton();
        setFormEnabled(getMainActivity().getDeviceState().isEnabled());
        setupInputValidation();
        applyButton.setEnabledState(false);
        loadWifiPassword();
    }

    /**
     * Reads the saved SSID, password-length placeholder and band from the device's settings store,
     * and decides whether band selection is shown.
     */
    @Override
    protected void initValue() {

        InputMethodManager inputMethodManager = (InputMethodManager) getMainActivity().getSystemService(getMainActivity().INPUT_METHOD_SERVICE);


        settingsStore = deviceConfig.getSettings();
        savedSsid = settingsStore.getStringDefault("wifi_ap_ssid");
        savedPasswordLength = settingsStore.getStringDefault("wifi_ap_password_length");
        savedBand = settingsStore.getIntDefault("wifi_ap_band");
        ssidEdit.setText(savedSsid);
        if(!AppState.getInstance().isEnabled()) {
            passwordEdit.setText(savedPasswordLength);
        }

        // Defaults to -1 when no country is stored, which keeps the band menu visible if 5 GHz is
        // supported.
        int country = settingsStore.getInt("country",-1);
        WifiManager wifiManager = (WifiManager) getMainActivity().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null ) {
            is5GHzSupported = wifiManager.is5GHzBandSupported();

        }
        // Band selection is hidden for country code 7 or when 5 GHz is unsupported
        if(7 == country || !is5GHzSupported) {
            rootView.findViewById(com.brirazo.dashcam.R.id.menu_band_speed).setVisibility(View.GONE);
            rootView.findViewById(com.brirazo.dashcam.R.id.line_band_speed).setVisibility(View.GONE);
        }

    }

    @Override
    protected void initView() {
        // Animates size changes inside the band menu, such as when its options open or close.
        LayoutTransition lt = ((ViewGroup) rootView.findViewById(com.brirazo.dashcam.R.id.menu_band_speed)).getLayoutTransition();
        lt.enableTransitionType(LayoutTransition.CHANGING);
        ssidEdit = rootView.findViewById(com.brirazo.dashcam.R.id.et_ssid);
        passwordEdit = rootView.findViewById(com.brirazo.dashcam.R.id.et_password);

        Typeface customFont = Typeface.createFromAsset(getMainActivity().getAssets(), "fonts/Avenir-Medium.ttf");
        ssidEdit.setTypeface(customFont);
        passwordEdit.setTypeface(customFont);
        ssidValidation = rootView.findViewById(com.brirazo.dashcam.R.id.tv_ssid_validation);
        TextView passwordValidation = rootView.findViewById(com.brirazo.dashcam.R.id.tv_password_validation);
        ssidLayout = rootView.findViewById(com.brirazo.dashcam.R.id.layout_ssid);
        passwordLayout = rootView.findViewById(com.brirazo.dashcam.R.id.layout_password);
        progressView  = rootView.findViewById(com.brirazo.dashcam.R.id.progress);
        getMainActivity().setBackButtonVisible(true);

    }

    @Override
    protected int getLayoutId() {
        return com.brirazo.dashcam.R.layout.fragment_wifi;
    }

    /**
     * Disables the form and shows progress before sending, so no second save can start until a
     * callback re-enables or hides the screen.
     */
    public void saveWifiSettings() {
        hideKeyboard();
        applyButton.setEnabledState(false);
        progressView.setVisibility(View.VISIBLE);
        setFormEnabled(false);
        // The band index is captured here and carried by the callback, so the saved band is the
        // one actually sent.
        int band = bandMenu.getSelectedIndex();
        deviceConfig.setWifiAp(ssidEdit.getText().toString(),passwordEdit.getText().toString(), bandMenu.getSelectedIndex(), new SetWifiCallback(band));


    }

    /**
     * Handles the first request's response; success triggers applyWifiParam, and failure shows a
     * toast and re-enables the form for another try.
     */
    class SetWifiCallback implements HttpHelper.ResponseListener {

        final int band;

        SetWifiCallback(int band) {
            this.band = band;

        }

        @Override
        public void onSuccess(String response) {
            Logger.debugTagged(tag, response, true);
            deviceConfig.applyWifiParam(new SaveSuccessCallback(this));
        }

        @Override
        public void onError(String error) {
            Logger.debugTagged(tag, "setWifi error : " + error, true);
            ToastManager.create(getMainActivity(), localize(com.brirazo.dashcam.R.string.save_failed)).show();
            progressView.setVisibility(View.GONE);
            setFormEnabled(true);
        }

        /**
         * Handles the second request, which applies the parameters on the device; its success is
         * the point at which the new settings count as saved.
         */
        class SaveSuccessCallback implements HttpHelper.ResponseListener {

            final SetWifiCallback callback;

            SaveSuccessCallback(SetWifiCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onSuccess(String response) {

                // The fields were disabled during the requests, so their text still equals what
                // was sent.
                WifiFragment.this.savedSsid = WifiFragment.this.ssidEdit.getText().toString();
                WifiFragment.this.savedPassword = WifiFragment.this.passwordEdit.getText().toString();
                WifiFragment.this.savedBand = callback.band;
                getMainActivity().openLoading(12000);


                // Only the password length is stored, as a placeholder string
                StringBuilder passwordBuilder = new StringBuilder();
                // A 12-character password, for example, is stored as twelve "a" characters.
                for (int i = 0; i < savedPassword.length(); i++) {
                    passwordBuilder.append("a");
                }

                WifiFragment.this.settingsStore.saveValue("wifi_ap_ssid", WifiFragment.this.savedSsid);
                WifiFragment.this.settingsStore.saveValue("wifi_ap_password_length", passwordBuilder.toString());
                WifiFragment.this.settingsStore.saveValue("wifi_ap_band", WifiFragment.this.savedBand);

                // With the saved values now equal to the fields, this turns the apply button off.
                WifiFragment.this.refreshApplyButton();

                ToastManager.create(WifiFragment.this.getMainActivity(), WifiFragment.this.localize(com.brirazo.dashcam.R.string.save_success_reboot)).show();
                WifiFragment.this.progressView.setVisibility(View.GONE);
                // The device is expected to reboot with the new access point, so the connection is
                // marked lost and the fragments are hidden after a 200 ms delay, after the toast
                // has been shown.
                WifiFragment.this.getMainActivity().setConnected( false);
                new Handler().postDelayed(() -> {
                    WifiFragment.this.getMainActivity().hideFragments();
                }, 200);
            }

            /**
             * The first request already succeeded, but the saved baseline is left unchanged, so
             * the form reopens with the user's edits still counting as a change.
             */
            @Override
            public void onError(String error) {
                Logger.debugTagged(WifiFragment.this.tag, "setWifi error : " + error, true);
                ToastManager.create(WifiFragment.this.getMainActivity(), WifiFragment.this.localize(com.brirazo.dashcam.R.string.save_failed)).show();
                WifiFragment.this.progressView.setVisibility(View.GONE);
                WifiFragment.this.setFormEnabled(true);

            }
        }
    }


    /**
     * Runs after each text change or band pick; the button is turned off first so any early exit
     * leaves it disabled.
     */
    public void validateForm() {
        boolean ssidValid;
        boolean passwordValid = false;
        applyButton.setEnabledState(false);
        if (Objects.requireNonNull(ssidEdit.getText()).length() < 1) {
            ssidValidation.setVisibility(View.VISIBLE);
            ssidValidation.setText(localize(com.brirazo.dashcam.R.string.wrong_ssid_length));
            ssidValid = false;
        } else {
            ssidValidation.setVisibility(View.GONE);
            ssidValid = true;
        }


        // True when any of band, password or SSID differs from the saved baseline.
        boolean isFormChanged = !(savedBand == bandMenu.getSelectedIndex() && Objects.requireNonNull(passwordEdit.getText()).toString().equals(savedPassword) && ssidEdit.getText().toString().equals(savedSsid));

        // Both the 10-character minimum and the pattern must pass; "Abcdef1!" matches the pattern
        // but, at 8 characters, is still rejected.
        if (passwordEdit.getText().length() < minPasswordLength || !isPasswordValid(passwordEdit.getText().toString())) {
        } else {
            passwordValid = true;
        }


        // For example, SSID "Cam" with a new password "Abcdefgh1!" enables applying, while an
        // empty SSID keeps it off whatever the password.
        if (ssidValid && passwordValid && isFormChanged) {
            applyButton.setEnabledState(true);
        } else {
            applyButton.setEnabledState(false);
        }


    }

}
