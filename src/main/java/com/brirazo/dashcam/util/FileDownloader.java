/*
 * Downloads a list of media items one after another into the app's private camera folder, chaining
 * one AsyncTask per item. start counts the items that are not recording as the total and launches
 * the first task. Each task streams its item's URL to a file, and its onPostExecute hands off to
 * downloadNext, which records the name on success and then either launches the next task or
 * reports all downloaded names and resets. Progress and a "done / total" status go to the
 * callback, while cancel stops the running task, deletes its output and reports what finished so
 * far.
 */
package com.brirazo.dashcam.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.brirazo.dashcam.model.MediaItem;

public class FileDownloader {

    public interface DownloadCallback {

        void onProgress(int progress);

        void onStatus(String status);

        void onFinished(List<String> downloadedNames);
    }

    private StoragePaths storagePaths;
    private DownloadCallback callback;
    private List<MediaItem> mediaFiles;
    private DownloadTask downloadTask;
    private List<String> downloadedNames;
    /**
     * Position of the item being downloaded; onPreExecute, downloadNext and cancel all read the
     * item at this index.
     */
    private int index;

    /**
     * Counts finished items that are not recording, while total is how many such items the run
     * holds.
     */
    private int downloadedCount;
    private int total = 0;

    public FileDownloader(Context context) {
        super();
        storagePaths = StoragePaths.getInstance(context);
    }

    /**
     * Picks the stored name for a non-photo item. Event types starting with "P" get "_P" inserted
     * before the extension, so "CLIP.MP4" becomes "CLIP_P.MP4"; other items keep their name.
     */
    private String fileNameFor(MediaItem mediaItem) {

        String filename = mediaItem.getFileName();
        String eventType = mediaItem.getEventType();

        Logger.debugTagged("VehicleCam","download file Name : " + filename, true);
        if(eventType != null && eventType.startsWith("P")) {
            String str[] = mediaItem.getFileName().split("\\.");
            filename = str[0] + "_P." + str[1];
        }
        Logger.debugTagged("VehicleCam","download replace file Name : " + filename, true);

        return filename;
    }

    /**
     * Runs on the main thread after each task. The finished item's name is recorded only if it
     * was downloaded. State is reset only when a callback is set.
     */
    private void downloadNext(boolean downloaded) {
        if (downloaded) {
            downloadedNames.add(mediaFiles.get(index).getFileName());
        }

        if (!mediaFiles.get(index).isRecording()) {
            // Counts the item just finished. With three non-recording items, the status reads
            // "0 / 3", "1 / 3", then "2 / 3".
            downloadedCount++;
        }

        // With three items the chain goes through index 0, 1 and 2, and the run ends at index 2.
        if (index < mediaFiles.size() - 1) {
            downloadTask = new DownloadTask();
            // index moves forward before execute, because execute runs onPreExecute at once on
            // this thread and that method must see the new item.
            index++;

            downloadTask.execute(mediaFiles.get(index));
        } else if (callback != null) {
            callback.onFinished(downloadedNames);

            downloadedNames = new ArrayList<>();
            mediaFiles = new ArrayList<>();
            index = 0;

            downloadedCount = 0;
            total = 0;
        }
    }

    /**
     * The task is cancelled with interruption, so onPostExecute never fires for it and the chain
     * halts. The file for the current index is deleted along with its variant that has each "F"
     * turned into "R", e.g. "CLIP_F.MP4" and "CLIP_R.MP4". The callback then gets the names
     * collected so far.
     */
    public void cancel() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }

        // Before any run the list is null, and after a run ends it is an empty list, so nothing is
        // deleted in either case.
        if (mediaFiles != null && mediaFiles.size() > 0) {
            MediaItem mediaItem = mediaFiles.get(index);

            // Uses the same naming rule as the task, so the file removed is the one being written.
            String filename;
            if (mediaItem.getFileType() == MediaItem.FileType.FILE_TYPE_PHOTO) {
                filename = mediaItem.getFileName();
            } else {
                filename = fileNameFor(mediaItem);
            }

            storagePaths.deleteFile(filename);
            storagePaths.deleteFile(filename.replace("F", "R"));
        }

        if (callback != null) {
            callback.onFinished(downloadedNames);
        }
    }

    /**
     * Throws unless the canonical result lies strictly below baseDir; names such as "../x", or "."
     * which resolves to the base itself, are rejected.
     */
    private static File resolveInside(String baseDir, String name) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * The list must hold at least one item, because index 0 is executed right away. The list is
     * kept by reference, not copied.
     */
    public void start(List<MediaItem> mediaFiles, DownloadCallback downloadCallback) {
        this.mediaFiles = mediaFiles;
        downloadedNames = new ArrayList<>();
        index = 0;

        downloadedCount = 0;
        total = 0;
        // For example, two photos and one recording item give a total of 2.
        for (MediaItem mediaItem : mediaFiles) {
            if (!mediaItem.isRecording()) {
                total++;
            }
        }

        callback = downloadCallback;

        downloadTask = new DownloadTask();
        downloadTask.execute(this.mediaFiles.get(index));
    }

    private class DownloadTask extends AsyncTask<MediaItem, String, String> {
        InputStream input;
        OutputStream output;
        HttpURLConnection connection;
        File destinationFile;

        @Override
        protected String doInBackground(MediaItem... mediaItems) {
            try {
                MediaItem mediaItem = mediaItems[0];

                // The URL to download is the item's file URL.
                String url = mediaItem.getFileUrl();
                URL resUrl = new URL(url);
                connection = (HttpURLConnection) resUrl.openConnection();
                // A camera that stops sending ends the download instead of holding it forever.
                connection.setReadTimeout(20000);

                // This is -1 when the server sends no Content-Length, which turns off progress
                // publishing below.
                long fileLength = connection.getContentLengthLong();
                input = new BufferedInputStream(connection.getInputStream(), 8192);

                File directory = new File(storagePaths.getPrivateCameraPath());
                if (!directory.exists()) {
                    // mkdir makes only the last folder level, and StoragePaths already creates
                    // this same folder when it is constructed.
                    directory.mkdir();
                }

                String filename;
                if (mediaItem.getFileType() == MediaItem.FileType.FILE_TYPE_PHOTO) {
                    filename = mediaItem.getFileName();
                } else {
                    filename = fileNameFor(mediaItem);
                }

                // The name goes through resolveInside so an item's name cannot place the file
                // outside the camera folder; a rejected name throws an IOException that lands in
                // the catch.
                destinationFile = resolveInside(storagePaths.getPrivateCameraPath(), filename);
                output = new FileOutputStream(destinationFile);

                // This local total counts bytes and hides the outer total field, which counts
                // items.
                long total = 0;
                byte[] data = new byte[1024 * 8];
                int count;
                // A cancel stops the loop after the current chunk, and the returned message is
                // then not delivered to onPostExecute.
                while ((count = input.read(data)) > 0 && !isCancelled()) {
                    total += count;

                    if(!mediaItem.isRecording() && fileLength > 0) {
                        // Percent of Content-Length, e.g. 4096 of 8192 bytes gives "50". Recording
                        // items, and answers of unknown length, publish no progress.
                        publishProgress("" + (int) ((total * 100) / fileLength));
                    }

                    output.write(data, 0, count);
                }

                output.flush();

                input.close();
                output.close();
                return "Downloaded at: " + filename;
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                // A partly written file is not left for the media copy to publish.
                if (destinationFile != null) {
                    destinationFile.delete();
                }
                return "Something went wrong";
            } finally {
                // The streams are closed on failure too.
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Success and failure both move on to the next item; the message tells them apart. A
         * cancelled AsyncTask gets onCancelled instead, which ends the chain.
         */
        @Override
        protected void onPostExecute(String message) {
            if (callback != null) {
                callback.onProgress(100);
            }

            downloadNext(message.startsWith("Downloaded at: "));
        }


        /*
         * Updating progress bar
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            if (callback != null) {
                // The percent travels as a string and is parsed back here.
                callback.onProgress(Integer.parseInt(progress[0]));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null) {
                // Recording items get no status line and no progress reset.
                if (!mediaFiles.get(index).isRecording()) {
                    callback.onStatus(downloadedCount + " / " + total);
                    callback.onProgress(0);
                }
            }
        }
    }
}
