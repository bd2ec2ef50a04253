/*
 * Reads a Reader to its end in 1024-character chunks and returns the text, closing the reader even
 * when a read throws.
 */
package hk.teldato.model;

import java.io.IOException;
import java.io.Reader;

public final class ReaderUtils {
    
    public static String readAll(Reader in) throws IOException {
        StringBuffer buf = new StringBuffer(1024);
        char[] cbuf = new char[1024];
        int nread = 0;
        try {
            while ((nread = in.read(cbuf)) != -1) {
                buf.append(cbuf, 0, nread);
            }
        } finally {
            in.close();
        }
        return buf.toString();
    }

}
