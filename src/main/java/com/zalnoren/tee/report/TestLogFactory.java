package com.zalnoren.tee.report;

import com.zalnoren.tee.execution.TestCaseInfo;

import java.io.IOException;
import java.util.Map;

/**
 * A TestLogFactory creates new instances of {@link TestLog} implementations.
 */
public interface TestLogFactory
{
	/**
	 * Name of the property in the properties passed to {@link #newTestLog(Reporter, TestCaseInfo, Map) newTestLog(Reporter, TestCaseInfo, Map)}
	 * that specifies the test case output directory.
	 */
	public static final String DIR = "output.dir";

	/**
	 * Name of the property in the properties passed to {@link #newTestLog(Reporter, TestCaseInfo, Map) newTestLog(Reporter, TestCaseInfo, Map)}
	 * that determines whether the main log should be written.
	 */
	public static final String NO_LOG = "no.log";
    
	/**
	 * Name of the property in the properties passed to {@link #newTestLog(Reporter, TestCaseInfo, Map) newTestLog(Reporter, TestCaseInfo, Map)}
	 * that determines whether to dump all test logs to the console.
	 */
	public static final String C_LOG = "console.log";
    
	/**
	 * Name of the property in the properties passed to {@link #newTestLog(Reporter, TestCaseInfo, Map) newTestLog(Reporter, TestCaseInfo, Map)}
	 * that contains the session reference.
	 */
	public static final String SESSION = "session";

	/**
	 * Name of the property in the properties passed to {@link #newTestLog(Reporter, TestCaseInfo, Map) newTestLog(Reporter, TestCaseInfo, Map)}
	 * that contains the measurements.testcase.gc, where gc = garbage collect.<br>
	 * This indicates whether a garbage collection is requested around each test case.
	 */
	public static final String MEASUREMENTS_TC_GC = "measurements.testcase.gc";
	/**
	 * Creates a new instance of a {@link TestLog} implementation.
	 *
	 * @param reporter the reporter
	 * @param testCaseInfo the test case info
	 * @param props additional properties
	 * @return a test log
     *
	 * @throws IOException on IO error
	 */
	public TestLog newTestLog(Reporter reporter, TestCaseInfo testCaseInfo, Map props) throws IOException;
}
