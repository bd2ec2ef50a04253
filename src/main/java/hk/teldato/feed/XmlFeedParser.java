/*
 * Parses an XML string with Android's Xml.parse and forwards a filtered subset of SAX events to
 * the listener. Each parse runs a new SaxHandler, which sets the shared capturing flag when an
 * element has one of six known names and passes on that element's start, text and end only while
 * the flag holds. An element pushes its parent's flag on start and pops it on end, so capture
 * resumes once a nested unknown element closes.
 */
package hk.teldato.feed;

import android.util.Xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class XmlFeedParser {
	public XmlFeedListener listener;
	boolean capturing;
	private String source;

	private class SaxHandler extends DefaultHandler {
		// The capture state of each open element's parent, restored when the element ends.
		private final java.util.Deque<Boolean> enclosing = new java.util.ArrayDeque<Boolean>();

		// Event Handlers
		@Override
		public void startDocument() {
		}

		@Override
		public void endDocument() {
			if (listener != null) {
				listener.onDocumentEnd();
			}
		}

		@Override
		public void characters(final char ch[], final int start, final int length) {
			if (listener != null && capturing) {
				listener.onCharacters(ch, start, length);
			}
		}

		@Override
		public void startElement(final String namespaceURI, final String localName,
				final String qName, final Attributes atts) {
			// Pushed even when listener is null, so each pop in endElement has a matching push.
			enclosing.push(capturing);

			// only the known feed elements are captured
			if (listener != null) {
				// Matching ignores case; any other name, even inside a captured element, stops
				// capture until it ends.
				if (qName.equalsIgnoreCase("pub") || qName.equalsIgnoreCase("issue")
						|| qName.equalsIgnoreCase("page") || qName.equalsIgnoreCase("section")
						|| qName.equalsIgnoreCase("subsection") || qName.equalsIgnoreCase("servername")) {
					capturing = true;
					listener.onElementStart(qName, atts);
				} else {
					capturing = false;
				}
			}
		}

		@Override
		public void endElement(final String namespaceURI, final String localName,
				final String qName) {
			if (listener != null && capturing) {
				listener.onElementEnd(qName);
			}
			capturing = enclosing.pop();
		}
	}

	private void parseDocument() {
    	// parse the string content
        try {
			Xml.parse(source, new SaxHandler());
		} catch (SAXException e) {
			throw sneakyThrow(e);
		}
	}

	public final void parse(final String content) {
    	source = content;
        parseDocument();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
