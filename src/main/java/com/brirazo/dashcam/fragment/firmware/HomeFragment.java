/*
 * Home screen fragment with buttons for live view, recordings, menu and events, plus counters of
 * G-sensor and radar events read from the device settings. initView finds the views and wires a
 * hidden tap sequence on the version icon. initAction runs from BaseFragment's onCreateView and
 * again from onResume, so counts, button states and click listeners are refreshed whenever the
 * screen resumes. Navigation goes through MainActivity.showFragment with numeric screen ids. On
 * first run, the live, menu and event buttons first call MainActivity.verifyConnection and open
 * the tutorial when it reports false.
 */
package com.brirazo.dashcam.fragment.firmware;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.fragment.BaseFragment;
import com.brirazo.dashcam.util.DebouncedClickListener;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.view.FontTextView;

public class HomeFragment extends BaseFragment {
    private final static String TAG = HomeFragment.class.getSimpleName();
    private RelativeLayout liveButton;
    private RelativeLayout recordingsButton;
    private RelativeLayout menuButton;
    private RelativeLayout radarEventButton;
    private RelativeLayout gshockEventButton;
    private LinearLayout eventsLayout;
    private FontTextView radarCountView;
    private FontTextView gshockCountView;
    /**
     * Static, so the tap sequence is shared by every HomeFragment instance and survives the
     * fragment being recreated.
     */
    private static long lastTapTime = 0;
    private static int tapCount = 0;
    private int gshockCount = 0;
    private int radarCount = 0;

    @Override
    protected int getLayoutId() {
        Logger.debugTagged(TAG, "setView", false);
        return R.layout.fragment_home;
    }

    @Override
    protected void initView() {
        Logger.debugTagged(TAG, "initView", false);
        liveButton = rootView.findViewById(R.id.btn_live);
        recordingsButton = rootView.findViewById(R.id.btn_recordings);
        menuButton = rootView.findViewById(R.id.btn_menu);
        radarEventButton = rootView.findViewById(R.id.btn_radar_event);
        gshockEventButton = rootView.findViewById(R.id.btn_gshock_event);
        eventsLayout = rootView.findViewById(R.id.ln_events);

        // The radar button starts hidden and the G-shock button disabled; initAction enables both,
        // but nothing in this class makes the radar button visible.
        radarEventButton.setVisibility(View.GONE);
        gshockEventButton.setEnabled(false);

        // The window is anchored at the first tap and does not slide. Example with taps 500 ms
        // apart: tap 1 sets lastTapTime and count 0, taps 2 to 4 raise the count to 3, and tap 5
        // opens screen 4 and resets the count. lastTapTime is left alone, so the count can climb
        // again inside the same window.
        rootView.findViewById(R.id.ic_home_version_info).setOnClickListener(v -> {
            if (lastTapTime + 3000 > System.currentTimeMillis()) {
                if (tapCount >= 3) {
                    getMainActivity().showFragment(4);
                    tapCount = 0;
                } else {
                    tapCount++;
                }
            } else {
                lastTapTime = System.currentTimeMillis();
                tapCount = 0;
            }
        });

        gshockCountView = rootView.findViewById(R.id.tv_g_shock);
        radarCountView = rootView.findViewById(R.id.tv_radar);
    }

    @Override
    protected void initValue() {
        Logger.debugTagged(TAG, "initValue", false);
    }

    @Override
    protected void initAction() {
        Logger.debugTagged(TAG, "initAction", false);
        // The counts are read again on every initAction call, including the one from onResume(), so the
        // screen shows current values each time it runs.
        gshockCount = deviceConfig.getSettings().getIntDefault("gsensor_evt_count");
        radarCount = deviceConfig.getSettings().getIntDefault("radar_evt_count");
        Logger.debugTagged(TAG, "gshock, radar cnt : " + gshockCount + " // " + radarCount, true);

        // With the device enabled, each counter shows its number, or count_none when it is zero or
        // below. Otherwise both show count_none. The G-shock button is enabled in both branches.
        if (getMainActivity().getDeviceState().isEnabled()) {
            // The int is turned into a String first, because setText(int) would treat the number
            // as a string resource id; for example, 7 shows "7".
            gshockCountView.setText((gshockCount > 0) ? "" + gshockCount : localize(R.string.count_none));
            gshockEventButton.setClickable(true);
            gshockEventButton.setEnabled(true);

            radarCountView.setText((radarCount > 0) ? "" + radarCount : localize(R.string.count_none));
            radarEventButton.setClickable(true);
        } else {
            gshockCountView.setText(R.string.count_none);
            gshockEventButton.setClickable(false);
            gshockEventButton.setEnabled(true);

            radarCountView.setText(R.string.count_none);
            radarEventButton.setClickable(false);
        }

        radarEventButton.setEnabled(true);

        // A new listener set replaces the previous one on each pass, so repeated resumes do not
        // stack handlers.
        bindClickListeners();

        adjustEventsHeight();
    }

    /**
     * Bind the debounced click listener to each of the buttons
     */
    private void bindClickListeners() {
        // One listener instance serves all five buttons and picks the action from the clicked
        // view's id.
        DebouncedClickListener debouncedClickListener = new DebouncedClickListener(600L) {
            @Override
            public void onDebouncedClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_live:
                        // On first run the connection check decides between the target screen and
                        // the tutorial. Later runs open the screen only while the device state is
                        // enabled; otherwise the tap does nothing.
                        if (getMainActivity().isFirstRun()) {
                            getMainActivity().verifyConnection(1, result -> {
                                if (result) {
                                    getMainActivity().showFragment(1);
                                } else {
                                    getMainActivity().openTutorial();
                                }
                            });
                        } else {
                            if (getMainActivity().getDeviceState().isEnabled())
                                getMainActivity().showFragment(1);
                        }
                        break;
                    // Recordings open with no first-run or device-state check.
                    case R.id.btn_recordings:
                        getMainActivity().showFragment(2);
                        break;
                    case R.id.btn_menu:
                        if (getMainActivity().isFirstRun()) {
                            getMainActivity().verifyConnection(3, result -> {
                                if (result) {
                                    getMainActivity().showFragment(3);
                                } else {
                                    getMainActivity().openTutorial();
                                }
                            });
                        } else {
                            if (getMainActivity().getDeviceState().isEnabled())
                                getMainActivity().showFragment(3);
                        }
                        break;
                    // Both event buttons lead to the same screen, id 5, through the same
                    // connection checks as live and menu.
                    case R.id.btn_gshock_event:
                    case R.id.btn_radar_event:
                        if (getMainActivity().isFirstRun()) {
                            getMainActivity().verifyConnection(5, result -> {
                                if (result) {
                                    getMainActivity().showFragment(5);
                                } else {
                                    getMainActivity().openTutorial();
                                }
                            });
                        } else {
                            if (getMainActivity().getDeviceState().isEnabled())
                                getMainActivity().showFragment(5);
                        }
                        break;
                }
            }
        };

        liveButton.setOnClickListener(debouncedClickListener);
        recordingsButton.setOnClickListener(debouncedClickListener);
        menuButton.setOnClickListener(debouncedClickListener);
        radarEventButton.setOnClickListener(debouncedClickListener);
        gshockEventButton.setOnClickListener(debouncedClickListener);
    }

    /**
     * Adjust the height of the Events Panel
     */
    private void adjustEventsHeight() {
        // getWidth returns 0 until the view has been laid out, so a call before the first layout
        // leaves the panel height unchanged.
        double width = radarEventButton.getWidth();
        ViewGroup.LayoutParams layoutParams = eventsLayout.getLayoutParams();
        if (width > 0) {
            // Height follows a fixed ratio of the radar button's width; for example, a width of
            // 400 gives (int)208.6 = 208.
            layoutParams.height = (int) (width * 0.5215);
            eventsLayout.setLayoutParams(layoutParams);
            eventsLayout.requestLayout();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.errorTagged(TAG, "onDestroy", false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.errorTagged(TAG, "onDestroyView", false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.errorTagged(TAG, "onDetach", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        initAction();
        Logger.debugTagged(TAG, "onResume", false);
    }
}
