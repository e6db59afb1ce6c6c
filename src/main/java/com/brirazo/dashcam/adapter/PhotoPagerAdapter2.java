/*
 * Builds one image page per MediaItem in a shared list, for a ViewPager. instantiateItem inflates
 * a page and calls bindImage. bindImage either loads a local image at once or starts a
 * PhotoLoadTask. That task downloads into the temp directory, which then serves as a cache, and
 * shows the bitmap on the UI thread. The enabled flag of each item picks which of its two sources
 * is shown. setPhotoSelected flips that flag and asks the pager to refresh. The two listeners are
 * notified after a double tap on a page or after a load.
 */
package com.brirazo.dashcam.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.model.MediaItem;
import com.brirazo.dashcam.util.DoubleClickListener;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.util.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Pager adapter with one page per MediaItem. An item whose getFileUrl() starts with "http" is
 * downloaded to the temp directory in the background. Any other item is loaded from a local path
 * or URI.
 */
public class PhotoPagerAdapter2 extends PagerAdapter {
    private static final String TAG = PhotoPagerAdapter2.class.getSimpleName();

    private Context context;
    private List<MediaItem> photos;
    private OnPhotoClickListener clickListener;
    /**
     * Live page views keyed by position: instantiateItem adds an entry and destroyItem removes it.
     */
    private SparseArray<View> views = new SparseArray<View>();

    private OnPhotoLoadedListener loadListener;



    public PhotoPagerAdapter2(Context context, List<MediaItem> photos) {
        this.context = context;
        this.photos = photos;
    }

    public interface OnPhotoClickListener {
        void onPhotoClick(int index);
    }

    public interface OnPhotoLoadedListener {
        void onPhotoLoaded(int index);
    }

    /**
     * Runs once per bind of a remote page. It holds the target views so that onPostExecute can
     * update them on the UI thread.
     */
    private class PhotoLoadTask extends AsyncTask<String, Void, Boolean> {

        int position;
        /**
         * Set only in the FileNotFoundException branch of doInBackground; it decides whether
         * onPostExecute notifies loadListener.
         */
        boolean downloaded = false;

        AppCompatImageView imageView;
        View progressView;
        String fileName;

        StoragePaths storage;
        PhotoLoadTask(AppCompatImageView imageView, View progressView, String fileName, int position){
            this.position = position;
            this.imageView = imageView;
            this.progressView = progressView;
            this.fileName = fileName;
            storage = StoragePaths.getInstance(context);
        }
        @Override
        protected Boolean doInBackground(String... params) {
            int count;
            FileOutputStream output = null;
            File tempDir = new File(storage.getTempPath());
            // mkdir creates only the last directory level, and its result is not checked.
            if(!tempDir.exists()){
                tempDir.mkdir();
            }

            File downloadFile = new File(storage.getTempPath(), fileName);

            // A file already in the temp directory is reused without any network call, so a page
            // seen again shows at once.
            if(downloadFile.exists()){
                // if downloaded file exists...
                Logger.debugTagged(TAG, "Downloaded file exist.", true);
                return true;
            }
            else{
                Logger.debugTagged(TAG, "Downloaded file does not exist. download start ", true);
            }

            HttpURLConnection con = null;
            InputStream input = null;

            try {
                URL url = new URL(params[0]);
                con = (HttpURLConnection) url.openConnection();
                // Connecting may take up to 5 s and each read up to 20 s before an exception ends
                // the download.
                con.setConnectTimeout(5000);
                con.setReadTimeout(20000);
                con.setDoInput(true);
                con.connect();
                // input stream to read file
                input = con.getInputStream();
                try {
                    // Output stream to write file
                    output = new FileOutputStream(downloadFile);

                    byte data[] = new byte[1024];
                    // read returns -1 at end of stream, which ends the copy; data is copied in
                    // chunks of up to 1024 bytes.
                    while ((count = input.read(data)) > 0) {
                        output.write(data, 0, count);
                    }
                } catch (IOException e) {
                    // a failed read or write leaves no partial file for later binds to reuse
                    Logger.debug("IOException e : " + e.toString(), true);
                    downloadFile.delete();
                    return false;
                } finally {
                    // Both streams are closed here on success and on failure, and a close error is
                    // only printed.
                    try {
                        if (input != null)
                            input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (output != null)
                            output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only after the whole image was copied.
                return true;

            } catch (FileNotFoundException e) {
                // HttpURLConnection throws this for error responses such as 404, and
                // FileOutputStream throws it when the file cannot be created. The task then
                // reports true and marks downloaded.
                downloaded = true;
                return true;
            } catch (Exception e) {
                // Any other error, such as a bad URL or a timeout, falls through to return false.
                e.printStackTrace();
            }finally {
                // Runs on every exit from the try, including the early returns, so the connection
                // is always released.
                if(con != null) con.disconnect();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs whatever the result; decodeFile returns null for a missing or undecodable file,
            // which clears the image.
            Bitmap myBitmap = BitmapFactory.decodeFile(storage.getTempPath() + fileName);
            imageView.setImageBitmap(myBitmap);
            progressView.setVisibility(View.GONE);
            if(downloaded){
                if(loadListener != null) {
                    loadListener.onPhotoLoaded(position);
                    // Reset only when a listener was present, so with no listener the flag stays
                    // set.
                    downloaded = false;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the spinner is visible for the whole
            // download.
            progressView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public int getCount() {
        // A null list yields an empty pager instead of an exception.
        return photos != null ? photos.size() : 0;
    }
    @Override
    public int getItemPosition(Object object) {
        // ViewPager calls this after notifyDataSetChanged; POSITION_NONE makes it destroy the page
        // and instantiate it again.
        int index = photos.indexOf(object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    private void bindImage(View view, final int position) {
        AppCompatImageView image = view.findViewById(R.id.img_photo);
        // position is captured per page, so a double tap reports the index of the page bound here.
        image.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onDoubleClick(View v) {
                if(v.getId() == R.id.img_photo && clickListener != null) {
                    clickListener.onPhotoClick(position);
                }
            }
        });

        // The tag stores the page index on the view.
        image.setTag(position);
        View progressView = view.findViewById(R.id.photo_progress);
        MediaItem mi = photos.get(position);

        // The enabled flag picks the source. When true, getFileUrl() is the URL and
        // getFileName() the name. Otherwise getUrl() is used, and every "F" in the name becomes
        // "R", e.g. "F001.jpg" gives "R001.jpg".
        if(mi.getFileUrl().startsWith("http")) {
            //if webserver
            String imgFileName;
            if(mi.getEnabled()) imgFileName = mi.getFileName();
            else imgFileName = mi.getFileName().replace("F", "R");
            PhotoLoadTask task = new PhotoLoadTask(image, progressView, imgFileName, position);
            String[] urls = new String[1];
            if(mi.getEnabled())urls[0] = mi.getFileUrl();
            else urls[0] = mi.getUrl();
            task.execute(urls);
        }
        else{
            //local file
            Logger.debugAlways("isFront : " + mi.getEnabled());
            Logger.debugAlways("Front URL : " + mi.getFileUrl());
            Logger.debugAlways("Front URI : " + mi.getThumbnail());
            Logger.debugAlways("REAR URL : " + mi.getRearFileUrl());
            Logger.debugAlways("REAR URI : " + mi.getUrl());
            // Below Android Q the image is decoded from a file path: getFileUrl for front,
            // getRearFileUrl otherwise. From Q on it is loaded from a URI string: getThumbnail for
            // front, getUrl otherwise.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                image.setImageBitmap(BitmapFactory.decodeFile(mi.getEnabled() ? mi.getFileUrl() : mi.getRearFileUrl()));
            }else {
                image.setImageURI(Uri.parse(mi.getEnabled() ? mi.getThumbnail() : mi.getUrl()));
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check: a page object is the inflated root view itself, cast to LinearLayout.
        return view == (LinearLayout)object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.row_photo, container, false);

        // Binding happens before the view is added, so a cached or local image is set before the
        // page is attached.
        bindImage(view, position);
        views.put(position, view);
        container.addView(view);
        return view;
    }

    /**
     * Flips which source the page uses. notifyDataSetChanged makes ViewPager query getItemPosition
     * for each live page, and a page reported as POSITION_NONE is rebuilt with the new flag.
     */
    public void setPhotoSelected(int index, boolean selected) {
        MediaItem mi = photos.get(index);
        mi.setEnabled(selected);
        photos.set(index, mi);
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        ((ViewPager) container).removeView(view);
        // Keeps the views map in step with the pages that are still attached.
        views.remove(position);
    }
    public void setOnPhotoLoadedListener(OnPhotoLoadedListener listener) {
        loadListener = listener;
    }
    /**
     * Does not notify the pager. The caller must call notifyDataSetChanged afterwards, or
     * ViewPager throws when it sees the count change. An index out of range throws
     * IndexOutOfBoundsException.
     */
    public void removePhoto(int index) {
        if (photos == null || photos.size() <= 0)
            return;
        photos.remove(index);
    }
    public MediaItem getPhoto(int index) {
        return photos.get(index);
    }
}
