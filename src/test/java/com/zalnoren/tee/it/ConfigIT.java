/*
 * Builds test-case jars and project files in a Felix working directory, runs them through TEE and
 * then reads the HTML summaries and logs. The first and third tests launch a separate run with the
 * tee.sa.osgi.auto properties, which runs the listed projects and exits; each asserts exit code 0
 * before it reads any summary. The second test drives an in-process framework through the
 * "features" scenario instead.
 */
package com.zalnoren.tee.it;

import static com.zalnoren.tee.it.RunIT.assertRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tee.it.cases.ActionTests;
import com.zalnoren.tee.it.cases.AfterConfigTests;
import com.zalnoren.tee.it.cases.ConfigTests;
import com.zalnoren.tee.it.cases.LeavingTests;
import com.zalnoren.tee.it.cases.PassingTests;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.launch.Framework;

/**
 * The OSGi configuration of test cases (bundles, system properties, ConfigAdmin configurations,
 * required features) set up in Felix and undone afterwards.
 */
public class ConfigIT {

    /** The osgi-config tree of the config test case, with the value of it.prop. */
    static String config(String prop) {
        // The helper bundle gets a bundle property and five configuration attributes under it.pid,
        // with child elements in varying order; arr and vec each hold two values, with cardinality
        // 2 and -2. The &amp; in the action is XML escaping, so the action reads install&start,
        // and other.jar carries a required os.name feature that cannot match.
        return "<osgi-config tree:modelref=\"osgi-config\">\n"
                + "<property tree:value=\"it.prop\"><prop-value>" + prop + "</prop-value></property>\n"
                + "<feature tree:value=\"configadmin\"><feature-value>true</feature-value></feature>\n"
                + "<bundle tree:value=\"tcjar://helper.jar\">\n"
                + "  <action>install&amp;start</action>\n"
                + "  <property tree:value=\"it.bundle.prop\"><prop-value>b</prop-value></property>\n"
                + "  <object-class tree:value=\"it.pid\">\n"
                + "    <attribute tree:value=\"s\"><cardinality>0</cardinality><string>hello</string></attribute>\n"
                + "    <attribute tree:value=\"i\"><int>7</int><cardinality>0</cardinality></attribute>\n"
                + "    <attribute tree:value=\"c\"><cardinality>0</cardinality><char>x</char></attribute>\n"
                + "    <attribute tree:value=\"arr\"><cardinality>2</cardinality><long>1</long><long>2</long></attribute>\n"
                + "    <attribute tree:value=\"vec\"><cardinality>-2</cardinality><double>1.5</double><double>-2.5</double></attribute>\n"
                + "  </object-class>\n"
                + "</bundle>\n"
                + "<bundle tree:value=\"tcjar://other.jar\">\n"
                + "  <feature tree:value=\"os.name\"><feature-value>NoSuchOS</feature-value></feature>\n"
                + "</bundle>\n"
                + "</osgi-config>\n";
    }

    /**
     * Writes a jar whose manifest holds only a Bundle-SymbolicName, then returns its bytes so it
     * can be stored as an entry inside a test-case jar.
     */
    static byte[] bundle(Felix felix, String symbolicName) throws Exception {
        File f = Felix.jar(new File(felix.dir, symbolicName + ".jar"), "Bundle-SymbolicName: " + symbolicName, null);
        return java.nio.file.Files.readAllBytes(f.toPath());
    }

    @Test
    public void configurationIsSetUpAndUndone() throws Exception {
        Felix felix = new Felix("config");
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        // The same config builder serves the external ext.xml below, and only the it.prop value
        // differs: "internal" here, "external" there.
        entries.put("config.xml", config("internal").getBytes(StandardCharsets.UTF_8));
        entries.put("helper.jar", bundle(felix, "it.helper"));
        entries.put("other.jar", bundle(felix, "it.other"));
        felix.testCase("config", ConfigTests.class,
                "TestCase-Data: config.xml\nImport-Package: org.osgi.framework,org.osgi.service.cm\n", entries);
        felix.testCase("leaving", LeavingTests.class, "", null);
        felix.testCase("after", AfterConfigTests.class, "Import-Package: org.osgi.framework,org.osgi.service.cm\n", null,
                ConfigTests.class);
        // The only data of this test case demands os.name NoSuchOS, so its run must end as Skipped
        // and not fail.
        felix.testCase("skipped", PassingTests.class, "TestCase-Data: skip.xml\n", Collections.singletonMap("skip.xml",
                ("<osgi-config tree:modelref=\"osgi-config\"><feature tree:value=\"os.name\">"
                        + "<feature-value>NoSuchOS</feature-value></feature></osgi-config>").getBytes(StandardCharsets.UTF_8)));
        felix.write("configs/ext.xml", config("external"));
        // Ends in </project>, so replacing the closing tag of a generated project file appends the
        // it.expect option and still leaves the file closed.
        String options = "<options><option><name>it.expect</name><value>%s</value></option></options></project>";
        felix.project("cfg", "<punit>pass</punit><duration>1</duration>", "<location>config.jar</location>",
                "<location>leaving.jar</location>", "<location>after.jar</location>", "<location>skipped.jar</location>");
        // The file just written by project() is read back and rewritten in place with it.expect
        // set to "internal".
        felix.write("projects/cfg.xml", new String(java.nio.file.Files.readAllBytes(new File(felix.projects, "cfg.xml").toPath()),
                "UTF-8").replace("</project>", String.format(options, "internal")));
        // The ext project runs config.jar with its data taken from configs/ext.xml rather than the
        // jar's own config.xml, with it.expect set to "external".
        felix.project("ext", "<punit>pass</punit><duration>1</duration>",
                "<location>config.jar</location><config>ext.xml</config>", "<location>after.jar</location>");
        felix.write("projects/ext.xml", new String(java.nio.file.Files.readAllBytes(new File(felix.projects, "ext.xml").toPath()),
                "UTF-8").replace("</project>", String.format(options, "external")));

        Felix.Run run = felix.run(60, "-Dtee.sa.osgi.auto=true", "-Dtee.sa.osgi.auto.projects=cfg.xml;ext.xml",
                "-Dtee.sa.osgi.auto.exit=true");

        // The captured output is the assertion message, so a failing run shows what TEE printed.
        assertEquals(run.output, 0, run.exitCode);
        String cfg = Felix.text(Felix.find(new File(felix.logs, "cfg"), "summary.html").get(0));
        assertRow(cfg, "config", "Passed");
        assertRow(cfg, "leaving", "Passed");
        assertRow(cfg, "after", "Passed");
        assertRow(cfg, "skipped", "Skipped");
        // The log is HTML, so the quotes around both values appear as &quot; entities.
        assertTrue(RunIT.log(felix, "skipped").contains("required feature mismatch: &quot;os.name&quot; != &quot;NoSuchOS&quot;"));
        String ext = Felix.text(Felix.find(new File(felix.logs, "ext"), "summary.html").get(0));
        assertRow(ext, "config", "Passed");
        assertRow(ext, "after", "Passed");
    }

    @Test
    public void featuresAnswerFromTheRunningFramework() throws Throwable {
        Felix felix = new Felix("features");
        // The framework runs in this JVM and is stopped in finally even when the scenario throws.
        Framework fw = felix.start();
        try {
            ManagerIT.scenario(felix.client(fw), "features");
        } finally {
            Felix.stop(fw);
        }
    }

    @Test
    public void bundleActionsAreUndone() throws Exception {
        Felix felix = new Felix("actions");
        File resident = Felix.jar(new File(felix.dir, "bundles/resident.jar"), "Bundle-SymbolicName: it.resident", null);
        File doomed = Felix.jar(new File(felix.dir, "bundles/doomed.jar"), "Bundle-SymbolicName: it.doomed", null);
        File plain = Felix.jar(new File(felix.dir, "bundles/plain.jar"), "Bundle-SymbolicName: it.plain", null);
        // The first two bundles are named by file name only and the last by its full path as
        // element text; helper.jar comes from the test case jar with a 50 action delay.
        String config = "<osgi-config tree:modelref=\"osgi-config\">\n"
                + "<bundle tree:value=\"resident.jar\"><action>stop</action></bundle>\n"
                + "<bundle tree:value=\"doomed.jar\"><action>uninstall</action></bundle>\n"
                + "<bundle tree:value=\"tcjar://helper.jar\"><action>install</action><action-delay>50</action-delay></bundle>\n"
                + "<bundle>" + plain.getPath() + "</bundle>\n"
                + "</osgi-config>\n";
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        entries.put("actions.xml", config.getBytes(StandardCharsets.UTF_8));
        entries.put("helper.jar", bundle(felix, "it.helper"));
        felix.testCase("actions", ActionTests.class, "TestCase-Data: actions.xml\n", entries, ConfigTests.class);
        felix.testCase("undone", ActionTests.Undone.class, "", null, ActionTests.class, ConfigTests.class);
        felix.project("act", "<punit>pass</punit><duration>1</duration>", "<location>actions.jar</location>",
                "<location>undone.jar</location>");

        // resident.jar and doomed.jar are installed and started up front as required bundles, so
        // that the config has a running bundle to stop and one to uninstall.
        Felix.Run run = felix.run(60, "-Dtee.sa.osgi.auto=true", "-Dtee.sa.osgi.auto.projects=act.xml",
                "-Dtee.sa.osgi.auto.exit=true", "-Dtee.execution.osgi.refreshpackages=true",
                "-Dtee.sa.osgi.required.bundles.installstart=" + resident.getPath() + "," + doomed.getPath());

        assertEquals(run.output, 0, run.exitCode);
        String summary = Felix.text(Felix.find(felix.logs, "summary.html").get(0));
        assertRow(summary, "actions", "Passed");
        // Besides the actions case, the undone case, run after it in the same project, must also
        // pass.
        assertRow(summary, "undone", "Passed");
    }
}
