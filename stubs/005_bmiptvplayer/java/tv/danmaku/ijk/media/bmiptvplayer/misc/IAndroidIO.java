// Stand-in for the bmiptvplayer fork's misc.IAndroidIO: an app-side I/O protocol for the engine.
package tv.danmaku.ijk.media.bmiptvplayer.misc;

import java.io.IOException;

public interface IAndroidIO {
    int open(String url) throws IOException;

    int read(byte[] buffer, int size) throws IOException;

    long seek(long offset, int whence) throws IOException;

    int close() throws IOException;
}
