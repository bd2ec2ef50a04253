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
		long n2;
		n2 = 0L;
		while (n2 < n) {
			long count = in.skip(n - n2);
			if (count == 0L) {
				if(read() < 0) {
					break; 
				} else {
					count = 1;
				}
			}
			n2 += count;
		}
		return n2;
	}
}
