/*
 * Plays a list of recorded videos one at a time in an ExoPlayer view driven by this activity's own
 * buttons and seek bars, with three layouts and a save or delete action for each item. The list
 * comes from a JSON intent extra and is reversed, and index picks the item. preparePlayer builds a
 * progressive source for that item's URL, and after the first frame renders, onPlayerPrepared sets
 * up channel views, durations and file info and starts a progress loop that keeps three seek bars
 * in step. screenMode (normal, full portrait, full landscape) changes through buttons and
 * orientation changes, and each change rewrites the layout params and visibility of the same
 * views. When isBlackBox is set the bottom button downloads the item and moves it into private
 * storage; otherwise it deletes the item and reloads. Names of removed or saved files are
 * collected and returned to the caller on back.
 */
package com.brirazo.dashcam.activity;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.DefaultRenderersFactory;

import com.google.android.exoplayer2.ui.PlayerView;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.adapter.PhotoPagerAdapter;
import com.brirazo.dashcam.base.BaseActivity;
import com.brirazo.dashcam.dialog.CustomDialog;
import com.brirazo.dashcam.dialog.toast.ToastManager;
import com.brirazo.dashcam.fragment.gallery.GalleryFragment;
import com.brirazo.dashcam.model.MediaItem;
import com.brirazo.dashcam.network.MultiNetworkHelper;
import com.brirazo.dashcam.receiver.DownloadCompleteReceiver;
import com.brirazo.dashcam.receiver.NoopReceiver;
import com.brirazo.dashcam.receiver.WifiStateReceiver;
import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.CameraApi;
import com.brirazo.dashcam.util.DateFormatUtils;
import com.brirazo.dashcam.util.DebouncedClickListener;
import com.brirazo.dashcam.util.DoubleClickListener;
import com.brirazo.dashcam.util.FileDownloader;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.util.MediaFileManager;
import com.brirazo.dashcam.util.ScreenMetrics;
import com.brirazo.dashcam.util.Sleeper;
import com.brirazo.dashcam.util.StoragePaths;
import com.brirazo.dashcam.util.ViewUtils;
import com.brirazo.dashcam.view.CustomCircleIndicator;
import com.brirazo.dashcam.view.FontTextView;
import com.brirazo.dashcam.view.menu.ButtonItem;
import com.brirazo.dashcam.view.menu.TitleBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with playerView as its PlaybackPreparer in preparePlayer. preparePlayback has an
 * empty body, so item loading goes only through loadMedia and preparePlayer.
 */
public class PlayerActivityV2 extends BaseActivity implements PlaybackPreparer {
    // used to store channel state
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector.Parameters savedTrackParams;
    /**
     * Window index read by the resume check in preparePlayer. It keeps its initial 0, and
     * savedPosition keeps its initial 0.
     */
    private int savedWindowIndex;
    private long savedPosition;

    // track the last selected group to know if a toast is needed
    private TrackGroupArray lastTrackGroups;

    private final String tag = PlayerActivityV2.class.getSimpleName();
    /**
     * Flipped only by toggleControls. Other paths that show or hide the same views do not update
     * it.
     */
    public boolean controlsHidden = false;

    private DownloadCompleteReceiver downloadCompleteReceiver;

    /**
     * Set by startDownload and cleared in the download callback's onFinished. While it is true,
     * back cancels the download instead of leaving, and onPause of an isBlackBox screen cancels
     * the download.
     */
    boolean downloading = false;

    /**
     * Position in ms to seek to when onPlayerPrepared runs. pausePlayback stores it,
     * onPlayerPrepared seeks only when it is above zero, and loadMedia and loadPreviousItem reset
     * it to 0 for a fresh item.
     */
    long resumePosition = 0;
    private Handler handler = new Handler();

    private RelativeLayout fullPortraitInfoLayout;

    private PlayerView playerView;

    // screen mode
    private int screenMode = 0; // 0: normal, 1: full screen portrait, 2: full screen landscape

    private SimpleExoPlayer player;
    private com.google.android.exoplayer2.source.MediaSource mediaSource;

    // channel
    private boolean singleChannel = true;
    /**
     * Track group index of the shown channel, 0 or 1. It is reset to 0 for each loaded item and
     * forced to 0 when onPlayerPrepared finds a single channel. selectVideoTrack uses it as the
     * group of the video override.
     */
    private int channelIndex;

    private ViewPager channelPager;
    private CustomCircleIndicator indicator;

    private ImageView normalScreenButton;      // button go back normal screen
    private ImageView channelToggleButton;     // button toggle channel on full screen mode

    // control area
    private ImageView prevButton;
    private ImageView playPauseButton;
    private ImageView nextButton;

    // play time data
    private AppCompatSeekBar durationSeekBar;
    private AppCompatSeekBar fullPortraitSeekBar; // seekbar on full screen portrait

    private FontTextView currentDurationText;
    private FontTextView totalTimeText;

    // file info data
    private FontTextView fileNameText;
    private FontTextView dateTimeText;
    private FontTextView gpsText;

    // normal info layout port
    private RelativeLayout fullPortraitOverlay; // info bar on full screen port
    private ImageView fullScreenButton; // button go full screen
    private FontTextView channelMidText;
    private FontTextView channelStartText;
    private FontTextView channelEndText;

    private TitleBar toolbar;
    private RelativeLayout videoOverlay;

    private RelativeLayout playbackLayout;
    private View touchRoot; // need this view to handle tap on whole screen
    private FontTextView infoText;
    private RelativeLayout videoBox;
    private ImageView wifiStatusIcon;
    private View channelChooser; // parent view has data views and channel text
    private View progressLayout;

    // info area
    private RelativeLayout videoInfoLayout;
    private AppCompatSeekBar overlaySeekBar;

    private FontTextView fullFileNameText;
    private FontTextView fullDateTimeText;
    private FrameLayout buttonArea;

    /**
     * Selects the item action and the lifecycle rules. When true, the bottom button downloads, the
     * player is released on pause, the camera recording state and the keep-alive loop are driven,
     * and the screen finishes on stop.
     */
    boolean isBlackBox = false;

    protected CameraApi cameraApi;

    private StoragePaths pathProvider;

    /**
     * CopyFileTask compares this with 3 to choose between the raw file name and the
     * getLocalFileName result.
     */
    private int storageMode = 0;
    private WifiStateReceiver wifiReceiver;
    private ArrayList<MediaItem> playList;

    /**
     * Position of the current item in the reversed playList. goNext and goPrevious check the
     * bounds before changing it, and both delete paths clamp it to the new last position before
     * reloading.
     */
    private int index;
    /**
     * Items saved from this screen. updateSaveButton looks up the current item here, so the button
     * stays hidden when the user comes back to an item that was already saved.
     */
    private List<MediaItem> savedFiles = new ArrayList<>();
    private NoopReceiver usbReceiver;
    /**
     * File names that were deleted, downloaded or moved. On back, a non-empty set is returned to
     * the caller as a JSON array under deleted_list. Because it is a set, a repeated name is
     * stored once.
     */
    private HashSet<String> deletedFiles;
    private ButtonItem bottomButton;
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;

    /**
     * Set by showCorruptedFile and showPlaybackError. While it is set, play/pause clicks are
     * ignored and the next STATE_ENDED only clears it instead of advancing. goNext, goPrevious and
     * the deleted-file dialog clear it.
     */
    private boolean playbackError = false;

    private boolean pendingSave = false;
    private boolean buffering = false;
    private long downloadId;

    /**
     * Reposts itself every 800 ms, so one posted instance keeps refreshing until
     * stopProgressUpdates removes it or player is null. Each caller of startProgressUpdates
     * removes pending posts first, so only one chain runs at a time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                // Example for the time text: 75000 ms gives 0 hours, 1 minute and 75 - 60 = 15
                // seconds, shown as 00:01:15.
                long positionMillis = player.getCurrentPosition();

                // position to H:M:S
                String positionText = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(positionMillis),
                        TimeUnit.MILLISECONDS.toMinutes(positionMillis),
                        TimeUnit.MILLISECONDS.toSeconds(positionMillis) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(positionMillis))
                );

                currentDurationText.setText(positionText);
                fullPortraitCurrentText.setText(positionText);

                // set overlay seekBar progress
                float progressPercent = (float) player.getCurrentPosition() / (float) player.getDuration() * 100f;
                // The bars take the percentage of position over duration computed above: 30000 of 120000
                // gives 25. All three bars get the same value.
                overlaySeekBar.setProgress((int) progressPercent);

                fullPortraitSeekBar.setProgress((int) progressPercent);

                durationSeekBar.setProgress((int) progressPercent);

                handler.postDelayed(this, 800);
            } else {
                Logger.debug(tag + "media player is null", true);
                handler.removeCallbacks(this);
            }
        }
    };

    /**
     * One listener shared by all three seek bars. A change on any bar is copied to the other two.
     * Only releasing a drag seeks the player.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            durationSeekBar.setProgress(seekBar.getProgress());
            overlaySeekBar.setProgress(seekBar.getProgress());
            fullPortraitSeekBar.setProgress(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (player != null) {
                // The integer division runs before the multiplication. A duration of 120000 and progress
                // 25 give 1200 * 25 = 30000.
                player.seekTo(player.getDuration() / 100 * seekBar.getProgress());
            }
        }
    };

    private FontTextView updateText;

    private FontTextView updateProgressText;

    /**
     * Set when the last item reaches STATE_ENDED. The next play in togglePlayPause seeks to 0 and
     * clears it, so pressing play restarts the finished item instead of resuming at its end.
     */
    boolean replayFromStart = false;

    /**
     * Routes clicks by view id. The ids come from bindClickListeners (video box and buttons),
     * initViews (channel labels) and enterFullScreen (root view).
     */
    DebouncedClickListener clickListener = new DebouncedClickListener(200) {
        @Override
        public void onDebouncedClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.root_view:
                case R.id.view_video_box:
                    Logger.error("player view clicked!", true);
                    toggleOverlay();
                    break;

                case R.id.btn_play_pause:
                    if (playbackError) {
                        return;
                    }
                    togglePlayPause();
                    break;

                case R.id.btn_prev:
                    goPrevious();
                    break;

                case R.id.btn_next:
                    goNext();
                    break;

                case R.id.btn_normal_screen:
                    exitFullScreen();
                    break;

                case R.id.btn_full_screen:
                    enterFullScreen();
                    break;

                case R.id.btn_channel_toggle:
                    toggleChannel();
                    break;

                // The labels only change the pager page. The page change listener then switches
                // the track and moves the labels.
                case R.id.text_channel_start:
                    channelPager.setCurrentItem(0);
                    break;

                case R.id.text_channel_end:
                    channelPager.setCurrentItem(1);
                    break;

                default:
                    break;
            }
        }
    };

    private RelativeLayout downloadLayout;

    /**
     * A non-empty result records the first name in deletedFiles and marks the item saved, so the
     * button stays hidden. An empty or null result shows the button again for another try.
     */
    private FileDownloader.DownloadCallback downloadListener = new FileDownloader.DownloadCallback() {
        // Shows the percent as text, for example 42 becomes 42%.
        @Override
        public void onProgress(int progress) {
            if (updateProgressText != null) {
                updateProgressText.setText(String.format("%s%%", progress));
            }
        }

        @Override
        public void onStatus(String status) {

        }

        @Override
        public void onFinished(List<String> fileNames) {
            cameraApi.setWifiTimeoutHold(false, null);
            downloading = false;
            downloadLayout.setVisibility(View.GONE);

            bottomButton.setVisible(false);
            if (fileNames != null && fileNames.size() > 0) {
                deletedFiles.add(fileNames.get(0));
                savedFiles.add(playList.get(index));
                updateSaveButton();
            } else {
                bottomButton.setVisible(true);
            }
            downloadLayout.setVisibility(View.GONE);
        }
    };

    // confirmation dialog
    private CustomDialog confirmDialog;


    private FileDownloader downloader;

    private View rootView;

    private DownloadManager systemDownloadManager;

    private Handler delayedHandler = new Handler();

    /**
     * openRecPlayerView runs on its own thread to keep network work off the main thread, and the
     * runnable reposts every 1000 ms. onResume removes any pending post before posting, so only
     * one chain runs; onDestroy removes it.
     */
    private Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cameraApi.openRecPlayerView();
                }
            }).start();

            delayedHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Enters mode 1, full-screen portrait. Orientation is handed to the sensor, so the device may
     * rotate, whereas exitFullScreen locks portrait again. The toolbar, button area, info and
     * channel chooser are hidden, and the video box is centred at a 16:9 height on a black
     * background.
     */
    private void enterFullScreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        screenMode = 1;

        durationSeekBar.setVisibility(View.GONE);

        buttonArea.setVisibility(View.GONE);

        videoInfoLayout.setVisibility(View.GONE);

        indicator.setVisibility(View.GONE);
        channelChooser.setVisibility(View.GONE);

        toolbar.setVisible(false);
        videoBox.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.color_black));
        // Example: a 1080 px wide screen gives 1080 / 16 * 9 = 607.5, which rounds to 608.
        int boxHeight = (int) Math.round(((int) ScreenMetrics.getScreenWidth(getWindowManager())) / 16.0 * 9.0);
        RelativeLayout.LayoutParams playerViewFullPortraitParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                boxHeight);
        playerViewFullPortraitParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoBox.setLayoutParams(playerViewFullPortraitParams);
        // In this mode a tap anywhere toggles the overlay. exitFullScreen and
        // enterLandscapeFullScreen remove this listener.
        touchRoot.setOnClickListener(clickListener);

        RelativeLayout.LayoutParams overlayFullPortraitParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        overlayFullPortraitParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoOverlay.setLayoutParams(overlayFullPortraitParam);

        fullScreenButton.setVisibility(View.GONE);
        overlaySeekBar.setVisibility(View.GONE);

        currentDurationText.setVisibility(View.GONE);
        totalTimeText.setVisibility(View.GONE);

        normalScreenButton.setVisibility(View.VISIBLE);
        videoOverlay.setVisibility(View.GONE);

        fullFileNameText.setVisibility(View.VISIBLE);
        fullDateTimeText.setVisibility(View.VISIBLE);

        fullPortraitOverlay.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams controllerViewFullPortraitParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        controllerViewFullPortraitParams.setMarginStart(ViewUtils.dpToPx(this, 60));
        controllerViewFullPortraitParams.setMarginEnd(ViewUtils.dpToPx(this, 60));
        controllerViewFullPortraitParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playbackLayout.setLayoutParams(controllerViewFullPortraitParams);

        RelativeLayout.LayoutParams infoPanelFullPortraitParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        infoPanelFullPortraitParams.bottomMargin = ViewUtils.dpToPx(this, 48);
        infoPanelFullPortraitParams.addRule(RelativeLayout.ABOVE, R.id.btn_normal_screen);
        fullPortraitInfoLayout.setLayoutParams(infoPanelFullPortraitParams);

        // With singleChannel true the toggle stays INVISIBLE, keeping its space, and the rear label
        // is removed from layout.
        channelToggleButton.setVisibility(singleChannel ? View.INVISIBLE : View.VISIBLE);
        channelEndText.setVisibility(singleChannel ? View.GONE : View.VISIBLE);

        // Same icon rule as toggleChannel and onPlayerPrepared: video_car2 while channel 0 is
        // shown, video_car1 otherwise.
        if (channelIndex == 0) {
            channelToggleButton.setImageResource(R.drawable.video_car2);
        } else {
            channelToggleButton.setImageResource(R.drawable.video_car1);
        }

        // videoOverlay was set GONE above, so this call always takes the show branch. Both
        // overlays appear, the bottom duration bar hides and the 3 s hide timer starts.
        toggleOverlay();
    }

    /**
     * The playlist is a JSON array of objects with fileUrl, fileName and recMode. It is reversed
     * after parsing, so index applies to the reversed list. A parse error partway through leaves
     * the items read so far, unreversed. The URL is stored with setFileUrl, which preparePlayer
     * reads back with getFileUrl.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            isBlackBox = extras.getBoolean("FILE_TYPE_BB");
            index = extras.getInt("index", 0);

            String playListExtra = extras.getString("PLAY_LIST");
            try {
                JSONArray array = new JSONArray(playListExtra);
                playList = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    MediaItem fileItem = new MediaItem();

                    JSONObject file = array.getJSONObject(i);
                    Logger.debug(tag + file.toString(), true);
                    fileItem.setFileUrl(file.getString("fileUrl"));
                    fileItem.setFileName(file.getString("fileName"));
                    fileItem.setFileType(MediaItem.FileType.FILE_TYPE_VIDEO);
                    fileItem.setEventType(file.getString("recMode"));
                    fileItem.setThumbnail(file.has("contentUri") ? file.getString("contentUri") : null);
                    playList.add(fileItem);
                }
                Collections.reverse(playList);
                Logger.debug(tag + ViewUtils.toJsonArray(playList), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads playList at index from channel 0. Callers set index first. loadMedia still clears
     * resumePosition.
     */
    private void loadCurrentItem() {
        channelIndex = 0;
        loadMedia();
    }

    /**
     * Steps index back by one and loads that item from channel 0 at its start. goPrevious calls it
     * only when index is above 0, so index cannot go below 0.
     */
    private void loadPreviousItem() {
        channelIndex = 0;
        resumePosition = 0;

        Logger.debug("setBtnPrevious", true);
        infoText.setVisibility(View.GONE);
        setLoading(true);
        index--;
        loadMedia();
    }

    /**
     * The download state is set on cameraApi before the transfer starts and cleared in
     * onFinished. Only the current item is sent.
     */
    private void startDownload() {
        cameraApi.setWifiTimeoutHold(true, null);
        updateProgressText.setText("");
        bottomButton.setVisible(false);
        downloading = true;
        MediaItem currentItem = playList.get(index);

        if (updateText != null) {
            updateText.setText(getString(R.string.recording_downloading));
        }
        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(currentItem);

        downloader.start(mediaItems, downloadListener);

        downloadLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reached from the cancel button, from back while downloading, and from onPause of an
     * isBlackBox screen. It does not change the downloading flag itself.
     */
    private void cancelDownload() {
        if (downloadLayout.isShown()) {
            downloadLayout.setVisibility(View.GONE);
        }
        if (downloader != null) {
            downloader.cancel();
        }
    }

    /**
     * Picks the action from isBlackBox: a download with the common text colours, or a delete
     * confirmation with the other selector. In both cases playback is paused first, which stores
     * resumePosition and stops the progress loop.
     */
    private void setupBottomButton() {
        bottomButton = new ButtonItem(rootView, R.id.btn_bottom);
        if (isBlackBox) {
            bottomButton.setIconVisible(true);
            bottomButton.setTextColor(androidx.core.content.ContextCompat.getColorStateList(this, R.color.selector_btn_text_common));
            bottomButton.setText(getString(R.string.recording_download));
        } else {
            bottomButton.setIconVisible(true);
            bottomButton.setTextColor(androidx.core.content.ContextCompat.getColorStateList(this, R.color.selector_btn_text));
            bottomButton.setText(getString(R.string.recording_delete));
        }
        bottomButton.setOnClickCallback(new ButtonItem.OnClickCallback() {
            @Override
            public void onClick() {
                pausePlayback();

                if (isBlackBox) {
                    if (!downloadLayout.isShown()) {
                        downloadLayout.setVisibility(View.VISIBLE);
                    }
                    startDownload();
                } else {
                    confirmDelete();
                }
            }
        });
    }

    /**
     * The cancel button on the download panel. It only stops the transfer and leaves playback
     * untouched.
     */
    private void setupCancelButton() {
        ButtonItem btnCancel = new ButtonItem(rootView, R.id.btn_cancel);
        btnCancel.setIconVisible(false);
        btnCancel.setText(getString(R.string.btn_cancel));
        btnCancel.setOnClickCallback(() -> cancelDownload());
    }

    /**
     * Finds every view before any helper uses them. initPlayerView needs playerView,
     * layoutVideoBoxFull sizes videoBox and videoOverlay, and the seek bars and labels get their
     * shared listeners. The normal overlay, full-portrait overlay, download panel and pager start
     * hidden.
     */
    private void initViews() {
        Logger.debug("initLayout", true);

        // Get views
        touchRoot = findViewById(R.id.root_view);
        playerView = findViewById(R.id.player_view);
        channelMidText = findViewById(R.id.text_channel_mid);
        channelStartText = findViewById(R.id.text_channel_start);
        channelEndText = findViewById(R.id.text_channel_end);
        infoText = findViewById(R.id.tv_info);

        wifiStatusIcon = findViewById(R.id.iv_wifi_status);

        channelChooser = findViewById(R.id.chooser_channel);
        progressLayout = findViewById(R.id.progress_layout);

        videoBox = findViewById(R.id.view_video_box);
        videoOverlay = findViewById(R.id.view_video_overlay);
        playbackLayout = findViewById(R.id.playback);

        videoOverlay.setVisibility(View.GONE);

        playPauseButton = findViewById(R.id.btn_play_pause);
        prevButton = findViewById(R.id.btn_prev);
        nextButton = findViewById(R.id.btn_next);
        fullScreenButton = findViewById(R.id.btn_full_screen);
        durationSeekBar = findViewById(R.id.main_duration);
        overlaySeekBar = findViewById(R.id.sb_volume);

        currentDurationText = findViewById(R.id.tv_current_duration);
        totalTimeText = findViewById(R.id.tv_total_time);

        fileNameText = findViewById(R.id.tv_file_name);
        dateTimeText = findViewById(R.id.tv_date_time);
        gpsText = findViewById(R.id.tv_gps);

        fullFileNameText = findViewById(R.id.tv_full_file_name);
        fullDateTimeText = findViewById(R.id.tv_full_date_time);

        videoInfoLayout = findViewById(R.id.view_video_info);

        buttonArea = findViewById(R.id.layout_button_area);

        fullPortraitOverlay = findViewById(R.id.view_video_overlay_full_portrait);
        fullPortraitOverlay.setVisibility(View.GONE);

        fullPortraitSeekBar = findViewById(R.id.sb_volume_full_portrait);
        fullPortraitCurrentText = findViewById(R.id.tv_current_duration_full_portrait);
        fullPortraitTotalText = findViewById(R.id.tv_total_time_full_portrait);

        normalScreenButton = findViewById(R.id.btn_normal_screen);
        channelToggleButton = findViewById(R.id.btn_channel_toggle);
        fullPortraitInfoLayout = findViewById(R.id.view_video_overlay_full_portrait_info);

        downloadLayout = findViewById(R.id.layout_download);

        downloadLayout.setVisibility(View.GONE);
        updateText = findViewById(R.id.tv_update);

        ViewUtils.applyGradientTextColor(true, channelStartText);
        ViewUtils.applyGradientTextColor(false, channelEndText);

        initPlayerView();
        layoutVideoBoxFull();

        durationSeekBar.setOnSeekBarChangeListener(seekBarListener);
        overlaySeekBar.setOnSeekBarChangeListener(seekBarListener);
        fullPortraitSeekBar.setOnSeekBarChangeListener(seekBarListener);

        channelStartText.setOnClickListener(clickListener);
        channelEndText.setOnClickListener(clickListener);

        // initChannelPager also assigns indicator, which the screen-mode methods and
        // onPlayerPrepared use later.
        initChannelPager();
        channelPager.setVisibility(View.GONE);
    }

    /**
     * The built-in controller is off, so only this activity's buttons and seek bars control
     * playback. Player errors reach the error views through the message provider.
     */
    private void initPlayerView() {
        Logger.debug("initMediaPlayer", true);
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        playerView.setUseController(false);
        playerView.requestFocus();
    }

    /**
     * Back goes through onBackPressed, so the screen-mode and download rules there also apply to
     * the toolbar button.
     */
    private void initToolbar() {
        toolbar = new TitleBar(rootView, R.id.toolbar);
        toolbar.showBackButton(this, new TitleBar.TitleBarListener() {
            @Override
            public void onInfoClick() {
                openInformation();
            }

            @Override
            public void onBackClick() {
                onBackPressed();
            }
        });
    }

    /**
     * Two-page pager that stands for the two channels. Selecting a page switches the video track,
     * slides the labels and refreshes the bottom button. The indicator gets two dots here and
     * stays hidden until onPlayerPrepared rebuilds it for the real channel count.
     */
    private void initChannelPager() {
        Logger.error("initViewPager", true);

        channelPager = findViewById(R.id.view_pager_empty);

        channelPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // The dot and the track follow the page first. On page 0 the front label moves to the
            // middle and the rear label to the end; on page 1 the front label moves to the start
            // and the rear label to the middle.
            @Override
            public void onPageSelected(int position) {
                indicator.selectDot(position);
                switchChannel(position);
                Animation startToMidAnimation;
                Animation midToEndAnimation;

                switch (position) {
                    case 0:
                        startToMidAnimation = AnimationUtils.loadAnimation(PlayerActivityV2.this, R.anim.move_mid_from_left);
                        midToEndAnimation = AnimationUtils.loadAnimation(PlayerActivityV2.this, R.anim.move_right_from_mid);
                        channelStartText.setText("");
                        channelMidText.setText(R.string.txt_front_camera);
                        channelEndText.setText(R.string.txt_rear_camera);
                        channelMidText.setAnimation(startToMidAnimation);
                        channelEndText.setAnimation(midToEndAnimation);
                        break;

                    case 1:
                        startToMidAnimation = AnimationUtils.loadAnimation(PlayerActivityV2.this, R.anim.move_left_form_mid);
                        midToEndAnimation = AnimationUtils.loadAnimation(PlayerActivityV2.this, R.anim.move_mid_from_right);

                        channelStartText.setText(R.string.txt_front_camera);
                        channelMidText.setText(R.string.txt_rear_camera);
                        channelEndText.setText("");
                        channelMidText.setAnimation(midToEndAnimation);
                        channelStartText.setAnimation(startToMidAnimation);
                        break;

                    default:
                        break;
                }

                updateSaveButton();
            }
        });

        // On release, the touch is hit-tested in raw screen coordinates. A label gets
        // performClick, which reaches clickListener and sets the page, and a dot selects its page
        // only while the indicator is enabled. Returning false lets the pager still handle swipes.
        channelPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int touchX = (int) event.getRawX();
                    int touchY = (int) event.getRawY();

                    if (ViewUtils.isTouchWithinView(channelStartText, touchX, touchY)) {
                        channelStartText.performClick();
                    } else if (ViewUtils.isTouchWithinView(channelEndText, touchX, touchY)) {
                        channelEndText.performClick();
                    } else if (indicator != null && indicator.isEnabled()) {
                        for (int pos = 0; pos < indicator.getChildCount(); pos++) {
                            if (ViewUtils.isTouchWithinView(indicator.getChildAt(pos), touchX, touchY)) {
                                channelPager.setCurrentItem(pos);
                            }
                        }
                    }
                }

                return false;
            }
        });

        indicator = findViewById(R.id.indicator);

        indicator.setItemMargin(ViewUtils.dpToPx(this, 7));
        indicator.setAnimDuration(300);
        indicator.setupDots(2, R.drawable.common_symbol_white_2, R.drawable.common_symbol_white);

        channelPager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager(), 2));

        indicator.setVisibility(View.GONE);
    }

    /**
     * PlayerView calls this to get the error text, and it also switches the screen into an error
     * state. Renderer errors are classified by decoder failure, and other error types use the
     * exception message. The returned Pair holds 0 and the text.
     */
    private class PlayerErrorMessageProvider implements com.google.android.exoplayer2.util.ErrorMessageProvider<ExoPlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = "Playback failed";

            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) {
                    com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException rendererException = (com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) cause;
                    if (rendererException.codecInfo == null) {
                        // Special case for decoder initialization failures.
                        if (rendererException.getCause() instanceof com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException) {
                            errorString = "Unable to query device decoders";
                        } else {
                            errorString = rendererException.secureDecoderRequired
                                    ? "This device does not provide a secure decoder for " + rendererException.mimeType
                                    : "This device does not provide a decoder for " + rendererException.mimeType;
                        }
                    } else {
                        errorString = "Unable to instantiate decoder " + rendererException.codecInfo.name;
                    }
                }
            } else {
                errorString = "Playback failed" + e.getMessage();
            }

            Logger.debugAlways(errorString);

            // The 404 text can only appear when errorString was built from e.getMessage() in the
            // else branch. Every error taking the TYPE_RENDERER branch goes to showPlaybackError.
            if (errorString.contains("Response code: 404")) {
                showCorruptedFile();
            } else {
                showPlaybackError();
            }

            return Pair.create(0, errorString);
        }
    }

    /**
     * Keeps the play icon, the loading view and auto-advance in line with the player's state.
     */
    private class PlayerEventListener implements Player.EventListener {

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            setLoading(false);
            Logger.debugAlways("onPlayerError : " + error.getMessage());
        }

        /**
         * The icon follows the player's actual playing state, so it also updates when playback
         * stops by itself, for example at the end of an item.
         */
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (isPlaying) {
                playPauseButton.setImageResource(R.drawable.video_stop_img);
            } else {
                playPauseButton.setImageResource(R.drawable.video_play_img);
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            StringBuilder stringBuilder = new StringBuilder("changed state to $stateString playWhenReady: ");

            switch (playbackState) {
                // The states follow the log labels appended below. IDLE and BUFFERING show the
                // loading view.
                case Player.STATE_IDLE:
                    setLoading(true);
                    stringBuilder.append("ExoPlayer.STATE_IDLE : ");
                    break;

                case Player.STATE_BUFFERING:
                    setLoading(true);
                    stringBuilder.append("ExoPlayer.STATE_BUFFERING : ");
                    break;

                case Player.STATE_READY:
                    stringBuilder.append("ExoPlayer.STATE_READY : ");

                    // In READY loading is cleared only when isPlaying() is true; otherwise the
                    // progress view stays until a later callback.
                    if (player.isPlaying()) {
                        setLoading(false);
                    }
                    break;

                case Player.STATE_ENDED:
                    stopProgressUpdates();

                    if (playbackError) {
                        playbackError = false;
                        return;
                    }

                    // Moves on when a later item exists. Example: with 3 items at index 1, index
                    // becomes 2 and that item loads. On the last item the current time shows the
                    // full duration and replayFromStart is set.
                    if (index < playList.size() - 1) {
                        index++;
                        loadCurrentItem();
                    } else {
                        currentDurationText.setText(ViewUtils.formatDuration((int) (player.getDuration() / 1000)));
                        fullPortraitCurrentText.setText(ViewUtils.formatDuration((int) (player.getDuration() / 1000)));
                        replayFromStart = true;
                    }

                    // Bars are set to 100 in both branches. For a following item, progressUpdater
                    // overwrites them once onPlayerPrepared restarts it.
                    overlaySeekBar.setProgress(100);
                    fullPortraitSeekBar.setProgress(100);
                    durationSeekBar.setProgress(100);

                    stringBuilder.append("ExoPlayer.STATE_ENDED  : ");
                    break;

                default:
                    stringBuilder.append("ExoPlayer.UNKNOWN_STATE  : ");
                    setLoading(false);
                    break;
            }
            Logger.debugAlways(stringBuilder.toString());
        }

        /**
         * Runs the support check only for a new TrackGroupArray instance. preparePlayer resets
         * lastTrackGroups to null when it builds a player, so the first tracks of a new player are
         * checked. A support value of 1 for video or audio shows the unknown-error toast.
         */
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
            if (trackGroups != lastTrackGroups) {
                com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == 1) {
                        showMessage(getString(android.R.string.VideoView_error_text_unknown));
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == 1) {
                        showMessage(getString(android.R.string.VideoView_error_text_unknown));
                    }
                }
                lastTrackGroups = trackGroups;
            }
        }
    }

    /**
     * Common start for every item load. Showing loading also disables the controls and the bottom
     * button. resumePosition and the info text are cleared before the source is prepared.
     */
    public void loadMedia() {
        setLoading(true);

        resumePosition = 0;
        infoText.setVisibility(View.GONE);
        preparePlayer();
    }

    /**
     * Advances only when a later item exists. If the error state is set, the views that
     * showPlaybackError made invisible are restored for the current screenMode. The chooser,
     * indicator, pager and info come back and the bottom button is enabled only in mode 0; the
     * toggle button shows in every mode.
     */
    void goNext() {
        if (index < playList.size() - 1) {
            stopProgressUpdates();
            index++;

            if (playbackError) {
                switch (screenMode) {
                    case 0:
                        bottomButton.setEnabledState(true);

                        channelChooser.setVisibility(View.VISIBLE);
                        indicator.setVisibility(View.VISIBLE);
                        channelPager.setVisibility(View.VISIBLE);
                        videoInfoLayout.setVisibility(View.VISIBLE);
                        channelToggleButton.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                    case 2:
                        bottomButton.setEnabledState(false);
                        channelChooser.setVisibility(View.GONE);
                        indicator.setVisibility(View.GONE);
                        channelPager.setVisibility(View.GONE);
                        videoInfoLayout.setVisibility(View.GONE);
                        channelToggleButton.setVisibility(View.VISIBLE);
                        break;
                }
                playbackError = false;
            }

            loadCurrentItem();

        }
    }

    /**
     * Mirror of goNext for the previous item, except that loadPreviousItem decrements index and
     * also hides the info text and shows loading.
     */
    void goPrevious() {
        if (index > 0) {
            stopProgressUpdates();

            if (playbackError) {
                switch (screenMode) {
                    case 0:
                        bottomButton.setEnabledState(true);
                        channelChooser.setVisibility(View.VISIBLE);
                        indicator.setVisibility(View.VISIBLE);
                        channelPager.setVisibility(View.VISIBLE);
                        videoInfoLayout.setVisibility(View.VISIBLE);
                        channelToggleButton.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                    case 2:
                        bottomButton.setEnabledState(false);
                        channelChooser.setVisibility(View.GONE);
                        indicator.setVisibility(View.GONE);
                        channelPager.setVisibility(View.GONE);
                        videoInfoLayout.setVisibility(View.GONE);
                        channelToggleButton.setVisibility(View.VISIBLE);
                        break;
                }

                playbackError = false;
            }
            loadPreviousItem();

        }
    }

    /* Methods related to control overlay */

    public void toggleControls() {
        int visibility;
        if (controlsHidden) {
            visibility = View.VISIBLE;
            controlsHidden = false;
        } else {
            visibility = View.GONE;
            controlsHidden = true;
        }

        setOverlayVisibility(visibility);
    }

    /**
     * The five views always take the same visibility.
     */
    private void setOverlayVisibility(int visibility) {
        channelChooser.setVisibility(visibility);

        indicator.setVisibility(visibility);

        channelPager.setVisibility(visibility);
        videoInfoLayout.setVisibility(visibility);
        buttonArea.setVisibility(visibility);
    }

    /**
     * One-shot 3 s countdown. Its interval equals the total, so onTick does no work. onFinish
     * hides the overlays and brings back the bottom duration bar. hideTimer keeps only the latest
     * timer, which cancelHideTimer stops.
     */
    public void startHideTimer() {
        hideTimer = new CountDownTimer(3000, 3000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                videoOverlay.setVisibility(View.GONE);
                if (screenMode != 0) {
                    fullPortraitOverlay.setVisibility(View.GONE);
                }
                durationSeekBar.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    private CountDownTimer hideTimer;

    /**
     * Stops the pending hide and drops the reference, so a second cancel does nothing. An
     * exception from cancel is logged, not thrown.
     */
    private void cancelHideTimer() {
        if (hideTimer != null) {
            try {
                hideTimer.cancel();
            } catch (Exception e) {
                Logger.error("Exception e : " + e.toString(), true);
            }

            hideTimer = null;
        }
    }

    /*
     *  Playback
     * */

    @Override
    public void preparePlayback() {
    }

    /**
     * Builds the source for the current item. The player is created once and reused for later
     * items: the track selector (with any parameters kept by releasePlayer), renderers, listeners
     * and view binding are set up only while player is null. Every call then sets play-when-ready
     * and prepares the new source.
     */
    private void preparePlayer() {
        MediaItem currentFile = playList.get(index);

        prepareSource(currentFile.getFileUrl());

        // prepareSource assigns mediaSource; without a source nothing is prepared.
        if (mediaSource == null) {
            return;
        }

        if (player == null) {
            com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
            RenderersFactory rendererFactory = createRenderersFactory();
            trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(this, trackSelectionFactory);

            /// Apply selected tracks
            if (savedTrackParams != null) {
                trackSelector.setParameters(savedTrackParams);
            }
            // Resetting this makes onTracksChanged check the first tracks of the new player.
            lastTrackGroups = null;

            SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(this, rendererFactory);
            builder.setTrackSelector(trackSelector);

            player = builder.build();
            player.addListener(new PlayerEventListener());
            player.setAudioAttributes(com.google.android.exoplayer2.audio.AudioAttributes.DEFAULT, false);
            player.addAnalyticsListener(new com.google.android.exoplayer2.util.EventLogger(trackSelector));
            player.addVideoListener(new com.google.android.exoplayer2.video.VideoListener() {
                @Override
                public void onSurfaceSizeChanged(int width, int height) {
                    Logger.debugAlways(tag + "onSurfaceSizeChanged");
                }

                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    Logger.debugAlways(tag + "onVideoSizeChanged");
                }

                // Per-item setup in onPlayerPrepared waits for the first rendered frame, so it
                // reads durations and track groups from a loaded item.
                @Override
                public void onRenderedFirstFrame() {
                    onPlayerPrepared();
                }
            });

            playerView.setPlayer(player);
            playerView.setPlaybackPreparer(this);
        }

        player.setPlayWhenReady(true);

        // Any value other than -1 counts as a resume point. The player seeks to that window at
        // savedPosition, and prepare is told not to reset the position. With both at 0 this seeks
        // to the start of window 0.
        boolean haveResumePosition = savedWindowIndex != -1;
        if (haveResumePosition) {
            player.seekTo(savedWindowIndex, savedPosition);
        }
        player.prepare(mediaSource, !haveResumePosition, false);
    }

    /**
     * Looks up the system download by downloadId. A row with a total size of 0 or less counts as
     * empty. With no row it returns false, so the receiver goes on to copy. The cursor is closed
     * on every path.
     */
    private boolean isDownloadEmpty() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = systemDownloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            if (cursor.getInt(sizeIndex) <= 0) {
                cursor.close();
                return true;
            }
        }
        if (cursor != null) cursor.close();
        return false;
    }
    /*
     * screen
     * */

    private void exitFullScreen() {
        // Returns to mode 0. Portrait is locked again, the root tap listener is removed, the
        // toolbar, buttons, info and chooser come back, and the video box gets its margined
        // layout. updateSaveButton runs right after the mode change so the button can show again.
        screenMode = 0;
        updateSaveButton();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        durationSeekBar.setVisibility(View.GONE);
        toolbar.setVisible(true);
        touchRoot.setOnClickListener(null);

        buttonArea.setVisibility(View.VISIBLE);
        videoInfoLayout.setVisibility(View.VISIBLE);

        indicator.setVisibility(View.VISIBLE);
        channelChooser.setVisibility(View.VISIBLE);

        videoBox.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.color_black));
        layoutVideoBoxFull();

        RelativeLayout.LayoutParams controllerViewNormalPortraitParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        controllerViewNormalPortraitParams.setMarginStart(ViewUtils.dpToPx(this, 60));
        controllerViewNormalPortraitParams.setMarginEnd(ViewUtils.dpToPx(this, 60));
        controllerViewNormalPortraitParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playbackLayout.setLayoutParams(controllerViewNormalPortraitParams);

        fullScreenButton.setVisibility(View.VISIBLE);
        overlaySeekBar.setVisibility(View.VISIBLE);

        currentDurationText.setVisibility(View.VISIBLE);
        totalTimeText.setVisibility(View.VISIBLE);

        normalScreenButton.setVisibility(View.VISIBLE);
        videoOverlay.setVisibility(View.VISIBLE);

        fullPortraitOverlay.setVisibility(View.GONE);

        // The pager shows only for two-channel items, the same rule that onPlayerPrepared applies
        // in mode 0.
        channelPager.setVisibility(singleChannel ? View.GONE : View.VISIBLE);

        RelativeLayout.LayoutParams infoPanelNormalPortraitParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        infoPanelNormalPortraitParams.bottomMargin = ViewUtils.dpToPx(this, 48);
        infoPanelNormalPortraitParams.addRule(RelativeLayout.ABOVE, R.id.btn_normal_screen);
        fullPortraitInfoLayout.setLayoutParams(infoPanelNormalPortraitParams);
    }

    /**
     * The bottom button shows only in mode 0 and only for items not yet in savedFiles.
     */
    private void updateSaveButton() {
        if (!savedFiles.contains(playList.get(index)) && screenMode == 0) {
            bottomButton.setVisible(true);
        } else {
            bottomButton.setVisible(false);
        }
    }

    /**
     * Enters the error state: play/pause dimmed, times and bars at zero, bottom button disabled,
     * and the deleted-file dialog offered for the current index. playbackError makes play/pause
     * clicks return early and the ended state skip auto-advance until goNext, goPrevious or the
     * dialog's confirm clears it.
     */
    private void showCorruptedFile() {
        setLoading(false);
        progressLayout.setVisibility(View.VISIBLE);

        infoText.setText(getText(R.string.corrupted_file));
        infoText.setVisibility(View.VISIBLE);

        playPauseButton.setClickable(false);
        playPauseButton.setAlpha(0.5f);

        totalTimeText.setText(ViewUtils.formatDuration(0));
        fullPortraitTotalText.setText(ViewUtils.formatDuration(0));
        durationSeekBar.setProgress(0);
        overlaySeekBar.setProgress(0);
        fullPortraitSeekBar.setProgress(0);

        showFileDeletedDialog(index);

        bottomButton.setEnabledState(false);
        setBuffering(false);
        playbackError = true;

    }

    /**
     * Pauses only when isPlaying() is true or buffering. The stored resumePosition is used the next
     * time the item is prepared. Progress updates stop either way.
     */
    private void pausePlayback() {
        if (player.isPlaying() || buffering) {
            resumePosition = player.getCurrentPosition();
            player.setPlayWhenReady(false);
            setBuffering(false);
        }
        stopProgressUpdates();
    }

    // show or hide the playback overlay
    private void toggleOverlay() {
        Logger.error("clicked!!!", true);

        if (videoOverlay.isShown()) {
            cancelHideTimer();

            videoOverlay.setVisibility(View.GONE);
            if (screenMode != 0) {
                fullPortraitOverlay.setVisibility(View.GONE);
            }

            durationSeekBar.setVisibility(View.VISIBLE);
        } else {
            videoOverlay.setVisibility(View.VISIBLE);
            if (screenMode != 0) {
                fullPortraitOverlay.setVisibility(View.VISIBLE);
            }
            durationSeekBar.setVisibility(View.GONE);
            startHideTimer();
        }
    }

    /**
     * Per-item setup after the first frame. It rebuilds the indicator for the channel count, fills
     * durations and file info, seeks to resumePosition, restarts progress updates and applies
     * channel visibility for the current screenMode. Loading is cleared only at the end.
     */
    private void onPlayerPrepared() {
        Logger.debugAlways("prepared");

        // check channel count
        Logger.debugAlways("channel count : " + player.getCurrentTrackGroups().length);
        // singleChannel is true with 2 track groups. In that case channelIndex is forced to 0, the
        // indicator gets one dot, and the pager and rear label are hidden. Otherwise two dots and
        // channel switching are offered.
        singleChannel = player.getCurrentTrackGroups().length == 2;

        if (singleChannel) {
            channelIndex = 0;
        }

        if (indicator != null) {
            indicator.setupDots(singleChannel ? 1 : 2, channelIndex == 0 ?
                    R.drawable.common_symbol_white_2 : R.drawable.common_symbol_white, channelIndex == 0 ?
                    R.drawable.common_symbol_white : R.drawable.common_symbol_white_2);
        }

        updateSaveButton();

        // Durations are shown in whole seconds. For example, 125400 ms becomes 125.
        totalTimeText.setText(ViewUtils.formatDuration((int) (player.getDuration() / 1000)));
        fullPortraitTotalText.setText(ViewUtils.formatDuration((int) (player.getDuration() / 1000)));

        MediaItem currentItem = playList.get(index);

        updateFileInfo(currentItem);

        Logger.debugAlways("channel count : " + channelIndex);

        if (resumePosition > 0) {
            player.seekTo(resumePosition);
        }

        stopProgressUpdates();
        startProgressUpdates();

        channelToggleButton.setImageResource(channelIndex == 0 ? R.drawable.video_car2 : R.drawable.video_car1);

        channelEndText.setEnabled(true);
        channelStartText.setEnabled(true);

        channelEndText.setClickable(true);
        channelStartText.setClickable(true);

        // Puts the pager on the channel being shown, so the chooser matches the track.
        channelPager.setCurrentItem(channelIndex);

        Logger.debugAlways("channel count : mode " + screenMode + " // " + singleChannel);

        switch (screenMode) {
            case 0:
                channelPager.setVisibility(singleChannel ? View.GONE : View.VISIBLE);
                channelPager.setEnabled(!singleChannel);

                indicator.setVisibility(View.VISIBLE);
                channelEndText.setVisibility(singleChannel ? View.GONE : View.VISIBLE);
                break;
            case 1:
            case 2:
                channelToggleButton.setVisibility(singleChannel ? View.GONE : View.VISIBLE);
                channelPager.setVisibility(View.GONE);
                indicator.setVisibility(View.GONE);
                channelEndText.setVisibility(singleChannel ? View.GONE : View.VISIBLE);
                break;
        }
        setLoading(false);
        Logger.debugAlways("channel count : mode " + channelPager.isEnabled());
    }

    /**
     * Sizes a 16:9 box that covers the whole screen. Each side is turned into units (width / 16,
     * height / 9), the larger unit wins and the other side is scaled from it. For 2400 x 1080 the
     * units are 150 and 120, so the height becomes 150 * 9 = 1350 and the box is 2400 x 1350,
     * centred.
     */
    private void updateVideoBoxSize() {
        int maxSize = (int) ScreenMetrics.getScreenWidth(getWindowManager());
        int minSize = (int) ScreenMetrics.getScreenHeight(getWindowManager());

        int maxUnit = maxSize / 16;
        int minUnit = minSize / 9;

        Logger.debugAlways(maxUnit + " // " + minUnit);

        if (maxUnit >= minUnit) {
            minSize = maxUnit * 9;
        } else {
            maxSize = minUnit * 16;
        }

        RelativeLayout.LayoutParams playerViewNormalParams = new RelativeLayout.LayoutParams(maxSize, minSize);

        playerViewNormalParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoBox.setLayoutParams(playerViewNormalParams);

        RelativeLayout.LayoutParams overlayNormalParams = new RelativeLayout.LayoutParams(maxSize, minSize);
        overlayNormalParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoOverlay.setLayoutParams(overlayNormalParams);
    }

    /**
     * Normal-mode box: full width under the toolbar with 15 dp on each side. The height keeps 16:9
     * for the width left after those 30 dp. Example: with a 1080 px screen and 30 dp equal to 90
     * px, (1080 - 90) / 16 * 9 = 556.875, which rounds to 557. The box and overlay share one
     * params object so they line up.
     */
    private void layoutVideoBoxFull() {
        int boxHeight = (int) Math.round(((int) ScreenMetrics.getScreenWidth(getWindowManager()) - ViewUtils.dpToPx(this, 30)) / 16.0 * 9.0);
        RelativeLayout.LayoutParams playerViewNormalMarginParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, boxHeight);
        playerViewNormalMarginParams.topMargin = ViewUtils.dpToPx(this, 56);
        playerViewNormalMarginParams.setMarginStart(ViewUtils.dpToPx(this, 15));
        playerViewNormalMarginParams.setMarginEnd(ViewUtils.dpToPx(this, 15));
        playerViewNormalMarginParams.addRule(RelativeLayout.BELOW, R.id.toolbar);
        videoBox.setLayoutParams(playerViewNormalMarginParams);
        videoOverlay.setLayoutParams(playerViewNormalMarginParams);
    }

    /**
     * Sets the current-time texts and all three bars to zero. switchChannel uses it because the
     * new track starts from 0.
     */
    private void resetProgressViews() {
        Logger.debug("refreshData", true);
        currentDurationText.setText("00:00:00");
        fullPortraitCurrentText.setText("00:00:00");
        overlaySeekBar.setProgress(0);
        fullPortraitSeekBar.setProgress(0);
        durationSeekBar.setProgress(0);
    }

    /**
     * For items whose event type starts with P, inserts _P before the extension after an E or M.
     * For example, NAME_E.mp4 becomes NAME_E_P.mp4. Other names come back unchanged. CopyFileTask
     * and the empty-download path both use this to find the file in public storage.
     */
    private String getLocalFileName(MediaItem fileItem) {
        String fileName = fileItem.getFileName();

        String eventType = fileItem.getEventType();

        if (eventType != null && eventType.startsWith("P")) {
            fileName = fileName.replaceAll("E\\.", "E_P.").replaceAll("M\\.", "M_P.");
        }

        return fileName;
    }


    /**
     * Reuses the receiver object, gives it a new ConnectionHandler and registers it for network
     * state changes. onResume calls this only while wifiReceiver is null.
     */
    private void registerWifiReceiver() {
        if (wifiReceiver == null) {
            wifiReceiver = new WifiStateReceiver();
        }

        wifiReceiver.setListener(new ConnectionHandler());
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * onReady and onDisconnected close the screen when AppState is enabled. onConnectedIdle binds
     * to the wifi network and then reloads the camera settings. Inside that lambda, this refers to
     * the ConnectionHandler, and that is what PlayerNetworkCallback receives.
     */
    public class ConnectionHandler implements WifiStateReceiver.WifiStateListener {
        final PlayerActivityV2 activity = PlayerActivityV2.this;
            @Override
            public void onReady() {
                Logger.error("onNetworkOff", true);

                if (AppState.getInstance().isEnabled()) {
                    finish();
                }
            }

            @Override
            public void onDisconnected() {
                Logger.error("onNotConnected", true);
                if (AppState.getInstance().isEnabled()) {
                    finish();
                }
            }

            @Override
            public void onConnected() {
                Logger.error("onCheckWifiStatus", true);
            }

            @Override
            public void onConnectedIdle() {
                Logger.error("onCheckSsid", true);

                MultiNetworkHelper.create(PlayerActivityV2.this)
                        .requestNetwork(ConnectivityManager.TYPE_WIFI, () -> {
                            CameraApi.getInstance(PlayerActivityV2.this).fetchSettings(true, new PlayerNetworkCallback(this));
                        });
            }
    }

    /**
     * Handles DownloadManager completion. With pendingSave, the current item's file is removed and
     * the button comes back after a 1.5 s wait. Otherwise CopyFileTask moves a non-empty download
     * into private storage, and an empty one is deleted from public storage with a short toast.
     */
    private void registerDownloadReceiver() {
        downloadCompleteReceiver = new DownloadCompleteReceiver(new DownloadCompleteReceiver.DownloadListener() {
            @Override
            public void onComplete(String fileName) {
                Logger.debug(tag + "download_complete : " + fileName, true);

                if (pendingSave) {
                    MediaItem fileItem = playList.get(index);
                    List<String> fileNames = new ArrayList<>();
                    fileNames.add(fileItem.getFileName());
                    for (String name : fileNames) {
                        pathProvider.deleteFile(name);
                    }

                    pendingSave = false;
                    Sleeper.sleepMillis(1500);
                    bottomButton.setVisible(true);
                } else {
                    if (!isDownloadEmpty()) {
                        new CopyFileTask().execute();
                    } else {
                        resumePosition = 0;

                        MediaItem currentFile = playList.get(index);
                        // The name goes through getLocalFileName, the same rule CopyFileTask
                        // applies, so the file removed is the one that would otherwise be moved.
                        String emptyFileName = getLocalFileName(currentFile);
                        File emptyFile = new File(pathProvider.getPublicCameraPath() + emptyFileName);

                        emptyFile.delete();
                        Toast.makeText(PlayerActivityV2.this, "wrong file..." + currentFile.getFileName(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Created once and reused, and registered for the USB state broadcast with a PlayerV2Callback.
     */
    private void registerUsbReceiver() {
        if (usbReceiver == null) {
            usbReceiver = new NoopReceiver();
        }

        usbReceiver.setListener(new PlayerV2Callback(this));
        registerReceiver(usbReceiver, new IntentFilter("android.hardware.usb.action.USB_STATE"));
    }

    /**
     * Restarts the hide timer, then applies the orientation. Landscape enters mode 2 and hides the
     * status bar. Portrait clears that flag and returns to the earlier layout: a screen in mode 1
     * rotated to landscape gets mode 2, and rotated back goes through enterFullScreen to mode 1
     * again. From any other mode, portrait leads to exitFullScreen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        cancelHideTimer();
        startHideTimer();

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                Logger.error("onConfigurationChanged :: ORIENTATION_LANDSCAPE ", true);
                // full mode
                enterLandscapeFullScreen();

                // hide the status bar.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                break;
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (screenMode == 2) {
                    enterFullScreen();
                } else {
                    exitFullScreen();
                }
                break;
        }
    }

    /**
     * Order matters here. readIntentExtras fills playList before initViews, and the toolbar and
     * bottom button are built after the views. setLoading runs only after all of them, because it
     * touches the bottom button and reads playList for the prev/next state. loadMedia then starts
     * the item at index.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.error("onCreate >>>>>> ", true);

        setContentView(R.layout.activity_player_v2);
        confirmDialog = new CustomDialog(this);

        downloader = new FileDownloader(this);
        pathProvider = StoragePaths.getInstance(this);
        cameraApi = CameraApi.getInstance(this);
        systemDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        rootView = findViewById(android.R.id.content).getRootView();
        updateProgressText = findViewById(R.id.tv_update_progress_info);

        deletedFiles = new HashSet<>();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isBlackBox = extras.getBoolean("FILE_TYPE_BB");
        }

        readIntentExtras();
        initViews();
        initToolbar();
        setupBottomButton();
        setupCancelButton();
        setLoading(true);

        bindClickListeners();

        loadMedia();
    }

    private void bindClickListeners() {
        DoubleClickListener doubleClickListener = new DoubleClickListener() {
            @Override
            public void onDoubleClick(View v) {
                int id = v.getId();
                switch (id) {

                    case R.id.view_video_box:
                        toggleControls();
                        break;
                    default:
                        break;
                }
            }
        };

        videoBox.setOnClickListener(doubleClickListener);

        videoBox.setOnClickListener(clickListener);
        // All playback and screen buttons share the debounced clickListener. The root view joins
        // only in full portrait.
        playPauseButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        fullScreenButton.setOnClickListener(clickListener);
        channelToggleButton.setOnClickListener(clickListener);
        normalScreenButton.setOnClickListener(clickListener);
    }

    private void showMessage(String message) {
        ToastManager.create(this, message).show();
    }

    /**
     * Loading shows the progress panel and disables the bottom button and every control. Clearing
     * it enables them again within the first/last item limits of setControlsEnabled.
     */
    private void setLoading(boolean isLoading) {
        Logger.debug(tag + "setLoading : " + isLoading, true);
        progressLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        bottomButton.setEnabledState(!isLoading);

        setControlsEnabled(!isLoading);
    }

    /**
     * The first refresh comes after 200 ms. progressUpdater then reposts itself every 800 ms.
     */
    private void startProgressUpdates() {
        Logger.debug("start update time", true);

        handler.postDelayed(progressUpdater, 200);
    }

    /**
     * The shared confirmDialog is set up again on each call, which replaces the message, buttons
     * and listener that confirmDelete set. The parameter is the failed item. Confirming removes
     * it, records its name and reloads, or leaves the screen when the list is empty. Example: with
     * 2 items and the failed item at 1, the list has 1 item, so index becomes 0.
     */
    private void showFileDeletedDialog(final int index) {
        confirmDialog.setMessage(getString(R.string.dialog_file_has_been_deleted));
        confirmDialog.setLeftButton(true, getString(R.string.btn_confirm));
        confirmDialog.setRightButton(false, getString(R.string.btn_confirm));
        confirmDialog.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onLeftClick() {
                MediaItem item = playList.get(index);
                deletedFiles.add(item.getFileName());
                playList.remove(index);

                int size = playList.size();
                if (size > 0) {
                    int newIndex = size - 1;
                    if (newIndex < PlayerActivityV2.this.index) {
                        PlayerActivityV2.this.index = newIndex;
                    }

                    playbackError = false;
                    loadCurrentItem();
                } else {
                    onBackPressed();
                }

                super.onLeftClick();
            }
        });

        // The isShowing check keeps repeated errors from showing the dialog again while it is
        // open.
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    private void stopProgressUpdates() {
        Logger.debug("stop update time", true);
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * The progress views go to zero, the player seeks to the start, and selectVideoTrack applies
     * an override for the new group. Both the pager and toggleChannel call this.
     */
    private void switchChannel(int newChannel) {
        Logger.debug("getFrontRearVideo", true);

        resetProgressViews();

        player.seekTo(0L);

        channelIndex = newChannel;

        if (player != null) {
            selectVideoTrack(channelIndex);
        }

        Logger.debug("isPlaying : " + player.isPlaying(), true);
    }

    /**
     * Full-screen channel button. It swaps the icon and switches to the other of the two channels.
     */
    private void toggleChannel() {
        if (channelIndex == 0) {
            channelToggleButton.setImageResource(R.drawable.video_car1);
            switchChannel(1);
        } else {
            channelToggleButton.setImageResource(R.drawable.video_car2);
            switchChannel(0);
        }
    }

    /**
     * Keeps the selector parameters, including a channel override, so preparePlayer can apply them
     * to the next selector after a release.
     */
    private void saveTrackState() {
        if (trackSelector != null) {
            this.savedTrackParams = trackSelector.getParameters();
        }
    }

    /**
     * Error state for every error other than the 404 case. The info text shows and the bottom
     * button is disabled. The chooser, indicator, pager, info and toggle become INVISIBLE, so they
     * keep their space; goNext and goPrevious make them visible again.
     */
    private void showPlaybackError() {
        infoText.setText(getText(R.string.corrupted_file));
        infoText.setVisibility(View.VISIBLE);

        bottomButton.setEnabledState(false);
        playbackError = true;
        setLoading(false);

        channelChooser.setVisibility(View.INVISIBLE);
        indicator.setVisibility(View.INVISIBLE);
        channelPager.setVisibility(View.INVISIBLE);
        videoInfoLayout.setVisibility(View.INVISIBLE);
        channelToggleButton.setVisibility(View.INVISIBLE);
    }

    /**
     * New parameters are built from the current ones and applied last, after the seek and the
     * progress restart. Only renderers whose getRendererType(i) is 2 get an override carrying
     * channelIndex and the single track 0; the rest keep their settings.
     */
    private void selectVideoTrack(int channelIndex) {
        // select correct track group
        com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        // Needs the current mapped track info, which exists only once the selector has seen tracks
        // from a prepared source.
        com.google.android.exoplayer2.util.Assertions.checkNotNull(mappedTrackInfo);

        com.google.android.exoplayer2.trackselection.DefaultTrackSelector.ParametersBuilder trackSelectorParameters = trackSelector.getParameters().buildUpon();

        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            int rendererType = mappedTrackInfo.getRendererType(i);

            Logger.debugAlways("track : " + i + " // " + channelIndex + "//" + rendererType);

            // video renderer
            if (rendererType == C.TRACK_TYPE_VIDEO) {
                // Existing overrides are cleared and the renderer is re-enabled before the new
                // override is added, so each video renderer ends up with exactly one override.
                trackSelectorParameters.clearSelectionOverrides(i);
                trackSelectorParameters.setRendererDisabled(i, false);

                int[] tracks = new int[1];
                tracks[0] = 0;

                com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride selectionOverride
                        = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride(channelIndex, tracks, 2, 0);

                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                trackSelectorParameters.setSelectionOverride(i, trackGroups, selectionOverride);
            }
        }
        // switchChannel has already seeked to 0; this seeks to 100 ms, then the progress loop
        // restarts before the new parameters apply.
        player.seekTo(100L);
        stopProgressUpdates();
        startProgressUpdates();
        trackSelector.setParameters(trackSelectorParameters);
    }

    private RenderersFactory createRenderersFactory() {
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
        renderersFactory.setExtensionRendererMode(1);
        return renderersFactory;
    }

    /**
     * Saves the track parameters, then stops and releases the player and clears player,
     * mediaSource and trackSelector. The next preparePlayer builds all three again.
     */
    private void releasePlayer() {
        if (player != null) {
            saveTrackState();
            player.stop();
            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }
    }

    /**
     * The icon follows AppState's enabled flag and is refreshed on each onResume.
     */
    private void updateWifiIcon() {
        if (AppState.getInstance().isEnabled()) {
            wifiStatusIcon.setImageResource(R.drawable.common_symbol_green);
        } else {
            wifiStatusIcon.setImageResource(R.drawable.common_symbol_red);
        }
    }

    /**
     * Shows the trimmed name, the raw latitude and longitude, and a date parsed from the first 15
     * characters of the name with the pattern yyyyMMdd_HHmmss and formatted with DateFormatUtils
     * style 3. A ParseException is printed and leaves both date texts unchanged.
     */
    private void updateFileInfo(MediaItem mediaItem) {
        String filename = trimFileName(mediaItem.getFileName());
        fileNameText.setText(filename);
        fullFileNameText.setText(filename);
        gpsText.setText(mediaItem.getLatitude() + " " + mediaItem.getLongitude());


        try {
            Date date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).parse(mediaItem.getFileName().substring(0, 15));
            String formattedDate = DateFormatUtils.getDateFormat(this, 3).format(date);
            dateTimeText.setText(formattedDate);
            fullDateTimeText.setText(formattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a single-file source for the URL through a default data source factory that carries
     * the app's user agent. No player state changes here.
     */
    private void prepareSource(String fileUrl) {
        com.google.android.exoplayer2.upstream.DefaultDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(this,
                ViewUtils.buildUserAgent(this, getString(R.string.app_name_landrover)));
        // This is the MediaSource representing the media to be played.
        mediaSource = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(fileUrl));
    }

    /**
     * Unlike setLoading, this records the buffering flag that pause and play read, and it leaves
     * the bottom button alone.
     */
    private void setBuffering(boolean isBuffering) {
        buffering = isBuffering;
        progressLayout.setVisibility(isBuffering ? View.VISIBLE : View.GONE);
        setControlsEnabled(!isBuffering);
    }

    /**
     * For names with more than two underscore-separated parts, drops the two characters before the
     * first dot, then removes every _P. Example: AAAA_BBBB_E.mp4 has three parts and its dot at
     * 11, so the prefix is AAAA_BBBB and the result is AAAA_BBBB.mp4.
     */
    private String trimFileName(String fileName) {
        String nameWithoutEventType = fileName;
        String[] nameParts = fileName.split("_");

        if (nameParts.length > 2) {
            int dotPosition = fileName.indexOf(".");
            String fileNamePrefix = fileName.substring(0, dotPosition - 2);
            String extension = fileName.substring(dotPosition, fileName.length());

            nameWithoutEventType = fileNamePrefix + extension;
        }

        return nameWithoutEventType.replace("_P", "");
    }

    /**
     * Prev works only when index is not 0, and next only when a later item exists. Disabled
     * controls are drawn at half alpha. Example with 3 items at index 2 and enable true: prev is
     * active and next is dimmed. With one item both stay dimmed.
     */
    private void setControlsEnabled(boolean enable) {
        playPauseButton.setClickable(enable);

        fullScreenButton.setClickable(enable);

        boolean isNotFirstItem = index != 0;
        boolean isNotLastItem = index < playList.size() - 1;

        prevButton.setClickable(enable && isNotFirstItem);
        nextButton.setClickable(enable && isNotLastItem);

        videoBox.setClickable(enable);

        durationSeekBar.setEnabled(enable);

        overlaySeekBar.setEnabled(enable);

        fullPortraitSeekBar.setEnabled(enable);

        durationSeekBar.setAlpha((enable) ? 1f : 0.5f);
        overlaySeekBar.setAlpha((enable) ? 1f : 0.5f);
        fullPortraitSeekBar.setAlpha((enable) ? 1f : 0.5f);

        playPauseButton.setAlpha((enable) ? 1f : 0.5f);

        fullScreenButton.setAlpha((enable && true) ? 1f : 0.5f);

        prevButton.setAlpha((enable && isNotFirstItem) ? 1f : 0.5f);
        nextButton.setAlpha((enable && isNotLastItem) ? 1f : 0.5f);

        videoBox.setAlpha((enable) ? 1f : 0.5f);

    }

    /**
     * Mode 1 returns to the normal layout. In the other modes a running download is cancelled and
     * the screen stays. Otherwise any collected names are set as the result before leaving.
     */
    @Override
    public void onBackPressed() {
        if (screenMode == 1) {
            exitFullScreen();
        } else {
            if (downloading) {
                cancelDownload();
            } else {
                if (deletedFiles.size() > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("deleted_list", new JSONArray(deletedFiles).toString());
                    setResult(GalleryFragment.RESULT_DELETED_LIST, intent);
                }

                super.onBackPressed();
            }
        }
    }

    /**
     * Removes keep-alive posts, unregisters each receiver that is set, stops the progress loop,
     * releases the player and cancels the hide timer.
     */
    @Override
    public void onDestroy() {
        Logger.error("onDestroy", true);

        super.onDestroy();

        if (delayedHandler != null) {
            delayedHandler.removeCallbacks(keepAliveRunnable);
        }

        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }

        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
        }

        wifiReceiver = null;

        // Stop all updates
        stopProgressUpdates();

        if (player != null) {
            player.release();
            player = null;
        }
        cancelHideTimer();
    }

    /**
     * An isBlackBox screen gives up the player, sets the camera recording state and cancels a
     * running download. Other screens pause playback: through togglePlayPause while playing, or
     * through pausePlayback while buffering, which also stores resumePosition.
     */
    @Override
    public void onPause() {
        Logger.debug("onPause", true);
        super.onPause();

        if (isBlackBox) {
            if (player != null) {
                releasePlayer();
            }

            if (isBlackBox) {
                cameraApi.setRecordingState(true, null);
            }

            if (downloading) {
                cancelDownload();
            }
        } else {
            if (player.isPlaying()) {
                togglePlayPause();
            } else if (buffering) {
                pausePlayback();
            }
        }
    }

    /**
     * Each receiver is registered once, while its field is null. For isBlackBox the recording
     * state is turned off, and any keep-alive post is removed before a new one is posted 1 s
     * later.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("onResume", true);

        updateWifiIcon();

        if (wifiReceiver == null) {
            registerWifiReceiver();
        }

        if (downloadCompleteReceiver == null) {
            registerDownloadReceiver();
        }

        if (usbReceiver == null) {
            registerUsbReceiver();
        }

        if (isBlackBox) {
            cameraApi.setRecordingState(false, null);
            if (delayedHandler != null) {
                delayedHandler.removeCallbacks(keepAliveRunnable);
                delayedHandler.postDelayed(keepAliveRunnable, 1000);
            }
        }

    }

    /**
     * Keeps the screen on from start to stop. onStop clears the flag.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Keep the screen on during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();

        Logger.debug("onStop", true);

        // An isBlackBox screen finishes once stopped, so it never returns from the back stack.
        // Other items release the player only if player.isPlaying() was true.
        if (isBlackBox) {
            cameraApi.setRecordingState(true, null);

            finish();
        } else {
            stopProgressUpdates();
            if (player != null && player.isPlaying()) {
                releasePlayer();
            }
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Starts when neither player.isPlaying() nor buffering is true; otherwise it pauses.
     */
    private void togglePlayPause() {

        Logger.debugTagged(tag, "resumePause : " + player.isPlaying() + " buffering : " + buffering, true);

        if (!player.isPlaying() && !buffering) {
            // After the last item ends, play starts again from 0 instead of at the end.
            if (replayFromStart) {
                replayFromStart = false;
                player.seekTo(0L);
            }
            player.setPlayWhenReady(true);

            stopProgressUpdates();
            startProgressUpdates();
        } else {
            player.setPlayWhenReady(false);
            stopProgressUpdates();
        }
    }

    private FontTextView fullPortraitCurrentText;

    private FontTextView fullPortraitTotalText;

    /**
     * Moves the current item's downloaded file from the public camera path to the private one by
     * copying it in 1 KB blocks and then deleting the source. A missing source gives false,
     * identical paths give true without copying, and an IOException gives false. The result
     * reaches onMoveFileDone on the main thread.
     */
    public class CopyFileTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            File storageDirectory = new File(pathProvider.getPrivateCameraPath());
            // mkdir creates only the last directory level.
            if (!storageDirectory.exists()) {
                storageDirectory.mkdir();
            }

            MediaItem currentFile = playList.get(index);
            // With any storageMode other than 3, the name follows the _P rule of
            // getLocalFileName.
            String fileName = storageMode == 3 ? currentFile.getFileName() : getLocalFileName(currentFile);
            File source = new File(pathProvider.getPublicCameraPath() + fileName);
            File dest = new File(pathProvider.getPrivateCameraPath(), fileName);

            if (!source.exists()) {
                return false;
            }
            if (source.getAbsolutePath().equals(dest.getAbsolutePath())) {
                return true;
            }

            FileInputStream streamIn = null;
            FileOutputStream streamOut = null;
            try {
                streamIn = new FileInputStream(source);
                streamOut = new FileOutputStream(dest);

                byte[] data = new byte[1024];
                int count;
                while ((count = streamIn.read(data)) > 0) {
                    streamOut.write(data, 0, count);
                }
            } catch (IOException e) {
                Logger.error("IOException e : " + e.toString(), true);
                return false;
            } finally {
                if (streamIn != null) {
                    try {
                        streamIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (streamOut != null) {
                    try {
                        streamOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The source is deleted only after the copy finished without an IOException and both
            // streams were closed.
            source.delete();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            onMoveFileDone(result);
        }
    }

    /**
     * Success marks the item as saved, so updateSaveButton hides the button for it. The download
     * state is cleared in either case.
     */
    private void onMoveFileDone(boolean isSuccess) {
        Logger.debug(tag + "moveFile success : " + isSuccess, true);

        if (isSuccess) {
            savedFiles.add(playList.get(index));
            deletedFiles.add(playList.get(index).getFileName());
        }

        cameraApi.setWifiTimeoutHold(false, null);
        updateSaveButton();

        downloadLayout.setVisibility(View.GONE);
    }

    /**
     * Deletes the item's media through MediaFileManager using its thumbnail value, which
     * readIntentExtras filled from contentUri. The list is updated on the main thread afterwards.
     */
    public class DeleteFileTask extends AsyncTask<Void, Void, Void> {

        private MediaItem fileItem;

        public DeleteFileTask(MediaItem fileItem) {
            this.fileItem = fileItem;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            new MediaFileManager().deleteFiles(PlayerActivityV2.this, Collections.singletonList(fileItem.getThumbnail()));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            playList.remove(fileItem);
            deletedFiles.add(fileItem.getFileName());
            // After removal, index is clamped to the new last position when needed. Example: with
            // 3 items, removing index 2 leaves 2 items and index 1; removing index 0 keeps index
            // 0, which now holds the former second item. An empty list leaves through
            // onBackPressed, so the names still reach the caller.
            int totalFileCount = playList.size();
            if (totalFileCount > 0) {
                int newIndex = totalFileCount - 1;
                if (newIndex < index) {
                    index = newIndex;
                }

                loadCurrentItem();
            } else {
                onBackPressed();
            }
        }
    }

    /**
     * Asks before deleting. The left button runs DeleteFileTask on the item that is current when
     * it is clicked.
     */
    private void confirmDelete() {
        confirmDialog.setMessage(getString(R.string.dialog_delete_video));
        confirmDialog.setLeftButton(true, getString(R.string.recording_delete));
        confirmDialog.setRightButton(true, getString(R.string.btn_cancel));

        confirmDialog.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onLeftClick() {
                super.onLeftClick();
                new DeleteFileTask(playList.get(index)).execute();
            }
        });

        confirmDialog.show();
    }

    /**
     * Mode 2, landscape. It hides the same views as full portrait plus the pager and duration bar,
     * and gives the controls wider 155 dp margins. The info panel is pinned to the bottom with 30
     * dp side margins. onConfigurationChanged sets the status bar flag after this call.
     */
    private void enterLandscapeFullScreen() {
        screenMode = 2;

        toolbar.setVisible(false);

        buttonArea.setVisibility(View.GONE);
        videoInfoLayout.setVisibility(View.GONE);
        indicator.setVisibility(View.GONE);
        channelChooser.setVisibility(View.GONE);

        fullPortraitOverlay.setVisibility(View.VISIBLE);
        videoBox.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.color_black));

        // In this mode a root tap does not toggle the overlay; only the video box does.
        touchRoot.setOnClickListener(null);

        fullScreenButton.setVisibility(View.GONE);
        overlaySeekBar.setVisibility(View.GONE);

        currentDurationText.setVisibility(View.GONE);
        totalTimeText.setVisibility(View.GONE);

        fullFileNameText.setVisibility(View.VISIBLE);
        fullDateTimeText.setVisibility(View.VISIBLE);

        normalScreenButton.setVisibility(View.VISIBLE);

        durationSeekBar.setVisibility(View.GONE);

        channelPager.setVisibility(View.GONE);

        updateVideoBoxSize();

        // playbacklayout
        RelativeLayout.LayoutParams controllerViewFullLandscapeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        controllerViewFullLandscapeParams.setMarginStart(ViewUtils.dpToPx(this, 155));
        controllerViewFullLandscapeParams.setMarginEnd(ViewUtils.dpToPx(this, 155));
        controllerViewFullLandscapeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playbackLayout.setLayoutParams(controllerViewFullLandscapeParams);

        // videobox
        RelativeLayout.LayoutParams playerViewFullLandscapeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // videoBox is set again to fill the parent, so of the two sizes from updateVideoBoxSize
        // only the overlay's remains.
        videoBox.setLayoutParams(playerViewFullLandscapeParams);

        // info panel
        RelativeLayout.LayoutParams infoPanelFullLandscapeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        channelToggleButton.setVisibility(singleChannel ? View.INVISIBLE : View.VISIBLE);
        channelToggleButton.setImageResource(channelIndex == 0 ? R.drawable.video_car2 : R.drawable.video_car1);

        infoPanelFullLandscapeParams.bottomMargin = 0;
        infoPanelFullLandscapeParams.setMarginStart(ViewUtils.dpToPx(this, 30));
        infoPanelFullLandscapeParams.setMarginEnd(ViewUtils.dpToPx(this, 30));
        infoPanelFullLandscapeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        fullPortraitInfoLayout.setLayoutParams(infoPanelFullLandscapeParams);

        // Shows or hides the overlay depending on its current state, and starts the hide timer
        // when it shows it.
        toggleOverlay();
    }
}
