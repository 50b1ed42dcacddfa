/*
 * Each test builds its own work folder of test case bundles and project files, runs Felix in a
 * separate JVM through Felix.run with the tee.sa.osgi.auto properties, and checks the exit code,
 * the console output and the reports under logs. HTML reports are read as text with their tags
 * replaced by spaces and whitespace squeezed, which the row and log helpers rely on. The restart
 * test runs the same folder twice, so the second run sees the first run's cache and logs.
 */
package com.zalnoren.tee.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tee.it.cases.FailingTests;
import com.zalnoren.tee.it.cases.PassingTests;
import com.zalnoren.tee.it.cases.RestartTests;
import com.zalnoren.tee.it.cases.SlowTests;

import java.io.File;

import org.junit.Test;

/**
 * Auto-run projects in Felix started as the README starts it, and their reports.
 */
public class RunIT {

    /**
     * project() adds tunit min and timeout 5 to this execution.
     */
    private static final String ONE_PASS = "<punit>pass</punit><duration>1</duration>";

    private static void assertContains(String text, String... parts) {
        // The message holds the whole text, so a failure shows what was actually written.
        for (String part : parts)
            assertTrue("no \"" + part + "\" in:\n" + text, text.contains(part));
    }

    /** Asserts that the summary row of the test case shows the level. */
    static void assertRow(String summary, String testCase, String level) {
        // Spaces on both sides match the name as a whole word in the squeezed text.
        int row = summary.indexOf(" " + testCase + " ");
        assertTrue("no row of " + testCase + " in:\n" + summary, row >= 0);
        // The first level word after the row start is taken as its level; for " passing Passed
        // failing Error", the row of failing gives Error.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("Error|Failed|Passed|Skipped|None")
                .matcher(summary.substring(row));
        assertTrue(m.find());
        assertEquals(level, m.group());
    }

    /** The text of the HTML log of the test case. */
    static String log(Felix felix, String testCase) throws Exception {
        // A test case's log lies in a folder named after it followed by "_"; the first such HTML
        // file found is used.
        for (File f : Felix.find(felix.logs, ".html"))
            if (f.getParentFile().getName().startsWith(testCase + "_"))
                return Felix.text(f);
        throw new AssertionError("no log of " + testCase);
    }

    @Test
    public void autoRunWritesHtmlReportAndExits() throws Exception {
        Felix felix = new Felix("html");
        felix.testCase("passing", PassingTests.class, "", null);
        felix.testCase("failing", FailingTests.class, "", null);
        felix.project("p1", ONE_PASS, "<location>passing.jar</location>", "<location>failing.jar</location>");

        // 60 s budget; auto.exit makes the JVM end once the listed project is done.
        Felix.Run run = felix.run(60, "-Dtee.sa.osgi.auto=true", "-Dtee.sa.osgi.auto.projects=p1.xml",
                "-Dtee.sa.osgi.auto.exit=true");

        // Exit code 0 even though the project result is ERROR.
        assertEquals(run.output, 0, run.exitCode);
        // One Error and one Passed test case give ERROR for the project.
        assertContains(run.output, "FINAL RESULT FOR p1: ERROR");
        String summary = Felix.text(Felix.find(felix.logs, "summary.html").get(0));
        assertRow(summary, "passing", "Passed");
        assertRow(summary, "failing", "Error");
        // Counts are of test cases: 2 in all, 1 Passed and 1 Error.
        assertContains(summary, "Number of tests total 2", "Number of tests - Passed 1", "Number of tests - Error 1");
        assertEquals(1, Felix.find(felix.logs, "env.html").size());
        assertEquals(4, Felix.find(new File(felix.logs, "p1"), ".html").size());
        assertContains(log(felix, "passing"), "[Passed] testContext", "[Passed] testSecond");
        assertContains(log(felix, "failing"), "[Error] testErrs", "[Failed] testFails", "[Passed] testPasses", "boom");
        assertTrue(new File(felix.logs, "levels.html").isFile());
    }

    @Test
    public void junitXmlFormat() throws Exception {
        Felix felix = new Felix("xml");
        felix.testCase("failing", FailingTests.class, "", null);
        felix.project("p2", ONE_PASS, "<location>failing.jar</location>");

        // report.output.format=junit.xml writes XML logs; the first .xml file found below logs is
        // read.
        Felix.Run run = felix.run(60, "-Dtee.sa.osgi.auto=true", "-Dtee.sa.osgi.auto.projects=p2.xml",
                "-Dtee.sa.osgi.auto.exit=true", "-Dtee.sa.osgi.report.output.format=junit.xml");

        assertContains(run.output, "FINAL RESULT FOR p2: ERROR");
        String xml = new String(java.nio.file.Files.readAllBytes(Felix.find(felix.logs, ".xml").get(0).toPath()), "UTF-8");
        // FailingTests has three test methods; the AssertionError counts as a failure and the
        // IllegalStateException as an error, each with its message.
        assertContains(xml, "tests=\"3\"", "failures=\"1\"", "errors=\"1\"", "<testcase classname=\""
                + FailingTests.class.getName() + "\" name=\"testPasses\"", "<failure message=\"expected 1 but was 2\"",
                "<error message=\"boom\" type=\"java.lang.IllegalStateException\"");
    }

    @Test
    public void setupErrorsAreReported() throws Exception {
        Felix felix = new Felix("errors");
        // Jars with manifests only: nofw names a TFW that is not present, noclass names a class
        // that is not in the jar.
        Felix.jar(new File(felix.testcases, "nofw.jar"), "Bundle-SymbolicName: it.nofw\nTestCase-Name: nofw\n"
                + "TestCase-Version: 1.0.0\nTestCase-Class: x.Y\nTFW-Name: No such framework\nTFW-Version: 1.0.0\n", null);
        Felix.jar(new File(felix.testcases, "noclass.jar"), "Bundle-SymbolicName: it.noclass\nTestCase-Name: noclass\n"
                + "TestCase-Version: 1.0.0\nTestCase-Class: x.Missing\nTFW-Name: Osgi R4.2 matcher\nTFW-Version: 1.0.0\n", null);
        felix.project("p3", ONE_PASS, "<location>nofw.jar</location>", "<location>noclass.jar</location>");
        // The list is separated by ";", and broken.xml runs first.
        felix.write("projects/broken.xml", "<project tree:modelref=\"project\"><name>broken</name>");

        // the broken project ends at once, while the next one is being scheduled
        Felix.Run run = felix.run(60, "-Dtee.sa.osgi.auto=true", "-Dtee.sa.osgi.auto.projects=broken.xml;p3.xml",
                "-Dtee.sa.osgi.auto.exit=true");

        // The parse error and the missing TFW show on the console, and p3 still reaches a final
        // result.
        assertContains(run.output, "Unable to parse project", "Unable to find TFW (\"No such framework 1.0.0\")",
                "FINAL RESULT FOR p3: ERROR");
        String summary = Felix.text(Felix.find(felix.logs, "summary.html").get(0));
        assertRow(summary, "nofw", "Error");
        assertRow(summary, "noclass", "Error");
        // The noclass log carries the exception for the missing class.
        assertContains(log(felix, "noclass"), "ClassNotFoundException: x.Missing");
    }

    @Test
    public void exitTimeoutEndsTheFrameworkOfAnUnfinishedRun() throws Exception {
        Felix felix = new Felix("timeout");
        felix.testCase("slow", SlowTests.class, "", null);
        // Duration 5 with SlowTests; the exit timeout below is 1500 ms.
        felix.project("p4", "<punit>pass</punit><duration>5</duration>", "<location>slow.jar</location>");

        long start = System.currentTimeMillis();
        Felix.Run run = felix.run(60, "-Dtee.sa.osgi.auto=true", "-Dtee.sa.osgi.auto.projects=p4.xml",
                "-Dtee.sa.osgi.auto.exit=true", "-Dtee.sa.osgi.auto.exit.timeout=1500");

        // Exit code 1, well under the 60 s budget, and no final result, so the run was ended
        // before the project finished.
        assertEquals(run.output, 1, run.exitCode);
        assertTrue(System.currentTimeMillis() - start < 9000);
        assertTrue(run.output, !run.output.contains("FINAL RESULT"));
    }

    @Test
    public void runResumesAfterFrameworkRestart() throws Exception {
        Felix felix = new Felix("restart");
        felix.testCase("passing", PassingTests.class, "", null);
        felix.testCase("restart", RestartTests.class, "Import-Package: org.osgi.framework,com.zalnoren.tee.execution\n", null);
        felix.project("p5", ONE_PASS, "<location>passing.jar</location>", "<location>restart.jar</location>");
        // Kept in an array so the second run can pass the same three properties plus one more.
        String[] props = {"-Dtee.sa.osgi.auto=true", "-Dtee.sa.osgi.auto.projects=p5.xml", "-Dtee.sa.osgi.auto.exit=true"};

        Felix.Run run = felix.run(60, props);

        assertEquals(run.output, 0, run.exitCode);
        assertContains(run.output, "first half", "second half", "FINAL RESULT FOR p5: FAILED");
        // Splitting with limit -1 keeps trailing empty parts, so parts minus one is the number of
        // occurrences: passing is executed just once.
        assertEquals(run.output, 1, run.output.split("Executing \"passing\"", -1).length - 1);
        assertEquals(1, Felix.find(felix.logs, "summary.html").size());
        String summary = Felix.text(Felix.find(felix.logs, "summary.html").get(0));
        assertRow(summary, "passing", "Passed");
        assertRow(summary, "restart", "Failed");
        assertContains(summary, "Number of tests total 2");
        String log = log(felix, "restart");
        assertContains(log, "[Passed] testARestart", "[Passed] testBPasses", "[Failed] testCFails");
        // The test name appears exactly twice in the restart log, while testBPasses is reported
        // Passed only once.
        assertEquals(log, 2, log.split("RestartTests testARestart", -1).length - 1);
        assertEquals(log, 1, log.split("\\[Passed\\] testBPasses", -1).length - 1);
        assertTrue(!new File(felix.dir, "restart").exists());

        // the next start runs normally; with JUnit XML logs the restarted test case has a whole suite
        run = felix.run(60, props[0], props[1], props[2], "-Dtee.sa.osgi.report.output.format=junit.xml");
        assertContains(run.output, "first half", "second half", "FINAL RESULT FOR p5: FAILED");
        // No "Error writing" or "rootElement" may appear on the console.
        assertTrue(run.output, !run.output.contains("Error writing") && !run.output.contains("rootElement"));
        for (File f : Felix.find(felix.logs, ".xml"))
            if (f.getParentFile().getName().startsWith("restart_")) {
                // Parsing the file as a DOM shows it is well-formed XML with a single testsuite
                // root holding all three tests.
                org.w3c.dom.Element suite = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(f).getDocumentElement();
                assertEquals("testsuite", suite.getTagName());
                assertEquals("3", suite.getAttribute("tests"));
                assertEquals("1", suite.getAttribute("failures"));
                assertContains(Felix.text(f), "fails after the restart");
                // Only the first log whose folder starts with "restart_" is checked; the throw
                // below is reached only if none is found.
                return;
            }
        throw new AssertionError("no XML log of restart");
    }
}
