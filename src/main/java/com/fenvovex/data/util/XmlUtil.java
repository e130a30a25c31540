/*
 * Small DOM helpers. A DocumentBuilder is built on first use, kept in a static field and reused to
 * create empty documents. A serializer turns a document into indented text, and two readers look
 * up a direct child by name or collect element children into name-to-text pairs. A null parent
 * gives null from both readers, and the serializer reports errors in its returned text instead of
 * throwing.
 */
package com.fenvovex.data.util;

import java.io.StringWriter;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtil {

	private static DocumentBuilder _documentBuilder = null;

	public static String domToString(Document doc) {
		StringWriter sw = new StringWriter();
		try {
			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer trans = transFactory.newTransformer();
			// Indentation is switched on, with a two-space step set through the transformer's
			// extra output property.
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			trans.transform(new DOMSource(doc), new StreamResult(sw));
		} catch (Exception ex) {
			// On failure the exception text is appended to whatever was already written and
			// returned, so the result may not be well-formed XML.
			sw.getBuffer().append(ex.toString());
			// nothing, just return the exception
		}
		return sw.toString();
	} // domToString

	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		// Built on the first call and then returned to every later caller, including
		// createDocument.
		if (null == _documentBuilder) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			_documentBuilder = factory.newDocumentBuilder();
		}
		return _documentBuilder;
	}

	/**
	 * Creates a new (empty) DOM document, ready for new content.
	 */
	public static Document createDocument() throws Exception {
		return getDocumentBuilder().newDocument();
	} // createDocument

	public static Node getChildNodeByName(Node parentNode, String childName) {
		if (null == parentNode) {
			return null;
		}
		NodeList children = parentNode.getChildNodes();
		if (null == children) {
			return null;
		}
		for (int i=0; i<children.getLength(); i++) {
			Node child = children.item(i);
			// Compares node names exactly and only among direct children, returning the first
			// match; deeper descendants are not searched.
			if (child.getNodeName().equals(childName)) {
				return child;
			}
		}
		return null;
	} // getChildNodeByName

	public static LinkedHashMap<String, String> parseAttrValList(Node parentNode) {
		if (null == parentNode) {
			return null;
		}

		LinkedHashMap<String, String> resultList = new LinkedHashMap<String, String>();

		NodeList childrenNodes = parentNode.getChildNodes();
		for (int i = 0; i < childrenNodes.getLength(); i++) {
			Node childNode = childrenNodes.item(i);
			// Only element children become entries: <attrs><a> x </a><b/></attrs> gives {a="x",
			// b=null}.
			String attrName = childNode.getNodeName().trim();
			if (childNode.getNodeType() != Node.ELEMENT_NODE) {
				// ignore text, comments and other non-element nodes that are direct children of attr list
				continue;
			}

			String attrVal = null;
			Node valueTextNode = childNode.getFirstChild();
			// The value is the trimmed text of the first child only when that child is a text
			// node; any other first child leaves the value null.
			if (null != valueTextNode && valueTextNode.getNodeType() == Node.TEXT_NODE) {
				attrVal = valueTextNode.getNodeValue();
				if (null != attrVal) {
					attrVal = attrVal.trim();
				}
			}
			// A repeated name overwrites the earlier value but keeps its first position in the
			// LinkedHashMap's order.
			resultList.put(attrName, attrVal);
		} // for each child

		return resultList;
	} // parseAttrValList

} // XmlUtil
