/*
 * Holds one media file entry as plain fields. Getters return fallbacks when a value is missing:
 * "Error" for the name, file URL and image size, and "0.0" for the coordinates. Some getters
 * derive their result from other fields: getFileType checks the name for MP4, getEventType falls
 * back on the file URL, and isRecording looks for an uppercase R in the name.
 */
package com.brirazo.dashcam.model;

import android.text.TextUtils;

public class MediaItem {
    /**
     * setChecked takes a primitive, so checked is never null, while setEnabled accepts null, which
     * getEnabled then returns as is.
     */
    private Boolean checked = false;
    private Boolean enabled = true;
    private Boolean liveFlag = false;

    private String fileName;
    private String rearFileUrl;
    private String thumbnail;
    private String fileUrl;
    private String latitude;
    private String longitude;
    private String url;
    private String imageSize;
    private String eventType;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public void setImageSize(String imageSize) {
        this.imageSize = imageSize;
    }

    public String getImageSize() {
        return this.imageSize != null ? this.imageSize : "Error";
    }

    /**
     * Only the value 1 sets the flag; 0, 2 or any other value clears it.
     */
    public void setLiveFlag(int isLive) {
        this.liveFlag = isLive == 1;
    }

    public Boolean getLiveFlag() {
        return this.liveFlag;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * An explicit event type wins. Otherwise it comes from the file URL: empty or null gives
     * "Driving", a URL containing "DRIVING" (case-sensitive) gives "Driving", and anything else
     * gives "Parking".
     */
    public String getEventType() {
        if (TextUtils.isEmpty(this.eventType)) {
            if (TextUtils.isEmpty(this.fileUrl)) {
                return "Driving";
            } else {
                // Reads the raw fileUrl rather than getFileUrl, so the "Error" fallback never
                // affects the result.
                return this.fileUrl.contains("DRIVING") ? "Driving" : "Parking";
            }
        }
        return this.eventType;
    }

    public enum FileType {
        FILE_TYPE_VIDEO, FILE_TYPE_PHOTO
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public String getRearFileUrl() {
        return this.rearFileUrl;
    }

    public void setRearFileUrl(String rearFileUrl) {
        this.rearFileUrl = rearFileUrl;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getFileName() {
        return this.fileName != null ? this.fileName : "Error";
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public FileType getFileType() {
        // The name is upper-cased first, so "clip.mp4" counts as video. A missing name becomes
        // "Error" and so counts as photo.
        return (getFileName().toUpperCase().contains("MP4")) ? FileType.FILE_TYPE_VIDEO : FileType.FILE_TYPE_PHOTO;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileUrl() {
        return this.fileUrl != null ? this.fileUrl : "Error";
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return this.latitude != null ? this.latitude : "0.0";
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return this.longitude != null ? this.longitude : "0.0";
    }

    public boolean isRecording() {
        // The match is case-sensitive and anywhere in the name: "REC_001.MP4" is true, "clip.jpg"
        // is false, and a missing name ("Error") is false.
        return getFileName().contains("R");
    }

    public void setFileType(FileType fileType) {

    }
}
