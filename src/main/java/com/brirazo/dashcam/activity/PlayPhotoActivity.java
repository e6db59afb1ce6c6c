/*
 * Shows a swipeable pager of dashcam photos that arrive as a JSON array in the "PLAY_LIST" extra.
 * For each page it fills in date, time, name, size and GPS details. The "FILE_TYPE_BB" extra
 * chooses the mode. In that mode the bottom button downloads the photo from the camera and EXIF
 * data is read from a temp copy; otherwise the button deletes the local files. onCreate must run
 * setupToolbar, bindViews, setupFromIntent and setupViewPager in that order, since each uses views
 * or data set up by the one before. Names that are removed or downloaded collect in deletedNames
 * and go back to the gallery as JSON when the user leaves.
 */
package com.brirazo.dashcam.activity;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.adapter.PhotoPagerAdapter2;
import com.brirazo.dashcam.base.BaseActivity;
import com.brirazo.dashcam.dialog.CustomDialog;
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
import com.brirazo.dashcam.util.FileDownloader;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.util.MediaFileManager;
import com.brirazo.dashcam.util.ScreenMetrics;
import com.brirazo.dashcam.util.Sleeper;
import com.brirazo.dashcam.util.StoragePaths;
import com.brirazo.dashcam.util.ViewUtils;
import com.brirazo.dashcam.view.FontTextView;
import com.brirazo.dashcam.view.menu.ButtonItem;
import com.brirazo.dashcam.view.menu.TitleBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayPhotoActivity extends BaseActivity {
    private final String TAG = PlayPhotoActivity.class.getSimpleName();

    private WifiStateReceiver wifiReceiver;
    private NoopReceiver usbReceiver;
    private DownloadCompleteReceiver downloadReceiver;
    private DownloadManager downloadManager;

    private FontTextView dateText, timeText, nameText, imageSizeText, latitudeText, longitudeText;
    private RelativeLayout photoBoxLayout;
    private RelativeLayout hideLayout;

    private ViewPager viewPager;
    private FontTextView pageText;
    private ArrayList<MediaItem> photoList;
    private PhotoPagerAdapter2 photoAdapter;
    private int currentPosition = 0;

    private TitleBar toolbarView;
    private ImageView wifiStatusIcon;
    private ButtonItem bottomButton;
    private CustomDialog dialog;
    private AppCompatImageButton frontRearButton;

    /**
     * Handles clicks on the info icon and the front/rear button, with 500L passed to
     * DebouncedClickListener. The front/rear case flips the current photo's enabled flag by
     * passing its inverse to setCameraSide.
     */
    private final DebouncedClickListener listener = new DebouncedClickListener(500L) {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.iv_info:
                    openInformation();
                    break;

                case R.id.btn_front_rear: {
                    setCameraSide(!photoAdapter.getPhoto(viewPager.getCurrentItem()).getEnabled());
                    break;
                }
            }
        }
    };

    /**
     * Read from the "FILE_TYPE_BB" extra; true selects camera-download mode, false selects
     * local-delete mode, for the bottom button, page info and button enabling.
     */
    boolean isBbFile = false;

    /**
     * The head item is the one whose DownloadManager transfer is in flight; both the completion
     * receiver and FileMoveTask read and remove index 0.
     */
    private LinkedList<MediaItem> downloadQueue;
    /**
     * Combined with the queue size to build the "completed/total" counter text.
     */
    private int totalCount;
    private String downloadCounter;
    /**
     * Set by downloadCurrent and cleared only in the media-copy completion callback; while it is
     * true, back cancels the transfer instead of leaving.
     */
    private boolean isDownloading = false;
    /**
     * When true, the next download-complete broadcast deletes the current page's temp files
     * instead of advancing the queue.
     */
    private boolean pendingDownload = false;

    protected CameraApi dashcamConnector;
    private StoragePaths fileStorage;
    private FileDownloader fileDownloader;

    private View rootView;
    private RelativeLayout downloadLayout;
    private FontTextView progressText;

    /**
     * A set, so repeated adds of the same name collapse; it is sent back on back press and also
     * disables the download button for names already handled.
     */
    private HashSet<String> deletedNames;
    /**
     * Id of the most recent DownloadManager enqueue, used by isWrongFile to look up that
     * transfer's size.
     */
    private long downloadId;
    /**
     * Positions marked after a successful move; it is a list, so the same position can appear more
     * than once.
     */
    private List<Integer> viewedPages = new ArrayList<>();

    /**
     * Deletes the front and rear files of one photo on a background thread, then records its name
     * and removes its page on the main thread.
     */
    public class FileDeleteTask extends AsyncTask<Void, Void, Void> {
        private final MediaItem photo;
        private int position;

        public FileDeleteTask(MediaItem photo, int position) {
            this.photo = photo;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The rear path is added only when a thumbnail exists, so a photo with an empty
            // thumbnail passes an empty list to deleteFiles.
            List<String> paths = new ArrayList<>();
            // 앞/뒤 파일 경로 수집
            if (!TextUtils.isEmpty(photo.getThumbnail())) {
                paths.add(photo.getThumbnail());

                if (photo.getUrl() != null) {
                    paths.add(photo.getUrl());
                }
            }

            // 파일 삭제
            new MediaFileManager().deleteFiles(PlayPhotoActivity.this, paths);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, which makes it the point where the adapter and deletedNames
            // may be touched after the background delete.
            super.onPostExecute(result);
            deletedNames.add(photo.getFileName());
            deletePage(position);
        }
    }


    private FileDownloader.DownloadCallback downloadCallback = new FileDownloader.DownloadCallback() {
        @Override
        public void onStatus(String status) {
        }

        @Override
        public void onProgress(int pct) {
            // Guards against progress arriving before bindViews has set the view; pct 42 is shown
            // as "42%".
            if (progressText != null) {
                progressText.setText(String.format("%s%%", pct));
            }
        }

        @Override
        public void onFinished(List<String> files) {
            // Pages are updated only after startMediaCopy reports completion, so the progress
            // layout stays up while files are copied into media storage.
            new MediaFileManager().startMediaCopy(PlayPhotoActivity.this, new MediaFileManager.CompletionListener() {
                @Override
                public void onComplete() {
                    // Releases the Wi-Fi timeout hold that downloadCurrent set, then clears
                    // isDownloading so back navigation works normally again.
                    dashcamConnector.setWifiTimeoutHold(false, null);
                    isDownloading = false;
                    downloadLayout.setVisibility(View.GONE);

                    // The button stays disabled once files are returned, and the first returned
                    // name is recorded; an empty or null list re-enables it so the user can retry.
                    bottomButton.setEnabledState(false);
                    if (files != null && files.size() > 0) {
                        deletedNames.add(files.get(0));
                    } else {
                        bottomButton.setEnabledState(true);
                    }

                    downloadLayout.setVisibility(View.GONE);
                }
            });
        }
    };

    private boolean isWrongFile() {
        // Looks up the transfer by downloadId. It returns true only when a row is found and its
        // total size is zero or negative, so a missing row counts as a good file. The cursor is
        // closed on both paths.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            int filesize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            if (filesize <= 0) {
                cursor.close();
                Logger.debugTagged(TAG, "isWrongFile : true", true);
                return true;
            }
        }
        if (cursor != null) cursor.close();
        Logger.debugTagged(TAG, "isWrongFile : false", true);
        return false;
    }

    private void registerWifiReceiver() {
        if (wifiReceiver == null) {
            wifiReceiver = new WifiStateReceiver();
        }
        // A fresh ConnectionHandler is set on each registration, even when the receiver object is
        // reused.
        wifiReceiver.setListener(new ConnectionHandler());
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Reacts to Wi-Fi state changes. Losing the link while AppState reports enabled closes the
     * screen, and the idle state asks for a Wi-Fi network before reloading camera settings.
     */
    public class ConnectionHandler implements WifiStateReceiver.WifiStateListener {
        final PlayPhotoActivity activity = PlayPhotoActivity.this;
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
                // Inside the lambda, this refers to the ConnectionHandler instance, so
                // PlayPhotoNetworkCallback receives the handler, not the activity.
                MultiNetworkHelper.create(PlayPhotoActivity.this)
                        .requestNetwork(ConnectivityManager.TYPE_WIFI, () -> CameraApi.getInstance(PlayPhotoActivity.this)
                                .fetchSettings(true, new PlayPhotoNetworkCallback(this)));
            }

            @Override
            public void onReady() {
                Logger.error("onNetworkOff", true);
                if (AppState.getInstance().isEnabled()) {
                    finish();
                }
            }
    }

    private void registerDownloadReceiver() {
        downloadReceiver = new DownloadCompleteReceiver(new DownloadCompleteReceiver.DownloadListener() {
            @Override
            public void onComplete(String filePath) {
                // pendingDownload selects temp-file cleanup for the current page. Otherwise, while
                // downloadQueue holds items, the broadcast belongs to its head started by
                // startDownload.
                if (pendingDownload) {
                    // 템프 파일 삭제
                    MediaItem photo = photoAdapter.getPhoto(viewPager.getCurrentItem());
                    List<String> list = new ArrayList<>();
                    String fileNameF = photo.getFileName();
                    list.add(fileNameF);

                    if (photo.getUrl() != null) {
                        // String.replace swaps every "F" in the name for "R", so the rear temp
                        // name comes only from that substitution.
                        String fileNameR = photo.getFileName().replace("F", "R");
                        list.add(fileNameR);
                    }

                    for (String fileName : list) {
                        fileStorage.deleteFile(fileName);
                    }

                    pendingDownload = false;
                    // Blocks the calling thread for 1500 ms before the button is enabled again.
                    Sleeper.sleepMillis(1500);
                    bottomButton.setEnabledState(true);
                } else if (!downloadQueue.isEmpty()) {
                    // A transfer with a real size is copied to private storage by FileMoveTask. A
                    // zero-size one has its public file deleted and is dropped from the queue, and
                    // the next item starts directly.
                    if (isWrongFile() == false)
                        new FileMoveTask().execute();
                    else {
                        // 파일삭제
                        String fileName = downloadQueue.get(0).getFileName();
                        File file = new File(fileStorage.getPublicCameraPath() + fileName);
                        file.delete();
                        downloadQueue.remove(0);

                        if (downloadQueue.isEmpty()) {
                            downloadLayout.setVisibility(View.GONE);
                            bottomButton.setVisible(true);
                        } else {
                            Logger.debug("next file download...", true);
                            if (!downloadQueue.isEmpty()) {
                                // For example, totalCount 3 with 2 items left gives "1/3".
                                int remaining = downloadQueue.size();
                                int completed = totalCount - remaining;
                                downloadCounter = completed + "/" + totalCount;
                            }
                            startDownload(downloadQueue.get(0));
                        }
                    }
                }
            }
        });

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, filter);
    }

    /**
     * Registered for the "android.hardware.usb.action.USB_STATE" broadcast, with a
     * PlayPhotoCallback bound to this activity as its listener.
     */
    private void registerUsbReceiver() {
        if (usbReceiver == null) {
            usbReceiver = new NoopReceiver();
        }

        usbReceiver.setListener(new PlayPhotoCallback(this));
        registerReceiver(usbReceiver, new IntentFilter("android.hardware.usb.action.USB_STATE"));
    }

    private void layoutPhotoBox() {
        // Height follows a 16:9 ratio of the width left after 15dp side margins. For example, on a
        // 1080px screen at density 3 the margins total 90px, the width is 990 and the height is
        // round(990 / 16 * 9) = 557.
        int screenWidth = (int) ScreenMetrics.getScreenWidth(getWindowManager());

        // 좌우 여백 합계 (15dp * 2)
        int horizontalMarginTotal = ViewUtils.dpToPx(this, 30);

        // 16:9 비율
        int photoboxWidth = screenWidth - horizontalMarginTotal;
        int bodyHeight = (int) Math.round(photoboxWidth / 16.0 * 9.0);

        // Width stays MATCH_PARENT and the margins set below narrow it, so the box sits 56dp from
        // the top and under the toolbar.
        RelativeLayout.LayoutParams photoBoxParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bodyHeight);

        // 여백 설정
        photoBoxParams.topMargin = ViewUtils.dpToPx(this, 56);
        photoBoxParams.setMarginStart(ViewUtils.dpToPx(this, 15));
        photoBoxParams.setMarginEnd(ViewUtils.dpToPx(this, 15));

        // 툴바 아래에 배치
        photoBoxParams.addRule(RelativeLayout.BELOW, R.id.toolbar);

        photoBoxLayout.setLayoutParams(photoBoxParams);
        photoBoxLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_live));
    }

    private void updateWifiIcon() {
        // Green when AppState reports enabled, red otherwise; it is refreshed only in onResume.
        if (AppState.getInstance().isEnabled()) {
            wifiStatusIcon.setImageResource(R.drawable.common_symbol_green);
        } else {
            wifiStatusIcon.setImageResource(R.drawable.common_symbol_red);
        }
    }

    /**
     * 전체화면 모드 적용
     */
    private void enterFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setHideViewVisibility(View.GONE);
        toolbarView.setVisible(false);
        photoBoxLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.color_black));

        // Fresh params drop the BELOW rule and the margins set by layoutPhotoBox, so the photo
        // fills the whole screen until exitFullscreen rebuilds them.
        RelativeLayout.LayoutParams photoBoxParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        photoBoxLayout.setLayoutParams(photoBoxParams);
    }

    /**
     * 전체화면 해제 모드 적용
     */
    private void exitFullscreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setHideViewVisibility(View.VISIBLE);
        toolbarView.setVisible(true);
        // Rebuilds the 16:9 box, its margins and its background instead of restoring saved params.
        layoutPhotoBox();
    }

    private void startDownload(MediaItem item) {
        // mkdir creates only the last directory level and its result is not checked.
        File mydir = new File(fileStorage.getPublicCameraPath());
        if (!mydir.exists()) {
            mydir.mkdir();
        }

        // The download URL comes from the file URL field, which loadPlayList fills from
        // "fileUrl".
        String url = item.getFileUrl();
        String fileName = item.getFileName();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Allowed over Wi-Fi or mobile but not while roaming. The notification appears only on
        // completion, and the file is written under this app's external "Camera" directory.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle("Download");
        request.setDescription(fileName + " isDownloading.");
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
        // The completion receiver and FileMoveTask look for the result at getPublicCameraPath()
        // plus the file name, so that path has to match this destination.
        request.setDestinationInExternalFilesDir(this, "Camera", item.getFileName());

        // Overwrites downloadId, so isWrongFile always checks the latest enqueued transfer.
        downloadId = downloadManager.enqueue(request);
    }

    private void showDeleteDialog(final MediaItem photo, int position) {
        dialog.setMessage(getString(R.string.dialog_delete_video));
        dialog.setLeftButton(true, getString(R.string.recording_delete));
        dialog.setRightButton(true, getString(R.string.btn_cancel));
        // The dialog object is shared, so this listener replaces any earlier one. Only the left
        // button acts; it starts the delete for the given position.
        dialog.setButtonListener(new CustomDialog.ButtonListener() {

            @Override
            public void onLeftClick() {
                super.onLeftClick();
                new FileDeleteTask(photo, position).execute();
            }
        });
        dialog.show();
    }

    /**
     * Fetches the camera photo into the temp directory so its EXIF size and GPS can be read; a
     * copy already present there is reused without a network request.
     */
    private class PhotoDownloadTask extends AsyncTask<String, Void, Boolean> {
        String fileName;

        public PhotoDownloadTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The size label shows "Loading..." only when it is empty, so an earlier value stays
            // visible; the coordinates always show "Loading...".
            if (TextUtils.isEmpty(imageSizeText.getText())) {
                imageSizeText.setText(String.format("%sLoading...", getString(R.string.photo_size)));
            }
            latitudeText.setText(String.format("%sLoading...", getString(R.string.photo_latitude)));
            longitudeText.setText(String.format("%sLoading...", getString(R.string.photo_longitude)));
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Temp 폴더 생성
            File mydir = new File(fileStorage.getTempPath());
            if (!mydir.exists()) {
                mydir.mkdir();
            }
            File outputFile = new File(fileStorage.getTempPath(), fileName);
            if (outputFile.exists()) {
                Logger.debugTagged("DashcamApp", "Downloaded file exist.", true);
            } else {
                Logger.debugTagged("DashcamApp", "Downloaded file does not exist. download start ", true);
                HttpURLConnection c = null;
                FileOutputStream fos = null;
                InputStream is = null;
                try {
                    URL url = new URL(strings[0]);
                    c = (HttpURLConnection) url.openConnection();
                    // Waits 2 seconds to connect and 20 seconds between reads.
                    c.setConnectTimeout(2 * 1000);
                    c.setReadTimeout(20 * 1000);
                    c.setDoInput(true);
                    c.connect();
                    is = c.getInputStream();
                    try {
                        fos = new FileOutputStream(outputFile);
                        byte[] buf = new byte[1024];
                        int len;
                        // read returns -1 at end of stream, which ends the loop.
                        while ((len = is.read(buf)) > 0) {
                            fos.write(buf, 0, len);
                        }
                    } catch (IOException e) {
                        Logger.error("IOException e : " + e.toString(), true);
                        // A failed copy removes the partial file, so the exists check above does
                        // not reuse it on the next visit.
                        outputFile.delete();
                        return false;
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (c != null) { // connection close
                        c.disconnect();
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs whatever the result; when no temp file could be read, showPhotoInfo shows
            // "Error" as the size and 0 for both coordinates.
            showPhotoInfo(fileName);
        }
    }

    private void showPhotoInfo(String fileName) {
        try {
            String imageSize = "Error";
            // These defaults remain when the EXIF data cannot be opened or holds no GPS position.
            float lon = 0;
            float lat = 0;

            ExifInterface exif = null;

            try {
                exif = new ExifInterface(fileStorage.getTempPath() + fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (exif != null) {
                // Builds "width x height" from the two EXIF tags.
                String exif_size = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH) + "x" + exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
                float[] latLong = new float[2];
                if (exif.getLatLong(latLong)) {
                    lat = latLong[0];
                    lon = latLong[1];
                }
                imageSize = exif_size;
            }

            Logger.debugTagged("DashcamApp", "imageSize : " + imageSize, true);
            Logger.debugTagged("DashcamApp", "lat : " + lat, true);
            Logger.debugTagged("DashcamApp", "lon : " + lon, true);

            imageSizeText.setText(String.format("%s%s", getString(R.string.photo_size), imageSize));
            // Coordinates are passed to formatSignedFloat with 6 as the second argument.
            latitudeText.setText(String.format("%s%s", getString(R.string.photo_latitude), ViewUtils.formatSignedFloat(lat, 6)));
            longitudeText.setText(String.format("%s%s", getString(R.string.photo_longitude), ViewUtils.formatSignedFloat(lon, 6)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the queue head from public camera storage to private camera storage, then deletes the
     * public copy, records the name and removes the head.
     */
    public class FileMoveTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            File mydir = new File(fileStorage.getPrivateCameraPath());
            if (!mydir.exists()) {
                mydir.mkdir();
            }

            InputStream in = null;
            OutputStream out = null;
            try {
                String name = downloadQueue.get(0).getFileName();
                File inputFile = new File(fileStorage.getPublicCameraPath() + name);
                File outputFile = new File(fileStorage.getPrivateCameraPath(), name);
                if (inputFile.exists()) {
                    // When both paths are the same file, it returns true with no copy, delete or
                    // dequeue.
                    if (inputFile.getAbsolutePath().equals(outputFile.getAbsolutePath())) {
                        return true;
                    }
                    in = new FileInputStream(inputFile);
                    out = new FileOutputStream(outputFile);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } else return false;
            } catch (IOException e) {
                Logger.error("IOException e : " + e.toString(), true);
                return false;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            File deleteFile = new File(fileStorage.getPublicCameraPath() + downloadQueue.get(0).getFileName());
            deleteFile.delete();
            deletedNames.add(downloadQueue.get(0).getFileName());
            downloadQueue.remove(0);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            onFileMoved(result);
        }
    }

    private void onFileMoved(boolean result) {
        Logger.debugTagged(TAG, "moveFile success : " + result, true);

        // The button is enabled before the checks, so markPageViewed below can switch it off
        // again.
        bottomButton.setEnabledState(true);
        if (result) {
            // After a successful move, the page is marked viewed, and either the progress layout
            // closes or the next queued item starts.
            markPageViewed(viewPager.getCurrentItem());
            if (downloadQueue.isEmpty()) {
                Logger.debug("[CHECK]>>>> downloadTaskList.isEmpty() " + downloadQueue.size(), true);
                downloadLayout.setVisibility(View.GONE);
                bottomButton.setVisible(true);
            } else {
                Logger.debug("[CHECK]>>>> next file download...", true);
                if (!downloadQueue.isEmpty()) {
                    int remaining = downloadQueue.size();
                    int completed = totalCount - remaining;
                    String downloadCounter = completed + "/" + totalCount;
                }
                startDownload(downloadQueue.get(0));
            }
        } else {
            Logger.debug("move failed...", true);
        }
        // The Wi-Fi timeout hold is released after every move, success or failure.
        dashcamConnector.setWifiTimeoutHold(false, null);
    }

    private void markPageViewed(int position) {
        viewedPages.add(position);

        if (isBbFile && AppState.getInstance().isEnabled()) {
            // The button stays enabled only if the current page is not in viewedPages; it is
            // usually just added, so the button goes off.
            boolean enabled = !viewedPages.contains(viewPager.getCurrentItem());
            bottomButton.setEnabledState(enabled);
        }
    }

    /**
     * Called when the adapter reports a position through onPhotoLoaded; the right button is
     * hidden, so confirming is the only choice.
     */
    private void showDeletedDialog(final int position) {
        dialog.setMessage(getString(R.string.dialog_file_has_been_deleted));
        dialog.setLeftButton(true, getString(R.string.btn_confirm));
        dialog.setRightButton(false, getString(R.string.btn_confirm));
        dialog.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onLeftClick() {
                // Confirming records the name so the gallery drops it too, then removes the page.
                MediaItem photo = photoAdapter.getPhoto(position);
                deletedNames.add(photo.getFileName());
                deletePage(position);
                super.onLeftClick();
            }
        });
        dialog.show();
    }

    private void setHideViewVisibility(int visible) {
        hideLayout.setVisibility(visible);
    }

    private void deletePage(int position) {
        Logger.debugTagged(TAG, "delete page : " + position, true);

        // The adapter is detached before removal and set again afterwards, so the pager rebuilds
        // its pages from the shortened list.
        viewPager.setAdapter(null);
        if (photoAdapter.getCount() > 1) {
            int nextPage;
            // Keeps the same index unless the last page was removed. For example, with 5 pages,
            // removing position 2 shows the item that moves into index 2, while removing position
            // 4 shows position 3.
            if (photoAdapter.getCount() - 1 > position) {
                nextPage = position;
            } else {
                nextPage = position - 1;
            }
            photoAdapter.removePhoto(position);
            photoAdapter.notifyDataSetChanged();
            viewPager.setAdapter(photoAdapter);
            viewPager.setCurrentItem(nextPage);
            updatePageInfo(nextPage);
        } else {
            // Removing the only page leaves the screen through onBackPressed, which also returns
            // deletedNames.
            onBackPressed();
        }
    }

    private void updatePageInfo(int position) {
        MediaItem photo = photoAdapter.getPhoto(position);
        // Shows a 1-based counter, for example "3 / 7" for position 2 of 7 pages.
        pageText.setText(String.format("%d / %d", position + 1, photoAdapter.getCount()));
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            // The first 15 characters of the file name must match yyyyMMdd_HHmmss; a
            // ParseException skips every update below it, so only the page counter changes.
            Date formatDate = simpleDateFormat.parse(photo.getFileName().substring(0, 15));
            DateFormat displayDate = DateFormatUtils.getDateFormat(this, 1);
            DateFormat displayTime = DateFormatUtils.getDateFormat(this, 2);
            String date = displayDate.format(formatDate);
            String time = displayTime.format(formatDate);

            dateText.setText(String.format("%s%s", getString(R.string.photo_date_format), date));
            timeText.setText(String.format("%s%s", getString(R.string.photo_time_format), time));
            // The shown name carries "F" or "R" according to the photo's enabled flag, using the
            // same character swap as setCameraSide.
            nameText.setText(String.format("%s%s", getString(R.string.photo_name), photo.getEnabled() ? photo.getFileName().replace("R", "F") : photo.getFileName().replace("F", "R")));

            // Camera mode reads size and GPS from a downloaded temp copy; local mode uses the
            // values that came in the JSON.
            if (isBbFile) {
                String url = photo.getFileUrl();
                new PhotoDownloadTask(photo.getFileName()).execute(url);
            } else {
                imageSizeText.setText(String.format("%s%s", getString(R.string.photo_size), photo.getImageSize()));
                latitudeText.setText(String.format("%s%s", getString(R.string.photo_latitude), photo.getLatitude()));
                longitudeText.setText(String.format("%s%s", getString(R.string.photo_longitude), photo.getLongitude()));
            }

            // F/R 버튼 처리
            if (TextUtils.isEmpty(photo.getUrl())) {
                frontRearButton.setVisibility(View.GONE);
            } else {
                frontRearButton.setVisibility(View.VISIBLE);
                frontRearButton.setImageResource(photo.getEnabled() ? R.drawable.video_car2 : R.drawable.video_car1);
            }
            if (isBbFile && AppState.getInstance().isEnabled()) {
                // A name already in deletedNames keeps the download button disabled for that page.
                bottomButton.setEnabledState(deletedNames.contains(photo.getFileName()) ? false : true);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the selection only for the current page and updates the icon and name to match.
     */
    void setCameraSide(boolean frontEnabled) {
        photoAdapter.setPhotoSelected(viewPager.getCurrentItem(), frontEnabled);
        frontRearButton.setImageResource(frontEnabled ? R.drawable.video_car2 : R.drawable.video_car1);

        MediaItem photo = photoAdapter.getPhoto(viewPager.getCurrentItem());
        nameText.setText(String.format("%s%s", getString(R.string.photo_name), frontEnabled ? photo.getFileName().replace("R", "F") : photo.getFileName().replace("F", "R")));
    }

    private void applyOrientation() {
        // 가로
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullscreen();
        }
        // 세로
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            exitFullscreen();
        }
    }

    private void deleteCurrentPhoto() {
        MediaItem photo = photoAdapter.getPhoto(viewPager.getCurrentItem());
        showDeleteDialog(photo, viewPager.getCurrentItem());
    }

    @Override
    public void onBackPressed() {
        // The first back press during a download only cancels it; the screen closes on a later
        // press once isDownloading is false.
        if (isDownloading) {
            cancelRequest();
        } else {
            // The result is set only when something was removed or downloaded, so an empty set
            // leaves the caller's default result.
            if (deletedNames.size() > 0) {
                Intent data = new Intent();
                JSONArray array = new JSONArray(deletedNames);
                data.putExtra("deleted_list", array.toString());
                setResult(GalleryFragment.RESULT_DELETED_LIST, data);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debugTagged(TAG, "onConfigurationChanged", true);
        // Uses the same landscape/portrait rules as applyOrientation, driven by the new
        // configuration.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullscreen();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            exitFullscreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 세로화면 고정
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_play_photo);

        fileDownloader = new FileDownloader(this);

        fileStorage = StoragePaths.getInstance(this);
        dashcamConnector = CameraApi.getInstance(this);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // rootView must be set before setupToolbar and bindViews, which build their ButtonItem and
        // TitleBar from it.
        rootView = findViewById(android.R.id.content).getRootView();
        deletedNames = new HashSet<>();

        setupToolbar();
        bindViews();
        setupFromIntent();
        setupViewPager();
        // Applies the orientation the screen already has and then lays out the photo box. In
        // landscape that layout call replaces the full-screen params set here.
        applyOrientation();
        layoutPhotoBox();
    }

    @Override
    public void onDestroy() {
        Logger.debugTagged(TAG, "onDestroy", true);
        super.onDestroy();
        // Only receivers that were created are unregistered.
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
        }
        wifiReceiver = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("onPause", true);

        // Stops any FileDownloader transfer whenever the screen leaves the foreground.
        cancelRequest();
        if (!isBbFile) {
            bottomButton.setEnabledState(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debugTagged(TAG, "resume", true);

        updateWifiIcon();
        // Depends on photoAdapter from onCreate; it refreshes the page in case deletions or
        // connection state changed while paused.
        updatePageInfo(currentPosition);

        // The references are not cleared in onPause, so each receiver is registered once, on the
        // first resume.
        if (wifiReceiver == null) {
            registerWifiReceiver();
        }
        if (downloadReceiver == null) {
            registerDownloadReceiver();
        }
        if (usbReceiver == null) {
            registerUsbReceiver();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 화면 꺼짐 방지
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        // 화면 꺼짐 방지 해제
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void setupFromIntent() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Must be read before setupBottomButton, which picks the button's label and action
            // from it.
            isBbFile = extras.getBoolean("FILE_TYPE_BB", false);
            currentPosition = extras.getInt("index", 0);
        }

        downloadQueue = new LinkedList<>();

        frontRearButton.setOnClickListener(listener);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photoBoxLayout.getLayoutParams();

        setupBottomButton();

        // Runs last, so photoList is filled before setupViewPager builds the adapter.
        loadPlayList();
    }

    private void loadPlayList() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String jsonString = extras.getString("PLAY_LIST");
            try {
                // Each JSON object becomes one photo item, and a parse error stops the loop and is
                // only printed.
                JSONArray jsonArray = new JSONArray(jsonString);
                photoList = new ArrayList<>(jsonArray.length());
                Logger.debugTagged(TAG, "jsonArraySize : " + jsonArray.length(), true);
                Logger.debugTagged(TAG, "jsonArray : " + jsonArray.toString(), true);
                for (int i = 0; i < jsonArray.length(); i++) {
                    MediaItem item = new MediaItem();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Logger.debugTagged(TAG, jsonObject.toString(), true);
                    // Missing keys become null. Note the mapping: "fileUrl" goes to the file URL,
                    // "contentUri" to thumbnail and "imageRearContentUri" to url. The rest of this
                    // class reads those fields under these names.
                    item.setFileUrl(jsonObject.has("fileUrl") ? jsonObject.getString("fileUrl") : null);
                    item.setRearFileUrl(jsonObject.has("fileImageRearUrl") ? jsonObject.getString("fileImageRearUrl") : null);
                    item.setFileName(jsonObject.has("fileName") ? jsonObject.getString("fileName") : null);
                    item.setFileType(MediaItem.FileType.FILE_TYPE_PHOTO);
                    item.setEventType(jsonObject.has("recMode") ? jsonObject.getString("recMode") : null);
                    item.setImageSize(jsonObject.has("imageSize") ? jsonObject.getString("imageSize") : null);
                    item.setLatitude(jsonObject.has("latitude") ? jsonObject.getString("latitude") : null);
                    item.setLongitude(jsonObject.has("longitude") ? jsonObject.getString("longitude") : null);

                    item.setThumbnail(jsonObject.has("contentUri") ? jsonObject.getString("contentUri") : null);
                    item.setUrl(jsonObject.has("imageRearContentUri") ? jsonObject.getString("imageRearContentUri") : null);

                    photoList.add(item);
                }
                // The pager shows items in reverse JSON order, so the "index" extra counts from
                // the end of the JSON array.
                Collections.reverse(photoList);
                Logger.debugTagged(TAG, ViewUtils.toJsonArray(photoList), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void downloadCurrent() {
        // Holds the camera's Wi-Fi timeout for the length of the transfer; the copy-complete
        // callback releases it.
        dashcamConnector.setWifiTimeoutHold(true, null);
        isDownloading = true;
        progressText.setText("");
        bottomButton.setEnabledState(false);

        // 다운로드 시작
        MediaItem current = photoAdapter.getPhoto(viewPager.getCurrentItem());
        ArrayList<MediaItem> photos = new ArrayList<>();
        photos.add(current);

        // The rear item takes its URL from the current photo's url field and its name from the
        // front name with "F" swapped for "R".
        if (current.getUrl() != null) {
            MediaItem item = new MediaItem();
            item.setFileUrl(current.getUrl());
            item.setFileName(current.getFileName().replace("F", "R"));
            photos.add(item);
        }

        fileDownloader.start(photos, downloadCallback);
        downloadLayout.setVisibility(View.VISIBLE);
    }

    private void cancelRequest() {
        if (fileDownloader != null) {
            fileDownloader.cancel();
        }
    }

    private void setupViewPager() {
        photoAdapter = new PhotoPagerAdapter2(this, photoList);
        // A reported position opens the "file has been deleted" dialog for that page.
        photoAdapter.setOnPhotoLoadedListener(new PhotoPagerAdapter2.OnPhotoLoadedListener() {
            @Override
            public void onPhotoLoaded(int position) {
                showDeletedDialog(position);
            }
        });

        viewPager.setAdapter(photoAdapter);
        // Starts on the page named by the "index" extra.
        viewPager.setCurrentItem(currentPosition);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentPosition current so onResume refreshes the page the user is on.
                currentPosition = position;
                updatePageInfo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Refreshes page info 200 ms after setup, after the pager has applied the starting page.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                updatePageInfo(currentPosition);
            }
        }, 200);
    }

    private void setupBottomButton() {
        bottomButton = new ButtonItem(rootView, R.id.btn_bottom);

        // The label is chosen once from the connection state at setup, but each click checks
        // AppState again.
        if (isBbFile) {
            if (AppState.getInstance().isEnabled()) {
                bottomButton.setIconVisible(true);
                bottomButton.setText(getString(R.string.recording_download));
            } else {
                bottomButton.setIconVisible(false);
                bottomButton.setText(getString(R.string.txt_connect_to_dashcam));
            }
        } else {
            bottomButton.setIconVisible(true);
            bottomButton.setText(getString(R.string.recording_delete));
        }

        bottomButton.setOnClickCallback(new ButtonItem.OnClickCallback() {
            @Override
            public void onClick() {
                if (isBbFile) {
                    if (AppState.getInstance().isEnabled()) {
                        downloadCurrent();
                    } else {
                        // When the camera is not connected, the click opens TutorialActivity with
                        // "tutorial" set to 1 instead of downloading.
                        Intent intent = new Intent(PlayPhotoActivity.this, TutorialActivity.class);
                        intent.putExtra("tutorial", 1);
                        startActivity(intent);
                    }
                } else {
                    deleteCurrentPhoto();
                }
            }
        });
    }

    private void setupCancelButton() {
        ButtonItem cancelButton = new ButtonItem(rootView, R.id.btn_cancel);
        cancelButton.setIconVisible(false);
        cancelButton.setText(getString(R.string.btn_cancel)); // btn_cancel

        cancelButton.setOnClickCallback(new ButtonItem.OnClickCallback() {
            @Override
            public void onClick() {
                // Hides the progress layout, cancels the transfer and lets the screen follow the
                // sensor again.
                if (downloadLayout.isShown()) {
                    downloadLayout.setVisibility(View.GONE);
                }
                cancelRequest();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });
    }

    private void setupToolbar() {
        toolbarView = new TitleBar(rootView, R.id.toolbar);
        toolbarView.showBackButton(this, new TitleBar.TitleBarListener() {
            @Override
            public void onInfoClick() {
            }

            @Override
            public void onBackClick() {
                // The back button goes through onBackPressed, so it cancels a download or returns
                // deletedNames the same way the system back does.
                onBackPressed();
            }
        });
    }

    private void bindViews() {
        dialog = new CustomDialog(this);
        photoBoxLayout = findViewById(R.id.view_photo_box);
        hideLayout = findViewById(R.id.photo_hide_view);
        dateText = findViewById(R.id.tv_photo_date);
        timeText = findViewById(R.id.tv_photo_time);
        nameText = findViewById(R.id.tv_photo_name);

        imageSizeText = findViewById(R.id.tv_photo_image_size);
        latitudeText = findViewById(R.id.tv_photo_gps_latitude);
        longitudeText = findViewById(R.id.tv_photo_gps_longitude);

        viewPager = findViewById(R.id.photo_view_pager);

        pageText = findViewById(R.id.tv_page);

        findViewById(R.id.photo_root);
        frontRearButton = findViewById(R.id.btn_front_rear);
        wifiStatusIcon = findViewById(R.id.iv_wifi_status);

        // Keeps one page on each side of the current one loaded.
        viewPager.setOffscreenPageLimit(1);

        // 버튼 아이템 설정
        findViewById(R.id.iv_info).setOnClickListener(listener);

        downloadLayout = findViewById(R.id.layout_download);
        downloadLayout.setVisibility(View.GONE);

        progressText = findViewById(R.id.tv_update_progress_info);
        setupCancelButton();

        // Lifts the portrait lock set at the start of onCreate, so the screen can rotate into
        // full-screen landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
