/*
 * Names the XML tags and attributes of a model document: a model element with name and version,
 * type elements with content, allowsnull and default, val, min and max children, and single-link
 * or choice-link elements that join a parent type to one child or to several children with a
 * cardinality.
 */
package com.zalnoren.tee.util.xml;

public interface ModelConvertor extends XmlConvertor {

  public static final String NAME_ATTR = "name";
  public static final String DESCR_ATTR = "description";

  public static final String MODEL_TAG = "model";
  public static final String MODEL_VERSION_ATTR = "version";

  public static final String TYPE_TAG = "type";
  public static final String TYPE_CONTENT_ATTR = "content";
  public static final String TYPE_ALLOWS_NULL_ATTR = "allowsnull";
  public static final String TYPE_DEFAULT_TAG = "default";
  public static final String TYPE_VAL_TAG = "val";
  public static final String TYPE_MAX_TAG = "max";
  public static final String TYPE_MIN_TAG = "min";

  public static final String LINK_SINGLE_TAG = "single-link";
  public static final String LINK_CHOICE_TAG = "choice-link";
  public static final String LINK_CARDINALITY_ATTR = "cardinality";
  public static final String LINK_PARENT_ATTR = "parent";
  public static final String LINK_CHILD_ATTR = "child";
  public static final String LINK_CHILDREN_ATTR = "children";

}
