package com.zalnoren.tee.tfw.osgi;

import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.report.AbstractJUnitXmlTestLog;
import com.zalnoren.tee.report.Reporter;

import java.io.IOException;
import java.util.Map;

/**
 * The JUnit XML log of a test case; its suite carries the system properties.
 */
public class JUnitXmlTestLog extends AbstractJUnitXmlTestLog {

    public JUnitXmlTestLog(Reporter rep, TestCaseInfo tci, Map props) throws IOException {
        super(rep, tci, System.getProperties(), props);
    }

    protected String getLegendName() {
        return null;
    }
}
