/*
 * Shows version details from the device settings and drives a firmware upload to the device. The
 * firmware button opens a warning dialog. Continuing stops recording and runs FirmwareUploadTask.
 * The task clears old .MUF files over FTP, uploads the bundled firmware asset and compares the
 * size the device reports with the local size. On success, onPostExecute flips the Wi-Fi AP band
 * away and back, applies the Wi-Fi parameters and hands over to a loading screen. A failed task, a
 * Wi-Fi call error or a pause during the upload ends in onFirmwareUpdateFailed. initView must run
 * before initValue and initAction, because both use the views and the button it creates.
 */
package com.brirazo.dashcam.fragment.firmware;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.dialog.CustomDialog;
import com.brirazo.dashcam.fragment.BaseFragment;
import com.brirazo.dashcam.network.HttpHelper;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.util.NotificationHelper;
import com.brirazo.dashcam.util.ViewUtils;
import com.brirazo.dashcam.view.menu.ButtonItem;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;

public class SoftwareFragment extends BaseFragment {

	private TextView hwVersionView;
	private TextView appVersionView;
	private TextView micomVersionView;
	private TextView frontRadarVersionView;
	private TextView rearRadarVersionView;
	private TextView bootloaderVersionView;
	private TextView fwVersionView;

	private ButtonItem firmwareButton;

	private CustomDialog progressDialog;
	private CustomDialog failDialog;
	private CustomDialog warningDialog;

	private SettingPreferences settings;

	private FirmwareUploadTask uploadTask;

	private boolean updateSupported = false;

	private Handler handler = new Handler();

	/**
	 * Reuses progressDialog as a non-cancelable notice. It first closes any earlier showing, then
	 * disables the firmware button and stops its blinking, so a second upload cannot be started
	 * while this one runs.
	 */
	private void showMessageDialog(String message) {
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        this.firmwareButton.setEnabledState(false);
        this.firmwareButton.stopBlink();
        this.progressDialog.setMessage(message);
        this.progressDialog.setLeftButton(true, localize(R.string.btn_confirm));
        this.progressDialog.setProgressVisible(true);
        this.progressDialog.hideButtons();
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    /**
     * Reposts itself every 1000 ms on the fragment's handler until removeCallbacks is called. Each
     * run opens the rec player view on a new thread, so that call never blocks the handler's
     * thread.
     */
    private Runnable keepAliveRunnable = new Runnable() {
		@Override
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					deviceConfig.openRecPlayerView();
				}
			}).start();

			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		firmwareButton.stopBlink();
		// A showing progress dialog means an upload is under way. Leaving the screen cancels the
		// task and reports the failure at once, which restores recording and shows the fail
		// dialog.
		if(progressDialog != null && progressDialog.isShowing()) {
			cancelUpload();
			onFirmwareUpdateFailed();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Blinks only when the button is enabled and the settings allow an update, so a disabled
		// button never blinks after a return to this screen.
		if (updateSupported && firmwareButton.isEnabled()) {
			firmwareButton.startBlink();
		} else {
			firmwareButton.stopBlink();
		}
	}

    @Override
    protected void initAction() {
    	// updateSupported is set in initValue, so it stays false here unless initValue ran first.
    	firmwareButton.setEnabledState(AppState.getInstance().isEnabled() && updateSupported);

    	getMainActivity().setTitle(localize(R.string.software));
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
    protected void initValue() {
		settings = deviceConfig.getSettings();

		updateSupported = ViewUtils.checkFirmwareUpdate(settings);

		// Each label keeps its layout text and gets the value appended after a space. Running this
		// twice would append the value twice.
		appVersionView.append(" " + ViewUtils.getAppVersionName(getMainActivity()));
		hwVersionView.append(" " + settings.getStringDefault("hw_version"));
		micomVersionView.append(" " + settings.getStringDefault("micom_version"));
		frontRadarVersionView.append(" " + settings.getStringDefault("radar_front_version"));
		rearRadarVersionView.append(" " + settings.getStringDefault("radar_rear_version"));
		bootloaderVersionView.append(" " + settings.getStringDefault("bootloader_version"));
		fwVersionView.append(" " + settings.getStringDefault("fw_version"));
	}

    @Override
    protected void initView() {
		failDialog = new CustomDialog(getMainActivity());
		warningDialog = new CustomDialog(getMainActivity());
		progressDialog =  new CustomDialog(getMainActivity());

		initFirmwareButton();

		hwVersionView = rootView.findViewById(R.id.tv_hw_ver);
		appVersionView = rootView.findViewById(R.id.tv_app_ver);
		micomVersionView = rootView.findViewById(R.id.tv_micom_ver);
		frontRadarVersionView = rootView.findViewById(R.id.tv_front_radar_ver);
		rearRadarVersionView = rootView.findViewById(R.id.tv_rear_radar_ver);
		bootloaderVersionView = rootView.findViewById(R.id.tv_bootloader_ver);
		fwVersionView = rootView.findViewById(R.id.tv_fw_ver);

		// With the app state disabled, only the app version row stays visible and the update
		// button is disabled.
		if(!AppState.getInstance().isEnabled()) {
			hwVersionView.setVisibility(View.GONE);
			micomVersionView.setVisibility(View.GONE);
			frontRadarVersionView.setVisibility(View.GONE);
			rearRadarVersionView.setVisibility(View.GONE);
			bootloaderVersionView.setVisibility(View.GONE);
			fwVersionView.setVisibility(View.GONE);

			firmwareButton.setEnabledState(false);
		}
	}

	private void initFirmwareButton() {

		firmwareButton = new ButtonItem(rootView, R.id.btn_firmware_update);
		firmwareButton.setText(localize(R.string.firmware_update));

		firmwareButton.setOnClickCallback(() -> showFirmwareWarning());
	}

	private	void showFirmwareWarning() {
		warningDialog.setMessage(localize(R.string.txt_fw_warning));
		warningDialog.setProgressVisible(false);
		warningDialog.setLeftButton(true, localize(R.string.txt_continue));
		warningDialog.setRightButton(true, localize(R.string.btn_cancel));

		warningDialog.setButtonListener(new CustomDialog.ButtonListener() {
			@Override
			public void onRightClick() {
				super.onRightClick();
				Logger.debug("onnegative", true);
			}

			@Override
			public void onLeftClick() {
				super.onLeftClick();

				Logger.debug("onpositive", true);
				// The screen is kept on during the upload; onFirmwareUpdateFailed clears this
				// flag.
				getMainActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// Recording is stopped asynchronously, and the upload task below starts without
				// waiting for the reply. The keep-alive and state 2 begin only once the device
				// answers with success; an error reply leaves the upload running without them.
				deviceConfig.setRecordingState(false, new HttpHelper.ResponseListener() {
					@Override
					public void onSuccess(String response) {
						if (handler != null) {
							handler.removeCallbacks(keepAliveRunnable);
							handler.postDelayed(keepAliveRunnable, 1000);
							// dismissDialogs checks for state 2 to decide whether to leave the
							// warning and fail dialogs open.
							AppState.getInstance().setState((byte) 2);
						}
					}

					@Override
					public void onError(String response) {

					}
				});

				uploadTask = new FirmwareUploadTask();
				uploadTask.execute();
			}
		});

		warningDialog.show();
	}

	private void cancelUpload() {
		if(uploadTask != null) {
			// Passing true interrupts the worker thread. The copy-stream listener also checks
			// isCancelled and drops the FTP connection.
			uploadTask.cancel(true);
		}
	}

    private void onFirmwareUpdateFailed() {

    	// Undoes the setup for the upload: stops the keep-alive, resumes recording, tells the
    	// device the upload has ended and restores the window flags and fullscreen mode.
    	if(handler != null) {
			handler.removeCallbacks(keepAliveRunnable);
		}

    	deviceConfig.setRecordingState(true,null);
		deviceConfig.notifyFirmwareUploadComplete(null);
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getMainActivity().setFullscreenMode(false);

        Logger.errorAlways("FW update fail -> Notify & go back to main");

        // runOnUiThread posts the block when called off the UI thread, so the log below can still
        // read false for isShowing.
        getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(failDialog.isShowing()){
					failDialog.dismiss();
				}
				failDialog.setMessage(localize(R.string.txt_fw_faild));
				failDialog.setProgressVisible(false);
				failDialog.showButtons();
				failDialog.setLeftButton(true,localize(R.string.btn_confirm));
				failDialog.setRightButton(false,null);
				failDialog.setButtonListener(new CustomDialog.ButtonListener() {
					@Override
					public void onLeftClick() {
						failDialog.dismiss();
						// Confirming re-enables the button under the same condition initAction
						// uses.
						AppState.getInstance().setState((byte) 2);

						if(AppState.getInstance().isEnabled() && updateSupported) {
							firmwareButton.setEnabledState(true);
							firmwareButton.startBlink();
						} else {
							firmwareButton.setEnabledState(false);
						}
					}
				});
				failDialog.setCancelable(false);
				failDialog.show();
			}
		});

        Logger.errorAlways("dialog : showing : " + failDialog.isShowing());
	}

    /**
     * Shared by the fragment and the task: onPreExecute resets it, the asset size sets it, and
     * both the progress listener and the size check read it. When it stays 0, no progress is
     * computed.
     */
    long fileSize = 0;

	private class FirmwareUploadTask extends AsyncTask<Void, Void, Boolean> {

		FTPClient ftpClient = new FTPClient();
		int progress = 0;
		boolean cancelled = false;

		private String host = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Resets the values left by an earlier run, because each click creates a new task.
			fileSize = 0;

			cancelled = false;
			progress = 0;

			showMessageDialog(localize(R.string.txt_fw_info));
		}

		/**
		 * 백그라운드에서의 작업 수행하는 메소드.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			InputStream is = null;

			try {

				host = deviceConfig.getHost();

				if (ftpClient.isConnected())
					ftpClient.disconnect();

				// Connects to the device host with passive mode and binary transfer, so the
				// firmware bytes are sent unchanged.
				ftpClient.connect(host);
				ftpClient.login("guest", "guest");
				ftpClient.changeWorkingDirectory("/");
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				ftpClient.setBufferSize(4096);
				ftpClient.enterLocalPassiveMode();

				// remove firmware files left over on the device
				for (FTPFile file : ftpClient.listFiles()) {
					// The match is case-sensitive, so only names ending in upper-case .MUF are
					// deleted.
					if (file.getName().endsWith(".MUF")) {
						boolean deleted = ftpClient.deleteFile(file.getName());
						Logger.debugAlways(file.getName() + " file exist delete file : " + deleted);
					}
				}

				AssetManager am = getMainActivity().getAssets();

				try {
					is = am.open("JLR_DashCam.muf");
					// This value becomes the reference for the progress percentage and for the
					// SIZE check below.
					fileSize = is.available();
					Logger.debugAlways("It worked!");
					Logger.errorAlways("fileSize : " + fileSize);

				} catch (IOException e) {
					e.printStackTrace();
				}

				ftpClient.setCopyStreamListener(new CopyStreamAdapter() {
					@Override
					public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {

						if(fileSize > 0) {
							// For example, 2,048,000 bytes sent of 4,096,000 gives 50. A value is
							// logged only when the whole-number percentage changes.
							int perc = (int) (totalBytesTransferred * 100 / fileSize);
							if (progress != perc) {
								Logger.debugAlways("upload progress : " + perc + " //  " + streamSize);
								progress = perc;
							}

							// The listener fires for every chunk, so the cancelled flag keeps this
							// disconnect to a single run per task. onPause, which cancelled the task,
							// has already reported the failure on the main thread.
							if (!cancelled) {
								if (isCancelled()) {
									Logger.debugAlways("FTP upload cancelled");
									cancelled = true;
									try {
										ftpClient.disconnect();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				});

				// Blocks until the upload ends or the connection drops. The result is true only
				// when the FTP store reports success.
				result = ftpClient.storeFile("JLR_DashCam.muf", is);
				is.close();

				// Waits 3000 ms before asking the device for the stored size.
				Thread.sleep(3000);

				// verify the uploaded size reported by the device
				ftpClient.sendCommand("SIZE", "JLR_DashCam.muf");
				String reply = ftpClient.getReplyString();
				String[] resultString = new String[2];
				// A reply such as "213 4096000" splits so that index 1 holds the size. Without a
				// space, index 1 becomes an empty string, and the comparison then fails because
				// fileSize as a string is never empty.
				if(reply.contains(" ")) {
					resultString = reply.split(" ");
				} else {
					resultString[1] = "";
				}


				if (result) {
					// A successful store still counts as a failure when the reported size differs.
					// For example, fileSize 4096000 matches "4096000" once the trailing line
					// ending is trimmed.
					result = String.valueOf(fileSize).trim().equals(resultString[1].trim());
				} else {
					Logger.debugAlways("Failed to store file JLR_DashCam.muf due to: " + ftpClient.getReplyString());
				}
				Logger.errorAlways("FileSize : " + fileSize + " // " + resultString[1] + " == " + String.valueOf(fileSize).trim().equals(resultString[1].trim()));
				Logger.errorAlways("upload result " + result);

				is.close();


			}  catch (ConnectException e) {

			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit path, so the asset stream is closed and the FTP session ends
				// even after an exception.
				try {
					if (is != null) is.close();
					ftpClient.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// AsyncTask skips onPostExecute for a cancelled task, so a cancelled upload never
			// reaches this point.
			if(result) {

				int band = settings.getIntDefault("wifi_ap_band");

				 // Math.abs(band - 1) flips 0 to 1 and 1 to 0. The band is switched away, then
				 // back to its old value, then applied, each step only after the previous one
				 // succeeds.
				 deviceConfig.setWifiApBand(Math.abs(band - 1), new HttpHelper.ResponseListener() {
					@Override
					public void onSuccess(String response) {
						deviceConfig.setWifiApBand(band, new HttpHelper.ResponseListener() {
							@Override
							public void onSuccess(String response) {
								deviceConfig.applyWifiParam(new HttpHelper.ResponseListener() {
									@Override
									public void onSuccess(String response) {
										NotificationHelper.cancelNotification(getMainActivity(), NotificationHelper.NOTIFICATION_ID);

										// Records in settings that an update was attempted.
										settings.saveValue("try_fw_update", true);

										getMainActivity().setConnected(false);

										if(handler != null) {
											handler.removeCallbacks(keepAliveRunnable);
										}

										progressDialog.dismiss();
										// Marks the device disconnected, shows loading for 12,000
										// ms, hides the fragments 200 ms later and sets state 0.
										getMainActivity().openLoading(1000 * 12);

										new Handler().postDelayed(() -> {
											getMainActivity().hideFragments();
										}, 200);

										AppState.getInstance().setState((byte) 0);
									}

									@Override
									public void onError(String response) {
										onFirmwareUpdateFailed();
									}
								});
							}

							@Override
							public void onError(String response) {
								onFirmwareUpdateFailed();
							}
						});
					}

					@Override
					public void onError(String response) {
						onFirmwareUpdateFailed();
					}
				});
			} else {
				onFirmwareUpdateFailed();
			}
		}
	}

	/**
	 * Always stops the keep-alive and closes the progress dialog. In state 2, set after recording
	 * stops or after the fail dialog is confirmed, the warning and fail dialogs stay open.
	 */
	public void dismissDialogs() {

		if (handler != null) {
			handler.removeCallbacks(keepAliveRunnable);
		}

		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if(AppState.getInstance().getState() != 2) {
			if (warningDialog != null && warningDialog.isShowing()) {
				warningDialog.dismiss();
			}

			if (failDialog != null && failDialog.isShowing()) {
				failDialog.dismiss();
			}
		}
    }

    @Override
	protected int getLayoutId() {
		return R.layout.fragment_software;
	}

}
