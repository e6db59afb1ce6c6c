/*
 * Moves camera files downloaded into app-private storage into shared media storage, and lists and
 * deletes media that sits in the app's shared folder. startMediaCopy stores a listener and runs
 * CopyTask, which scans the private folder, saves each image or video through MediaStore, deletes
 * the original only once it is saved, then calls the listener on the main thread. getAllMedia and
 * the two query methods read back rows whose file path contains the folder name that MediaType
 * appends, turning them into MediaItem entries. deleteFiles removes content URIs and, when the
 * system requires user consent, launches that consent request from the given activity.
 */
package com.brirazo.dashcam.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.brirazo.dashcam.model.MediaItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MediaFileManager {

    private final String tag = MediaFileManager.class.getSimpleName();
    /**
     * Set by startMediaCopy and read by CopyTask when it finishes; a second call before the first
     * task ends replaces it, so both tasks notify the newer listener.
     */
    private CompletionListener listener;

    /**
     * Collects the URIs whose deletion is waiting on the user's consent in deleteFiles.
     */
    private List<String> pendingDeleteUris = new ArrayList<>();

    /**
     * On Q and later, inserts a MediaStore row with IS_PENDING set, writes the bytes through its
     * descriptor, then clears IS_PENDING. Earlier versions copy the file on disk and register its
     * absolute path in DATA. Returns whether the file was saved.
     */
    private boolean saveMediaFile(Context context, String fileName, MediaType mediaType, String filePath) {

        ContentValues values = new ContentValues();

        Logger.debugAlways("create scope storage file : " + mediaType + " :: " + filePath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // Both cases place the file under the public folder plus the type's relativePath, for
            // example Pictures followed by that subfolder.
            switch (mediaType) {
                case IMAGE:
                    Logger.debugAlways("Media Type : " + mediaType + " " + fileName);
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + mediaType.relativePath);
                    break;
                case VIDEO:
                    Logger.debugAlways("Media Type : " + mediaType + " " + fileName);
                    // The Images.Media column keys are inherited from MediaColumns, so the same
                    // keys also name the columns of a video row.
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + mediaType.relativePath);
                    break;
            }

            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mediaType.mimeType);
            // While IS_PENDING is 1 the row stays hidden from other apps until it is cleared
            // below.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            ContentResolver resolver = context.getApplicationContext().getContentResolver();

            // A null URI means no row was created: nothing is written, saved stays false, and no
            // update or delete follows.
            Uri uri = resolver.insert(mediaType.contentUri, values);
            Logger.debugAlways("uri : " + uri);
            boolean saved = false;

            FileOutputStream fos = null;
            try {
                if (uri != null) {
                    // Opened for writing with no cancellation signal; a null descriptor skips the
                    // write and leaves saved false.
                    ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "w", null);

                    if (descriptor != null) {
                        // The whole file is held in memory. A null result leaves the entry empty,
                        // and it is deleted below. Closing fos also closes descriptor.
                        byte[] inputData = readFileBytes(filePath);
                        fos = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);

                        if (inputData != null) {
                            fos.write(inputData);
                            saved = true;
                        }
                    }

                }
            } catch (IOException e) {
                // An IO failure leaves saved false, so the row is deleted below.
                Logger.debugAlways("ParcelFileDescriptor error : " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Cleared so the update below changes only IS_PENDING and rewrites no other column.
            values.clear();
            // Only a written row becomes visible; one left empty by a failed write is deleted.
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            if (uri != null && saved) {
                Logger.debugAlways("update scope storage result : " + resolver.update(uri, values, null, null));
            } else if (uri != null) {
                resolver.delete(uri, null, null);
            }
            Logger.debugAlways("create scope storage file completed : " + uri);
            return saved;
        } else {
            // Every current MediaType case replaces this DCIM-based value in the switch below.
            String copyPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + mediaType.relativePath;
            Logger.debugAlways("Media Type : " + mediaType + " " + fileName);
            switch (mediaType) {
                case IMAGE:
                    copyPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    File file = new File(copyPath);
                    if (!file.exists()) file.mkdir();
                    break;
                case VIDEO:
                    copyPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();
                    file = new File(copyPath);
                    if (!file.exists()) file.mkdir();
                    break;
            }

            // mkdir creates a single level, which is why the switch makes the public Pictures or
            // Movies folder before the subfolder is appended here.
            copyPath += mediaType.relativePath;
            File file = new File(copyPath);
            if (!file.exists()) file.mkdir();


            file = new File(copyPath);

            if (!file.exists()) file.mkdir();

            copyPath += File.separator + fileName;
            // A failed copy registers no row.
            if (!copyFile(new File(filePath), copyPath)) {
                return false;
            }

            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.DATA, copyPath);
            values.put(MediaStore.Images.Media.MIME_TYPE, mediaType.mimeType);
            Logger.debugAlways("copyPath : " + copyPath);

            ContentResolver resolver = context.getApplicationContext().getContentResolver();
            // Only the insert result decides success here; if it returns null, the copy already
            // written stays on disk.
            return resolver.insert(mediaType.contentUri, values) != null;
        }
    }

    /**
     * Copies in 4 KB chunks. Returns false when the source is null or does not exist, or the copy
     * fails.
     */
    private boolean copyFile(File orgFile, String copyPath) {
        boolean isCopy = false;

        // Any exception while opening, reading or writing leaves isCopy false.
        if (orgFile != null && orgFile.exists()) {
            try {
                FileInputStream inStream = new FileInputStream(orgFile);
                FileOutputStream outStream = new FileOutputStream(copyPath);
                byte[] buffer = new byte[1024 * 4];
                int size = 0;
                // read returns -1 at end of file, and each pass writes only the bytes read, so a
                // 10,000-byte file goes out as 4,096, 4,096 and 1,808.
                while ((size = inStream.read(buffer, 0, 1024 * 4)) != -1) {
                    outStream.write(buffer, 0, size);
                }
                outStream.close();
                inStream.close();
                isCopy = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("jdoe", "copyFile completed");
        return isCopy;
    }

    /**
     * Reads the whole file into a byte array through a 40 KB buffer and returns null on any
     * exception, such as a missing file, which saveMediaFile treats as a failed save.
     * Try-with-resources closes the stream on both paths.
     */
    private byte[] readFileBytes(String path) {
        try (FileInputStream fis = new FileInputStream(path)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 40];

            int read = 0;
            while((read = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }

            Logger.debugAlways("getFileByteArray : " + baos.size());

            return baos.toByteArray();
        } catch (Exception e) {
            Logger.debugAlways("file to byte array exception : " + e.getMessage());
            return null;
        }
    }


    /**
     * Lists the app-private camera folder from StoragePaths and returns one FileInfo per regular
     * file whose lower-cased name contains jpg or mp4; subfolders and other files are skipped, and
     * the order is whatever listFiles gives.
     */
    private List<FileInfo> scanDownloadFiles(Context context) {
        List<FileInfo> values = new ArrayList<>();

        String filePath = StoragePaths.getInstance(context).getPrivateCameraPath();
        Logger.debugAlways("download path : " + filePath);

        File folder = new File(filePath);

        // listFiles returns null when the path is not a readable folder, which gives an empty
        // list.
        if (folder.listFiles() != null) {
            for (File file : Objects.requireNonNull(folder.listFiles())) {
                String path = file.getPath();
                // Keeps the text after the last slash, e.g. .../cam/CLIP01.MP4 gives CLIP01.MP4.
                String fileName = path.substring(path.lastIndexOf("/") + 1);

                FileInfo fileInfo = new FileInfo();

                fileInfo.fileName = fileName;
                fileInfo.filePath = path;

                Logger.debugTagged(tag, "fileName : " + fileName, true);

                // A substring test, not a suffix test: CLIP01.MP4 matches after lower-casing, and
                // a name containing both is taken as an image because jpg is checked first.
                if(file.isFile() && fileName.toLowerCase().contains("jpg")) {
                    fileInfo.mediaType = MediaType.IMAGE;
                } else if(file.isFile() && fileName.toLowerCase().contains("mp4")) {
                    fileInfo.mediaType = MediaType.VIDEO;
                } else {
                    continue;
                }

                values.add(fileInfo);
            }
        }

        return values;
    }

    /**
     * Carries one scanned file from scanDownloadFiles to CopyTask.
     */
    private static class FileInfo {
        String fileName;
        String filePath;
        MediaType mediaType;
    }







    /**
     * Images come first, then videos, each in the order the provider returns them; no sorting is
     * applied.
     */
    public List<MediaItem> getAllMedia(Context context) {
        List<MediaItem> mediaItems = new ArrayList<>();

        List<MediaItem> imageMedia = queryImages(context);
        List<MediaItem> videoMedia = queryVideos(context);

        mediaItems.addAll(imageMedia);
        mediaItems.addAll(videoMedia);

        return mediaItems;
    }


    /**
     * Deletes each content URI string in turn, skipping null entries. On Q and later, a
     * RecoverableSecurityException starts the system consent screen for that URI and records it in
     * pendingDeleteUris. Any other SecurityException, or any SecurityException on earlier
     * versions, is rethrown as a RuntimeException, which stops the loop.
     */
    public void deleteFiles(Activity activity, List<String> fileList) {

        if (fileList != null) {
            for(String uri : fileList) {
                Logger.debugAlways("delete Files : " + uri);
                if(uri == null) continue;

                try {
                    activity.getContentResolver().delete(Uri.parse(uri), null, null);
                } catch (SecurityException securityException) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (securityException instanceof RecoverableSecurityException) {
                            // Ask the user to grant deletion of media this app does not own
                            RecoverableSecurityException recoverableSecurityException =
                                    (RecoverableSecurityException) securityException;

                            IntentSender intentSender = recoverableSecurityException
                                    .getUserAction()
                                    .getActionIntent()
                                    .getIntentSender();

                            try {

                                pendingDeleteUris.add(uri);

                                Intent intent = new Intent();
                                intent.setData(Uri.parse(uri));
                                // The loop does not wait for the consent result, so each URI
                                // needing consent launches its own request.
                                activity.startIntentSenderForResult(intentSender, 3001, null, 0, 0, 0, null);
                                activity.setResult(100, intent);
                            } catch (IntentSender.SendIntentException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            throw new RuntimeException(securityException.getMessage(), securityException);
                        }
                    } else {
                        throw new RuntimeException(securityException.getMessage(), securityException);
                    }
                }
            }
        }
    }

    /**
     * The listener is called once, on the main thread, after every scanned file has been
     * processed.
     */
    public void startMediaCopy(Context context, CompletionListener listener) {
        this.listener = listener;
        CopyTask task = new CopyTask(context);
        task.execute();
    }

    /**
     * A non-static inner class: it calls the manager's private methods, reads its listener field,
     * and keeps the passed context for the task's lifetime.
     */
    @SuppressLint("StaticFieldLeak")
    public class CopyTask extends AsyncTask<String, Void, Void> {

        Context context;

        public CopyTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... strings) {

            // Any string arguments passed to execute are ignored; the work list comes entirely
            // from the scan.
            List<FileInfo> mediaFiles = scanDownloadFiles(context);

            // Publish each downloaded file to shared storage, then remove the original
            for(FileInfo fileInfo : mediaFiles) {
                Logger.debugAlways("mediaFiles : " + String.valueOf(fileInfo.mediaType.contentUri));
                boolean saved = saveMediaFile(context, fileInfo.fileName, fileInfo.mediaType, fileInfo.filePath);

                // The original is deleted only once it is saved, so a failed save keeps it for
                // the next copy.
                File file = new File(fileInfo.filePath);

                if(saved && file.exists()) {
                    file.delete();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the main thread once doInBackground returns.
            listener.onComplete();
        }
    }


    public interface CompletionListener {
        void onComplete();
    }




    /**
     * Holds, for each media kind, the MediaStore collection that rows are inserted into, the MIME
     * type written on insert, and the subfolder appended to the public Pictures or Movies folder.
     * Both kinds share the same subfolder, which is also the text the query methods match.
     */
    public enum MediaType {
        IMAGE(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*",
                "/Landrover"),
        VIDEO(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "video/*",
                "/Landrover");

        private final Uri contentUri;
        private final String mimeType;
        private final String relativePath;

        MediaType(Uri contentUri, String mimeType, String relativePath) {
            this.contentUri = contentUri;
            this.mimeType = mimeType;
            this.relativePath = relativePath;
        }
    }




    /**
     * Column indices follow the projection order. Index 3 (DATA, the file path) becomes the file
     * URL, and the content URI becomes the thumbnail.
     */
    public List<MediaItem> queryImages(Context context) {
        Uri uri =  MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.IS_PRIVATE
        };

        // LIKE with % on both sides matches the folder name anywhere in the path, so any file
        // whose path contains that text is listed too.
        String selection = MediaStore.Images.Media.DATA + " like ? ";
        String[] selectionArgs = new String[] {"%/Landrover%"};

        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();

        Cursor cursor = contentResolver.query(
                uri,
                projection,
                selection,
                selectionArgs,
                null
        );

        List<MediaItem> mediaItemList = new ArrayList<>();


        // A null cursor, as when the query fails, yields an empty list.
        if(cursor != null) {
            while(cursor.moveToNext()) {
                Logger.debugAlways("result : " + cursor.getColumnName(0) + " -> " + cursor.getString(0));
                Logger.debugAlways("         " + cursor.getColumnName(1) + " -> " + cursor.getString(1));
                Logger.debugAlways("         " + cursor.getColumnName(2) + " -> " + cursor.getString(2));
                Logger.debugAlways("         " + cursor.getColumnName(3) + " -> " + cursor.getString(3));
                // IS_PRIVATE is read only for this log line.
                Logger.debugAlways("         " + cursor.getColumnName(4) + " -> " + cursor.getString(4));


                MediaItem mediaItem = new MediaItem();
                mediaItem.setFileName(cursor.getString(1));

                // For example, row id 42 gives the images collection URI ending in /42.
                Uri fileUri = ContentUris.withAppendedId(uri, cursor.getLong(0));
                mediaItem.setFileUrl(cursor.getString(3));
                mediaItem.setFileType(MediaItem.FileType.FILE_TYPE_PHOTO);
                mediaItem.setThumbnail(fileUri.toString());
                mediaItemList.add(mediaItem);
            }
            cursor.close();
        }

        return mediaItemList;
    }

    /**
     * Mirrors queryImages for the video collection: the same path filter, column order and
     * mapping, but with no IS_PRIVATE column and the video file type.
     */
    public List<MediaItem> queryVideos(Context context) {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DATA
        };

        String selection = MediaStore.Video.Media.DATA + " like ? ";
        String[] selectionArgs = new String[] {"%/Landrover%"};

        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();

        Cursor cursor = contentResolver.query(
                uri,
                projection,
                selection,
                selectionArgs,
                null
        );

        List<MediaItem> mediaItemList = new ArrayList<>();

        if(cursor != null) {
            while(cursor.moveToNext()) {
                Logger.debugAlways("result : " + cursor.getColumnName(0) + " -> " + cursor.getString(0));
                Logger.debugAlways("         " + cursor.getColumnName(1) + " -> " + cursor.getString(1));
                Logger.debugAlways("         " + cursor.getColumnName(2) + " -> " + cursor.getString(2));
                Logger.debugAlways("         " + cursor.getColumnName(3) + " -> " + cursor.getString(3));

                MediaItem mediaItem = new MediaItem();
                mediaItem.setFileName(cursor.getString(1));

                // The thumbnail is the video row's content URI, built from the video collection
                // and _ID.
                Uri fileUri = ContentUris.withAppendedId(uri, cursor.getLong(0));
                mediaItem.setFileUrl(cursor.getString(3));
                mediaItem.setFileType(MediaItem.FileType.FILE_TYPE_VIDEO);
                mediaItem.setThumbnail(fileUri.toString());
                mediaItemList.add(mediaItem);
            }
            cursor.close();
        }

        return mediaItemList;
    }

}
