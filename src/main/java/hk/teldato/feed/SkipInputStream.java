package hk.teldato.feed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Filter input stream whose skip falls back to reading a byte when the
 * underlying stream skips nothing.
 */
public final class SkipInputStream extends FilterInputStream {

	/**
	 * Creates an instance of {@link SkipInputStream} by filtering an existing input stream.
	 */
	public SkipInputStream(final InputStream in) {
		super(in);
	}

	@Override
	public final long skip(long n) throws IOException {
		long skipped = 0L;
		while (skipped < n) {
			long count = in.skip(n - skipped);
			if (count == 0L) {
				if(read() < 0) {
					break; 
				} else {
					count = 1;
				}
			}
			skipped += count;
		}
		return skipped;
	}
}
