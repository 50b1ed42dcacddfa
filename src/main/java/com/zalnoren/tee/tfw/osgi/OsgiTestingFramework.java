package com.zalnoren.tee.tfw.osgi;

import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.manager.TestProjectItem;
import com.zalnoren.tee.report.Reporter;
import com.zalnoren.tee.report.TestLog;
import com.zalnoren.tee.report.TestLogFactory;
import com.zalnoren.tee.tfw.TestingFramework;
import com.zalnoren.tee.tfw.TestingFrameworkException;
import com.zalnoren.tee.tfw.runner.Runner;
import com.zalnoren.tee.tfw.runner.RunnerFactory;
import com.zalnoren.tee.tfw.runner.RunnerListener;
import com.zalnoren.tee.tree.Tree;
import com.zalnoren.tee.tree.TreeList;
import com.zalnoren.tee.util.Id;
import com.zalnoren.tee.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * The testing framework of OSGi test cases, which TEE registers when it starts: a test case class
 * is a suite, its public no-argument <code>test...</code> methods are its tests.
 */
public class OsgiTestingFramework implements TestingFramework, RunnerFactory, TestLogFactory {

    /** The id that OSGi test cases with a Test-Cases header get by default. */
    public static final Id ID = new Id("Osgi R4.2 matcher", "1.0.0");

    public Id getId() {
        return ID;
    }

    public RunnerFactory getRunnerFactory() {
        return this;
    }

    public TestLogFactory getTestLogFactory() {
        return this;
    }

    public Runner newRunner(TestCaseInfo testCase, Object tcRoot, TreeList configuration, Object[] env,
            RunnerListener listener) {
        return new OsgiRunner(testCase, tcRoot, env, listener);
    }

    /**
     * Creates the log of the <code>report.format</code> property: JUnit XML, the Eclipse JUnit view
     * or, for anything else, HTML.
     */
    public TestLog newTestLog(Reporter reporter, TestCaseInfo testCaseInfo, Map props) throws IOException {
        Object format = props.get(TestProjectItem.PROP_REPORT_FORMAT);
        if (TestProjectItem.REPORT_FORMAT_JUNIT_XML.equals(format))
            return new JUnitXmlTestLog(reporter, testCaseInfo, props);
        if (TestProjectItem.REPORT_FORMAT_JUNIT_ECLIPSE.equals(format))
            return new JUnitEclipseTestLog(reporter, testCaseInfo, props);
        return new HtmlTestLog(reporter, testCaseInfo, props);
    }

    /**
     * Reads the tree documents (the <code>.xml</code> entries) among the test case's TestCase-Data
     * entries.
     */
    public TreeList loadConfigurationData(TestCaseInfo testCaseInfo) throws TestingFrameworkException {
        TreeList result = new TreeList();
        String[] paths = testCaseInfo.getDataPaths();
        for (int i = 0; i < paths.length; i++) {
            if (!paths[i].endsWith(".xml"))
                continue;
            InputStream in = null;
            try {
                in = Util.openJarEntry(testCaseInfo.getJarUrl(), paths[i]);
                result.add((Tree) Util.getTreeConvertor().importStructure(in));
            } catch (Exception e) {
                throw new TestingFrameworkException("Unable to read " + paths[i], e);
            } finally {
                if (in != null)
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
            }
        }
        return result;
    }

    /**
     * Reads the tree in an external config file.
     */
    public TreeList loadConfigurationData(URL url) throws TestingFrameworkException {
        TreeList result = new TreeList();
        try {
            result.add((Tree) Util.getTreeConvertor().importStructure(url));
        } catch (Exception e) {
            throw new TestingFrameworkException("Unable to read " + url, e);
        }
        return result;
    }
}
