package hk.teldato.image;

import hk.teldato.model.EpaperSettings;

import java.io.File;
import java.io.IOException;

public final class FileCache {
	private static String cacheSubdir = "tmp/caches/";
	private int fileUrlCount = 0;

	public java.io.File cacheDir = new java.io.File(
			EpaperSettings.getStorageDir(), "/" + cacheSubdir);

	public FileCache() {
		// create the cache directory
		if (cacheDir.exists() == false)
			cacheDir.mkdirs();
	}
	
	public static String keyFor(String url) {
		// check whether the url has a path
		if(url.toLowerCase().startsWith("http://"))
		{
			char[] urlA = url.toCharArray();
			int slashCount = 0;
			int i = 0;
			for (i = 0; i < urlA.length; ++i) {
				if (urlA[i] == '/') {
					++slashCount;
				}
				if (slashCount == 3)
					break;
			}
			url = url.substring(i);
		}
		
		// use the hash code of the url as file name
		int hashCode = url.hashCode();
		
		return String.valueOf(hashCode);
	}
	
	public static String cachePathFor(String url) {
		return cacheSubdir + keyFor(url);
	}
	
	public final File getFile(String url) {
		File f;
		if(url.startsWith("file://"))
		{
			f = new File(url.substring("file://".length()));
			++fileUrlCount;
			return f;
		}
		
		f = new File(cacheDir, keyFor(url));
		// A missing entry is created empty, so the caller has a file to write a download into.
		if(!f.exists()) {
			if(!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return f;
	}
	
	public final boolean store(File src, String url) {
		// NOTE: final file name, not src.getName()
		if(!cacheDir.exists())
			cacheDir.mkdirs();
		
		return src.renameTo(new File(cacheDir, keyFor(url)));
	}
	
	public final void remove(String url) {
		File f = new File(cacheDir, keyFor(url));
		if (f.exists())
			f.delete();
	}
}
