/*
 * Parses XML with the kXML parser into a kDOM document and passes its root element to the
 * subclass, which builds the result. URL input ends up in the stream method. Subclasses may add
 * entity replacements before parsing, and they can use the two static helpers to read child
 * elements and text-only content.
 */
package com.zalnoren.tee.util.xml.impl;

import com.zalnoren.tee.tree.model.ValidationException;
import com.zalnoren.tee.util.xml.XmlConvertor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;

public abstract class AbstractXmlConvertor implements XmlConvertor {
  
  public final Object importStructure(URL xmlUrl) throws Exception {
    InputStream in = null;
    try {
      in = xmlUrl.openStream();
      // The stream is closed here even if parsing fails; an error while closing is ignored so it
      // cannot hide the result or the original exception.
      return importStructure(in);
      
    } finally {
      if (in != null) {
        try {
          in.close();
          
        } catch (IOException e) {
          // Ignore
        }
      }
    }
  }
  
  public Object importStructure(InputStream xmlStream) throws Exception {
    KXmlParser parser = new KXmlParser();
    // InputStreamReader without a charset decodes with the platform default charset.
    parser.setInput(new InputStreamReader(xmlStream));
    
    final Map<String, String> entities = defineEntities();
    
    for (final Map.Entry<String, String> entry : entities.entrySet()) {
      // Entities must be defined before parse, so references such as &int; in the document expand
      // while it is read.
      parser.defineEntityReplacementText(entry.getKey(), entry.getValue());
    }
    
    Document doc = new Document();
    // read the input and produce the parse tree
    doc.parse(parser);
    
    // get base element
    Element root = doc.getRootElement();
    
    // return imported structure
    return importStructure(root);
  }
  
  protected Map<String, String> defineEntities() {
    return new Hashtable<String, String>();
  }
  
  protected abstract Object importStructure(Element root) throws Exception;
  
  protected static List<Element> getChildElements(Element element) {
    List<Element> childElements = new ArrayList<Element>();
    int len = element.getChildCount();
    for (int i = 0; i < len; i++) {
      if (element.getType(i) == Element.ELEMENT) {
        childElements.add((Element) element.getChild(i));
      }
    }
    
    return childElements;
  }
  
  protected static String getTextContent(Element element) throws ValidationException {
    StringBuffer buf = new StringBuffer();
    int len = element.getChildCount();
    for (int i = 0; i < len; i++) {
      // Text parts are concatenated and other non-element children are skipped; an element with no
      // children yields an empty string.
      if (element.isText(i)) {
        buf.append(element.getText(i));
        
      } else if (element.getType(i) == Element.ELEMENT) {
        throw new ValidationException("Not text-only content!");
      }
    }
    
    return buf.toString();
  }
  
}
