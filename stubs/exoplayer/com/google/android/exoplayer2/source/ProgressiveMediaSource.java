// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An MP4 file read through a DataSource. Only its 'moov' box is read: the duration from 'mvhd'
 * and one track group per 'trak', typed by the track's 'hdlr'. No sample is decoded.
 */
public final class ProgressiveMediaSource implements MediaSource {

    private static final int TYPE_MOOV = 0x6d6f6f76;
    private static final int TYPE_MVHD = 0x6d766864;
    private static final int TYPE_TRAK = 0x7472616b;
    private static final int TYPE_MDIA = 0x6d646961;
    private static final int TYPE_HDLR = 0x68646c72;
    private static final int HANDLER_VIDE = 0x76696465;
    private static final int HANDLER_SOUN = 0x736f756e;

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    private long durationMs = C.TIME_UNSET;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;

    private ProgressiveMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(uri, dataSourceFactory);
        }
    }

    /**
     * Stand-in member (not ExoPlayer API): SimpleExoPlayer calls it on its loading thread. It
     * opens the uri and reads the top-level boxes up to 'moov'; an HTTP answer other than 200
     * fails here with "Response code: <code>", and a file without 'moov' with EOFException.
     */
    public void load() throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            dataSource.open(new DataSpec(uri));
            byte[] header = new byte[16];
            while (true) {
                readFully(dataSource, header, 0, 8);
                ByteBuffer headerBuffer = ByteBuffer.wrap(header);
                long size = headerBuffer.getInt(0) & 0xffffffffL;
                int headerSize = 8;
                if (size == 1) {
                    readFully(dataSource, header, 8, 8);
                    size = headerBuffer.getLong(8);
                    headerSize = 16;
                }
                if (headerBuffer.getInt(4) == TYPE_MOOV) {
                    byte[] moov = new byte[(int) (size - headerSize)];
                    readFully(dataSource, moov, 0, moov.length);
                    parseMoov(ByteBuffer.wrap(moov));
                    return;
                }
                skip(dataSource, size - headerSize);
            }
        } finally {
            dataSource.close();
        }
    }

    /**
     * Stand-in member: the duration read by load, in ms.
     */
    public long getDurationMs() {
        return durationMs;
    }

    /**
     * Stand-in member: the track groups read by load, one per track in the file's order.
     */
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    private void parseMoov(ByteBuffer moov) {
        List<TrackGroup> groups = new ArrayList<>();
        for (int box = 0; box + 8 <= moov.limit(); box += Math.max(8, moov.getInt(box))) {
            int type = moov.getInt(box + 4);
            if (type == TYPE_MVHD) {
                // Version 1 has 64-bit times; version 0 32-bit ones.
                boolean version1 = moov.get(box + 8) == 1;
                long timescale = moov.getInt(box + (version1 ? 28 : 20)) & 0xffffffffL;
                long duration = version1 ? moov.getLong(box + 32) : moov.getInt(box + 24) & 0xffffffffL;
                durationMs = duration * 1000 / timescale;
            } else if (type == TYPE_TRAK) {
                int trackType = C.TRACK_TYPE_UNKNOWN;
                int mdia = findChild(moov, box, TYPE_MDIA);
                int hdlr = mdia < 0 ? -1 : findChild(moov, mdia, TYPE_HDLR);
                if (hdlr >= 0) {
                    int handler = moov.getInt(hdlr + 16);
                    trackType = handler == HANDLER_VIDE ? C.TRACK_TYPE_VIDEO
                            : handler == HANDLER_SOUN ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_UNKNOWN;
                }
                groups.add(new TrackGroup(trackType));
            }
        }
        trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }

    /**
     * Returns the offset of the first child box of the given type inside parent, or -1.
     */
    private static int findChild(ByteBuffer buffer, int parent, int type) {
        int end = parent + buffer.getInt(parent);
        for (int box = parent + 8; box + 8 <= end; box += Math.max(8, buffer.getInt(box))) {
            if (buffer.getInt(box + 4) == type) {
                return box;
            }
        }
        return -1;
    }

    private static void readFully(DataSource dataSource, byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int read = dataSource.read(buffer, offset, length);
            if (read == C.RESULT_END_OF_INPUT) {
                throw new EOFException();
            }
            offset += read;
            length -= read;
        }
    }

    private static void skip(DataSource dataSource, long length) throws IOException {
        byte[] scratch = new byte[8192];
        while (length > 0) {
            int read = dataSource.read(scratch, 0, (int) Math.min(scratch.length, length));
            if (read == C.RESULT_END_OF_INPUT) {
                throw new EOFException();
            }
            length -= read;
        }
    }
}
