/*
 * Presents a byte range of another StreamSource as a source of its own. The bounds are clamped
 * into the parent's size when the slice is built, and again on each openRange.
 */
package app.update;

import java.io.IOException;
import java.io.InputStream;

/**
 * Window onto another StreamSource, clamped to its bounds.
 */
public final class SourceSlice extends StreamSource
{

    public final StreamSource source;
    public final long start;
    public final long end;

    public SourceSlice(StreamSource source, long start, long length)
    {
		this.source = source;
        this.start = clampOffset(start);
        // For a source of size 100, start 90 and length 20 give start 90 and end 100, so size is
        // 10.
        this.end = clampOffset(this.start + length);
    }

    @Override
    public final long size()
    {
        return end - start;
    }

    @Override
    public final InputStream openRange(long offset, long length) throws IOException
    {
        // The offset is relative to the slice. In the slice above, offset 5 and length 50 give
        // start 95 and end 100, so 5 bytes are opened from the parent.
        long start = Math.min(clampOffset(this.start + offset), this.end);
        long end = Math.min(clampOffset(start + length), this.end);
        return source.openRange(start, end - start);
    }

    @Override
    public final void close()
    {
    }

    public final long clampOffset(long offset)
    {
        // Pins any offset into the range 0 to source.size().
        if (offset < 0)
            return 0L;
        if (offset > source.size())
            return source.size();
        return offset;
    }

}
