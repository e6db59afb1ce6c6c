/*
 * Orders media items by file name in descending string order, so "B.MP4" comes before "A.MP4".
 */
package com.brirazo.dashcam.util;

import java.util.Comparator;

import com.brirazo.dashcam.model.MediaItem;

public class ReverseNameComparator implements Comparator<MediaItem> {
    @Override
    public int compare(MediaItem item1, MediaItem item2) {
        return item2.getFileName().compareTo(item1.getFileName());
    }
}
