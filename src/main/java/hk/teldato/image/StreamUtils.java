/*
 * Copies one stream into another in 1 KB chunks until end of stream; any exception ends the copy
 * quietly.
 */
package hk.teldato.image;

import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
	
	public static void copy(final InputStream in, final OutputStream out) {
		try{
			byte[] buffer = new byte[1024];
			int len = 0;
			while((len = in.read(buffer, 0, 1024)) != -1)
			{
				out.write(buffer, 0, len);
			}
		}catch(Exception ex){
			return;
		}
	}
		
}
