/*
 * Names the tree prefix and the value and model-reference attributes used in tree documents.
 */
package com.zalnoren.tee.util.xml;

public interface TreeConvertor extends XmlConvertor {

  public static final String TREE_PREFIX = "tree";
  public static final String TREE_VALUE_ATTR = "value";
  public static final String TREE_MODELREF_ATTR = "modelref";

}
