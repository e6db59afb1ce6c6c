// Stand-in for ExoPlayer 2.11 written for this project (ExoPlayer is served by no registry here).
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/**
 * Reads the bytes of a uri.
 */
public interface DataSource {

    interface Factory {

        DataSource createDataSource();
    }

    /**
     * Returns the number of bytes that can be read, or C.LENGTH_UNSET.
     */
    long open(DataSpec dataSpec) throws IOException;

    /**
     * Returns the number of bytes read, or C.RESULT_END_OF_INPUT.
     */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
