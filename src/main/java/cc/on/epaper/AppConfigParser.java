/*
 * Parses a config XML document and writes the values it finds into EpaperSettings. parseConfig
 * moves to the root start tag and closes the stream in every case. parseConfigElements walks the
 * root's children. "config", "adconfig" and "appscount" are stored as URL settings, and
 * "menuduration" as a number. Any other element's subtree is skipped. Settings are written as each
 * element is read, so a document that lacks one of the two required URLs still updates the others
 * before returning false.
 */
package cc.on.epaper;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import hk.teldato.model.EpaperSettings;

public final class AppConfigParser {

    // Parse the config file
    public static Boolean parseConfig(InputStream in) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Positions the parser on the root start tag. This throws if the first non-whitespace
            // content is not a tag.
            parser.nextTag();
            return parseConfigElements(parser);
        } finally {
            in.close();
        }
    }


    // Parses the contents of the entire config
    private static Boolean parseConfigElements(XmlPullParser parser) throws IOException, XmlPullParserException {

    	// ret is never changed, so the result depends only on whether both "config" and "adconfig"
    	// were seen.
    	Boolean ret = true;
    	Boolean pubConfigSet = false;
    	Boolean adConfigSet = false;
    	
        // iterate all elements
        while ( true ) {
        	int eventType = parser.next();
        	
        	// Stops at the first end tag seen after a child has been consumed. That tag is the
        	// root's close as long as each recognised child holds only text.
        	if ( eventType == XmlPullParser.END_TAG ) {
        		break;
        	}
        	
        	if ( parser.getEventType() != XmlPullParser.START_TAG ) {
                continue;
            }
        	
            String name = parser.getName();
            String text = "";
            
            if ( name.equals("config") ) {
            	text = readText(parser);
            	// readText returns an empty string, not null, when there is no text. An empty
            	// <config/> therefore still stores an empty URL and counts as present.
            	if ( text != null ) {
            		EpaperSettings.setPubConfigUrl(text);
            		pubConfigSet = true;
            	}
            } else if ( name.equals("adconfig") ) {
            	text = readText(parser);
            	if ( text != null ) {
            		EpaperSettings.setAppConfigUrl(text);
            		adConfigSet = true;
            	}
            } else if ( name.equals("appscount") ) {
            	text = readText(parser);
            	if ( text != null ) {
            		EpaperSettings.setAppsCountUrlFormat(text);
            	}
            } else if ( name.equals("menuduration") ) {
            	text = readText(parser);

            	// -1 marks "no valid value". For example, "300" stores 300, while "", "abc" or
            	// "-5" leave the setting unchanged.
            	long duration = -1;
            	
            	try {
                	duration = Long.parseLong(text);
            	} catch ( NumberFormatException e ) {
            		e.printStackTrace();
            	}
            	
            	if ( duration >= 0 ) {
            		EpaperSettings.setMenuDuration(duration);
            	}
            } else {
                skip(parser);
            }
        }
        
        return ret && pubConfigSet && adConfigSet;
    }

    
    // Reads the text content of the current tag.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";

        // After the text, nextTag moves to the element's end tag, so the caller's next() continues
        // with the following sibling. For an empty element, next() has already consumed that end
        // tag.
        if ( parser.next() == XmlPullParser.TEXT ) {
            result = parser.getText();
            parser.nextTag();
        }
        
        return result;
    }
    

    /**
     * The parser must be on a start tag. Depth counts open elements, e.g. <a><b/></a>: depth
     * starts at 1, rises to 2 at <b>, drops to 1 at </b>, and reaches 0 at </a>.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if ( parser.getEventType() != XmlPullParser.START_TAG ) {
            throw new IllegalStateException();
        }
        
        int depth = 1;
        while ( depth != 0 ) {
            switch ( parser.next() ) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
                
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
}
