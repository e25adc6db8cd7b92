// Stand-in for the bmiptvplayer fork's misc.IMediaDataSource: media bytes the app supplies.
package tv.danmaku.ijk.media.bmiptvplayer.misc;

import java.io.IOException;

public interface IMediaDataSource {
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
