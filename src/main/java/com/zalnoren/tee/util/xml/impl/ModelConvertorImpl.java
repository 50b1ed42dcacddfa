/*
 * Builds a Model from a model XML document. Types are read in a first pass over the root's
 * children and links in a second, so a link can name a type declared after it. Each type element
 * becomes a ModelNode. Its Content is chosen by the content class and filled from its default,
 * min, max and val children. Each link element resolves its parent and child type names through
 * the model.
 */
package com.zalnoren.tee.util.xml.impl;

import com.zalnoren.tee.tree.model.BooleanContent;
import com.zalnoren.tee.tree.model.CharContent;
import com.zalnoren.tee.tree.model.ChoiceLink;
import com.zalnoren.tee.tree.model.Content;
import com.zalnoren.tee.tree.model.DecimalContent;
import com.zalnoren.tee.tree.model.EnumeratedContent;
import com.zalnoren.tee.tree.model.IntegerContent;
import com.zalnoren.tee.tree.model.Link;
import com.zalnoren.tee.tree.model.LinkCardinality;
import com.zalnoren.tee.tree.model.Model;
import com.zalnoren.tee.tree.model.ModelNode;
import com.zalnoren.tee.tree.model.SingleLink;
import com.zalnoren.tee.tree.model.StringContent;
import com.zalnoren.tee.tree.model.ValidationException;
import com.zalnoren.tee.util.xml.ModelConvertor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.kxml2.kdom.Element;

public class ModelConvertorImpl extends AbstractXmlConvertor implements ModelConvertor {
  
  /**
   * Lets a document write content="&int;", which the parser expands to "java.lang.Integer".
   */
  protected Map<String, String> defineEntities() {
    Map<String, String> entities = super.defineEntities();
    
    entities.put("byte", Byte.class.getName());
    entities.put("short", Short.class.getName());
    entities.put("int", Integer.class.getName());
    entities.put("long", Long.class.getName());
    entities.put("char", Character.class.getName());
    entities.put("boolean", Boolean.class.getName());
    entities.put("string", String.class.getName());
    entities.put("float", Float.class.getName());
    entities.put("double", Double.class.getName());
    
    return entities;
  }
  
  protected Object importStructure(Element root) throws Exception {
    
    String modelName = root.getAttributeValue(null, NAME_ATTR);
    if (modelName == null)
      throw new ValidationException("Attribute name is required!");
    
    Model model = new Model(modelName);
    
    List<Element> childElements = getChildElements(root);
    
    // load meta types
    for (Element child : childElements) {
      // Any other child element is ignored in both passes.
      if (TYPE_TAG.equals(child.getName())) {
        model.addMetaType(createType(child));
      }
    }
    
    // load links/relations
    for (Element child : childElements) {
      String tagName = child.getName();
      
      if (LINK_SINGLE_TAG.equals(tagName)) {
        model.addLink(createLink(model, child, true));
        
      } else if (LINK_CHOICE_TAG.equals(tagName)) {
        model.addLink(createLink(model, child, false));
      }
    }
    
    return model;
  }
  
  private static ModelNode createType(Element tag) throws Exception {
    String name = tag.getAttributeValue(null, NAME_ATTR);
    String description = tag.getAttributeValue(null, DESCR_ATTR);
    
    String contentType = tag.getAttributeValue(null, TYPE_CONTENT_ATTR);
    if (contentType == null || contentType.length() == 0) {
      // A missing or empty content attribute means string; it is given in entity form so the
      // resolution below handles it.
      contentType = "&string;";
    }
    
    // An entity-form name such as the "&string;" default is turned into a class name here; unknown
    // names pass through, so "&java.util.Date;" becomes "java.util.Date".
    if (contentType.charAt(0) == '&' && contentType.charAt(contentType.length() - 1) == ';') {
      contentType = resolveEntity(contentType.substring(1, contentType.length() - 1));
    }
    
    // An unknown class name makes Class.forName throw ClassNotFoundException, ending the import.
    Class content = Class.forName(contentType);
    
    String s = tag.getAttributeValue(null, TYPE_ALLOWS_NULL_ATTR);
    // Null values are allowed unless the attribute is present and non-empty; Boolean.valueOf reads
    // only "true", in any case, as true, so "yes" disallows null.
    boolean allowsNull = (s != null && s.length() != 0)
        ? Boolean.valueOf(s).booleanValue()
        : true;
    
    String min = null;
    String max = null;
    String def = null;
    List<String> vals = new ArrayList<String>();
    
    String itemName = null;
    
    List<Element> childElements = getChildElements(tag);
    
    // Child tags other than default, min, max and val are ignored; a repeated default, min or max
    // keeps the last one, while val texts are collected in document order.
    for (Element child : childElements) {
      itemName = child.getName();
      if (TYPE_DEFAULT_TAG.equals(itemName)) {
        def = getTextContent(child).trim();
        
      } else if (TYPE_MIN_TAG.equals(itemName)) {
        min = getTextContent(child).trim();
        
      } else if (TYPE_MAX_TAG.equals(itemName)) {
        max = getTextContent(child).trim();
        
      } else if (TYPE_VAL_TAG.equals(itemName)) {
        vals.add(getTextContent(child).trim());
      }
    }
    
    return new ModelNode(name, description, createContent(content, allowsNull, def, min, max, vals));
  }
  
  private static Content createContent(Class content, boolean allowsNull, String def,
      String min, String max, List<String> vals) throws Exception {
    Content result = null;
    
    // All four integer kinds share Long bounds and default, so min "-5" for a byte type is parsed
    // as -5L; a non-numeric text throws NumberFormatException.
    if (content == Byte.class || content == Short.class || content == Integer.class
        || content == Long.class) {
      Long minValue = ((min != null)
          ? new Long(min)
          : null);
      Long maxValue = ((max != null)
          ? new Long(max)
          : null);
      Long defValue = ((def != null)
          ? new Long(def)
          : null);
      result = new IntegerContent(content, minValue, maxValue, defValue, allowsNull);
      
    } else if (content == Float.class || content == Double.class) {
      Double minValue = ((min != null)
          ? new Double(min)
          : null);
      Double maxValue = ((max != null)
          ? new Double(max)
          : null);
      Double defValue = ((def != null)
          ? new Double(def)
          : null);
      result = new DecimalContent(content, minValue, maxValue, defValue, allowsNull);
      
    } else if (content == Boolean.class) {
      // Boolean returns at once, so val children never wrap a boolean type in EnumeratedContent;
      // with no default tag, Boolean.valueOf(null) gives false.
      return new BooleanContent(Boolean.valueOf(def), allowsNull);
      
    } else if (content == String.class) {
      // For strings, min and max are length limits parsed as Integer, and the default text is kept
      // as is.
      Integer minLen = ((min != null)
          ? new Integer(min)
          : null);
      Integer maxLen = ((max != null)
          ? new Integer(max)
          : null);
      result = new StringContent(minLen, maxLen, def, allowsNull);
      
    } else if (content == Character.class) {
      // Only the first character of the default text is used, so "xyz" gives 'x'.
      Character defValue = ((def != null)
          ? new Character(def.charAt(0))
          : null);
      result = new CharContent(defValue, allowsNull);
      
    } else {
      // Any other class gets a plain Content whose default is converted from the text by the
      // content itself.
      result = new Content(content, null, allowsNull);
      result.setDefaultContent(result.createFromString(def));
    }
    
    // When val children exist, the base content is wrapped: each text is converted with the base
    // content's createFromString, so for an int type with vals "1" and "2" the allowed values are
    // those two converted objects, and the base default becomes the enumeration default.
    if (!vals.isEmpty()) {
      Object[] objVals = new Object[vals.size()];
      
      for (int i = 0; i < objVals.length; i++) {
        objVals[i] = result.createFromString(vals.get(i));
      }
      
      return new EnumeratedContent(result, objVals, result.getDefaultContent(), allowsNull);
    }
    
    return result;
  }
  
  private static Link createLink(Model model, Element node, boolean isSingle) {
    String cardinality = node.getAttributeValue(null, LINK_CARDINALITY_ATTR);
    if (cardinality == null || cardinality.length() == 0) {
      // A missing or empty cardinality means "*", which LinkCardinality.valueOf parses.
      cardinality = "*";
    }
    LinkCardinality cardinalityVal = LinkCardinality.valueOf(cardinality);
    
    ModelNode parent = model.getMetaType(node.getAttributeValue(null, LINK_PARENT_ATTR));
    Link link = null;
    if (isSingle) {
      link = new SingleLink(parent, model.getMetaType(node.getAttributeValue(null, LINK_CHILD_ATTR)),
          cardinalityVal);
      
    } else {
      StringTokenizer childNames = new StringTokenizer(
          node.getAttributeValue(null, LINK_CHILDREN_ATTR), "\n \t ,");
      ModelNode[] children = new ModelNode[childNames.countTokens()];
      for (int i = 0; i < children.length; i++) {
        children[i] = model.getMetaType(childNames.nextToken());
      }
      
      link = new ChoiceLink(parent, children, cardinalityVal);
    }
    
    return link;
  }
  
  /**
   * Maps the nine built-in short names to wrapper class names and returns any other text
   * unchanged, to be used as a full class name.
   */
  private static String resolveEntity(String entity) {
    String fullName = null;
    if ("byte".equals(entity)) {
      fullName = Byte.class.getName();
      
    } else if ("short".equals(entity)) {
      fullName = Short.class.getName();
      
    } else if ("int".equals(entity)) {
      fullName = Integer.class.getName();
      
    } else if ("long".equals(entity)) {
      fullName = Long.class.getName();
      
    } else if ("char".equals(entity)) {
      fullName = Character.class.getName();
      
    } else if ("boolean".equals(entity)) {
      fullName = Boolean.class.getName();
      
    } else if ("string".equals(entity)) {
      fullName = String.class.getName();
      
    } else if ("float".equals(entity)) {
      fullName = Float.class.getName();
      
    } else if ("double".equals(entity)) {
      fullName = Double.class.getName();
      
    } else {
      fullName = entity;
    }
    return fullName;
  }
  
}
