/*
 * Converts a SettingsCopyChoice to XML and back by reflection over its public fields: each field
 * name becomes a child element of choice, with the text "true" or "false". getXml builds the
 * document with the BaseXml helpers, while parseXml reads the root and hands its children to
 * parse, which also serves callers holding an already parsed node list.
 */
package org.op.video.job.copypaste;

import java.lang.reflect.Field;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** A copy choice as {@code <choice><colorExp>true</colorExp>...</choice>}. */
public class SettingsCopyChoiceXml extends BaseXml {
    public String getXml(SettingsCopyChoice choice) {
        try {
            Document doc = newDocument();
            Element root = doc.createElement("choice");
            // One child per public field; for example, a choice with only colorExp on yields a
            // colorExp element holding true and every other element holding false.
            for (Field f : SettingsCopyChoice.class.getFields()) {
                Element e = doc.createElement(f.getName());
                e.setTextContent(String.valueOf(f.getBoolean(choice)));
                root.appendChild(e);
            }
            return toXml(root);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public SettingsCopyChoice parseXml(String xml) {
        try {
            return parse(parseRoot(xml).getChildNodes());
        } catch (Exception e) {
            // Any failure, from malformed XML to a reflection error, surfaces as
            // IllegalArgumentException with the cause attached.
            throw new IllegalArgumentException(e);
        }
    }

    /** The children of a choice element; a group not named stays off. */
    public SettingsCopyChoice parse(NodeList nodes) {
        SettingsCopyChoice choice = new SettingsCopyChoice();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Skips text and other non-element children, such as the whitespace between elements.
            // Boolean.parseBoolean gives true only for "true" in any letter case, and anything
            // else gives false; a repeated element ends with its last value.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                try {
                    SettingsCopyChoice.class.getField(n.getNodeName()).setBoolean(choice, Boolean.parseBoolean(n.getTextContent().trim()));
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    // a group this version does not know
                }
            }
        }
        return choice;
    }
}
