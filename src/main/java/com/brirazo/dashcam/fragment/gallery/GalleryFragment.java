/*
 * Lists the device's media in four pages and lets the user play, delete or download the checked
 * items. A visible channel pager and an invisible `emptyViewPager` mirror each other, and the
 * bottom labels and dot indicator drive the invisible one. Deletion runs in `DeleteFilesTask`, and
 * a bulk download is handed to `FileDownloader` with `taskListener`. A second path queues files in
 * `pendingFiles` and moves through `startDownload`, `monitorDownload`, the public
 * `onDownloadComplete`, `CopyFileTask` and `onCopyFinished`, which starts the next head of the
 * queue. Every path ends by removing the names in `processedNames` from the list pages through
 * `refreshPagerLists`.
 */
package com.brirazo.dashcam.fragment.gallery;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.PlayPhotoActivity;
import com.brirazo.dashcam.activity.PlayerActivityV2;
import com.brirazo.dashcam.adapter.FileTypePagerAdapter;
import com.brirazo.dashcam.adapter.PhotoPagerAdapter;
import com.brirazo.dashcam.dialog.CustomDialog;
import com.brirazo.dashcam.dialog.toast.ToastManager;
import com.brirazo.dashcam.fragment.BaseFragment;
import com.brirazo.dashcam.model.MediaItem;
import com.brirazo.dashcam.network.HttpHelper;
import com.brirazo.dashcam.util.FileDownloader;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.util.MediaFileManager;
import com.brirazo.dashcam.util.ViewUtils;
import com.brirazo.dashcam.view.CustomCircleIndicator;
import com.brirazo.dashcam.view.FontTextView;
import com.brirazo.dashcam.view.menu.ButtonItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 통합 갤러리 화면
 */

public class GalleryFragment extends BaseFragment {

    /**
     * Result code a player activity returns with a "deleted_list" extra; `onActivityResult` then
     * drops those names from the lists.
     */
    public static int RESULT_DELETED_LIST = 500;
    /**
     * Result code from the player activities (requests 100 and 200) that makes `onActivityResult`
     * finish the host activity.
     */
    public static int RESULT_FINISH_PLAYER = 600;
    private final String TAG = GalleryFragment.class.getSimpleName();
    /**
     * True while the `monitorDownload` thread keeps polling `DownloadManager`. It is cleared on
     * success, when the row disappears, by `cancelDownload` and by `taskListener`; `isDownloading`
     * exposes it.
     */
    boolean downloading = false;
    private FontTextView midChannelText;
    private FontTextView startChannelText;
    private FontTextView endChannelText;
    private ViewPager channelPager;
    private ViewPager emptyViewPager;
    private ButtonItem cancelButton;
    private ButtonItem actionButton;
    private DownloadManager downloadManager;
    /**
     * Id of the latest `DownloadManager` request. `startDownload` overwrites it each time, so only
     * the current head of `pendingFiles` can be queried or removed.
     */
    private long downloadId;
    private CustomDialog optionDialog;
    private FontTextView progressInfoText;
    private FileDownloader fileDownloader;
    private FileTypePagerAdapter pagerAdapter;
    private RelativeLayout downloadLayout;
    /**
     * Prefix shown before the percentage, either set by `FileDownloader` through `onStatus` or
     * built as "completed/total", e.g. "2/5".
     */
    private String downloadProgress;
    /**
     * Counts finished entries for the "completed/total" prefix; names containing "R" are not
     * counted.
     */
    private int completedCount;
    private int totalCount;
    private LinkedList<MediaItem> pendingFiles;                  // 다운로드 대기 목록 리스트
    private List<String> processedNames;                         // 다운로드 완료된 파일 이름
    /**
     * Set when a player is opened; `onActivityResult` applies a returned delete list only while
     * this is true, then clears it.
     */
    private boolean pendingRefresh = false;
    private CustomCircleIndicator indicator;
    private String[] categoryNames;
    /**
     * Index of the selected page, 0 to 3. Page 3 holds photos (`playItem` sends it to
     * `playPhotos`); pages 0 to 2 are handled together in `refreshPagerLists`.
     */
    private int currentChannel = 0;
    /**
     * Read from the "FILE_TYPE_BB" argument; true makes the action button download instead of
     * delete and holds the Wi-Fi timeout during downloads.
     */
    private boolean isBlackBox = false;

    /**
     * Read from the "event" argument; when set, the channel pager stays hidden until `initAction`
     * has moved it to page 2.
     */
    private boolean isEventMode = false;

    /**
     * Set by `cancelDownload` so the next `onDownloadComplete` only clears the queue instead of
     * copying; reset there.
     */
    private boolean cancelled = false;

    /**
     * Listener on the visible channel pager; it is the only place that updates `currentChannel`,
     * and it pushes the same page to the invisible pager so both stay aligned.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            currentChannel = position;
            indicator.selectDot(position);
            emptyViewPager.setCurrentItem(position);

            // Shifts the bottom labels so the middle one shows the selected page's name.
            updateChannelLabels(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Callback for `FileDownloader` runs: status strings become the progress prefix and
     * percentages are appended, e.g. status "1/3" and progress 40 show "1/3 - 40%".
     */
    private FileDownloader.DownloadCallback taskListener = new FileDownloader.DownloadCallback() {
        @Override
        public void onProgress(int progress) {
            if (progressInfoText != null) {
                progressInfoText.setText(String.format(Locale.getDefault(), "%s - %s%%", downloadProgress, progress));
            }
        }

        @Override
        public void onStatus(String status) {
            downloadProgress = status;
        }

        @Override
        public void onFinished(final List<String> files) {
            // The media copy must finish before the lists change, so every UI reset below waits
            // for its `onComplete`.
            MediaFileManager mediaFileManager = new MediaFileManager();
            mediaFileManager.startMediaCopy(context, new MediaFileManager.CompletionListener() {
                @Override
                public void onComplete() {
                    // The list `FileDownloader` reports replaces `processedNames`, so
                    // `refreshPagerLists` below removes exactly those names from the pages.
                    processedNames = files;
                    downloading = false;
                    // Undoes `downloadSelected`: recording resumes, the keep-alive loop stops and
                    // the screen may sleep again.
                    deviceConfig.setRecordingState(true, null);
                    if (handler != null) {
                        handler.removeCallbacks(keepAliveRunnable);
                    }
                    getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    getMainActivity().setToolbarDimmed(true);

                    if (isBlackBox) {
                        deviceConfig.setWifiTimeoutHold(false, null);
                    }

                    if (downloadLayout.isShown()) {
                        downloadLayout.setVisibility(View.GONE);
                    }

                    refreshPagerLists();
                    actionButton.setEnabledState(true);
                }
            });
        }
    };

    /**
     * Handles taps on the side labels by moving the invisible pager one page. Its listener then
     * moves the channel pager, so the label order follows the pager order. Taps past the first or
     * last page are ignored.
     */
    private View.OnClickListener channelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.text_channel_start: {
                    Logger.debugTagged(TAG, "btn_prev : " + channelPager.getCurrentItem(), true);
                    if (channelPager.getCurrentItem() <= 0) {
                        return;
                    }
                    emptyViewPager.setCurrentItem(channelPager.getCurrentItem() - 1);
                    break;
                }
                case R.id.text_channel_end: {
                    Logger.debugTagged(TAG, "btn_next : " + channelPager.getCurrentItem(), true);
                    if (channelPager.getCurrentItem() + 1 >= pagerAdapter.getCount()) {
                        return;
                    }
                    emptyViewPager.setCurrentItem(channelPager.getCurrentItem() + 1);
                    break;
                }
            }
        }
    };
    /**
     * `Handler` for the keep-alive loop; it is created on the thread that builds the fragment, so
     * posted runnables run there.
     */
    private Handler handler = new Handler();
    /**
     * Keep-alive loop for downloads off page 3. Each second it calls `openRecPlayerView` on a new
     * thread, because that call is not made on the handler's thread, and then reposts itself. Only
     * `removeCallbacks` with this runnable stops it.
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

    /**
     * 변수 초기화
     */
    private void initData() {
        // Both lists must exist before any download or delete path touches them; `initAction`
        // calls this first.
        pendingFiles = new LinkedList<>();
        processedNames = new ArrayList<>();

    }

    /**
     * 하단 채널 버튼 화면 구션 초기화
     */
    private void initChannelPager() {
        Logger.error("initViewPager", true);
        // The invisible pager sits over the bottom bar and catches its touches; it is what swiping
        // or tapping actually changes.
        emptyViewPager = rootView.findViewById(R.id.view_pager_empty);
        emptyViewPager.setOnTouchListener((v, event) -> {
            // Only the finger-up event is tested, with raw screen coordinates, so a tap is routed
            // to whichever label or indicator dot lies under it.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();

                if (ViewUtils.isTouchWithinView(startChannelText, x, y)) {
                    startChannelText.performClick();
                } else if (ViewUtils.isTouchWithinView(endChannelText, x, y)) {
                    endChannelText.performClick();
                } else {
                    if (indicator != null) {
                        for (int i = 0; i < indicator.getChildCount(); i++) {
                            View dotView = indicator.getChildAt(i);

                            if (ViewUtils.isTouchWithinView(dotView, x, y)) {
                                emptyViewPager.setCurrentItem(i);
                            }
                        }
                    }
                }
            }
            // Returning false lets the pager still process the event, so swipes keep working
            // alongside these taps.
            return false;
        });

        emptyViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Logger.error("onPageSelected : " + position, true);
                indicator.selectDot(position);
                // Mirrors the selection into the channel pager, whose own listener then updates
                // `currentChannel` and the labels.
                channelPager.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        indicator = rootView.findViewById(R.id.indicator);
        indicator.setItemMargin(ViewUtils.dpToPx(getMainActivity(), 7));
        indicator.setAnimDuration(300);

        // Four dots, matching the four list pages and the four empty pages below.
        indicator.setupDots(4, R.drawable.common_symbol_white_2,
                R.drawable.common_symbol_white);
        indicator.setOnIndicatorSelectedListener(position -> emptyViewPager.setCurrentItem(position));

        // Four placeholder pages give the invisible pager the same page count as the channel
        // pager, so indexes line up.
        emptyViewPager.setAdapter(new PhotoPagerAdapter(getChildFragmentManager(), 4));
        emptyViewPager.setCurrentItem(0);
    }

    /**
     * 다운로드된 파일 크기가 0 이하인지 확인
     */
    private boolean isDownloadedFileEmpty() {
        // Looks up the single row of `downloadId` and reads its total size. A size of zero or less
        // means the device served an empty file. No row at all counts as not empty, so the caller
        // goes on to copy.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = downloadManager.query(query);

        if (cursor != null && cursor.moveToFirst()) {
            int fileSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

            if (fileSize <= 0) {
                cursor.close();
                Logger.debugTagged(TAG, "isWrongFile", true);
                return true;
            }
        }
        if (cursor != null) cursor.close();

        Logger.debugTagged(TAG, "isRightFile", true);
        return false;
    }

    /**
     * 2번 버튼 텍스트 변경
     */
    private void updateActionButton() {
        // Black-box mode downloads and the other mode deletes, so the label follows `isBlackBox`.
        actionButton.setText(localize(isBlackBox ? R.string.recording_download : R.string.recording_delete));
    }

    /**
     * 항목 선택 유도 dialog 표시
     */
    private void showSelectDialog() {
        optionDialog.setMessage(localize(R.string.recording_select_file));
        optionDialog.setLeftButton(true, localize(R.string.btn_confirm));
        optionDialog.setRightButton(false, localize(R.string.btn_cancel));
        // Clears any listener left from `confirmDelete` so confirming this prompt cannot start a
        // delete.
        optionDialog.setButtonListener(null);

        optionDialog.show();
    }

    /**
     * 갤러리 리스트 업데이트
     */
    private void refreshPagerLists() {

        // The photo page is refreshed alone. Otherwise all three video pages lose the names,
        // because the same file can appear in more than one. E.g. with `currentChannel` 1, pages
        // 0, 1 and 2 are each updated.
        if (currentChannel == 3) {
            ((MediaListFragment) pagerAdapter.getItem(3))
                    .removeItems(processedNames);
        } else {

            for (int i = 0; i < 3; i++) {
                ((MediaListFragment) pagerAdapter.getItem(i))
                        .removeItems(processedNames);
            }
        }
    }

    /**
     * 갤러리 항목 exif 정보 획득
     */
    private MediaItem readExifInfo(MediaItem file) {
        try {
            ExifInterface exifInterface = null;
            try {

                // From Android Q on, the file is read through the content resolver using the
                // thumbnail URI. Older versions open the file URL as a path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(Uri.parse(file.getThumbnail()), "r");
                    if (pfd != null) {
                        exifInterface = new ExifInterface(pfd.getFileDescriptor());
                        // The EXIF data is parsed when the interface is built, so the descriptor
                        // can be closed right after.
                        pfd.close();
                    }
                } else {
                    exifInterface = new ExifInterface(file.getFileUrl());
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (exifInterface != null) {
                // Stored as width "x" height, e.g. "1920x1080".
                file.setImageSize(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)
                        + "x" + exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));

                float[] latlong = new float[2];
                // `getLatLong` fills the array only when the image has GPS tags. Otherwise
                // latitude and longitude stay as they were.
                if (exifInterface.getLatLong(latlong)) {
                    file.setLatitude(ViewUtils.formatSignedFloat(latlong[0], 6));
                    file.setLongitude(ViewUtils.formatSignedFloat(latlong[1], 6));
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and the item is returned with whatever fields were already
            // set.
            ex.printStackTrace();
        }

        return file;
    }

    /**
     * 갤러리 리스트에 항목 삭제
     *
     * @param items 선택 항목 리스트
     */
    private void confirmDelete(final List<MediaItem> items) {
        optionDialog.setMessage(localize(R.string.dialog_delete_videos));
        optionDialog.setLeftButton(true, localize(R.string.recording_delete));
        optionDialog.setRightButton(true, localize(R.string.btn_cancel));
        optionDialog.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onLeftClick() {
                super.onLeftClick();

                // Deletion runs off the UI thread in `DeleteFilesTask`, which refreshes the lists
                // when it is done.
                new DeleteFilesTask(items).execute();
            }
        });

        optionDialog.show();
    }

    private void startDownload(MediaItem item) {
        // Files land under the public camera path first; `CopyFileTask` later moves them to the
        // private path. `mkdir` creates only the last folder, so the parent must already exist.
        final File dir = new File(preferences.getPublicCameraPath());

        if (!dir.exists()) {
            dir.mkdir();
        }

        String url = item.getFileUrl();
        String fileName = item.getFileName();

        Logger.debugTagged(TAG, "url : " + url, true);

        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle("Download");
        request.setDescription(fileName + " isDownloading.");
        request.setVisibleInDownloadsUi(true);
        // Roaming is excluded and the system notification hidden; progress is shown in
        // `progressInfoText` instead.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        // Photos keep their own name. Video names pass through `getDownloadFileName`, and
        // `CopyFileTask` and `onDownloadComplete` use the same rule to find the file again.
        if (channelPager.getCurrentItem() == 3) {
            request.setDestinationInExternalFilesDir(getMainActivity(), "Camera", item.getFileName());
        } else {
            String downloadName = getDownloadFileName(item);
            request.setDestinationInExternalFilesDir(getMainActivity(), "Camera", downloadName);
        }

        downloadId = downloadManager.enqueue(request);

        // Progress is tracked by the item's original name, not the stored name.
        monitorDownload(item.getFileName());
    }

    /**
     * Polls the row of `downloadId` in a new thread until `downloading` turns false.
     * `synchronized` covers only starting the thread, not the loop.
     */
    private synchronized void monitorDownload(final String fileName) {
        Logger.debugTagged(TAG, "download file name : " + fileName + " / " + fileName.contains("R"), true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                downloading = true;

                // Called from the worker thread; the dimming change is not posted to the UI thread
                // here.
                getMainActivity().setToolbarDimmed(false);

                while (downloading) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);

                    Cursor cursor = downloadManager.query(q);
                    cursor.moveToFirst();

                    // A missing row, e.g. after `cancelDownload` removed the request, ends
                    // polling.
                    if (cursor.getCount() < 1) {
                        downloading = false;
                        return;
                    }

                    int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int downloadedBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                        downloading = false;
                    }

                    // The 1E06 factors cancel out, so this is downloaded * 100 / total. E.g.
                    // 5,000,000 of 20,000,000 bytes gives 25.
                    final int percent = (int) ((float) downloadedBytes / 1E06 * 100.0 / (totalBytes / 1E06));

                    // The total is zero or negative until the server reports a size, so no
                    // percentage is shown then.
                    if (totalBytes > 0) {
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Names containing "R", such as the companion entries
                                // `downloadSelected` makes for photos, don't update the progress
                                // text.
                                if (progressInfoText != null && !fileName.contains("R")) {
                                    progressInfoText.setText(downloadProgress + " - " + percent + "%");
                                }
                            }
                        });
                    }

                    cursor.close();
                }
            }
        }).start();
    }

    /**
     * For event types starting with "P", each "E." becomes "E_P." and each "M." becomes "M_P.",
     * e.g. "clipE.mp4" becomes "clipE_P.mp4". Other names are returned unchanged.
     */
    private String getDownloadFileName(MediaItem item) {
        String fileName = item.getFileName();
        String eventType = item.getEventType();

        if (eventType != null && eventType.startsWith("P")) {
            fileName = fileName.replaceAll("E\\.", "E_P.").replaceAll("M\\.", "M_P.");
        }

        Logger.debugTagged(TAG, "download replace file Name : " + fileName, true);
        return fileName;
    }

    /**
     * 선택 항목 재생
     */
    private void playVideos(int position) {
        Logger.debugTagged(TAG, "call play : " + currentChannel, true);

        // The selection comes from the page in `currentChannel`; `position` does not affect which
        // items play.
        ArrayList<MediaItem> playList = ((MediaListFragment) pagerAdapter.getItem(currentChannel))
                .getCheckedItems();

        Intent intent = new Intent(getContext(), PlayerActivityV2.class);

        // Nothing checked prompts a selection, more than 20 shows a limit toast, and only 1 to 20
        // items open the player.
        if (playList == null || playList.size() == 0) {
            showSelectDialog();
        } else if (playList.size() > 20) {
            ToastManager.create(getMainActivity(), localize(R.string.txt_maximum_select)).show();
        } else {
            intent.putExtra("PLAY_LIST", ViewUtils.toJsonArray(playList));
            intent.putExtra("FILE_TYPE_BB", isBlackBox);
            // Lets `onActivityResult` apply the delete list the player may return.
            pendingRefresh = true;
            startActivityForResult(intent, 100);
        }
    }

    /**
     * 선택 사진 재생
     */
    private void playPhotos(int position) {
        Intent intent = null;
        // Photos are read from the page the channel pager shows, and share the same 0 / over-20
        // limits as videos.
        ArrayList<MediaItem> photos = ((MediaListFragment) pagerAdapter
                .getItem(channelPager.getCurrentItem())).getCheckedItems();

        intent = new Intent(getContext(), PlayPhotoActivity.class);
        if (photos.size() == 0) {
            showSelectDialog();
        } else if (photos.size() > 20) {
            ToastManager.create(getMainActivity(), localize(R.string.txt_maximum_select)).show();
        } else {
            ArrayList<MediaItem> playList = null;

            if (!isBlackBox) {
                playList = new ArrayList<>(photos.size());

                for (MediaItem mediaItem : photos) {
                    // `readExifInfo` sets the size and location on the item itself and returns it,
                    // so the `photos` list sent below carries those fields.
                    mediaItem = readExifInfo(mediaItem);
                    playList.add(mediaItem);
                }
            }

            intent.putExtra("PLAY_LIST", ViewUtils.toJsonArray(photos));
            intent.putExtra("FILE_TYPE_BB", isBlackBox);
            pendingRefresh = true;
            startActivityForResult(intent, 200);
        }
    }

    /**
     * 채널 버튼 이름 변경
     */
    private void updateChannelLabels(int index) {
        // The neighbour labels are blank at the ends. E.g. with four names and index 0, the left
        // is "" and the right shows name 1; with index 3 the right is "".
        midChannelText.setText(categoryNames[index]);
        startChannelText.setText(index > 0 ? categoryNames[index - 1] : "");
        endChannelText.setText(index < (categoryNames.length - 1) ? categoryNames[index + 1] : "");
    }

    /**
     * 파일 이동 결과 처리 후 다음 파일 다운로드
     */
    private void onCopyFinished(boolean isSuccess) {
        // A successful copy either ends the batch (empty queue) or starts the next head. A failed
        // copy goes through `cancelDownload`, which also deletes the partial file and refreshes
        // the lists.
        if (isSuccess) {

            if (pendingFiles.isEmpty()) {
                // Batch end: undoes everything `downloadSelected` switched on, then removes the
                // copied names from the pages.
                getMainActivity().setToolbarDimmed(true);
                deviceConfig.setWifiTimeoutHold(false, null);

                downloadLayout.setVisibility(View.GONE);
                deviceConfig.setRecordingState(true, null);
                if (handler != null) {
                    handler.removeCallbacks(keepAliveRunnable);
                }
                getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                refreshPagerLists();
            } else {
                Logger.debug("[CHECK]>>>> next file download...", true);

                if (!pendingFiles.isEmpty()) {
                    // The new head is counted unless its name contains "R". E.g. completedCount 1
                    // with totalCount 3 shows "2/3".
                    if (!pendingFiles.get(0).getFileName().contains("R")) {
                        completedCount++;
                    }
                    downloadProgress = completedCount + "/" + totalCount;
                    Logger.debug("mDownloadValue : " + downloadProgress, true);
                }

                startDownload(pendingFiles.get(0));
            }
        } else {
            cancelDownload();
            Logger.debug("move failed...", true);
        }

        // The action button is re-enabled after a one-second delay on every outcome.
        actionButton.getRoot().postDelayed(new Runnable() {
            @Override
            public void run() {
                actionButton.setEnabledState(true);
            }
        }, 1000);
    }

    /**
     * 선택 삭제
     */
    private void deleteSelected() {
        ArrayList<MediaItem> gallery = ((MediaListFragment)
                pagerAdapter.getItem(channelPager.getCurrentItem())).getCheckedItems();

        ArrayList<MediaItem> files = new ArrayList<>();

        // Filters `isChecked` again, and only that result decides between the prompt and the
        // confirmation.
        for (MediaItem item : gallery) {
            if (item.isChecked()) {
                files.add(item);
            }
        }

        if (files.size() == 0) {
            showSelectDialog();
        } else {
            // Emptied before the delete so `DeleteFilesTask` refills it with only this batch's
            // names.
            processedNames.clear();
            confirmDelete(files);
        }
    }

    /**
     * 선택 다운로드
     */
    private void downloadSelected() {
        // Clears text left from a previous run before any checks.
        progressInfoText.setText("");
        ArrayList<MediaItem> gallery = ((MediaListFragment)
                pagerAdapter.getItem(channelPager.getCurrentItem())).getCheckedItems();
        int count = 0;

        for (int i = 0; i < gallery.size(); i++) {
            if (gallery.get(i).isChecked()) {
                count++;
            }
        }

        if (count <= 0) {
            showSelectDialog();
        } else if (gallery.size() > 20) {
            ToastManager.create(getMainActivity(), localize(R.string.txt_maximum_select)).show();
        } else {
            // Download mode and keep-screen-on are switched on only once the selection is checked.
            deviceConfig.setWifiTimeoutHold(true, null);
            // Keeps the screen on for the whole batch; every completion and cancel path clears
            // this flag again.
            getMainActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The keep-alive loop runs only for video pages. Removing first ensures only one loop
            // is posted even if a previous batch left one running.
            if (currentChannel != 3) {
                if (handler != null) {
                    handler.removeCallbacks(keepAliveRunnable);
                    handler.postDelayed(keepAliveRunnable, 1000);
                }
            }
            getMainActivity().setToolbarDimmed(false);
            // Disabled until the batch ends, so a second batch cannot start on top of this one.
            actionButton.setEnabledState(false);

            final LinkedList<MediaItem> selected = new LinkedList<>();
            processedNames.clear();

            for (int i = 0; i < gallery.size(); i++) {
                MediaItem item = gallery.get(i);
                if (item.isChecked()) {

                    selected.add(gallery.get(i));

                    // On the photo page, each checked item with a non-empty `getUrl` gets a
                    // companion entry. It uses that URL with every "F" in the name replaced by
                    // "R", e.g. "F0012.jpg" becomes "R0012.jpg". Items without a URL get none.
                    if (currentChannel == 3) {
                        if (TextUtils.isEmpty(gallery.get(i).getUrl())) {
                            continue;
                        }
                        MediaItem downloadItem = new MediaItem();

                        downloadItem.setFileUrl(gallery.get(i).getUrl());
                        downloadItem.setFileName(gallery.get(i)
                                .getFileName()
                                .replace("F", "R"));

                        selected.add(downloadItem);
                    }
                }
            }

            if (currentChannel != 3) {
                // For videos, recording is switched off before fetching files. The download starts
                // whether the device reports success or an error, so a failed stop still
                // downloads.
                deviceConfig.setRecordingState(false, new HttpHelper.ResponseListener() {
                    @Override
                    public void onSuccess(String data) {
                        fileDownloader.start(selected, taskListener);
                        downloadLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(String errorText) {
                        fileDownloader.start(selected, taskListener);
                        downloadLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
            else {
                fileDownloader.start(selected, taskListener);
                downloadLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 뷰페이저 어댑터 초기화
     */
    private void initPagerAdapter() {
        // The adapter is built from `isBlackBox`, so `initView` must already have read the
        // arguments.
        pagerAdapter = new FileTypePagerAdapter(getChildFragmentManager(), isBlackBox);
        pagerAdapter.notifyDataSetChanged();
        channelPager.setAdapter(pagerAdapter);
        // A limit of 4 keeps the neighbouring pages loaded while the user moves between pages.
        channelPager.setOffscreenPageLimit(4);
        channelPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * 하단 첫번째 버튼 취소 화면 구성
     */
    private void initActionButtons() {
        cancelButton = new ButtonItem(rootView, R.id.btn_cancel);
        cancelButton.setIconVisible(false);
        cancelButton.setText(localize(R.string.btn_cancel));
        cancelButton.setOnClickCallback(new ButtonItem.OnClickCallback() {
            @Override
            public void onClick() {
                // Cancel only stops `FileDownloader`; the `DownloadManager` queue is stopped by
                // `cancelDownload`.
                fileDownloader.cancel();
            }
        });

        actionButton = new ButtonItem(rootView, R.id.btn_second);
        actionButton.setIconVisible(true);
        actionButton.setText(getString(isBlackBox ? R.string.recording_download : R.string.recording_delete));
        actionButton.setOnClickCallback(new ButtonItem.OnClickCallback() {
            @Override
            public void onClick() {
                if (isBlackBox) {
                    downloadSelected();
                } else {
                    deleteSelected();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissed here so the dialog window isn't left open after the fragment is destroyed.
        if (optionDialog != null && optionDialog.isShowing()) {
            optionDialog.dismiss();
        }

        Logger.debug("onDestroy", true);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("onPause", true);
        // Leaving the screen stops any `FileDownloader` run and resets the download UI, so
        // resuming starts clean.
        stopTask();
        downloadLayout.setVisibility(View.GONE);
        actionButton.setEnabledState(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Logger.debug("onResume", true);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug("onStop", true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.debugTagged(TAG, "galleryFragment onActivityResult : " + requestCode + " // " + resultCode, true);

        // A player returns a JSON array of deleted file names under "deleted_list", e.g.
        // ["a.mp4","b.mp4"]. Bad JSON is only logged.
        if (resultCode == RESULT_DELETED_LIST) {
            if (data != null) {
                String deletedListJson = data.getStringExtra("deleted_list");
                Logger.debugTagged(TAG, "deletedListJson : " + deletedListJson, true);

                try {
                    JSONArray jsonArray = new JSONArray(deletedListJson);

                    List<String> list = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        list.add(jsonArray.getString(i));
                    }

                    if (pendingRefresh) {

                        // Uses the same page rule as `refreshPagerLists`: page 3 alone, or all
                        // three video pages.
                        if (currentChannel == 3) {
                            ((MediaListFragment) pagerAdapter.getItem(3))
                                    .removeItems(list);
                        } else {
                            for (int j = 0; j < 3; j++) {
                                ((MediaListFragment) pagerAdapter.getItem(j))
                                        .removeItems(list);
                            }
                        }

                        pendingRefresh = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Request codes 100 (videos) and 200 (photos) come from `playVideos` and `playPhotos`.
            if (requestCode == 100 || requestCode == 200) {
                if (resultCode == RESULT_FINISH_PLAYER) {
                    getMainActivity().finish();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /** PUBLIC METHOD */

    /**
     * 목록에서 재생 선택
     */
    public void playItem(int index) {
        // Page 3 holds photos; every other page plays videos.
        if (currentChannel == 3) {
            playPhotos(index);
        } else {
            playVideos(index);
        }
    }

    /**
     * BaseFragment overridden METHOD
     */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gallery;
    }

    @Override
    protected void initValue() {

        // Needs the host activity, and `updateActionButton` and `updateChannelLabels` below need
        // views made in `initView`, so this must run after it.
        fileDownloader = new FileDownloader(getMainActivity());
        downloadManager = (DownloadManager) getMainActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        categoryNames = getMainActivity().getResources().getStringArray(R.array.category);

        updateActionButton();

        updateChannelLabels(0);

    }

    @Override
    protected void initView() {

        // Arguments are read first because the pager, title and buttons below depend on both
        // flags.
        Bundle bundle = getArguments();

        if (bundle != null) {
            isBlackBox = bundle.getBoolean("FILE_TYPE_BB", false);
            isEventMode = bundle.getBoolean("event", false);
        }

        optionDialog = new CustomDialog(getMainActivity());

        midChannelText = rootView.findViewById(R.id.text_channel_mid);
        startChannelText = rootView.findViewById(R.id.text_channel_start);
        endChannelText = rootView.findViewById(R.id.text_channel_end);
        View bottomView = rootView.findViewById(R.id.view_gallery_bottom);
        startChannelText.setOnClickListener(channelClickListener);
        endChannelText.setOnClickListener(channelClickListener);

        channelPager = rootView.findViewById(R.id.view_pager_custom);

        // In event mode the pager is hidden until `initAction` has jumped to page 2, so the jump
        // isn't seen.
        if (isEventMode) {
            channelPager.setVisibility(View.GONE);
        }

        downloadLayout = rootView.findViewById(R.id.layout_download);
        downloadLayout.setVisibility(View.GONE);

        progressInfoText = rootView.findViewById(R.id.tv_update_progress_info);

        // The invisible pager must exist before the adapter in `initAction` adds its listener,
        // because that listener writes to it.
        initChannelPager();

        initActionButtons();

        ViewUtils.applyGradientTextColor(true, startChannelText);
        ViewUtils.applyGradientTextColor(false, endChannelText);

        getMainActivity().setTitle(localize(isBlackBox ? R.string.title_video_dashcam : R.string.title_video_device));

        Logger.debugTagged(TAG, "isBlackBox : " + isBlackBox, true);
    }

    @Override
    protected void initAction() {

        // The lists must exist before any user action can reach the download or delete code.
        initData();

        initPagerAdapter();

        if (isEventMode) {
            // Posted so the jump runs after layout. `setCurrentItem(2, false)` switches without
            // animation, and the invisible pager's listener moves the channel pager too.
            emptyViewPager.post(new Runnable() {
                @Override
                public void run() {
                    emptyViewPager.setCurrentItem(2, false);
                    channelPager.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    /** PUBLIC METHOD */
    public void onDownloadComplete() {

        // Handles the end of the current `DownloadManager` request. A cancelled run only clears
        // the queue, a non-empty file is copied, and an empty file is deleted and skipped.
        Logger.debugTagged(TAG, "download complete call, " + cancelled, true);

        if (cancelled) {
            // After a cancel the remaining queue is dropped, so nothing further is downloaded.
            pendingFiles.clear();

            actionButton.getRoot().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionButton.setEnabledState(true);
                }
            }, 1000);

            cancelled = false;

        } else {

            if (!isDownloadedFileEmpty()) {
                new CopyFileTask().execute();
            }
            else {

                Logger.debugTagged(TAG, "download count, " + pendingFiles.size(), true);

                if (pendingFiles.size() > 0) {
                    MediaItem item = pendingFiles.get(0);
                    String fileName = item.getFileName();
                    String replacedFileName = getDownloadFileName(item);

                    // Removes the empty file under the name it was stored with, plus the variant
                    // with "F" replaced by "R". The public path is joined directly to the name, so
                    // it must end with a separator.
                    File wrongFile = new File(preferences.getPublicCameraPath() + replacedFileName);
                    wrongFile.delete();

                    File wrongKindFile = new File(preferences.getPublicCameraPath() + replacedFileName.replace("F", "R"));
                    wrongKindFile.delete();

                    // The skipped file is taken off the queue and out of `processedNames`, so it
                    // stays in the lists.
                    processedNames.remove(pendingFiles.get(0).getFileName());
                    pendingFiles.remove(0);

                    if (pendingFiles.isEmpty()) {
                        downloadLayout.setVisibility(View.GONE);
                        refreshPagerLists();
                        deviceConfig.setRecordingState(true, null);
                        if (handler != null) {
                            handler.removeCallbacks(keepAliveRunnable);
                        }
                        getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        Logger.debug("next file download...", true);

                        if (!pendingFiles.isEmpty()) {
                            // Counting uses the name of the item just skipped, unlike
                            // `onCopyFinished`, which checks the new head.
                            if (!fileName.contains("R")) {
                                completedCount++;
                            }
                            downloadProgress = completedCount + "/" + totalCount;
                        }

                        startDownload(pendingFiles.get(0));
                    }

                    actionButton.getRoot().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionButton.setEnabledState(true);
                        }
                    }, 1000);

                    Toast.makeText(getMainActivity(), "wrong file..." + fileName, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Stops polling and marks the run cancelled, so the following `onDownloadComplete` just clears
     * the queue.
     */
    public void cancelDownload() {

        downloading = false;

        getMainActivity().setToolbarDimmed(true);

        cancelled = true;

        if (isBlackBox) {
            deviceConfig.setWifiTimeoutHold(false, null);
        }

        if (downloadLayout.isShown()) {
            downloadLayout.setVisibility(View.GONE);
        }

        // On the photo page, when the head is a companion entry containing "R", its photo is
        // deleted from the public path with every "R" turned back into "F".
        if (currentChannel == 3) {
            if (pendingFiles.size() > 0) {

                String fileName = pendingFiles.get(0).getFileName();

                if (fileName.contains("R")) {
                    File wrongFile = new File(preferences.getPublicCameraPath(), fileName.replace("R", "F"));
                    wrongFile.delete();
                }
            }
        }

        if (downloadManager != null) {
            // Recording is resumed only for black-box video downloads, matching where
            // `downloadSelected` switched it off.
            if (isBlackBox && currentChannel != 3) {
                deviceConfig.setRecordingState(true, null);
                if (handler != null) {
                    handler.removeCallbacks(keepAliveRunnable);
                }

                getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // `remove` returns how many downloads were removed; the value is only logged.
            int cancelResult = downloadManager.remove(downloadId);

            Logger.debugTagged(TAG, "download cancel : " + downloadId + ", result : " + cancelResult, true);

            if (!pendingFiles.isEmpty()) {
                // Both name forms are dropped so neither the head nor its photo counterpart is
                // removed from the lists. The partial copy in the private path is deleted before
                // refreshing.
                processedNames.remove(pendingFiles.get(0).getFileName());
                processedNames.remove(pendingFiles.get(0).getFileName().replace("R", "F"));
                File incompleteFile = new File(preferences.getPrivateCameraPath(), pendingFiles.get(0).getFileName());
                incompleteFile.delete();
                refreshPagerLists();
            }
        }
    }

    /**
     * Safe to call before `initValue`, since the downloader may still be null.
     */
    public void stopTask() {
        if (fileDownloader != null) {
            fileDownloader.cancel();
        }
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Deletes the given items' files off the UI thread, then refreshes the lists on it.
     */
    public class DeleteFilesTask extends AsyncTask<Void, Void, Void> {

        private List<MediaItem> files;

        public DeleteFilesTask(List<MediaItem> files) {
            this.files = files;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            List<String> deleteFileList = new ArrayList<>();

            for (MediaItem item : files) {
                // The thumbnail entry is always deleted; on the photo page a non-empty `getUrl`
                // file is deleted too.
                deleteFileList.add(item.getThumbnail());

                // Names are collected here so `refreshPagerLists` in `onPostExecute` removes
                // exactly these items.
                processedNames.add(item.getFileName());

                if (currentChannel == 3) {
                    if (!TextUtils.isEmpty(item.getUrl())) {
                        deleteFileList.add(item.getUrl());
                    }
                }
            }

            MediaFileManager mediaFileManager = new MediaFileManager();
            mediaFileManager.deleteFiles(getMainActivity(), deleteFileList);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the UI thread after all deletes, then tells the adapter its data changed.
            refreshPagerLists();
            pagerAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Moves the head of `pendingFiles` from the public path to the private path in the background
     * and reports success to `onCopyFinished`.
     */
    public class CopyFileTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            File destDir = new File(preferences.getPrivateCameraPath());
            if (!destDir.exists()) destDir.mkdir();

            // An empty queue counts as success, so `onCopyFinished` ends the batch.
            if (pendingFiles.isEmpty()) {
                return true;
            }

            MediaItem item = pendingFiles.get(0);
            String fileName = item.getFileName();

            // Video files were stored under the name from `getDownloadFileName`, so the same name
            // is used to find and place them.
            if (currentChannel != 3) {
                fileName = getDownloadFileName(item);
            }

            // src copy to dest
            File src = new File(preferences.getPublicCameraPath() + fileName);
            File dest = new File(preferences.getPrivateCameraPath(), fileName);

            InputStream in = null;
            OutputStream out = null;

            try {
                // A missing source fails, which makes `onCopyFinished` cancel the batch.
                if (!src.exists()) {
                    Logger.debugTagged(TAG, "src : " + src.toString(), true);
                    return false;
                }

                // When both paths are the same file, it reports success without copying or
                // changing the queue.
                if (src.getAbsolutePath().equals(dest.getAbsolutePath())) {
                    return true;
                }

                in = new FileInputStream(src);
                out = new FileOutputStream(dest);

                // Copies in 1 KB chunks until `read` returns no more bytes.
                byte[] buffer = new byte[1024];
                int read;

                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }

                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                in = null;

                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                out = null;

                // The public copy is deleted only after both streams closed.
                src.delete();

                // The original name, not the stored name, is recorded so the list pages can find
                // the item. Then the head is removed so the next call works on the next file.
                processedNames.add(pendingFiles.get(0).getFileName());
                pendingFiles.remove(0);

                return true;
            } catch (IOException e) {
                Logger.error("IOException e : " + e.toString(), true);
                return false;
            } finally {

                // Closes streams left open when an exception skipped the normal close; the normal
                // path set them to null, so nothing is closed twice.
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
        }

        @Override
        protected void onPostExecute(Boolean copied) {
            super.onPostExecute(copied);
            // Runs on the UI thread, so `onCopyFinished` can change views directly.
            onCopyFinished(copied);
        }
    }
}
