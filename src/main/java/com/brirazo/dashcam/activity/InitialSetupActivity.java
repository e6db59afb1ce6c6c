/*
 * Runs the first-time setup screen where the user checks or edits the camera's Wi-Fi access-point
 * password and band, then applies them. loadSettings reads the SSID and band from the preferences
 * of CameraApi and fetches the current password, and every text change re-checks whether Apply may
 * be enabled. Apply sends setWifiAp and then confirmStage1; on success it starts LoadingActivity,
 * stores KEY_CONNECT_FLAG and finishes with RESULT_OK after 5 seconds. A global layout listener
 * detects the soft keyboard and switches edit mode, while a Wi-Fi receiver finishes the screen
 * with RESULT_CANCELED when the network drops.
 */
package com.brirazo.dashcam.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.network.HttpHelper;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.receiver.WifiStateReceiver;
import com.brirazo.dashcam.receiver.WifiStateReceiver.WifiStateListener;
import com.brirazo.dashcam.dialog.toast.ToastManager;
import com.brirazo.dashcam.util.CameraApi;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.util.ViewUtils;
import com.brirazo.dashcam.view.FontTightTextView;
import com.brirazo.dashcam.view.menu.ButtonItem;
import com.brirazo.dashcam.view.menu.ButtonItem.OnClickCallback;
import com.brirazo.dashcam.view.menu.OptionMenu;
import com.brirazo.dashcam.view.menu.TwoButtonRow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InitialSetupActivity extends FragmentActivity {
    /**
     * Static, so it is shared by every instance and survives recreation; starting at 0 means the
     * first back press always falls outside the 2000 ms window.
     */
    private static long lastBackPressTime = 0;
    /**
     * Apply needs at least this many characters on top of the regex, which itself only asks for 8;
     * with the length filter below, accepted lengths run from 10 to 20.
     */
    private static Integer minPasswordLength = 10;
    private static Integer maxPasswordLength = 20;
    private final String tag = InitialSetupActivity.class.getSimpleName();
    /**
     * Punctuation accepted by the input filter besides letters and digits; the space entry is
     * rejected when excludeSpaces is set.
     */
    private final int[] specialChars = new int[]{' ', '!', '#', '$', '%', '(', ')', '*', '+', ',', '-', '.', '/', ':', ';', '=', '?', '@', '[', ']', '^', '_', '`', '{', '|', '}', '~'};
    private View progressView;
    private View progressBackground;
    private CameraApi configManager;
    private WifiStateReceiver wifiReceiver;

    private ScrollView scrollView;
    private FontTightTextView titleView;
    private ImageButton backButton;
    private ImageView statusIcon;
    private View rootView;
    private ButtonItem applyButton;

    private TwoButtonRow buttonBar;

    private SettingPreferences prefs;
    private OptionMenu bandMenu;
    private String ssid;
    /**
     * Index into the two band options; setupBandMenu uses it directly as an array index, so it
     * must be 0 or 1.
     */
    private Integer bandIndex;
    private AppCompatEditText passwordInput;
    /**
     * Last committed password, set from the camera's reply or by the Done action; leaving edit
     * mode restores the field to this value.
     */
    private String savedPassword;
    private InputMethodManager inputMethodManager;
    private OnGlobalLayoutListener layoutListener;
    /**
     * Shared by the layout listener and the right-hand button so both agree on whether edit mode
     * is active.
     */
    private boolean keyboardShown = false;
    private boolean is5GHzSupported = false;

    /**
     * The listener is created once and cached, so removeLayoutListener can remove the same
     * instance later.
     */
    private void addLayoutListener(View rootView) {
        if (layoutListener == null) {
            layoutListener = new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    // Example: a root height of 2000 px with a visible frame of 1200 px gives a
                    // difference of 800, which is above 300 (15%), so the keyboard counts as
                    // shown.
                    int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);

                    boolean wasShown = keyboardShown;
                    Logger.debugAlways("height :" + rootView.getRootView().getHeight());
                    Logger.debugAlways("height diff :" + heightDiff);
                    Logger.debugAlways("height check :" + rootView.getRootView().getHeight() * 0.15 + " // " + ViewUtils.dpToPx(InitialSetupActivity.this, 200));
                    // the keyboard counts as shown when it covers more than 15% of the root view
                    keyboardShown = heightDiff > rootView.getRootView().getHeight() * 0.15;

                    // Edit mode only changes on a transition, so repeated layout passes with the
                    // keyboard still open do not restart the delayed scroll.
                    if (wasShown != keyboardShown) {
                        updateEditMode(keyboardShown);
                    }
                }
            };
        }
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void updateEditMode(boolean isEditing) {
        if (isEditing) {
            passwordInput.setCursorVisible(true);
            buttonBar.setRightText(getString(R.string.btn_cancel));
            // The scroll is posted 200 ms later so it runs after the layout has shrunk for the
            // keyboard.
            scrollView.postDelayed(() -> scrollView.fullScroll(View.FOCUS_DOWN), 200);
        } else {
            passwordInput.setCursorVisible(false);
            buttonBar.setRightText(getString(R.string.btn_edit_password));
        }
    }

    /**
     * Null or empty text is not copied; the apply path passes show as false so no toast appears
     * there.
     */
    private void copyPassword(boolean show, String pw) {
        if (!TextUtils.isEmpty(pw)) {
            ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData data = ClipData.newPlainText("pw", pw);
            manager.setPrimaryClip(data);
            if (show) {
                Toast.makeText(getApplication(), getString(R.string.popup_copy_to_clipboard), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void removeLayoutListener(View rootView) {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * On focus, the cursor is moved to the end of the current text.
     */
    private void setPasswordFocus(boolean isFocus) {
        if (isFocus) {
            passwordInput.requestFocus();
            passwordInput.setSelection(passwordInput.length());
        } else {
            // Leaving edit mode without Done throws away the typed text and restores savedPassword.
            // That field is only updated by the initial load and by the Done action.
            passwordInput.clearFocus();
            String value = passwordInput.getText().toString();
            if (!value.equals(savedPassword)) {
                passwordInput.setText(savedPassword);
            }
        }
    }

    /**
     * Password validation
     *
     * @param stringPassword the password
     * @return true if valid
     */
    private boolean isPasswordValid(String stringPassword) {
        // Lookaheads check each rule from the start of the string without consuming input; for
        // example Abcdefgh1! passes, and abcdefgh1! fails because it has no uppercase letter.
        String passwordPattern =
                "^" +
                        "(?=.{8,})" +           // at least 8 characters
                        "(?=.*[A-Z])" +         // at least one upper and
                        "(?=.*[a-z])" +         // at least one lowercase
                        "(?=.*[0-9])" +         // at least one digit
                        "(?=.*\\W" +            // at least one non-word character (special) or
                        "|.*[_]" +              // at least one underscore or
                        "|.*[*]" +              // at least one asterisk
                        ")" +
                        ".*" +
                        "$";
        Pattern p = Pattern.compile(passwordPattern);
        Matcher m = p.matcher(stringPassword);

        Logger.debugTagged(tag, "password is valid : " + (m.matches()), true);
        return m.matches();
    }

    private void setProgressVisible(boolean isVisible) {
        progressView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        progressBackground.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing when the input method service could not be obtained in onCreate.
     */
    private void toggleKeyboard(boolean isShown) {
        if (inputMethodManager != null) {
            if (isShown) {
                inputMethodManager.showSoftInput(passwordInput, 0);
            } else {
                inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
            }
        }
    }

    /**
     * On click the keyboard is hidden, the button disabled and the spinner shown before the
     * request, so a second tap cannot send a second request while the first is in flight.
     */
    private void setupApplyButton() {
        applyButton = new ButtonItem(rootView, R.id.btn_apply_initial_setup);
        applyButton.setText(getString(R.string.btn_accept));
        applyButton.setOnClickCallback(new OnClickCallback() {
            @Override
            public void onClick() {
                toggleKeyboard(false);
                applyButton.setEnabledState(false);
                setProgressVisible(true);
                // The password being sent is copied to the clipboard without a toast.
                copyPassword(false, passwordInput.getText().toString());

                configManager.setWifiAp(ssid, passwordInput.getText().toString(), bandIndex, new HttpHelper.ResponseListener() {

                    @Override
                    public void onSuccess(String data) {
                        // The second stage starts only after setWifiAp succeeds, so the two calls
                        // always run in this order.
                        configManager.confirmStage1(new HttpHelper.ResponseListener() {

                            @Override
                            public void onSuccess(String data) {
                                ToastManager.create(InitialSetupActivity.this, getString(R.string.save_success_reboot)).show();
                                // The screen stays open for 5 seconds behind the toast, then
                                // reports RESULT_OK and records KEY_CONNECT_FLAG, which
                                // OverlayTutorialActivity reads to choose MainActivity over
                                // TutorialActivity.
                                new Handler().postDelayed(() -> {
                                    setProgressVisible(false);
                                    setResult(RESULT_OK);
                                    SettingPreferences prefs = new SettingPreferences(InitialSetupActivity.this);
                                    prefs.saveValue("KEY_CONNECT_FLAG", true);
                                    finish();
                                }, 5000);
                                // LoadingActivity starts at once, before the delayed finish, and
                                // gets a time extra of 20000.
                                Intent intent = new Intent(InitialSetupActivity.this, LoadingActivity.class);
                                intent.putExtra("time", 20000);
                                startActivity(intent);
                            }


                            @Override
                            public void onError(String error) {
                                setProgressVisible(false);
                                ToastManager.create(InitialSetupActivity.this, getString(R.string.save_failed)).show();
                                updateApplyButton();
                            }
                        });
                    }
                    @Override
                    public void onError(String error) {
                        setProgressVisible(false);
                        ToastManager.create(InitialSetupActivity.this, getString(R.string.save_failed)).show();
                        // After a setWifiAp or confirmStage1 failure, the button is re-enabled
                        // according to the current text.
                        updateApplyButton();
                    }

                });
            }
        });
    }

    private void setupButtonBar() {
        buttonBar = new TwoButtonRow(rootView, R.id.btn_view);
        buttonBar.setLeftText(getString(R.string.btn_copy));
        buttonBar.setRightText(getString(R.string.btn_edit_password));
        buttonBar.setOnSideClickListener(new TwoButtonRow.OnSideClickListener() {
            @Override
            public void onSideClick(boolean isLeft) {
                if (isLeft) {
                    copyPassword(true, passwordInput.getText().toString());
                } else {
                    // The right button toggles edit mode by hand; since keyboardShown is flipped
                    // first, the layout listener sees no further change when the keyboard actually
                    // opens or closes.
                    keyboardShown = !keyboardShown;
                    setPasswordFocus(keyboardShown);
                    updateEditMode(keyboardShown);
                    toggleKeyboard(keyboardShown);
                }
            }
        });
    }

    /**
     * Must run after loadSettings, which sets prefs and bandIndex, and after onCreate has filled
     * is5GHzSupported.
     */
    private void setupBandMenu() {
        int country = prefs.getInt("country", -1);
        // without 5 GHz support only the first band option is used
        if ((7 == country) || !is5GHzSupported) {
            bandIndex = 0;
        }
        String[] frequencyList = new String[]{
                getString(R.string.band_speed_01),
                getString(R.string.band_speed_02),
        };
        bandMenu = new OptionMenu(rootView, R.id.menu_frequency);
        bandMenu.setTitle(getString(R.string.wifi_band_speed));
        bandMenu.setListId(R.id.recycler_view_frequency);
        bandMenu.bindClickListener();
        bandMenu.setCurrentValue(frequencyList[bandIndex]);
        bandMenu.setOptions(getApplicationContext(), frequencyList, new OptionMenu.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int pos, String text) {
                bandIndex = pos;
            }
        });
        if ((7 == country) || !is5GHzSupported) {
            bandMenu.getRoot().setVisibility(View.GONE);
            findViewById(R.id.line_band_speed).setVisibility(View.GONE);
        }
    }

    private void bindViews() {
        rootView = findViewById(R.id.root_view);
        findViewById(R.id.layout_button_area);

        backButton = findViewById(R.id.btn_title_back);
        backButton.setVisibility(View.INVISIBLE);

        statusIcon = findViewById(R.id.iv_info);
        statusIcon.setVisibility(View.INVISIBLE);

        scrollView = findViewById(R.id.scroll_view);

        titleView = findViewById(R.id.title);
        titleView.setText("                                                                                               ");
        titleView.postDelayed(new Runnable() {
            @Override
            public void run() {
                titleView.setText(getString(R.string.title_open_mode));
            }
        }, 10);

        passwordInput = findViewById(R.id.et_ssid);

        AppCompatTextView passwordNotice = findViewById(R.id.tv_password_notice);

        progressView = findViewById(R.id.progress);
        progressBackground = findViewById(R.id.progress_background);

        ImageView wifiStatus = findViewById(R.id.iv_wifi_status);
        wifiStatus.setImageResource(R.drawable.common_symbol_green);

        // The button bar and Apply button are built before loadSettings and setupPasswordInput
        // because text changes call updateApplyButton and edit-mode changes use buttonBar.
        setupButtonBar();
        setupApplyButton();
        addLayoutListener(rootView);
        loadSettings();
        setupPasswordInput();
        setupBandMenu();
    }

    /**
     * The listener is set again on every call, but the receiver instance is reused if it already
     * exists.
     */
    private void registerWifiReceiver() {
        if (wifiReceiver == null) {
            wifiReceiver = new WifiStateReceiver();
        }
        wifiReceiver.setListener(new WifiStateListener() {
            @Override
            public void onConnectedIdle() {
                Logger.error("onCheckSsid", true);
            }

            @Override
            public void onConnected() {
                Logger.error("onCheckWifiStatus", true);
            }

            // Both onReady and onDisconnected end setup with RESULT_CANCELED; the other two
            // callbacks only log.
            @Override
            public void onReady() {
                Logger.error("onNetworkOff", true);
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onDisconnected() {
                Logger.error("onNotConnected", true);
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * The password arrives asynchronously; until the reply comes the field keeps whatever text it
     * had.
     */
    private void loadSettings() {
        configManager = CameraApi.getInstance(getApplicationContext());
        prefs = configManager.getSettings();
        ssid = prefs.getStringDefault("wifi_ap_ssid");
        bandIndex = prefs.getIntDefault("wifi_ap_band");
        configManager.getWifiPassword(new HttpHelper.ResponseListener() {
            @Override
            public void onSuccess(String data) {
                // The trimmed password becomes the baseline that setPasswordFocus(false) restores.
                passwordInput.setText(savedPassword = data.trim());
                passwordInput.setSelection(savedPassword.length());
            }

            @Override
            public void onError(String error) {
                // On the first load savedPassword is still null, so the field shows empty and the
                // selection is skipped.
                passwordInput.setText(savedPassword);
                if (savedPassword != null) {
                    passwordInput.setSelection(savedPassword.length());
                }
            }
        });
    }

    private void setupPasswordInput() {
        // Spaces are excluded and input is capped at maxPasswordLength, which is 20.
        passwordInput.setFilters(createSsidFilters(maxPasswordLength, true));
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateApplyButton();
            }
        });

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the Done action commits the typed text as savedPassword; other actions fall
                // through with false so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    toggleKeyboard(false);
                    passwordInput.clearFocus();
                    savedPassword = passwordInput.getText().toString();
                    return true;
                }
                return false;
            }
        });
        // The cursor stays hidden until edit mode is entered.
        passwordInput.setCursorVisible(false);
    }


    /**
     * Returns the character filter followed by a length cap, so stripped characters never count
     * toward maxLength. The field holding the password is passwordInput.
     */
    public InputFilter[] createSsidFilters(int maxLength, boolean excludeSpaces) {
        InputFilter chars = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                boolean valid = true;

                // Each accepted character from the inserted range is copied, so the builder holds
                // the insertion with the rejected characters removed; for example a b with spaces
                // excluded becomes ab.
                StringBuilder filteredStringBuilder = new StringBuilder(end - start);

                for (int i = start; i < end; i++) {

                    char currentChar = source.charAt(i);

                    if (isAllowedChar(currentChar)) {
                        filteredStringBuilder.append(currentChar);
                    } else {
                        valid = false;
                    }
                }

                // All chars valid, return null, keeping originals
                if (valid) {
                    return (null);
                }

                // Keep the source's spans on the filtered text if it has any
                if (source instanceof Spanned) {
                    SpannableString sps = new SpannableString(filteredStringBuilder);
                    TextUtils.copySpansFrom((Spanned) source,
                            start,
                            filteredStringBuilder.length(),
                            null,
                            sps,
                            0);
                    return sps;
                } else {
                    return (filteredStringBuilder);
                }
            }

            // Letters and digits of any script pass through Character.isLetterOrDigit; other
            // characters must appear in specialChars.
            private boolean isAllowedChar(char c) {
                if (Character.isLetterOrDigit(c)) {
                    return true;
                }
                for (int sc : specialChars) {
                    if ((c) == sc) {
                        if (excludeSpaces) {
                            // Breaking out of the loop skips the return true, so the space falls
                            // through to false.
                            if (c == 32) { // space
                                break;
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
        };
        return new InputFilter[]{chars, new InputFilter.LengthFilter(maxLength)};
    }

    /**
     * Enabled only when the text has at least 10 characters and matches the regex; for example
     * Abcdef1! matches the regex but, at 8 characters, still leaves the button disabled.
     */
    public void updateApplyButton() {
        applyButton.setEnabledState(false);
        boolean enabled = (passwordInput.getText().length() >= minPasswordLength && isPasswordValid(passwordInput.getText().toString()));
        applyButton.setEnabledState(enabled);
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 1000 ms followed by one at 2500 ms is within 2000 ms, so the second
        // press finishes with result code 1090; any slower pair only shows the toast again.
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            setResult(1090);
            finish();
            removeLayoutListener(rootView);
        } else {
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }
        // Updated on every press, including the one that finishes.
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before bindViews because setupBandMenu uses is5GHzSupported to decide whether the
        // band menu is shown.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            is5GHzSupported = wifiManager.is5GHzBandSupported();
        }

        setContentView(R.layout.activity_initial_setup);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        bindViews();
        registerWifiReceiver();
    }

    @Override
    protected void onDestroy() {
        Logger.debugTagged("Landrover", "openMode destroyed ", true);
        super.onDestroy();
        // The listener is detached and the receiver unregistered here; the receiver is nulled so a
        // later onResume would register a new one.
        removeLayoutListener(rootView);
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }
        wifiReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already registered the receiver, so the first onResume does not register it
        // again.
        if (wifiReceiver == null) {
            registerWifiReceiver();
        }

    }
}
