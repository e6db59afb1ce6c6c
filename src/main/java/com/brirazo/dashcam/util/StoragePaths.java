/*
 * Builds the app's storage paths once per process: the app-specific external files folder serves
 * as the public root and the internal files folder as the private root, each with a "Camera"
 * subfolder created at construction. Getters return paths ending in "/" so a file name can be
 * appended directly, and deleteFile removes files only inside the private camera folder.
 */
package com.brirazo.dashcam.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class StoragePaths {
    private String publicRootPath;
    private String privateRootPath;

    private StoragePaths(Context context) {
        this.publicRootPath = context.getExternalFilesDir(null).getPath();
        this.privateRootPath = context.getFilesDir().getPath();
        createDir("/Camera/");

        Logger.debug("publicRootPath : " + publicRootPath, true);
        Logger.debug("privateRootPath : " + privateRootPath, true);
    }

    public static StoragePaths instance ;
    /**
     * The context is used only on the first call; later calls return the existing instance.
     */
    public static StoragePaths getInstance(Context context) {
        if(instance == null) {
            instance = new StoragePaths(context);
        }
        return instance;
    }

    public String getPublicCameraPath() {
        return publicRootPath + "/Camera/";
    }

    public void createDir(String dirName) {
        Logger.debug("createDir > dir name : " + dirName, true);

        String publicPath = publicRootPath + dirName;
        File publicRootDir = new File(publicPath);

        if (!publicRootDir.exists()) {
            Logger.error("create dir!", true);
            // mkdir creates only one level.
            publicRootDir.mkdir();
        } else {
            Logger.error("already exist!", true);
        }

        String privatePath = privateRootPath + dirName;
        File privateRootDir = new File(privatePath);

        if (!privateRootDir.exists()) {
            Logger.error("create privateDir!", true);
            privateRootDir.mkdir();
        } else {
            Logger.error("privateDir already exist!", true);
        }
    }

    public String getPrivateCameraPath() {
        return privateRootPath + "/Camera/";
    }

    /**
     * A name such as "../x", or one naming a folder, is left in place; only a regular file below
     * the camera folder is deleted.
     */
    public void deleteFile(String fileName) {
        String filename = getPrivateCameraPath() + fileName;
        File file = new File(filename);
        if (isInsideCameraDir(file) && file.isFile()) {
            file.delete();
        }
    }

    private boolean isInsideCameraDir(File file) {
        try {
            String base = new File(getPrivateCameraPath()).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so nothing is deleted.
            return false;
        }
    }

    /**
     * The Temp folder is not created by this class.
     */
    public String getTempPath() {
        return privateRootPath + "/Temp/";
    }
}
