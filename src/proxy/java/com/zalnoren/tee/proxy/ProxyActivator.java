package com.zalnoren.tee.proxy;

import com.zalnoren.tee.execution.osgi.OsgiLibrary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * The activator of the proxy bundle that TEE installs for each test case. It registers an
 * {@link OsgiLibrary} service that installs and starts the test case jar as a bundle (the content
 * bundle) and loads its classes.
 */
public class ProxyActivator implements BundleActivator, OsgiLibrary {

    private BundleContext bc;

    private Bundle content;

    public void start(BundleContext bc) {
        this.bc = bc;
        bc.registerService(OsgiLibrary.class.getName(), this, null);
    }

    public void stop(BundleContext bc) {
        unloadContent();
    }

    public void loadContent(InputStream is) throws BundleException {
        load(bc.installBundle("tee:content:" + System.currentTimeMillis(), is));
    }

    /**
     * The content bundle's location is the proxy's and the URL, so that each proxy loads its own;
     * a directory with a manifest is installed by reference.
     */
    public void loadContent(URL url) throws BundleException, IOException {
        if ("file".equals(url.getProtocol()) && new File(url.getPath()).isDirectory())
            load(bc.installBundle("reference:" + url.toExternalForm()));
        else
            load(bc.installBundle(bc.getBundle().getLocation() + "!" + url.toExternalForm(), url.openStream()));
    }

    private synchronized void load(Bundle bundle) throws BundleException {
        content = bundle;
        content.start();
    }

    public synchronized Dictionary getLibraryManifest() {
        return loaded().getHeaders();
    }

    public Class getClass(String className) throws ClassNotFoundException {
        return loaded().loadClass(className);
    }

    /**
     * Returns the service that the content bundle registered under its TestCase-Class name.
     */
    public synchronized Object getTestCaseService() {
        String tcClass = (String) loaded().getHeaders().get("TestCase-Class");
        ServiceReference[] refs = content.getRegisteredServices();
        for (int i = 0; tcClass != null && refs != null && i < refs.length; i++) {
            String[] classes = (String[]) refs[i].getProperty(Constants.OBJECTCLASS);
            for (int j = 0; j < classes.length; j++)
                if (tcClass.equals(classes[j]))
                    return bc.getService(refs[i]);
        }
        return null;
    }

    public Object createObject(String className) throws ClassNotFoundException, InstantiationException {
        try {
            return getClass(className).newInstance();
        } catch (IllegalAccessException e) {
            throw new InstantiationException(e.getMessage());
        }
    }

    public synchronized void unloadContent() {
        if (content != null) {
            try {
                content.uninstall();
            } catch (BundleException e) {
                // already gone
            } catch (IllegalStateException e) {
                // already uninstalled
            }
            content = null;
        }
    }

    public synchronized Bundle getContentBundle() {
        return content;
    }

    private synchronized Bundle loaded() {
        if (content == null)
            throw new IllegalStateException("No content is loaded");
        return content;
    }
}
