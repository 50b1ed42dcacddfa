/*
 * Imports a structure from XML read from a URL or an input stream.
 */
package com.zalnoren.tee.util.xml;

import java.io.InputStream;
import java.net.URL;

public interface XmlConvertor {
  
  public Object importStructure(URL xmlUrl) throws Exception;
  
  public Object importStructure(InputStream xmlStream) throws Exception;
  
}
