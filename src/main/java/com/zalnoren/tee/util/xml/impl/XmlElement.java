/*
 * Builds an XML element tree in memory and writes it out as one document. Each node keeps a fixed
 * name, an optional text value that can be flagged for CDATA output, attributes by name, and child
 * nodes in the order they were appended. store opens a kXML serializer on the given writer and
 * passes it to the root's printNode, which recurses through the children to write the whole
 * subtree.
 */
package com.zalnoren.tee.util.xml.impl;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.kxml2.io.KXmlSerializer;

public final class XmlElement {

    private final String name;
    private String value;
    /**
     * When true, printNode writes the value as a CDATA section instead of as text; it has no
     * effect while the value is null.
     */
    private boolean isCDataSection;

    private final List<XmlElement> children;
    /**
     * A HashMap, so attributes are written in no guaranteed order, and setting an existing name
     * replaces its earlier value.
     */
    private final Map<String, String> attributes;

    public XmlElement(String name) {
        this.name = name;
        this.children = new LinkedList<>();
        this.attributes = new HashMap<>();
    }

    /**
     * Returns the live map, so changes made through it show up in later output.
     */
    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    public List<XmlElement> getChildren() {
        return this.children;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isCDataSection() {
        return this.isCDataSection;
    }

    public void setCDataSection(boolean isCDataSection) {
        this.isCDataSection = isCDataSection;
    }

    public String getName() {
        return this.name;
    }

    public void appendChild(XmlElement child) {
        this.children.add(child);
    }
    
    public void setAttribute(String attrName, String attrValue) {
        this.attributes.put(attrName, attrValue);
    }
    
    public String getAttribute(String attrName) {
        return this.attributes.get(attrName);
    }

    public void store(Writer out) throws IOException {
        KXmlSerializer serializer = new KXmlSerializer();

        serializer.setOutput(out);
        // Turns on indented output before startDocument writes a declaration naming UTF-8 with
        // standalone set to no.
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        serializer.startDocument("UTF-8", false);
        
        printNode(serializer);

        serializer.endDocument();
    }

    private void printNode(KXmlSerializer serializer) throws IOException {
        serializer.startTag(null, this.getName());
        // Attributes are written straight after startTag because the serializer accepts them only
        // before any content.
        for (Map.Entry<String, String> attribute: this.attributes.entrySet()) {
            serializer.attribute(null, attribute.getKey(), attribute.getValue());
        }
        
        String value = this.getValue();
        if (null != value) {
            if (this.isCDataSection()) {
                serializer.cdsect(value);
            } else {
                serializer.text(value);
            }
        }

        // Children follow the value, so an element with both has its text ahead of the first child
        // tag.
        for (XmlElement child : this.children) {
            child.printNode(serializer);
        }

        serializer.endTag(null, this.getName());
    }
}
