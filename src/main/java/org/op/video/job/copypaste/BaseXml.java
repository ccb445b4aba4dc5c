/*
 * Creates, parses and serializes DOM documents for the settings XML, and looks up child nodes by
 * name. Strings are parsed as UTF-8 bytes, and serializing writes just the node without an XML
 * declaration.
 */
package org.op.video.job.copypaste;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** DOM helpers of the settings XML. */
public class BaseXml {
    /** The first child element of that name, or null. */
    protected Node getChildNode(Node parent, String name) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Only the first match counts. Text nodes are named "#text", so an element name never
            // matches them.
            if (nodes.item(i).getNodeName().equals(name)) {
                return nodes.item(i);
            }
        }
        return null;
    }

    /** The text of the first child element of that name, or null. */
    protected String getChildNodeValueString(Node parent, String name) {
        Node n = getChildNode(parent, name);
        // getTextContent joins the text of all descendants of the node.
        return n == null ? null : n.getTextContent();
    }

    protected Document newDocument() throws Exception {
        return builder().newDocument();
    }

    protected Element parseRoot(String xml) throws Exception {
        return builder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    protected String toXml(Node node) throws Exception {
        // The default transformer copies the node unchanged.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // Without a declaration, the result is just the element and can be stored or embedded as
        // it is.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(node), new StreamResult(w));
        return w.toString();
    }

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Any input with a DOCTYPE declaration fails to parse, so no entity declarations are ever
        // expanded.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder();
    }
}
