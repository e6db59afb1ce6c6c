/*
 * Shows the dashcam's live video over UDP and lets the user switch between front and rear channels
 * with a two-page ViewPager, its dot indicator and the channel labels. Once the pager exists, and
 * again on each resume after a 300 ms delay, the stream starts. Switching channel first asks the
 * device to drop its socket, then reconnects the LiveViewUDP with the chosen channel. The view's
 * state messages drive the progress spinner, the control lock and up to ten retries. While the
 * stream is connected, a keep-alive datagram goes to the device every second until pause, a
 * channel switch or destroy.
 */
package com.brirazo.dashcam.live;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.adapter.PhotoPagerAdapter;
import com.brirazo.dashcam.dialog.toast.ToastManager;
import com.brirazo.dashcam.fragment.BaseFragment;
import com.brirazo.dashcam.network.HttpHelper;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.util.DebouncedClickListener;
import com.brirazo.dashcam.util.DoubleClickListener;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.util.Sleeper;
import com.brirazo.dashcam.util.ViewUtils;
import com.brirazo.dashcam.view.CustomCircleIndicator;
import com.brirazo.dashcam.view.FontTextView;
import com.brirazo.dashcam.view.menu.TwoButtonRow;
import com.brirazo.dashcam.view.mjpegplayer.LiveViewUDP;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class UdpLiveFragment extends BaseFragment {
	private final String tag = UdpLiveFragment.class.getSimpleName();

	/**
	 * Set only by onConfigurationChanged (landscape true, portrait false); restartLiveView and
	 * toggleFullScreen read it to pick display mode 700 or 500.
	 */
	public boolean fullScreen = false;
	/**
	 * isFront picks the channel that connect and onDestroy use. paused stops delayed starts,
	 * stream retries and queued channel switches while the fragment is in the background.
	 */
	private boolean isFront = true, paused = false;
	/**
	 * Shared by the stream-error retry in restartLiveView and the disconnect-error retry in
	 * switchCamera, so together they make at most ten attempts until a CONNECTED message resets it
	 * to 0.
	 */
	private int retryCount = 0;
	private int screenWidth = 0, screenHeight = 0;

	/**
	 * Set in initView when the device is connected as the fragment is built; onDestroy reports it only if
	 * the device is no longer connected by then.
	 */
	private boolean forcedDisconnection = false;

	private ViewGroup.LayoutParams originalLayoutParams;
	private View liveBox, hideView;

	private FontTextView infoText, startChannelText, midChannelText, endChannelText;
	private LiveViewUDP liveView;
	private View liveRoot, progressView;
	private ViewPager viewPager;

	private CustomCircleIndicator indicator;
	private TwoButtonRow buttonGroup;

	private SettingPreferences cameraSettings;

	private InetAddress serverAddress;
	/**
	 * Created lazily by initKeepAliveSocket, reused for every keep-alive, and closed in onDestroy.
	 */
	private DatagramSocket keepAliveSocket;

	private InitDelayTask initTask;
	private boolean destroyed = false;

	/**
	 * Holds only empty strings, so just its size matters: 2 when the device records both channels,
	 * else 1. That size sets both the pager's page count and the indicator's dot count.
	 */
	private List<String> channelList = new ArrayList<>();
	/**
	 * Clicks closer than 300 ms apart are ignored, so a double tap on a label does not start two
	 * channel switches. The start label maps to page 0 (front) and the end label to page 1 (rear).
	 */
	private DebouncedClickListener channelClickListener = new DebouncedClickListener(300) {
		@Override
		public void onDebouncedClick(View v) {
			switch (v.getId()) {
				case R.id.text_channel_start:
					viewPager.setCurrentItem(0);
					break;
				case R.id.text_channel_end:
					viewPager.setCurrentItem(1);
					break;

			}
		}
	};

	private String hostAddress;

	/******************************************* click lister ********************************************/

	private DoubleClickListener fullScreenClickListener = new DoubleClickListener() {
		@Override
		public void onDoubleClick(View v) {
			if (getMainActivity().getDeviceState().isEnabled()) {
				toggleFullScreen();
			}
		}
	};

	private Runnable startLiveRunnable = () -> {
		// When the rear channel is wanted, moving the pager to page 1 is enough, because
		// onPageSelected then calls switchCamera(false) itself.
		if(!destroyed) {
			if (!isFront) {
				viewPager.setCurrentItem(1);
			} else {
				switchCamera(true);
			}
		}
	};

	/********************************************************Life Cycle***************************************************/

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (startLiveRunnable != null && liveView != null) {
			liveView.removeCallbacks(startLiveRunnable);
		}
		if(initTask != null){
			initTask.cancel(true);
		}
		destroyed = true;
		Logger.debugTagged(tag, "LiveView Fragment destroy", true);
		// Holding the counter at 10 makes both retry checks (retryCount < 10) fail, so no late
		// error callback restarts the stream or the switch.
		retryCount = 10;
		if (liveView != null) {
			liveView.stop();
		}
		liveView = null;
		if (keepAliveSocket != null) {
			keepAliveSocket.close();
		}
		getMainActivity().setFullscreenMode(false);
		Logger.debugTagged(tag, "LiveView Fragment destroy : "+forcedDisconnection +" // "+ getMainActivity().getDeviceState().isEnabled(), true);
		// The index passed is 0 for the front channel and 1 for the rear.
		if(forcedDisconnection && !getMainActivity().getDeviceState().isEnabled()){
			getMainActivity().setForcedDisconnection(true, isFront ? 0 : 1);
		}
	}

	@Override
	public void onPause() { // onPause
		Logger.debugTagged(tag, "UDPLiveFragment onPause", true);
		super.onPause();
		paused = true;
		if (handler != null) {
			// Removes only keep-alive ticks not yet run. A thread already started by a tick can
			// still send one packet.
			handler.removeCallbacks(keepAliveRunnable);
		}

		if (getMainActivity().getDeviceState().isEnabled()) {
			// Passing null means nothing reacts when the disconnect finishes; the stream is
			// rebuilt on resume instead.
			deviceConfig.disconnectSocket(null);
		}
		if (liveView != null) {
			liveView.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setControlsVisible(getMainActivity().getDeviceState().isEnabled());
		paused = false;
		// A new task is needed on every resume, because an AsyncTask can be executed only once.
		initTask = new InitDelayTask();
		initTask.execute();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/********************************************************UI Behavior***************************************************/

	@Override
	protected void initView() {
		if (getMainActivity().getDeviceState().isEnabled()) {
			forcedDisconnection = true;
			Logger.debugAlways("setForcedDisconnection : "+isFront);
			// Resolves the device host to a numeric address in the background; restartLiveView
			// passes it to connect, and it stays null if the lookup fails.
			new HostLookupTask().execute();
		} else {
			forcedDisconnection = false;
		}
		liveBox = rootView.findViewById(R.id.view_live_box);
		hideView = rootView.findViewById(R.id.live_hide_view);
		infoText = rootView.findViewById(R.id.tv_info);
		midChannelText = rootView.findViewById(R.id.text_channel_mid);
		startChannelText = rootView.findViewById(R.id.text_channel_start);
		endChannelText = rootView.findViewById(R.id.text_channel_end);
		liveRoot = rootView.findViewById(R.id.live_root);
		liveView = rootView.findViewById(R.id.udp_live_view);
		progressView = rootView.findViewById(R.id.live_progress);

		startChannelText.setOnClickListener(channelClickListener);
		endChannelText.setOnClickListener(channelClickListener);

		ViewUtils.
				applyGradientTextColor(true, startChannelText);
		ViewUtils.applyGradientTextColor(false, endChannelText);

		initButtons();
	}


	@Override
	protected void initAction() {
		adjustLiveViewSize();
		initViewPager();
		// Uses indicator and viewPager, so initIndicator (from initValue) and initViewPager must
		// already have run; controls stay locked until the first CONNECTED message.
		setControlsEnabled(false);
		setControlsVisible(getMainActivity().getDeviceState().isEnabled());
		liveView.setOnClickListener(fullScreenClickListener);

		// Keeps the params object that adjustLiveViewSize sized. Landscape installs a new object
		// instead of editing this one, so portrait can put this one back unchanged.
		originalLayoutParams = liveBox.getLayoutParams();
	}

	@Override
	protected void initValue() {
		cameraSettings = deviceConfig.getSettings();
		int recCamChannel = cameraSettings.getIntDefault("rec_cam_channel");

		channelList.clear();
		channelList.add("");
		// With rec_cam_channel 0 the list gets two entries and both labels show. Any other value
		// leaves one entry and hides the rear label, so the pager has a single page.
		if (recCamChannel == 0) {
			channelList.add("");
		} else {
			endChannelText.setVisibility(View.GONE);
		}
		initIndicator();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_udp_live;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Other orientation values leave the layout as it is.
		switch (newConfig.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				fullScreen = true;
				applyOrientationLayout(View.GONE);
				liveRoot.setBackgroundColor(ContextCompat.getColor(getMainActivity(), R.color.color_black));
				Logger.debug("screen Size : " + screenWidth + " // " + screenHeight, true);

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				liveBox.setLayoutParams(layoutParams);
				break;

			case Configuration.ORIENTATION_PORTRAIT:
				fullScreen = false;
				liveRoot.setBackgroundColor(ContextCompat.getColor(getMainActivity(), R.color.background_color));
				liveBox.setLayoutParams(originalLayoutParams);
				applyOrientationLayout(View.VISIBLE);
				break;
		}
	}

	/******************************************* Data & View Update ********************************************/

	@SuppressLint("StaticFieldLeak")
	public class HostLookupTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				InetAddress info = InetAddress.getByName(deviceConfig.getHost());
				Logger.debugTagged("Landrover", "host : " + info.getHostAddress(), true);
				// On UnknownHostException this assignment is skipped, so hostAddress keeps its
				// previous value, null on first use.
				hostAddress = info.getHostAddress();

			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void avoid) {
		}
	}

	@SuppressLint("StaticFieldLeak")
	public class InitDelayTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// Runs off the main thread, so the 300 ms wait does not block the UI; onPostExecute
			// then runs on the main thread, where the views can be touched.
			Sleeper.sleepMillis(300);
			return null;
		}
		@Override
		protected void onPostExecute(Void avoid) {
			Logger.debugTagged(tag, "initView : "+destroyed, true);
			// The fragment may have paused or gone during the sleep; starting then would reopen a
			// stream nothing will stop.
			if(destroyed || paused)
				return;
			startLive();
		}
	}

	private void startLive() {
		// Controls stay locked until the stream reports CONNECTED, so no channel switch can start
		// while a connect is running.
		setControlsEnabled(false);
		if (getMainActivity().getDeviceState().isEnabled()) {
			restartLiveView();
		} else {
			if (liveView != null) {
				liveView.stop();
			}
			setControlsVisible(false);
		}
		Logger.debug("is Full screen : " + fullScreen + " isFront : " + isFront, true);
	}

	private Handler handler = new Handler();
	private Runnable keepAliveRunnable = new Runnable() {
		@Override
		public void run() {
			// The send runs on its own short-lived thread, because network I/O is not allowed on
			// the main thread that runs this Runnable. Any exception ends only that thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						sendKeepAlive();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			// Queues the next tick 1 s later whether or not the send works, until removeCallbacks
			// removes it.
			handler.postDelayed(this, 1000);
		}
	};

	private void restartLiveView() {
		setControlsEnabled(false);
		if (liveView != null) {
			liveView.stop();
			liveView = null;
			// Looks the view up again after stopping it. If liveView was already null, as after onDestroy,
			// it stays null and connect is skipped.
			liveView = rootView.findViewById(R.id.udp_live_view);
		}
		if (getMainActivity().getDeviceState().isEnabled()) {
			getMainActivity().setConnected(true);
			// The callback runs on the thread that creates this Handler and gets each state name
			// from message.obj. Its messages are ignored once the fragment is destroyed.
			Handler stateHandler = new Handler(message -> {
				Logger.debugTagged(tag, "mjpeg view state : " + message.obj.toString(), true);
				if(destroyed)
					return true;

				switch (message.obj.toString()) {
					case "CONNECTED":
						retryCount = 0;
						progressView.setVisibility(View.GONE);
						// Controls unlock 500 ms after the connect, not at once.
						progressView.postDelayed(() -> { setControlsEnabled(true); }, 500);

						// Starts the 1 s keep-alive loop only after a connect succeeds.
						if (getMainActivity().getDeviceState().isEnabled() && handler != null) {
							handler.post(keepAliveRunnable);
						}
						break;
					case "CONNECTION_PROGRESS":
						progressView.setVisibility(View.VISIBLE);
						break;
					case "DISCONNECTED":
					case "STOPPING_PROGRESS":
						progressView.setVisibility(View.GONE);
						break;
					case "CONNECTION_ERROR":
						// Each error rebuilds the stream and shows the spinner again. After ten
						// straight failures, or while paused, the spinner is hidden and no retry
						// runs.
						if (retryCount < 10 && !paused) {
							retryCount++;
							restartLiveView();
							progressView.setVisibility(View.VISIBLE);
						} else {
							progressView.setVisibility(View.GONE);
						}
						break;
				}
				// Returning false means the message is not marked as handled, so the Handler's own
				// handleMessage still sees it.
				return false;
			});

			if(liveView != null) {
				liveView.connect(isFront, stateHandler, hostAddress);
				// 700 when full screen, 500 otherwise; toggleFullScreen picks the mode the same
				// way for the state it switches to.
				liveView.setDisplayMode(fullScreen ? 700 : 500);
			}
		}
	}

	/******************************************* Supportive Logic ********************************************/

	private void adjustLiveViewSize() {
		Point size = getDisplaySize(getMainActivity());

		ViewGroup.LayoutParams params = liveBox.getLayoutParams();
		// Fills the screen width minus 15 dp on each side and keeps a 0.58 ratio. For example, a
		// 1080 px screen at 3x density gives 1080 − 90 = 990 px wide and (int)(990 × 0.58) = 574
		// px high.
		params.width = size.x - (ViewUtils.dpToPx(getMainActivity(), 15) * 2);
		params.height = (int) (params.width * 0.58);
		liveBox.setLayoutParams(params);
	}

	public void toggleFullScreen() {
		// Picks the mode of the state being switched to. fullScreen itself changes only later,
		// when the orientation callback arrives.
		liveView.setDisplayMode((fullScreen ? 500 : 700));
		getMainActivity().setFullscreenMode(!fullScreen);
	}

	private void switchCamera(boolean isFront) {
		// Keep-alives stop during the switch; the next CONNECTED message starts them again.
		handler.removeCallbacks(keepAliveRunnable);
		this.isFront = isFront;

		if (getMainActivity().getDeviceState().isEnabled()) {
			setControlsEnabled(false);
			progressView.setVisibility(View.VISIBLE);
			// The device's socket must be dropped before reconnecting on the other channel.
			// Success rebuilds the view for the channel now stored in isFront.
			deviceConfig.disconnectSocket(new HttpHelper.ResponseListener() {
				@Override
				public void onSuccess(String response) {
					restartLiveView();
				}

				@Override
				public void onError(String error) {
					// Requests the same switch again a second later, within the stream's 10 retries,
					// and not once the fragment has paused or gone; a resume starts the stream again.
					if (retryCount < 10) {
						retryCount++;
						handler.postDelayed(() -> { if (!paused && !destroyed) switchCamera(isFront); }, 1000);
					} else {
						progressView.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	private void setControlsVisible(boolean isVisible) {
		buttonGroup.setVisible(isVisible);
		// The info text shows only while the buttons are hidden, so one of the two is always
		// visible.
		infoText.setVisibility(isVisible ? View.GONE : View.VISIBLE);
	}

	private void setControlsEnabled(boolean isEnabled) {
		indicator.setEnabled(isEnabled);
		// Removing the listeners and hiding the pager blocks every way to start another switch
		// while one is in progress.
		endChannelText.setOnClickListener(isEnabled ? channelClickListener : null);
		startChannelText.setOnClickListener(isEnabled ? channelClickListener : null);
		viewPager.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
	}

	public void sendKeepAlive() {
		String keepAliveMsg = "cmd=udp_keep_alive";
		initKeepAliveSocket();
		byte[] keepAliveByte = keepAliveMsg.getBytes();
		// Uses the address resolved when the socket was made and the fixed port 9091.
		DatagramPacket keepAlivePacket = new DatagramPacket(keepAliveByte, keepAliveByte.length, serverAddress, 9091);
		try {
			keepAliveSocket.send(keepAlivePacket);
			Logger.debugTagged(tag, "send keepAlive : ", true);
		} catch (IOException e) {
			// Closes and drops the failed socket so a new one is created, here and on the next tick.
			keepAliveSocket.close();
			keepAliveSocket = null;
			initKeepAliveSocket();
			e.printStackTrace();
		}
	}

	private void initKeepAliveSocket() {
		try {
			// The host is resolved again only when a new socket is needed, so serverAddress and
			// the socket always come from the same call.
			if (keepAliveSocket == null) {
				serverAddress = InetAddress.getByName(deviceConfig.getHost());
				keepAliveSocket = new DatagramSocket();
				// The 5 s timeout applies only to receives; sends do not use it.
				keepAliveSocket.setSoTimeout(5000);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	private void startEventRecording() {
		deviceConfig.triggerEventRecording(new HttpHelper.ResponseListener() {
			@Override
			public void onSuccess(String response) {
				Logger.debugTagged(tag, "eventRecording response : " + response, true);
			}

			@Override
			public void onError(String error) {
				// Shows a network warning if the device does not confirm the event recording.
				ToastManager.create(getMainActivity(), localize(R.string.txt_network_unstable)).show();
			}
		});
	}

	private void takePhoto() {
		deviceConfig.takePhoto(new HttpHelper.ResponseListener() {
			@Override
			public void onSuccess(String response) {
				Logger.debugTagged(tag, "takePhoto response : " + response, true);
				// Re-enables the photo button that onSideClick disabled, on success or error, so
				// only one capture request is pending at a time.
				setButtonEnabled(true);
			}

			@Override
			public void onError(String error) {
				ToastManager.create(getMainActivity(), localize(R.string.txt_network_unstable)).show();
				setButtonEnabled(true);
			}
		});
	}

	private Point getDisplaySize(Activity activity){
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	private void applyOrientationLayout(int visibility) {
		if (visibility == View.GONE) {
			// GONE is the landscape case: extra views are hidden and the box goes plain black. Any
			// other value restores the portrait look.
			hideView.setVisibility(View.GONE);
			liveBox.setBackgroundColor(ContextCompat.getColor(getMainActivity(), R.color.color_black));
		} else {
			hideView.setVisibility(View.VISIBLE);
			liveBox.setBackground(getMainActivity().getDrawable(R.drawable.bg_live));
		}
	}

	private void initViewPager() {
		Logger.error("initViewPager", true);
		viewPager = rootView.findViewById(R.id.view_pager_empty);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageSelected(int page) {
				indicator.selectDot(page);
				// Page 0 is the front channel and every other page the rear. The label texts then
				// shift so the selected channel sits in the middle label.
				switchCamera(page == 0);

				switch (page) {
					case 0: {
						Animation mid_from_left = AnimationUtils.loadAnimation(context, R.anim.move_mid_from_left);
						Animation right_from_mid = AnimationUtils.loadAnimation(context, R.anim.move_right_from_mid);
						startChannelText.setText("");
						midChannelText.setText(R.string.txt_front_camera);
						endChannelText.setText(R.string.txt_rear_camera);
						midChannelText.setAnimation(mid_from_left);
						endChannelText.setAnimation(right_from_mid);
						break;
					}

					case 1: {
						Animation left_form_mid = AnimationUtils.loadAnimation(context, R.anim.move_left_form_mid);
						Animation mid_from_right = AnimationUtils.loadAnimation(context, R.anim.move_mid_from_right);
						startChannelText.setText(R.string.txt_front_camera);
						midChannelText.setText(R.string.txt_rear_camera);
						endChannelText.setText("");
						startChannelText.setAnimation(left_form_mid);
						midChannelText.setAnimation(mid_from_right);
						break;
					}
				}
			}

			@Override public void onPageScrolled(int page, float offset, int offsetPixel) { /* NO OP */ }
			@Override public void onPageScrollStateChanged(int state) { /* NO OP */ }

		});

		viewPager.setOnTouchListener((view, event) -> {
            // Maps a finger lift on the pager to a click on the label or dot under it, using
            // screen coordinates, because the pager lies over those views.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int touchX = (int) event.getRawX();
                int touchY = (int) event.getRawY();
                if (ViewUtils.isTouchWithinView(startChannelText, touchX, touchY)) {
                    startChannelText.performClick();
                } else if (ViewUtils.isTouchWithinView(endChannelText, touchX, touchY)) {
                    endChannelText.performClick();
                } else if (indicator != null && viewPager.getVisibility() == View.VISIBLE) {
                    // Dot 0 acts as a tap on the front label and any other dot as a tap on the
                    // rear label; the debounced listener then changes the page.
                    for (int i = 0; i < indicator.getChildCount(); i++) {
                        if (ViewUtils.isTouchWithinView(indicator.getChildAt(i), touchX, touchY)) {
                            if (i == 0) {
                                startChannelText.performClick();
                            } else {
                                endChannelText.performClick();
                            }
                        }
                    }
                }
            }
            // Returning false lets the pager still handle the touch, so swiping keeps working.
            return false;
        });
		// Needs channelList filled first, so initValue must run before this.
		viewPager.setAdapter(new PhotoPagerAdapter(getChildFragmentManager(), channelList.size()));
		viewPager.setCurrentItem(0);
		// Starts the stream 300 ms after the pager exists; onDestroy removes this callback if the fragment
		// goes first.
		liveView.postDelayed(startLiveRunnable, 300);
	}

	private void initIndicator() {
		indicator = rootView.findViewById(R.id.indicator);
		indicator.setItemMargin(ViewUtils.dpToPx(getMainActivity(), 7));
		indicator.setAnimDuration(300);
		// Draws one dot per channel with the two given drawables, which must match the pager's
		// page count so selectDot(page) hits a real dot.
		indicator.setupDots(channelList.size(), R.drawable.common_symbol_white_2, R.drawable.common_symbol_white);
	}

	private void initButtons() {
		buttonGroup = new TwoButtonRow(rootView, R.id.btn_view);
		buttonGroup.setLeftText(getString(R.string.live_record_event));
		buttonGroup.setRightText(getString(R.string.live_take_photo));
		buttonGroup.setOnSideClickListener(new TwoButtonRow.OnSideClickListener() {
			@Override
			public void onSideClick(boolean isLeftSide) {
				if (isLeftSide) {
					startEventRecording();
				} else {
					// The photo button stays disabled until takePhoto gets a response.
					setButtonEnabled(false);
					takePhoto();
				}
			}
		});
	}

	public void setButtonEnabled(boolean enabled) {
		buttonGroup.getRightButton().setEnabled(enabled);
	}

}
