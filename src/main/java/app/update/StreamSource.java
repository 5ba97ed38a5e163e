package app.update;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Source that opens byte ranges as streams.
 */
public abstract class StreamSource implements Closeable
{

    public abstract long size();

    /**
     * Returns a stream over length bytes beginning at offset.
     */
    public abstract InputStream openRange(long offset, long length) throws IOException;

}
