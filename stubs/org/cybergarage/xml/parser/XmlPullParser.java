/*
 * Stand-in for CyberLink's org.cybergarage.xml.parser.XmlPullParser, which no
 * served CyberLink jar holds. It hands on to the JAXP parser of the served
 * upnp-stack (it.cnr.isti.domoware.cyberdomo:upnp-stack:1.8.0); MediaCallback
 * only calls new XmlPullParser() and parse(String).
 */
package org.cybergarage.xml.parser;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XmlPullParser extends JaxpParser {

	public XmlPullParser() {
		super();
	}

	/**
	 * The served Parser reads a String through StringBufferInputStream, which
	 * keeps only the low byte of each char and so breaks any non-ASCII title.
	 * Here the text goes to JAXP as characters instead.
	 */
	@Override
	public Node parse(String descr) throws ParserException {
		try {
			Element root = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder()
					.parse(new InputSource(new StringReader(descr)))
					.getDocumentElement();
			if (root == null)
				return null;
			return parse(null, root);
		} catch (Exception e) {
			throw new ParserException(e);
		}
	}
}
