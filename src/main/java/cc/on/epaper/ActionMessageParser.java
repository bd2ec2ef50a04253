/*
 * Reads an XML stream with a pull parser and returns the text found directly inside a "msg"
 * element, or null if there is none. Text directly inside an "action" element is read the same way
 * and stored in a local variable. The stream is always closed before the method returns or throws.
 */
package cc.on.epaper;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ActionMessageParser {
    // We don't use namespaces
    private static final String ns = null;

    // Parse the action/msg
    public static String parseActionMessage(InputStream in) throws IOException, XmlPullParserException {

   		String action = null;
   		String msg = null;

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            
            int event = parser.getEventType();
            
            // Every start tag in the document is checked, not only direct children of the root. A
            // later "msg" overwrites an earlier one, so the last msg with text wins.
            while ( event != XmlPullParser.END_DOCUMENT ) {
            	
            	if ( event == XmlPullParser.START_TAG ) {
            		String tag = parser.getName();
            			
            		if ( tag.equals("action") ) {
            			event = parser.next();
            			if ( event == XmlPullParser.TEXT ) {
            				action = parser.getText();
            			} else {
            				// The event is not advanced here, so the loop itself handles the
            				// non-text event, such as a nested start tag or the element's end tag.
            				continue;
            			}
            		} else if ( tag.equals("msg") ) {
            			event = parser.next();
            			if ( event == XmlPullParser.TEXT ) {
            				msg = parser.getText();
            			} else {
            				continue;
            			}
            		}
            		
            		// Steps past the text event just read, or past a start tag of any other name.
            		event = parser.next(); // move on to the next event
            		continue;
            	}
            	
            	event = parser.next();
            }
        } finally {
            in.close();
        }
        
        return msg;
    }
}
