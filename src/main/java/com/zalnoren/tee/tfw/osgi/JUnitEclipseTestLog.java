/*
 * Forwards the failed and errored log entries of a test case to the view's session, then dumps
 * every entry as the base class does.
 */
package com.zalnoren.tee.tfw.osgi;

import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.report.AbstractJUnitEclipseTestLog;
import com.zalnoren.tee.report.Reporter;
import com.zalnoren.tee.report.TestLogInfo;
import com.zalnoren.tee.tfw.runner.log.Level;
import com.zalnoren.tee.tfw.runner.log.Log;

import java.io.IOException;
import java.util.Map;

/**
 * The log of a test case in the Eclipse JUnit view: failures and errors go to the view's session.
 */
public class JUnitEclipseTestLog extends AbstractJUnitEclipseTestLog {

    public JUnitEclipseTestLog(Reporter rep, TestCaseInfo tci, Map props) throws IOException {
        super(rep, tci, props);
    }

    protected void printLog(Log log, TestLogInfo current) throws IOException {
        Throwable t = log.getThrowable();
        // FAILED goes out as a failure with the throwable's class name and the log text, ERROR as
        // an error; other levels send nothing to the view.
        if (log.getLevel() == Level.FAILED)
            session.sendFailure(current.getTestInfo(), t, t == null ? null : t.getClass().getName(), log.getContent());
        else if (log.getLevel() == Level.ERROR)
            session.sendError(current.getTestInfo(), t);
        // Every entry, whatever its level, is also dumped.
        dumpLog(log, current);
    }

    protected String getLegendName() {
        // This log names no legend page.
        return null;
    }
}
