/*
 * Parses an XML string into a DOM document, and reads the text of the first element with a given
 * tag under an element. A parse failure gives null, so callers must check before use; a missing
 * tag gives an empty string.
 */
package smart.busprovider;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLParser {
	public Document getDomElement(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	public String getValue(Element item, String tag) {
		NodeList n = item.getElementsByTagName(tag);
		if (n.getLength() == 0)
			return "";
		// getTextContent joins the text of all descendants of that first match.
		return n.item(0).getTextContent();
	}
}
