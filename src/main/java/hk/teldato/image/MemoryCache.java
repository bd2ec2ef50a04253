package hk.teldato.image;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by url, least recently used first; the oldest are dropped when the total size passes
 * the limit. A null bitmap is not stored.
 */
public final class MemoryCache {
	private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
	private long size = 0;
	private long limit = Runtime.getRuntime().maxMemory() / 4;

	public synchronized Bitmap get(String url) {
		return cache.get(url);
	}

	public synchronized void put(String url, Bitmap bitmap) {
		if (bitmap == null) return;
		Bitmap old = cache.put(url, bitmap);
		if (old != null) size -= sizeOf(old);
		size += sizeOf(bitmap);
		trim();
	}

	public synchronized void setLimit(long limit) {
		this.limit = limit;
		trim();
	}

	public synchronized void clear() {
		cache.clear();
		size = 0;
	}

	private void trim() {
		Iterator<Map.Entry<String, Bitmap>> it = cache.entrySet().iterator();
		while (size > limit && it.hasNext()) {
			size -= sizeOf(it.next().getValue());
			it.remove();
		}
	}

	private static long sizeOf(Bitmap bitmap) {
		return (long) bitmap.getRowBytes() * bitmap.getHeight();
	}
}
