package com.zalnoren.tee.report.impl;

import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.report.AbstractTestLog;
import com.zalnoren.tee.report.Reporter;
import com.zalnoren.tee.report.TestLogFactory;
import com.zalnoren.tee.report.TestLogInfo;
import com.zalnoren.tee.tfw.runner.log.Log;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

/**
 * The test log used when the test case's framework gives no test log factory: it writes no file
 * and dumps the tests, their levels and traces on the console.
 */
public class SimpleTestLog extends AbstractTestLog {

    public SimpleTestLog(Reporter reporter, TestCaseInfo tci, Map logProps) {
        super(reporter, tci, onConsole(logProps));
    }

    private static Map onConsole(Map logProps) {
        Map props = new Hashtable(logProps);
        props.put(TestLogFactory.C_LOG, Boolean.TRUE);
        return props;
    }

    protected void printTestStart(TestLogInfo current) {
        dumpTestStart(current);
    }

    protected void printTestEnd(TestLogInfo current) {
        dumpTestEnd(current);
    }

    protected void printLog(Log log, TestLogInfo current) throws java.io.IOException {
        dumpLog(log, current);
    }

    public void interrupt() {
        fullConsoleLog("TEST INTERRUPTED!");
    }

    public File getTestLogPath() {
        return null;
    }

    public void flush() {
    }

    protected String getLegendName() {
        return null;
    }
}
