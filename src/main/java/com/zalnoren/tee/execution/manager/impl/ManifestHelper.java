package com.zalnoren.tee.execution.manager.impl;

import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.osgi.framework.Version;

/**
 * Static helpers that read a test case's main manifest attributes into a map. For OSGi test cases
 * they also fill in and validate the headers the execution manager requires.
 */
public final class ManifestHelper {
    /**
     * Location of the manifest in zip file.
     */
    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    private ManifestHelper() {
        // not needed
    }

    /**
     * Every failure is rethrown as ProjectBuilderException: a read error, a missing required
     * header or a malformed version. With doCheck false the map is returned exactly as read, with
     * no defaults and no checks.
     */
    public static Map<String, String> getManifest(final URL testUrl, final boolean doCheck)
            throws ProjectBuilderException {

        try {
            Map<String, String> mf = getManifest(testUrl);
            if (doCheck) {
                // Defaults must be filled before checking, or an OSGi test case without its own
                // TestCase-* headers would be rejected.
                fixOsgiManifestHeaders(testUrl, mf);
                checkManifestHeaders(mf);
            }
            return mf;
        } catch (Exception e) {
            throw new ProjectBuilderException("Unable to parse manifest for tc " + "\"" + testUrl + "\" !", e);
        }
    }

    /**
     * Reads manifest content form zip file containing tcs.
     *
     * @param testUrl where is test located
     *
     * @return map representing content of test case manifest.
     * @throws IOException if
     *
     *             <ul>
     *             <li>the manifest does not exist.</li>
     *             <li>there is IO exception while parsing the manifest.</li>
     *             </ul>
     */
    private static Map<String, String> getManifest(final URL testUrl) throws IOException {
        InputStream is = null;
        try {
            is = Util.openJarEntry(testUrl, MANIFEST);
            Manifest mf = new Manifest(is);
            Attributes attributes = mf.getMainAttributes();
            // Attributes matches header names case-insensitively, but this Hashtable does not.
            // Later lookups such as "TFW-Name" only find headers spelled with exactly that case in
            // the manifest.
            Map<String, String> result = new Hashtable<String, String>(attributes.size());
            for (Object key : attributes.keySet()) {
                result.put(key.toString(), (String) attributes.get(key));
            }
            return result;
        } finally {
            // Close failures are swallowed so they neither hide the returned map nor replace an
            // exception already thrown while reading.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                // we don't care
            }
        }
    }

    /**
     * Add to OSGi TC manifest the mandatory headers if not specified. If the header TestCase-Name is missing,
     * Bundle-Name or the file name of the tc is used.
     *
     * @param testUrl
     *            tc location
     * @param manifest
     *            tc manifest
     */
    private static void fixOsgiManifestHeaders(final URL testUrl, final Map<String, String> manifest) {

        // Non-OSGi test cases are left untouched. Below, only absent headers are filled and
        // existing values always win.
        String osgiTcVer = getOsgiTcVer(manifest);
        if (osgiTcVer == null) {
            // Not OSGi tc
            return;
        }

        if (manifest.get(TestCaseInfo.ATR_TFW_NAME) == null) {
            // E.g. a detected version "4.2" gives "Osgi R4.2 matcher".
            manifest.put(TestCaseInfo.ATR_TFW_NAME, "Osgi R" + osgiTcVer + " matcher");
        }

        if (manifest.get(TestCaseInfo.ATR_TFW_VERSION) == null) {
            manifest.put(TestCaseInfo.ATR_TFW_VERSION, "1.0.0");
        }

        if (manifest.get(TestCaseInfo.ATR_TARGET_NAME) == null) {
            manifest.put(TestCaseInfo.ATR_TARGET_NAME, "mBedded Server");
        }

        if (manifest.get(TestCaseInfo.ATR_TARGET_VERSION) == null) {
            manifest.put(TestCaseInfo.ATR_TARGET_VERSION, "5.2.0");
        }

        if (manifest.get(TestCaseInfo.ATR_NAME) == null) {
            fixOsgiManifestNameHeader(testUrl, manifest);
        }

        if (manifest.get(TestCaseInfo.ATR_VERSION) == null) {
            fixOsgiManifestVersionHeader(manifest);
        }

        if (manifest.get(TestCaseInfo.ATR_VENDOR) == null) {
            fixOsgiManifestVendorHeader(manifest);
        }

        if (manifest.get(TestCaseInfo.ATR_DESCIPTION) == null) {
            fixOsgiManifestDescriptionHeader(manifest);
        }
    }

    /**
     * Detect version of OSGi tc from the manifest headers.
     *
     * @param manifest
     *            to be examined
     * @return "4" or "4.2" depending on the headers, null if is not OSGi tc.
     */
    private static String getOsgiTcVer(final Map<String, String> manifest) {

        String res = null;
        String ba = manifest.get("Bundle-Activator");

        // An activator under org.osgi.test.cases. with no Test-Cases header means "4". Otherwise,
        // a symbolic name with that prefix plus a Test-Cases header means "4.2". Any other
        // combination yields null.
        if ((ba != null) && ba.startsWith("org.osgi.test.cases.") && (manifest.get(TestCaseInfo.ATR_TCS) == null)) {

            // OSGi tc without Test-Cases header
            res = "4";
        } else {
            String symName = manifest.get("Bundle-SymbolicName");
            if ((symName != null) && symName.startsWith("org.osgi.test.cases.") && (manifest.get(TestCaseInfo.ATR_TCS) != null)) {

                // OSGi tc with Test-Cases header
                res = "4.2";
            }
        }

        return res;
    }

    /**
     * Add TestCase-Name header for OSGi test. It uses the Bundle-Name header or the last segment of the tc location.
     *
     * @param testUrl
     *            tc location
     * @param manifest
     *            tc manifest
     */
    private static void fixOsgiManifestNameHeader(final URL testUrl, final Map<String, String> manifest) {

        String name = manifest.get("Bundle-Name");
        if (name == null) {
            String urlString = testUrl.toExternalForm();
            // Takes the text after whichever separator comes last, so "file:/tcs/core.jar" gives
            // "core.jar". With neither separator, the index is -1 and the whole URL becomes the
            // name.
            int slashIndex = urlString.lastIndexOf('/');
            int backslashIndex = urlString.lastIndexOf('\\');
            slashIndex = (slashIndex > backslashIndex) ? slashIndex : backslashIndex;
            name = urlString.substring(slashIndex + 1);
        }

        manifest.put(TestCaseInfo.ATR_NAME, name);
    }

    /**
     * Add TestCase-Version header for OSGi test. It uses the value from Bundle-Version header or 1.0.0 by default.
     *
     * @param manifest
     *            tc manifest
     */
    private static void fixOsgiManifestVersionHeader(final Map<String, String> manifest) {

        // A copied Bundle-Version must still parse as an OSGi Version in checkManifestHeaders, or
        // the test case is rejected.
        String version = manifest.get("Bundle-Version");
        if (version == null) {
            version = "1.0.0";
        }
        manifest.put(TestCaseInfo.ATR_VERSION, version);
    }

    /**
     * Add TestCase-Vendor header for OSGi test. It uses the value from Bundle-Vendor header if present.
     *
     * @param manifest
     *            tc manifest
     */
    private static void fixOsgiManifestVendorHeader(final Map<String, String> manifest) {

        String vendor = manifest.get("Bundle-Vendor");
        // Without Bundle-Vendor the header stays absent, which checkManifestHeaders accepts.
        if (vendor != null) {
            manifest.put(TestCaseInfo.ATR_VENDOR, vendor);
        }
    }

    /**
     * Add TestCase-Description header for OSGi test. It uses the value from Bundle-Description header if present.
     *
     * @param manifest
     *            tc manifest
     */
    private static void fixOsgiManifestDescriptionHeader(final Map<String, String> manifest) {

        String description = manifest.get("Bundle-Description");
        if (description != null) {
            manifest.put(TestCaseInfo.ATR_DESCIPTION, description);
        }
    }

    /**
     * Checks the sanity of manifest headers.
     *
     * @throws Exception
     *             if the header is missing.
     * @throws Exception
     *             if the version number is wrongly formatted.
     */
    public static void checkManifestHeaders(final Map<String, String> mf) throws Exception {

        // TestCase-Name, TestCase-Version, TFW-Name and TFW-Version are required. Target-Version
        // is optional but must parse when present. Target-Name is never checked.
        String value = mf.get(TestCaseInfo.ATR_NAME);
        if (value == null) {
            throw new Exception("no TestCase-Name");
        }

        value = mf.get(TestCaseInfo.ATR_VERSION);
        if (value == null) {
            throw new Exception("no TestCase-Version");
        } else {
            // if some number is wrongly formatted,
            // simply ask for information
            // the constructor for Version will throw the needed exception
            new Version(value);
        }

        value = mf.get(TestCaseInfo.ATR_TFW_NAME);
        if (value == null) {
            throw new Exception("no TFW-Name");
        }

        value = mf.get(TestCaseInfo.ATR_TFW_VERSION);
        if (value == null) {
            throw new Exception("no TFW-Version");
        } else {
            // if some number is wrongly formatted,
            // simply ask for information
            // the constructor for Version will throw the needed exception
            new Version(value);
        }

        value = mf.get(TestCaseInfo.ATR_TARGET_VERSION);
        if (value != null) {
            // if some number is wrongly formatted,
            // simply ask for information
            // the constructor for Version will throw the needed exception
            new Version(value);
        }
    }

}
