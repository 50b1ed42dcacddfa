/*
 * Builds an empty bundle jar in memory whose manifest holds only the version headers and the
 * symbolic name it.leftover, installs it under location it.leftover, and neither starts nor
 * uninstalls it; AfterConfigTests then requires that no such bundle remains.
 */
package com.zalnoren.tee.it.cases;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.osgi.framework.BundleContext;

/** Installs a bundle and leaves it behind. */
public class LeavingTests {
    private BundleContext context;

    public void setBundleContext(BundleContext context) {
        this.context = context;
    }

    public void testLeave() throws Exception {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        mf.getMainAttributes().putValue("Bundle-SymbolicName", "it.leftover");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing writes the manifest into the buffer; the jar has no other entries.
        new JarOutputStream(out, mf).close();
        context.installBundle("it.leftover", new ByteArrayInputStream(out.toByteArray()));
    }
}
