/*
 * Callbacks for feed parse events: element start and end, character runs and document end.
 */
package hk.teldato.feed;

import org.xml.sax.Attributes;

public interface XmlFeedListener {
	void onDocumentEnd();

	void onCharacters(char[] ch, int start, int length);

	void onElementStart(String qname, Attributes atts);

	void onElementEnd(String qname);
}
