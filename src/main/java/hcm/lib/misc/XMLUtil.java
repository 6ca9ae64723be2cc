/*
 * Parses XML text into a JDOM Document, writes a Document back out as pretty or raw text, and
 * reads element or attribute values, with null input giving null.
 */
package hcm.lib.misc;

import hcm.lib.exception.LDException;

import java.io.IOException;
import java.io.StringReader;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public class XMLUtil {

	public static Document buildFromString(String xml) throws LDException {
		try {
			SAXBuilder builder = new SAXBuilder();
			// an external entity or DTD is read as empty, never fetched
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			return builder.build(new StringReader(xml));
		} catch (JDOMException | IOException e) {
			throw new LDException("The XML cannot be parsed.", e);
		}
	}

	public static String outputString(Document document, boolean pretty) {
		// Pretty format indents and trims text whitespace, while raw format writes the content as
		// it stands.
		return new XMLOutputter(pretty ? Format.getPrettyFormat() : Format.getRawFormat()).outputString(document);
	}

	public static String getValue(Element element) {
		// Only leading and trailing whitespace is removed, and an element with no text gives an
		// empty string.
		return element == null ? null : element.getTextTrim();
	}

	public static String getValue(Attribute attribute) {
		return attribute == null ? null : attribute.getValue();
	}
}
