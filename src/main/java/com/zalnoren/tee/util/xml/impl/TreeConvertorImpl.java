/*
 * Builds a Tree from an XML document whose root names a model in its tree:modelref attribute. Each
 * element becomes a TreeNode typed by its tag name. Its value is its trimmed text when it has no
 * child elements and its tree:value attribute otherwise, and its child elements are built
 * recursively beneath it. Node creation and validation go to the model when one is found, and to
 * local parsing of built-in type names when not.
 */
package com.zalnoren.tee.util.xml.impl;

import com.zalnoren.tee.tree.Tree;
import com.zalnoren.tee.tree.TreeNode;
import com.zalnoren.tee.tree.model.Model;
import com.zalnoren.tee.tree.model.ModelSpace;
import com.zalnoren.tee.tree.model.ValidationException;
import com.zalnoren.tee.util.xml.TreeConvertor;

import java.util.List;

import org.kxml2.kdom.Element;

/**
 * Imports tree structures from XML.
 */
public final class TreeConvertorImpl extends AbstractXmlConvertor implements TreeConvertor {
  
  /** The name of the 'tree valued' attribute */
  private static final String TREE_VALUE_ATTR = TREE_PREFIX + ":" + TreeConvertor.TREE_VALUE_ATTR;
  
  /** The name of the 'model name' attribute */
  private static final String TREE_MODELREF_ATTR = TREE_PREFIX + ":" + TreeConvertor.TREE_MODELREF_ATTR;
  
  protected Object importStructure(Element root) throws Exception {
    
    String modelName = root.getAttributeValue(null, TREE_MODELREF_ATTR);
    if (modelName == null)
      throw new ValidationException("Attribute " + TREE_MODELREF_ATTR + " is required!");
    
    // A null model is allowed: nodes are then built by createTreeNodeFromString and not validated.
    Model model = ModelSpace.get(modelName);
    
    TreeNode rootNode = createTreeNode(root, null, model);
    
    return new Tree(modelName, rootNode);
  }
  
  private TreeNode createTreeNode(Element tag, TreeNode parent, Model model) throws Exception {
    TreeNode result = null;
    
    String type = tag.getName();
    
    List<Element> childElements = getChildElements(tag);
    
    if (childElements.isEmpty()) {
      String text = getTextContent(tag).trim();
      result = (model == null)
          ? createTreeNodeFromString(type, text, parent)
          : model.createTreeNodeFromString(type, text, parent);
      
    } else {
      // A non-leaf element's own text is ignored; its value is null when this attribute is absent.
      String tValue = tag.getAttributeValue(null, TREE_VALUE_ATTR);
      
      result = (model == null)
          ? createTreeNodeFromString(type, tValue, parent)
          : model.createTreeNodeFromString(type, tValue, parent);
      
      // Children are built after their parent so they can attach to it, and the model validates
      // the node only after all of them exist.
      for (Element child : childElements) {
        createTreeNode(child, result, model);
      }
      
      // validate only non-leaf data nodes
      if (model != null)
        model.validateTree(result);
    }
    
    return result;
  }
  
  private static TreeNode createTreeNodeFromString(String type, String value, TreeNode parent) throws Exception {
    TreeNode result = null;
    
    // create content from string
    Object content = null;
    
    try {
      // An unknown tag keeps the raw text as content, and "boolean" never fails since any text but
      // "true" gives false.
      if ("byte".equals(type)) {
        content = Byte.valueOf(value);
        
      } else if ("short".equals(type)) {
        content = Short.valueOf(value);
        
      } else if ("int".equals(type)) {
        content = Integer.valueOf(value);
        
      } else if ("long".equals(type)) {
        content = Long.valueOf(value);
        
      } else if ("char".equals(type)) {
        if (value.length() != 1)
          throw new Exception("Can not create " + type + " from: " + value);
        content = new Character(value.charAt(0));
        
      } else if ("boolean".equals(type)) {
        content = Boolean.valueOf(value);
        
      } else if ("string".equals(type)) {
        content = value;
        
      } else if ("float".equals(type)) {
        content = Float.valueOf(value);
        
      } else if ("double".equals(type)) {
        content = Double.valueOf(value);
        
      } else {
        content = value;
      }
    } catch (NumberFormatException e) {
      // A parse failure is rethrown naming type and text, so "int" with "4x" reports "Failed to
      // create int from: 4x: " followed by the cause.
      throw new Exception("Failed to create " + type + " from: " + value + ": " + e);
    }
    
    // Only non-root nodes are linked, being added to the parent's children here.
    if (parent == null) {
      result = new TreeNode(type, content);
      
    } else {
      result = new TreeNode(type, content, parent);
      parent.addChild(result);
    }
    
    return result;
  }
  
}
