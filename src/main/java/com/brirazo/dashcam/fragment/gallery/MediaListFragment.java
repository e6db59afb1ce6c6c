/*
 * Loads one category of media items, either from the dashcam over HTTP or from the phone's media
 * store, filters them and shows them in an expandable list grouped by the first eight characters
 * of each file name. Loading runs through the handler. Message 2 shows the spinner and starts the
 * remote or local load. Message 3, sent when a load succeeds, shows either the empty text or a
 * rebuilt display list with a fresh adapter. mediaItems holds the raw load result, displayItems
 * the filtered subset, and checkedItems the selection saved at a pull refresh so ticks can be
 * restored by file name.
 */
package com.brirazo.dashcam.fragment.gallery;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.adapter.FileListAdapter;
import com.brirazo.dashcam.fragment.BaseFragment;
import com.brirazo.dashcam.model.MediaItem;
import com.brirazo.dashcam.network.HttpHelper;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.util.MediaFileManager;
import com.brirazo.dashcam.util.ReverseNameComparator;
import com.brirazo.dashcam.view.FontTextView;
import com.brirazo.dashcam.view.PullHeaderView;
import com.brirazo.dashcam.view.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaListFragment extends BaseFragment {

    private final String tag = MediaListFragment.class.getSimpleName();

    /**
     * Category code: 1 Driving, 2 Parking, 3 Image, anything else ListAll, as getCategoryName maps
     * it; 3 also switches parsing, filtering and local lookups to images.
     */
    private int category = 0;
    /**
     * True from the start of a pull refresh until a load result or an error finishes the pull
     * header.
     */
    private boolean isRefreshing = false;
    /**
     * Selects the remote source when true; stays true if the fragment has no arguments, but
     * becomes false when arguments exist without FILE_TYPE_BB.
     */
    private boolean isBlackBox = true;

    private ExpandableListView listView;
    private FileListAdapter adapter;
    private FontTextView errorText;
    private PullToRefreshLayout refreshLayout;
    private View progressView;

    /**
     * Raw result of the last load; loadLocalMedia replaces it outright, while requestRemoteMedia
     * clears and refills it.
     */
    private List<MediaItem> mediaItems;
    /**
     * Filtered subset of mediaItems that the adapter groups; refreshDisplayList rebuilds it and
     * removeItems prunes it.
     */
    private List<MediaItem> displayItems;
    /**
     * Snapshot of the adapter's checked items taken when a pull refresh starts; null until the
     * first refresh, so nothing is re-checked on the first load.
     */
    private ArrayList<MediaItem> checkedItems;

    /**
     * Built with the callback-only constructor, so messages run on the looper of the thread that
     * creates the fragment. Returning false lets the Handler's own handleMessage run after this
     * callback.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Logger.debugTagged(tag, "handler : " + getCategoryName(category) + " // " + msg.what, true);
            switch (msg.what) {
                case 2:
                    showLoading(true);
                    if (isBlackBox) {
                        Logger.debugTagged(tag, "blackBox : true", true);
                        requestRemoteMedia();
                    } else {
                        Logger.debugTagged(tag, "blackBox : false", true);
                        loadLocalMedia();
                    }
                    break;

                case 3:
                    // An empty load leaves displayItems and the adapter as they were and only
                    // swaps the list for the empty text.
                    if (mediaItems.isEmpty()) {
                        listView.setVisibility(View.GONE);
                        errorText.setText(localize(R.string.empty_list));
                        errorText.setVisibility(View.VISIBLE);
                    } else {
                        Logger.debugTagged(tag, "videoList : " + getCategoryName(category) + " // " + mediaItems.size(), true);
                        listView.setVisibility(View.VISIBLE);
                        errorText.setVisibility(View.GONE);
                        // The display list must be rebuilt before setupAdapter, because
                        // createAdapter groups displayItems; each non-empty load installs a new
                        // adapter.
                        refreshDisplayList();
                        setupAdapter();
                    }
                    showLoading(false);
                    if (refreshLayout != null && isRefreshing) {
                        refreshLayout.finishRefresh();
                        isRefreshing = false;
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_media_list;
    }

    @Override
    protected void initView() {
        Bundle args = getArguments();
        if (args != null) {
            // A missing category falls back to 0, which lists all items.
            this.category = args.getInt("category", 0);
            this.isBlackBox = args.getBoolean("FILE_TYPE_BB", false);
        }

        listView = rootView.findViewById(R.id.exp_list_view_items);
        // Returning false leaves child clicks unhandled here; item selection reaches the parent
        // through the adapter listener set in setupAdapter.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return false;
            }
        });

        progressView = rootView.findViewById(R.id.progress);
        errorText = rootView.findViewById(R.id.text_error);
        refreshLayout = rootView.findViewById(R.id.swipe_refresh);
        refreshLayout.setCustomHeadview(new PullHeaderView(getMainActivity()));

        // The lists must exist before startLoading, because the load paths clear and fill them.
        initLists();
        startLoading();
        getMainActivity().setBackButtonVisible(true);
    }

    @Override
    protected void initValue() {
        // The checked snapshot is taken before the reload rebuilds the list, so refreshDisplayList
        // can restore ticks by file name.
        refreshLayout.setOnRefreshListener(() -> {
            checkedItems = getCheckedItems();
            isRefreshing = true;
            handler.sendEmptyMessage(2);
        });

        // Always lets the pull gesture start a refresh.
        refreshLayout.setRefreshCheckHandler(() -> true);
    }

    @Override
    protected void initAction() {
        // Only dashcam listings can be pulled to refresh; phone listings load once, from initView.
        refreshLayout.setEnabled(isBlackBox);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the back-button change made in initView.
        getMainActivity().setBackButtonVisible(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("onPause", true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("onResume", true);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug("onStop", true);
    }

    private void setupAdapter() {
        adapter = createAdapter();
        listView.setAdapter(adapter);
        // The parent receives the item's index among the adapter's checked items, or -1 from
        // indexOf when it is not among them; nothing is sent when the parent is not a
        // GalleryFragment.
        adapter.setListener(new FileListAdapter.OnItemCheckListener() {
            @Override
            public void onItemSelected(MediaItem data) {
                if (getParentFragment() != null && getParentFragment() instanceof GalleryFragment) {
                    int position = adapter.getCheckedItems().indexOf(data);
                    ((GalleryFragment) getParentFragment()).playItem(position);
                }
                Logger.debugTagged(tag, (getParentFragment() instanceof GalleryFragment) + " parent is GalleryFragment", true);
            }
        });

        // Every date group starts expanded.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    private void startLoading() {
        showLoading(true);
        Logger.debugTagged(tag, "getListVideo : " + category, true);
        handler.sendEmptyMessage(2);
    }

    private void initLists() {
        mediaItems = new ArrayList<>();
        displayItems = new LinkedList<>();
    }

    private void showLoading(boolean visible) {
        // During a pull refresh the pull header already shows progress, so the list is not swapped
        // for the spinner. Hiding the spinner still runs, and leaves the list as the load left it:
        // shown with items, hidden behind the empty or error message.
        if (isRefreshing && visible) return;
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) listView.setVisibility(View.GONE);
    }

    private void loadLocalMedia() {
        displayItems.clear();
        mediaItems.clear();

        MediaFileManager manager = new MediaFileManager();
        mediaItems = manager.getAllMedia(context);
        // Category 3 takes the phone's images; every other category takes videos, which
        // refreshDisplayList later narrows by name.
        mediaItems = (category == 3) ? manager.queryImages(context) : manager.queryVideos(context);

        // The local query finishes inside this call, so message 3 is queued as soon as the list is
        // sorted.
        Collections.sort(mediaItems, new ReverseNameComparator());
        handler.sendEmptyMessage(3);
    }

    private void requestRemoteMedia() {
        String categoryName = getCategoryName(category);
        // The category name is sent with the file-list request, and the result arrives through the
        // listener.
        deviceConfig.getFileList(categoryName, new HttpHelper.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    mediaItems.clear();

                    // A null or empty response leaves mediaItems empty, which message 3 shows as
                    // the empty-list text.
                    if (!TextUtils.isEmpty(response)) {
                        // For image listings every ° is replaced by ˚ before parsing; other
                        // categories parse the response unchanged.
                        String safeResponse = (category == 3) ? response.replaceAll("°", "˚") : response;
                        JSONArray array = new JSONArray(safeResponse);

                        for (int i = 0; i < array.length(); i++) {
                            MediaItem media = new MediaItem();
                            JSONObject obj = array.getJSONObject(i);

                            // fileUrl and fileName are required in each entry; a missing one
                            // throws JSONException and sends the response to the error path, with
                            // only the earlier entries left in mediaItems.
                            media.setFileUrl(obj.getString("fileUrl"));
                            media.setFileName(obj.getString("fileName"));

                            // highlight is optional; when it is absent the live flag is not set.
                            if (obj.has("highlight")) {
                                media.setLiveFlag(obj.getInt("highlight"));
                            }

                            media.setFileType((category == 3)
                                    ? MediaItem.FileType.FILE_TYPE_PHOTO
                                    : MediaItem.FileType.FILE_TYPE_VIDEO);

                            // Video entries also require recMode, which becomes the event type;
                            // image entries skip it.
                            if (category != 3) {
                                media.setEventType(obj.getString("recMode"));
                            }

                            mediaItems.add(media);
                        }
                    }

                    errorText.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    Logger.debugTagged(tag, "data size : " + getCategoryName(category) + " // " + mediaItems.size(), true);
                    handler.sendEmptyMessage(3);
                } catch (JSONException e) {
                    // On a parse failure message 3 is never sent, so the list is not rebuilt. The
                    // spinner and pull header stop, and the network error text replaces the list.
                    showLoading(false);
                    if (refreshLayout != null && isRefreshing) {
                        refreshLayout.finishRefresh();
                        isRefreshing = false;
                    }
                    errorText.setText(localize(R.string.txt_network_unstable));
                    listView.setVisibility(View.GONE);
                    errorText.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                // Shows the same error state as a parse failure, without touching mediaItems.
                Logger.errorTagged(tag, error, true);
                showLoading(false);
                if (refreshLayout != null && isRefreshing) {
                    refreshLayout.finishRefresh();
                    isRefreshing = false;
                }
                errorText.setText(localize(R.string.txt_network_unstable));
                listView.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Groups displayItems into consecutive runs that share the first eight characters of the file
     * name. Each new prefix is appended to dateKeys, and the previous run is stored under the
     * previous prefix. Example: after sorting, AAAAAAAA1, AAAAAAAA2, BBBBBBBB1 give dateKeys
     * [AAAAAAAA, BBBBBBBB], with two items and one item. Every name needs at least eight
     * characters, or substring throws.
     */
    public FileListAdapter createAdapter() {
        List<String> dateKeys = new ArrayList<>();
        List<MediaItem> groupedList = new ArrayList<>();
        HashMap<String, List<MediaItem>> groupMap = new HashMap<>();

        Collections.sort(displayItems, new ReverseNameComparator());

        // Starting empty makes the first item open a group, and the isEmpty check keeps this empty
        // key out of groupMap.
        String currentDate = "";
        for (MediaItem item : displayItems) {
            if (!currentDate.equals(item.getFileName().substring(0, 8))) {
                if (!TextUtils.isEmpty(currentDate)) {
                    groupMap.put(currentDate, groupedList);
                    groupedList = new ArrayList<>();
                }
                currentDate = item.getFileName().substring(0, 8);
                dateKeys.add(currentDate);
            }
            groupedList.add(item);
        }

        // Stores the last run; with no items this puts an empty list under the empty key while
        // dateKeys stays empty.
        groupMap.put(currentDate, groupedList);
        return new FileListAdapter(getMainActivity(), dateKeys, groupMap);
    }

    private List<String> getLocalFileNames() {
        List<String> names = new ArrayList<>();
        MediaFileManager manager = new MediaFileManager();
        // Image listings compare against the phone's images, and other categories against all
        // phone media.
        List<MediaItem> list = (category == 3) ? manager.queryImages(context)
                : manager.getAllMedia(context);
        for (MediaItem file : list) {
            names.add(file.getFileName());
        }
        return names;
    }

    /**
     * Rebuilds displayItems from mediaItems for the current category and source and restores each
     * checked flag from the refresh snapshot. It then shows the list or the empty text and
     * notifies any existing adapter.
     */
    private void refreshDisplayList() {
        Logger.debugTagged(tag, "filelist : " + mediaItems.size() + " category : " + getCategoryName(category), true);
        displayItems.clear();

        if (category == 3) {
            for (MediaItem item : mediaItems) {
                item.setChecked(isChecked(item));
                // Images are listed only when the name contains "F", so names without an F never
                // appear. The partner is the name with every F turned into R. When it exists, it
                // sets the F item's url on phone listings; dashcam listings derive the url from
                // the item's own file URL.
                if (item.getFileName().contains("F")) {
                    for (MediaItem other : mediaItems) {
                        if (other.getFileName().equals(item.getFileName().replace("F", "R"))) {
                            if (isBlackBox) {
                                item.setUrl(item.getFileUrl().replace("F.", "R."));
                            } else {
                                item.setUrl(other.getThumbnail());
                                item.setRearFileUrl(other.getFileUrl());
                            }
                        }
                    }
                    displayItems.add(item);
                }
            }
            // Drops each dashcam image whose first 16 name characters equal those of a phone
            // image; both names need at least 16 characters. An item matching several local names
            // is added to toRemove more than once, which removeAll tolerates.
            if (isBlackBox) {
                List<MediaItem> toRemove = new ArrayList<>();
                for (String fileName : getLocalFileNames()) {
                    for (MediaItem item : displayItems) {
                        if (item.getFileName().substring(0, 16).equals(fileName.substring(0, 16))) {
                            toRemove.add(item);
                        }
                    }
                }
                displayItems.removeAll(toRemove);
            }
        } else {
            // Dashcam videos are filtered the same way against all phone media, and checked flags
            // are restored only for the items that remain.
            if (isBlackBox) {
                Logger.debugTagged(tag, "mediadatashowlist : " + getCategoryName(category), true);
                displayItems.addAll(mediaItems);
                List<MediaItem> toRemove = new ArrayList<>();
                for (String fileName : getLocalFileNames()) {
                    for (MediaItem item : displayItems) {
                        if (item.getFileName().substring(0, 16).equals(fileName.substring(0, 16))) {
                            toRemove.add(item);
                        }
                    }
                }
                displayItems.removeAll(toRemove);
                for (MediaItem item : displayItems) {
                    item.setChecked(isChecked(item));
                }
            } else {
                // Phone videos are filtered by name: category 1 keeps names containing D., E. or
                // EVENT., category 2 keeps names containing _P, and every other category keeps all
                // items.
                switch (category) {
                    case 1: // 주행 녹화 타입
                        for (MediaItem item : mediaItems) {
                            if (item.getFileName().contains("D.")
                                    || item.getFileName().contains("E.")
                                    || item.getFileName().contains("EVENT.")) {
                                item.setChecked(isChecked(item));
                                displayItems.add(item);
                            }
                        }
                        break;
                    case 2: // 주차 녹화 타입
                        for (MediaItem item : mediaItems) {
                            if (item.getFileName().contains("_P")) {
                                item.setChecked(isChecked(item));
                                displayItems.add(item);
                            }
                        }
                        break;
                    default:
                        for (MediaItem item : mediaItems) {
                            item.setChecked(isChecked(item));
                            displayItems.add(item);
                        }
                }
            }
        }

        // Visibility follows displayItems, so a non-empty load that filters down to nothing still
        // shows the empty text.
        if (displayItems.isEmpty()) {
            errorText.setText(localize(R.string.empty_list));
            listView.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        // adapter is null on the first load; on later loads the old adapter is notified here
        // before message 3 installs a new one.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            Logger.debugTagged(tag, "notifyDataSetChanged 2", true);
        }
    }

    private String getCategoryName(int category) {
        switch (category) {
            case 1:
                return "Driving";
            case 2:
                return "Parking";
            case 3:
                return "Image";
            default:
                return "ListAll";
        }
    }

    /**
     * Matches by file name only, against the refresh snapshot; with no snapshot it returns false.
     */
    private boolean isChecked(MediaItem item) {
        if (checkedItems != null) {
            Logger.debugTagged(tag, "checked list size : " + checkedItems.size(), true);
            for (MediaItem other : checkedItems) {
                Logger.debugTagged(tag, item.getFileName() + " // " + other.getFileName()
                        + " -> " + other.getFileName().equals(item.getFileName()), true);
                if (other.getFileName().equals(item.getFileName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public ArrayList<MediaItem> getCheckedItems() {
        // An empty list is returned while no adapter exists yet.
        return (adapter == null) ? new ArrayList<>() : adapter.getCheckedItems();
    }

    /**
     * Removes items whose file names exactly equal a given name from displayItems without
     * reloading, then regroups the rest as createAdapter does and pushes the groups into the
     * existing adapter. Names not present are ignored.
     */
    public void removeItems(List<String> itemsToRemove) {
        Logger.debugTagged(tag, "silentRemove", true);

        Iterator<MediaItem> iterator = displayItems.iterator();
        while (iterator.hasNext()) {
            MediaItem item = iterator.next();
            for (String name : itemsToRemove) {
                if (item.getFileName().equals(name)) {
                    iterator.remove();
                }
            }
        }

        List<String> dateKeys = new ArrayList<>();
        List<MediaItem> groupedList = new ArrayList<>();
        HashMap<String, List<MediaItem>> groupMap = new HashMap<>();

        Collections.sort(displayItems, new ReverseNameComparator());

        String currentDate = "";
        for (MediaItem item : displayItems) {
            if (!currentDate.equals(item.getFileName().substring(0, 8))) {
                if (!TextUtils.isEmpty(currentDate)) {
                    groupMap.put(currentDate, groupedList);
                    groupedList = new ArrayList<>();
                }
                currentDate = item.getFileName().substring(0, 8);
                dateKeys.add(currentDate);
            }
            groupedList.add(item);
        }

        // Unlike createAdapter, the final run is stored only when items remain; an empty result
        // clears the adapter and shows the empty text.
        if (displayItems.isEmpty()) {
            errorText.setText(localize(R.string.empty_list));
            errorText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            if (adapter != null) adapter.clear();
        } else {
            listView.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);
            groupMap.put(currentDate, groupedList);
            if (adapter != null) adapter.setData(dateKeys, groupMap);
        }

        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
