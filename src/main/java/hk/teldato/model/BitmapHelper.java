/*
 * Cuts page images into a grid of eight tiles, two columns by four rows numbered left to right and
 * then top to bottom. It can decode just one region from an encoded image, or crop a bitmap that
 * is already decoded. It also scales resource images down while decoding, downloads a URL straight
 * into a file and writes bitmaps out as JPEG. The region decoders read the image size from a
 * separate stream before asking the BitmapRegionDecoder for a tile, so the caller must supply both
 * for the same image. Out-of-memory failures are logged and turned into null results rather than
 * thrown.
 */
package hk.teldato.model;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import hk.teldato.feed.SkipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class BitmapHelper {
	/**
	 * Reads the image size from input with a bounds-only decode, then decodes tile index from
	 * decoder; the stream is closed here, so the caller must not reuse it. For a 1000×1600 image
	 * each tile is 500×400, and index 5 covers Rect(500, 800, 1000, 1200). Any index other than 0
	 * to 6, negatives included, yields the bottom-right tile.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public static Bitmap decodeRegionFromStream(BitmapRegionDecoder decoder, InputStream input, int index) {
		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options(); 
		int width = 0, height = 0;
		try {
			input = new SkipInputStream(input);
			// Only the header is parsed: outWidth and outHeight are filled in and no pixel memory
			// is allocated, so the returned bitmap is null.
			opts.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeStream(input, null, opts);
			input.close();
			width = opts.outWidth;
			height = opts.outHeight;
			input.close();
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.outWidth = width / 2;
			options.outHeight = height / 4;

			try {
				// Tiles are row-major: even indexes are the left column, odd ones the right, and
				// index / 2 picks the quarter-height row. With odd sizes integer division drops
				// the last column, e.g. width 1001 gives 500-wide tiles whose right edge is x
				// 1000.
				switch (index) {
				case 0:
					return decoder.decodeRegion(new Rect(0, 0, width / 2, height / 4), options);
				case 1:
					return decoder.decodeRegion(new Rect(width / 2, 0, width / 2 + width / 2, height / 4), options);
				case 2:
					return decoder.decodeRegion(new Rect(0, height / 4, width / 2, height / 4 + height / 4), options);
				case 3:
					return decoder.decodeRegion(new Rect(width / 2, height / 4, width / 2 + width / 2, height / 4 + height / 4), options);
				case 4:
					return decoder.decodeRegion(new Rect(0, height * 2 / 4, width / 2, height * 2 / 4 + height / 4), options);
				case 5:
					return decoder.decodeRegion(new Rect(width / 2, height * 2 / 4, width / 2 + width / 2, height * 2 / 4 + height / 4), options);
				case 6:
					return decoder.decodeRegion(new Rect(0, height * 3 / 4, width / 2, height * 3 / 4 + height / 4), options);
				default:
					return decoder.decodeRegion(new Rect(width / 2, height * 3 / 4, width / 2 + width / 2, height * 3 / 4 + height / 4), options);
				}
			} catch (OutOfMemoryError outMemory) {
				// A tile too large for memory returns null at once; the outer catch covers
				// failures during the bounds decode.
				outMemory.printStackTrace();
				Log.e("BitmapHelper", "SplitBitmap: out of memory");
				return null;
			}
		} catch (IOException ioe) {  
			ioe.printStackTrace();
		} catch(OutOfMemoryError outMemory) {
			outMemory.printStackTrace();
			Log.e("BitmapHelper", "SplitBitmap2: out of memory");
		}
		// Reached only after an exception, so bitmap is still the null left by the bounds-only
		// decode.
		return bitmap;
	}
	
	/**
	 * Same tiling as decodeRegionFromStream, but opens file itself to measure the image. A missing
	 * file raises FileNotFoundException, which is an IOException, so the result is null.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public static Bitmap decodeRegionFromFile(BitmapRegionDecoder decoder, File file, int index) {
		Bitmap tmpBmp = null;
		BitmapFactory.Options opts = new BitmapFactory.Options(); 
		int width= 0, height = 0;
		try {
			FileInputStream fin = new FileInputStream(file);
			SkipInputStream input = new SkipInputStream(fin);
			opts.inJustDecodeBounds = true;
			tmpBmp = BitmapFactory.decodeStream(input, null, opts);
			input.close();
			width = opts.outWidth;
			height = opts.outHeight;
			input.close();
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.outWidth = width / 2;
			options.outHeight = height / 4;

			try {
				switch (index) {
		        case 0:
		            return decoder.decodeRegion(new Rect(0, 0, width / 2, height / 4), options);
		        case 1: 
		            return decoder.decodeRegion(new Rect(width / 2, 0, width / 2 + width / 2, height / 4), options);
		        case 2:
		            return decoder.decodeRegion(new Rect(0, height / 4, width / 2, height / 4 + height / 4), options);
		        case 3:
		            return decoder.decodeRegion(new Rect(width / 2, height / 4, width / 2 + width / 2, height / 4 + height / 4), options);
		        case 4:
		            return decoder.decodeRegion(new Rect(0, height * 2 / 4, width / 2, height * 2 / 4 + height / 4), options);
		        case 5:
		            return decoder.decodeRegion(new Rect(width / 2, height * 2 / 4, width / 2 + width / 2, height * 2 / 4 + height / 4), options);
		        case 6:
		            return decoder.decodeRegion(new Rect(0, height * 3 / 4, width / 2, height * 3 / 4 + height / 4), options);
		        default:
		            return decoder.decodeRegion(new Rect(width / 2, height * 3 / 4, width / 2 + width / 2, height * 3 / 4 + height / 4), options);
		        }
			} catch (OutOfMemoryError outMemory) {
				Log.e("BitmapHelper", "SplitBitmap: out of memory");
				outMemory.printStackTrace();
				return null;
			}
		} catch (IOException ioe) {  
			ioe.printStackTrace();
		} catch(OutOfMemoryError outMemory) {
			outMemory.printStackTrace();
			Log.e("BitmapHelper", "SplitBitmap2: out of memory");
		}
		return tmpBmp;
	}
    
    /**
     * Cuts the same two-by-four tile from a bitmap already in memory; for a 1000×1600 source,
     * index 3 starts at (500, 400) and is 500×400. Indexes outside 0 to 6 give the bottom-right
     * tile, and out-of-memory gives null. A source narrower than 2 or shorter than 4 pixels gives
     * a zero tile size, which Bitmap.createBitmap rejects with IllegalArgumentException.
     */
    public static Bitmap cropBitmapPart(Bitmap source, int index) {
    	Bitmap tmp = null;
    	int width = source.getWidth();
        int height = source.getHeight();
        
        try {
	        switch (index) {
	        case 0:
	        	tmp = Bitmap.createBitmap(source, 0, 0, width/2, height/4);
	            return tmp;
	        case 1: 
	        	tmp = Bitmap.createBitmap(source, width/2, 0, width/2, height/4);
	        	return tmp;
	        case 2:
	        	tmp = Bitmap.createBitmap(source, 0, height/4, width/2, height/4);
	        	return tmp;
	        case 3:
	        	tmp = Bitmap.createBitmap(source, width/2, height/4, width/2, height/4);
	        	return tmp;
	        case 4:
	        	tmp = Bitmap.createBitmap(source, 0, height*2/4, width/2, height/4);
	        	return tmp;
	        case 5:
	        	tmp = Bitmap.createBitmap(source, width/2, height*2/4, width/2, height/4);
	        	return tmp;
	        case 6:
	        	tmp = Bitmap.createBitmap(source, 0, height*3/4, width/2, height/4);
	        	return tmp;
	        default:
	        	tmp = Bitmap.createBitmap(source, width/2, height*3/4, width/2, height/4);
	        	return tmp;
	        }
        } catch(OutOfMemoryError outMemory) {
        	tmp = null;
        	Log.e("BitmapHelper", "SplitBitmap: out of memory");
        }
        return tmp;
    }
    
    /**
     * Checks for filename under dir without opening the file.
     */
    public static boolean fileExists(File dir, String filename) {
    	File file = new File(dir, filename);
    	return file.exists();
    }
    
	/**
	 * Decodes a resource shrunk to fit inside width×height: the bounds pass measures it, and the
	 * larger of the two ceiling ratios becomes inSampleSize. For a 2000×1200 resource and a
	 * 500×400 target, widthRatio is 4 and heightRatio 3, so sample size 4 decodes about 500×300.
	 * If both ratios are at most 1 the resource is decoded at full size; width and height must be
	 * positive.
	 */
	public static Bitmap loadResourceSampled(Resources resources, int resId, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(resources, resId, options);
	    
	    int heightRatio = (int)Math.ceil( (float)options.outHeight/(float)height);
	    int widthRatio = (int)Math.ceil( (float)options.outWidth/(float)width);
	    
	    if( heightRatio > 1 || widthRatio > 1 ) {
	    	if ( heightRatio > widthRatio ) {
	            options.inSampleSize = heightRatio;
	         } else {
	            options.inSampleSize = widthRatio;
	         }
	    }
	    // Must be cleared, otherwise the second decode would again return only the bounds.
	    options.inJustDecodeBounds = false;    
	    
	    try {
		    Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
		    return bitmap;
	    } catch(OutOfMemoryError e){
	        Log.e("BitmapHelper", "LoadBitmapResource: out of memory");
        } 
	    return null;
	}
    
	/**
	 * Like loadResourceSampled but takes the smaller ratio, so the result covers the target in at
	 * least one dimension and may exceed it in the other. The same 2000×1200 resource with a
	 * 500×400 target uses sample size 3, giving about 666×400.
	 */
	public static Bitmap loadResourceToFit(Resources resources,int resId, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(resources, resId, options);
	    
	    int heightRatio = (int)Math.ceil( (float)options.outHeight/(float)height);
	    int widthRatio = (int)Math.ceil( (float)options.outWidth/(float)width);
	    
	    if( heightRatio > 1 || widthRatio > 1 ) {
	    	if ( heightRatio < widthRatio ) {
	            options.inSampleSize = heightRatio;
	         } else {
	            options.inSampleSize = widthRatio;
	         }
	    }
	    options.inJustDecodeBounds = false;    
	    
	    try {
		    Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
		    return bitmap;
	    } catch(OutOfMemoryError e){
	        Log.e("BitmapHelper", "LoadBitmapResourceToFit: out of memory");
	    } 
	    return null;
	}
	
	/**
	 * Fetches url with 5-second connect and read timeouts and without following redirects, then
	 * copies the body into file in 32 KB chunks, replacing any earlier content. Returns true once
	 * every step finishes; any failure, checked or not, is rethrown unchanged through sneakyThrow.
	 */
	public static boolean downloadFile(String url, File file) throws IOException {
         try {
        	 DefaultHttpClient httpClient = new DefaultHttpClient();
             HttpParams params = httpClient.getParams();
             HttpConnectionParams.setConnectionTimeout(params, 5000);
             HttpConnectionParams.setSoTimeout(params, 5000);
             HttpConnectionParams.setSocketBufferSize(params, 32 * 1024);
             HttpGet get = new HttpGet(URI.create(url));
             HttpClientParams.setRedirecting(get.getParams(), false);
             HttpResponse response = httpClient.execute(get);
             HttpEntity entity = response.getEntity();
             // BufferedHttpEntity reads the whole response before getContent returns, so a
             // download needs memory equal to its size.
             InputStream is = new BufferedHttpEntity(entity).getContent();

             FileOutputStream fostream = new FileOutputStream(file);
             int length = 0;
             byte[] tmp = new byte[32 * 1024];
             while ((length = is.read(tmp)) != -1) {
                 fostream.write(tmp, 0, length);
             }
             fostream.close();
             is.close();

             // A new client is built on each call, so its connection manager is shut down here to
             // release the connection.
             ClientConnectionManager manager = httpClient.getConnectionManager();
             manager.shutdown();
             return true;
         } catch (Throwable e) {
             // Checked exceptions propagate without being declared
             throw BitmapHelper.<RuntimeException>sneakyThrow(e);
         }
     }
     
	/**
	 * Writes bitmap as JPEG at quality 80 to filename under dir, overwriting any file of that
	 * name.
	 */
	public static void saveBitmapAsJpeg(File dir, Bitmap bitmap, String filename) throws IOException {
        File file = new File(dir, filename);
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        fos.close();
	}

	/**
	 * Throws thrown as it is, while letting callers write throw sneakyThrow(e): the cast to T is
	 * unchecked and erased, so no checked-exception rule applies. Because this method always
	 * throws, the caller's own throw never runs.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
