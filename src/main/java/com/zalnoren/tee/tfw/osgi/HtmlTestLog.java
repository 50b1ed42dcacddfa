/*
 * Writes a test case's log as HTML and, when the run is interrupted, marks the log as interrupted.
 */
package com.zalnoren.tee.tfw.osgi;

import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.report.AbstractHtmlTestLog;
import com.zalnoren.tee.report.Reporter;

import java.io.IOException;
import java.util.Map;

/**
 * The HTML log of a test case.
 */
public class HtmlTestLog extends AbstractHtmlTestLog {

    public HtmlTestLog(Reporter rep, TestCaseInfo tci, Map props) throws IOException {
        super(rep, tci, props);
    }

    public void interrupt() {
        // With logging off, nothing is written.
        if (nolog)
            return;
        try {
            printInterrupted();
        } catch (IOException e) {
            // A write failure is only logged, so interrupt never throws.
            if (LogManager.isErrorEnabled())
                LogManager.error("Failed to log the interruption of " + testId.getName(), e);
        }
    }

    protected String getLegendName() {
        // The legend page that this log names for its levels.
        return "levels.html";
    }
}
