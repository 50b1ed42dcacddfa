/*
 * Contract for a component that loads library content from a stream or URL, then exposes its
 * manifest, classes, new instances, a test-case service object and the backing bundle, and offers
 * unloadContent to drop it.
 */
package com.zalnoren.tee.execution.osgi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public interface OsgiLibrary {

    public static final String LOCATION_PROPERTY = "location";

    void loadContent(InputStream is) throws BundleException, IOException;

    void loadContent(URL url) throws BundleException, IOException;

    Dictionary getLibraryManifest();

    Class getClass(String className) throws IllegalStateException, ClassNotFoundException;

    Object getTestCaseService();

    Object createObject(String className) throws IllegalStateException,
            ClassNotFoundException, InstantiationException;

    void unloadContent();

    public Bundle getContentBundle();
}
