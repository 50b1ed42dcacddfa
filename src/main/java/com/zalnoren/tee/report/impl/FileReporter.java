/*
 * Writes a per-project HTML summary, an HTML page of system properties and per-test log files into
 * reports/<project>/<start time>, and prints project results to the console. A project must be
 * started with reportTaskStart before any pass or test is reported, and reportTaskEnd needs at
 * least one reportPassStart in between. Each test end adds a row to the summary and updates the
 * counts in ResultHolder, and each pass start and end adds a grey pass row. The counts, pass level
 * and start time are copied into RestartUtil's static fields, so a restarted run reuses the same
 * directory and appends to the same summary. All reporting methods are synchronized on the
 * reporter, so these fields change under one lock.
 */
package com.zalnoren.tee.report.impl;

import com.zalnoren.tee.execution.RestartUtil;
import com.zalnoren.tee.execution.Task;
import com.zalnoren.tee.execution.TaskOptions;
import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.TestExecutor;
import com.zalnoren.tee.execution.event.ReporterLogFinishedEvent;
import com.zalnoren.tee.execution.manager.TestResult;
import com.zalnoren.tee.execution.manager.impl.EventManager;
import com.zalnoren.tee.execution.manager.impl.StandAloneSysProps;
import com.zalnoren.tee.execution.manager.impl.TestResultImpl;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.report.HTMLHelper;
import com.zalnoren.tee.report.JVMTrackData;
import com.zalnoren.tee.report.OSProbe;
import com.zalnoren.tee.report.PerformanceData;
import com.zalnoren.tee.report.TestLog;
import com.zalnoren.tee.report.TestLogFactory;
import com.zalnoren.tee.tfw.runner.log.Level;
import com.zalnoren.tee.util.HtmlEscapeSymbols;
import com.zalnoren.tee.util.Util;
import com.zalnoren.util.common.PropertyUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * A reporter that writes the test logs of a project into a directory under the reports directory,
 * together with an HTML project summary and an HTML page listing all system properties.
 */
public class FileReporter extends AbstractReporter {
	/**
	 * Used for dumping info to the output.
	 */
	private final static String PREFIX = "[FileReporter]";
	/**
	 * The name of the project summary file.
	 */
	private final static String SUMMARY = "summary.html";
	/**
	 * The name of the file containing env info.
	 */
	private final static String ENVFILE = "env.html";
	/**
	 * The width of the table showing the system props.
	 */
	private final static String ENVFILE_TABLEWIDTH = "800px";
	/**
	 * Background of the "Project start" and pass rows, so they stand apart from test case rows.
	 */
	private final static String PASS_ROWCOLOUR = "#C0C0C0";
	/**
	 * Background of every table header row, in the summary and in env.html.
	 */
	private final static String TABLE_HEADERCOLOUR = "#A7BCBA";
	private final static String NBSP = "&nbsp;"; //non breaking space
	/**
	 * System property keys for the JVM and OS line at the top of the summary; each key is also
	 * passed as the default, so a missing property prints as its own key.
	 */
	private final static String JAVA_VM_NAME = "java.vm.name";
	private final static String JAVA_VM_VERSION = "java.vm.version";
	private final static String OS_NAME = "os.name";
	private final static String OS_VERSION = "os.version";
	private final static String OS_ARCH = "os.arch";
	//id of the row containing project status at the end of summary
	private final static String STATUS_ID = "project.status";

	/**
	 * Used to read heap use as totalMemory minus freeMemory, after a garbage collection request.
	 */
	private final static Runtime RUN = Runtime.getRuntime();
	/**
	 * Root reports directory taken from the reports-dir system property; each project gets a
	 * subdirectory under it.
	 */
	private final File baseLogsDir;
	/**
	 * Directory of the running project; null between projects and after the summary file fails to
	 * open.
	 */
	private File testLogsDir;
	/**
	 * Open writer for summary.html while a project runs; null when no project runs or the file
	 * could not be written, and every write is skipped then.
	 */
	private BufferedWriter projectSummaryOut;

	/**
	 * Project between reportTaskStart and reportTaskEnd; null means no project, and starting a
	 * second one throws.
	 */
	private Task currentProject;

	/**
	 * True if project statistics should be dumped to the console as well.
	 */
	private final boolean dumpPrjStats;
	/**
	 * True if detailed project statistics should be dumped to the console as well.
	 */
	private final boolean dumpPrjExtendedStats;

	/**
	 * Test counts per level for the whole project; its data array is copied into RestartUtil after
	 * each test so that it outlives a restart.
	 */
	private ResultHolder projectResult;
	/**
	 * Data from first to last passes, includes start time of first pass
	 */
	private PerformanceData projectPerformanceData;
	/**
	 * Process memory and CPU tracking from project start; null when OSProbe.startTracking gives
	 * none, and the summary then shows N/A.
	 */
	private JVMTrackData projectVmInfo;

	/**
	 * Level of the running pass, reset at each pass start and raised by test results; shown in the
	 * pass rows.
	 */
	private Level passLevel = Level.NONE;
	private PerformanceData passPerformanceData;
	private JVMTrackData passVmInfo;

	/**
	 * Zero-based number of the running pass, so the summary and console show currentPass + 1.
	 */
	private int currentPass = 0;

	/**
	 * Tracking data of the running test case, set at test start and cleared at test end.
	 */
	private JVMTrackData testCaseVmInfo;

	/**
	 * Storage root whose size is shown in the summary; null when no storage property is set or the
	 * path is not a directory.
	 */
	private File storage;
	/**
	 * Extra native storage directory added to the size; null when it lies inside storage, so no
	 * bytes are counted twice.
	 */
	private File nativeStorage;


	/**
	 * Result of the last ended project; replaced at each reportTaskEnd and read by getResult.
	 */
	private TestResult finalResult;


	/**
	 * @param bundleContext The BundleContext associated with this reporter.
	 * @param testExecutor The TestExecutor associated with this reporter.
	 * @param logProps The log properties of this reporter.
	 * @throws IOException
	 */
	public FileReporter(BundleContext bundleContext, TestExecutor testExecutor, Map logProps) throws IOException {
		super(bundleContext, testExecutor, logProps);

		dumpPrjExtendedStats = StandAloneSysProps.DUMP_PSUMMARY.getBooleanValue();
		// enforce dumpPrjStats is true if dumpPrjExtendedStats is true
		dumpPrjStats = dumpPrjExtendedStats || StandAloneSysProps.DUMP_LTT.getBooleanValue();

		// REPORTS_DIR is used as is; the directory is only created with the project subdirectories
		// in createTestLogsDir.
		String logsDir = StandAloneSysProps.REPORTS_DIR.getValue();
		baseLogsDir = new File(logsDir);

		//init the storage data
		initStorageData(bundleContext);
	}


	/**
	 * @return the level and logs directory of the last finished project, or null if none has finished yet.
	 */
	public synchronized TestResult getResult() {
		return finalResult;
	}

	/**
	 * Report the start of project execution.
	 * @param task The project that has just been started.
	 */
	@Override
	protected synchronized void reportTaskStart(Task task) {
		// Only one project may be open at a time. reportTaskEnd resets this field.
		if (currentProject != null) {
			throw new IllegalStateException(PREFIX + " Attempt to start project when one already running: " + currentProject);
		}
		currentProject = task;

		if (dumpPrjStats) {
			consoleLog(PREFIX + " " + task.getName() + " started at " + Util.format(new Date()));
		}

		// Timestamp that names the project's log directory; on restart the saved one is used so
		// the old directory and summary are reused.
		String dateTime = Util.getCurrentTime();
		boolean isRestarting = RestartUtil.isRestarting();
		if (isRestarting) {
			//not first time, but in restart! must reuse the current log dir and level (passed restarts and crashes)
			dateTime = RestartUtil.dateAndTime;
			// Counts saved before the restart; a null or empty array means none were saved, and
			// the counts start from zero.
			int[] data = RestartUtil.testProjectResult;
			projectResult = (data != null && data.length > 0) ? new ResultHolder(data) : new ResultHolder();
		} else {
			//first time
			RestartUtil.dateAndTime = dateTime;
			projectResult = new ResultHolder();
			// Saves the fresh counts at once, so a restart before the first test ends still finds
			// an array to restore.
			RestartUtil.testProjectResult = projectResult.getData();
		}

		// Throws RuntimeException if the directory cannot be made, and the start of the project
		// stops at this point.
		testLogsDir = createTestLogsDir(baseLogsDir, task.getName(), dateTime);
		try {
			// On restart the summary is opened for append and no header is written; a failure
			// leaves projectSummaryOut null, and the project runs without summary rows.
			printProjectSummaryStart(task, isRestarting);
		} catch (IOException ioe) {
			String msg = PREFIX + " ERROR: failed to write summary file. This project will not be logged.";
			if (LogManager.isErrorEnabled()) {
				LogManager.error(msg, ioe);
			}
			consoleLog(msg);
		}

		// The environment page is written at every project start, also after a restart, and
		// replaces any earlier env.html.
		writeEnv(new File(testLogsDir, ENVFILE));
	}

	@Override
	protected synchronized void reportTaskEnd(Task task, boolean interrupted) {
		if (currentProject == null) {
			throw new IllegalStateException(PREFIX + " Attempt to end project without started project!");
		}
		if (task != currentProject) {
			throw new IllegalStateException(PREFIX + " Attempt to end different project from the current!"
					+ " Current project: " + currentProject.getName()
					+ ". Passed project: " + (task == null ? null : task.getName()));
		}
		// projectPerformanceData is only created in reportPassStart, so a project with no pass
		// started cannot be ended.
		if (projectPerformanceData == null) {
			throw new IllegalStateException(PREFIX + " Attempt to end project without started pass!");
		}
		TaskOptions options = currentProject.getOptions();
		// With a time-based progress unit, or when no pass data exists, the end is measured now;
		// otherwise the project ends where the last pass ended, reusing its end time and heap
		// value.
		if (options.getProgressUnit().isTimeUnit() || passPerformanceData == null) {
			// executing project repeated time is used or project does not have passes
			projectPerformanceData.setEndTime(System.currentTimeMillis());
			Util.callGarbageCollector();
			// Heap in use after a garbage collection request; for example a total of 512 MB with
			// 412 MB free gives 100 MB.
			long usedHeap = RUN.totalMemory() - RUN.freeMemory();
			projectPerformanceData.setUsedHeapMemoryEnd(usedHeap);
		} else {
			// executing project number of passes is used
			projectPerformanceData.setEndTime(passPerformanceData.getEndTime());
			projectPerformanceData.setUsedHeapMemoryEnd(passPerformanceData.getUsedHeapMemoryEnd());
		}
		if (projectVmInfo != null) {
			OSProbe.stopTracking(projectVmInfo);
		}
		// Most severe level reached over all tests, as ResultHolder computes it; used for the
		// status row, the console and finalResult.
		Level projectLevel = projectResult.getGeneralLevel();

		try {
			if (projectSummaryOut != null) {
				//print result to the summary
				HTMLHelper.closeTable(projectSummaryOut);

				Hashtable props = new Hashtable();
				props.put("border", "1");
				HTMLHelper.newLine(projectSummaryOut);
				HTMLHelper.createTable(props, projectSummaryOut);

				//summary statistics of project
				props.clear();
				props.put("bgcolor", TABLE_HEADERCOLOUR);
				HTMLHelper.writeTableRow(new String[] {"Additional project info", "Data"}, props, null, projectSummaryOut);
				HTMLHelper.writeTableRow(new String[] {"Total project time", projectPerformanceData.getElapsedTime() + " ms"}, null, null, projectSummaryOut);
				HTMLHelper.writeTableRow(new String[] {"Used Heap memory at project start", projectPerformanceData.getUsedHeapMemoryStart() + " bytes"}, null, null, projectSummaryOut);
				HTMLHelper.writeTableRow(new String[] {"Used Heap memory at project end", projectPerformanceData.getUsedHeapMemoryEnd() + " bytes"}, null, null, projectSummaryOut);
				HTMLHelper.writeTableRow(new String[] {"Used Heap memory delta for project", projectPerformanceData.getUsedHeapMemoryDelta() + " bytes"}, null, null, projectSummaryOut);
				// The three JVM process rows and the CPU row show N/A when tracking could not
				// start.
				HTMLHelper.writeTableRow(new String[] {"JVM Process memory at project start", projectVmInfo == null ? "N/A" : projectVmInfo.memStart + " bytes"}, null, null, projectSummaryOut);
				HTMLHelper.writeTableRow(new String[] {"JVM Process memory at project end", projectVmInfo == null ? "N/A" : projectVmInfo.memEnd + " bytes"}, null, null, projectSummaryOut);
				HTMLHelper.writeTableRow(new String[] {"JVM Process memory delta for project", projectVmInfo == null ? "N/A" : (projectVmInfo.memEnd - projectVmInfo.memStart) + " bytes"}, null, null, projectSummaryOut);
				HTMLHelper.writeTableRow(new String[] {"JVM CPU usage: min / max / avg", projectVmInfo == null ? "N/A" : Util.format(projectVmInfo.cpuMin) + " / " + Util.format(projectVmInfo.cpuMax) + " / " + Util.format(projectVmInfo.cpuAvg) + ' ' + '%'}, null, null, projectSummaryOut);
				HTMLHelper.writeTableRow(new String[] {"Storage size", getStorageSize() + " bytes"}, null, null, projectSummaryOut);
				// currentPass is zero-based, so a project whose last pass was number 2 reports 3
				// passes.
				HTMLHelper.writeTableRow(new String[] {"Number of passes", Integer.toString(currentPass + 1)}, null, null, projectSummaryOut);

				//test counts per level
				printProjectSummaryEnd(false);

				props.clear();
				// The status row has a fixed id, so a reader can find the final status in the
				// page.
				props.put("id", STATUS_ID);
				HTMLHelper.writeTableRow(
					//status column
					new String[] {
						currentProject.getName() + ' ' + "status",
						HTMLHelper.decorateText(
							interrupted ?
								HTMLHelper.getColoured("INTERRUPTED", "orange") :
								HTMLHelper.getColoured(projectLevel.getName(), HTMLHelper.byteArrayToRGB(projectLevel.getColor())),
							"B"
						)
					},
					props, null, projectSummaryOut
				);
				HTMLHelper.closeTable(projectSummaryOut);
				HTMLHelper.newLine(projectSummaryOut);
			}
			consoleLog("");
			consoleLog(SEPARATOR_LINE);
			if (dumpPrjStats) {
				consoleLog(PREFIX + " " + task.getName() + ' ' + "finished at" + ' ' + Util.format(new Date()));
				consoleLog(PREFIX + " Total project time: " + Util.formatTime(projectPerformanceData.getElapsedTime()));
				if (dumpPrjExtendedStats) {
					consoleLog(PREFIX + " Used Heap memory at project start: " + projectPerformanceData.getUsedHeapMemoryStart() + ' ' + BYTES);
					consoleLog(PREFIX + " Used Heap memory at project end: " + projectPerformanceData.getUsedHeapMemoryEnd() + ' ' + BYTES);
				}
				consoleLog(PREFIX + " Used Heap memory delta for project: " + projectPerformanceData.getUsedHeapMemoryDelta() + ' ' + BYTES);
			}
			// The extended console dump adds the pass count and the same per-level counts written
			// into the HTML table.
			if (dumpPrjExtendedStats) {
				consoleLog(PREFIX + " Number of passes: " + Integer.toString(currentPass + 1));
				printProjectSummaryEnd(true);
			}
			consoleLog(PREFIX + " FINAL RESULT FOR " + task.getName() + ':' + ' '
					+ (interrupted ? "INTERRUPTED" : projectLevel.getName().toUpperCase())
			);
			consoleLog(SEPARATOR_LINE);
		} catch (IOException ioe) {
			if (LogManager.isErrorEnabled()) {
				LogManager.error(PREFIX + "failed to write project summary", ioe);
			}
		} finally {
			//clear current project data
			OSProbe.stopPolling();
			// Flushes and closes the writer even after a write error, so rows already buffered
			// reach the file.
			if (projectSummaryOut != null) {
				try {
					projectSummaryOut.flush();
					projectSummaryOut.close();
				} catch (Exception e) {
					if (LogManager.isErrorEnabled()) {
						LogManager.error(PREFIX + "failed to close project summary", e);
					}
				}
			}
			projectSummaryOut = null;
			// getResult returns this value under the same lock. Without a summary there is no
			// logs directory to give.
			finalResult = new TestResultImpl(projectLevel, testLogsDir == null ? null : testLogsDir.getAbsolutePath());
			// Clearing these fields lets the next reportTaskStart pass its one-project check.
			testLogsDir = null;
			currentProject = null;
		}
	}

	@Override
	protected synchronized void reportTestCaseStart(TestLog testLog) {
		if (currentProject == null) {
			throw new IllegalStateException(PREFIX + " Attempt to add test whithout project!");
		}
		testCaseVmInfo = OSProbe.startTracking();
		// Pass numbers are zero-based inside this class, so the console shows currentPass + 1.
		dumpTestCaseStart(testLog.getTestCaseInfo().getId().getName(), currentPass + 1);
	}

	@Override
	protected synchronized void reportTestCaseEnd(TestLog testLog, boolean interrupt) {
		if (currentProject == null) {
			throw new IllegalStateException(PREFIX + " Attempt to end test whithout project!");
		}
		// Counts the result under its level and copies the counts to RestartUtil, so a restart
		// after this test keeps it.
		projectResult.endTest(testLog.getLevel());
		RestartUtil.testProjectResult = projectResult.getData();
		dumpTestCaseEnd(testLog.getLevel());

		JVMTrackData vmInfo = null;
		if (testCaseVmInfo != null) {
			// Stops the test's tracking before the row is written, so the row uses the final
			// memory and CPU values.
			OSProbe.stopTracking(testCaseVmInfo);
			vmInfo = testCaseVmInfo;
			testCaseVmInfo = null;
		}
		// Only default levels can change the pass level, and only when Level.compareDefaultLevels
		// accepts the new level against the current one; the ordinal is saved for a restart.
		if (testLog.getLevel().isDefault() && Level.compareDefaultLevels(testLog.getLevel(), passLevel)) {
			//update pass level
			passLevel = testLog.getLevel();
			RestartUtil.testProjectPassResult = passLevel.getOrdinal();
		}

		if (projectSummaryOut != null) {
			//print result to the summary
			try {
				String colouredText = HTMLHelper.getColoured(testLog.getLevel().getName(), HTMLHelper.byteArrayToRGB(testLog.getLevel().getColor()));
				String testCaseName;
				String levelName;
				// With logging off or a SimpleTestLog there is no log file to link, so name and
				// status are plain text; otherwise both link to baseDir/logFile, relative to the
				// summary.
				if (nolog || (testLog instanceof SimpleTestLog)) {
					//cell data
					testCaseName = testLog.getTestCaseInfo().getId().getName();
					levelName = colouredText;

				} else {
					String fileName = testLog.getBaseDirName() + '/' + testLog.getTestLogFileName();
					testCaseName = HTMLHelper.createLinkString(fileName, testLog.getTestCaseInfo().getId().getName());
					levelName = HTMLHelper.createLinkString(fileName, colouredText);
				}

				PerformanceData pdata = testLog.getPerformanceData();
				// A test log without performance data gets a fresh PerformanceData, so the row can
				// still be written.
				if (pdata == null) {
					pdata = new PerformanceData();
				}
				//cell data
				StringBuffer memCell = new StringBuffer();
				memCell.append(pdata.getUsedHeapMemoryDelta());
				memCell.append(" / ");
				memCell.append(pdata.getUsedHeapMemoryStart());
				memCell.append(" / ");
				memCell.append(pdata.getUsedHeapMemoryEnd());

				// Columns follow the header from printProjectSummaryStart: name, elapsed ms, heap
				// delta/start/end, process memory delta/start/end, CPU min/max/avg, storage size,
				// status.
				HTMLHelper.writeTableRow(
					new String[] {testCaseName, Long.toString(pdata.getElapsedTime()),
						memCell.toString(),
						vmInfo == null ? NBSP : Long.toString(vmInfo.memEnd - vmInfo.memStart) + " / " + vmInfo.memStart + " / " + vmInfo.memEnd,
						vmInfo == null ? NBSP : Util.format(vmInfo.cpuMin) + " / " + Util.format(vmInfo.cpuMax) + " / " + Util.format(vmInfo.cpuAvg),
						getStorageSize(),
						levelName
					}, null, null, projectSummaryOut
				);
			} catch (IOException ioe) {
				if (LogManager.isErrorEnabled()) {
					LogManager.error(PREFIX + "failed to write project summary", ioe);
				}
			}
			// The finished-log event is posted only while a summary is open, and also after a row
			// write fails.
			EventManager.post(new ReporterLogFinishedEvent(this, testLog.getTestLogPath()));
		}
	}

	@Override
	protected synchronized void reportPassStart(Task task, int passNumber) {
		// Each pass gets fresh performance and tracking data, and the heap is read after a GC
		// request so the start value leaves out collectable objects.
		currentPass = passNumber;
		passPerformanceData = new PerformanceData();
		passVmInfo = OSProbe.startTracking();
		Util.callGarbageCollector();
		long usedHeap = RUN.totalMemory() - RUN.freeMemory();
		passPerformanceData.setUsedHeapMemoryStart(usedHeap);
		passPerformanceData.setStartTime(System.currentTimeMillis());
		//pass level until one of the testcases defines it
		boolean isRestarting = RestartUtil.isRestarting();
		if (isRestarting) {
			//restore the pass level saved before the restart
			passLevel = Level.defaults()[RestartUtil.testProjectPassResult];
		} else {
			passLevel = Level.NONE;
			RestartUtil.testProjectPassResult = passLevel.getOrdinal();
		}
		// Project timing and tracking start at pass 0 and again at the first pass after a restart,
		// copied from this pass, so project elapsed time is counted from that pass's start.
		if (passNumber == 0 || isRestarting) {
			//initialize the project start data from the current pass
			projectPerformanceData = new PerformanceData();
			projectVmInfo = OSProbe.startTracking();
			projectPerformanceData.setUsedHeapMemoryStart(passPerformanceData.getUsedHeapMemoryStart());
			projectPerformanceData.setStartTime(passPerformanceData.getStartTime());
			//if not restarting
			if (projectSummaryOut != null && !isRestarting) {
				try {
					Hashtable props = new Hashtable(1);
					props.put("bgcolor", PASS_ROWCOLOUR);
					String lvl = HTMLHelper.getColoured(
						HTMLHelper.decorateText(passLevel.getName(), "b"),
						HTMLHelper.byteArrayToRGB(passLevel.getColor())
					);
					String[] columns = new String[] {
						"Project start", Integer.toString(0),
						"0 / " + Long.toString(projectPerformanceData.getUsedHeapMemoryStart()) + " / N/A",
						Long.toString(0) + " / " + (projectVmInfo == null ? "N/A" : Long.toString(projectVmInfo.memStart)) + " / N/A",
						"0.0 / 0.0 / 0.0", getStorageSize(), lvl
					};
					HTMLHelper.writeTableRow(columns, props, null, projectSummaryOut);
				} catch (IOException e) {
					if (LogManager.isErrorEnabled()) {
						LogManager.error(PREFIX + "failed to write project summary", e);
					}
				}
			}
		}
	}

	@Override
	protected synchronized void reportPassEnd(Task task, int passNumber) {
		// Needs a started pass, since the end time and heap are set on that pass's data.
		if (passPerformanceData == null) {
			throw new IllegalStateException(PREFIX + " Attempt to report pass end whithout started pass!");
		}
		passPerformanceData.setEndTime(System.currentTimeMillis());
		Util.callGarbageCollector();
		long usedHeap = RUN.totalMemory() - RUN.freeMemory();
		passPerformanceData.setUsedHeapMemoryEnd(usedHeap);
		if (passVmInfo != null) {
			OSProbe.stopTracking(passVmInfo);
		}
		// Writes a grey row for the pass; a project that reaches pass #3 shows "Project pass #3",
		// since currentPass is zero-based.
		if (projectSummaryOut != null) {
			try {
				Hashtable props = new Hashtable(1);
				props.put("bgcolor", PASS_ROWCOLOUR);
				String lvl = HTMLHelper.getColoured(
					HTMLHelper.decorateText(passLevel.getName(), "b"),
					HTMLHelper.byteArrayToRGB(passLevel.getColor())
				);
				StringBuffer memData = new StringBuffer();
				memData.append(passPerformanceData.getUsedHeapMemoryDelta());
				memData.append(" / ");
				memData.append(passPerformanceData.getUsedHeapMemoryStart());
				memData.append(" / ");
				memData.append(passPerformanceData.getUsedHeapMemoryEnd());

				HTMLHelper.writeTableRow(
					new String[] {"Project pass #" + Integer.toString(currentPass + 1), Long.toString(passPerformanceData.getElapsedTime()),
						memData.toString(),
						passVmInfo == null ? NBSP : Long.toString(passVmInfo.memEnd - passVmInfo.memStart) + " / " + passVmInfo.memStart + " / " + passVmInfo.memEnd,
						passVmInfo == null ? NBSP : Util.format(passVmInfo.cpuMin) + " / " + Util.format(passVmInfo.cpuMax) + " / " + Util.format(passVmInfo.cpuAvg),
						getStorageSize(), lvl
					}, props, null, projectSummaryOut
				);
			} catch (IOException e) {
				if (LogManager.isErrorEnabled()) {
					LogManager.error(PREFIX + "failed to write project summary", e);
				}
			}
		}
	}

	@Override
	protected TestLog createTestLog(TestCaseInfo tci, Map properties) {
		// Garbage collection measurement per test case is requested only while a project runs and
		// its options ask for it.
		if (currentProject != null) {
			if (currentProject.getOptions().getTcGC()) {
				//request garbage collection measurements for the testcase
				properties.put(TestLogFactory.MEASUREMENTS_TC_GC, Boolean.TRUE);
			}
		}
		// Test logs are created inside the project's log directory, so the summary can link to
		// them by relative path.
		properties.put(TestLogFactory.DIR, testLogsDir);
		return super.createTestLog(tci, properties);
	}


	/**
	 * Builds <logsDir>/<project>/<dateTime>; a directory that already exists, as after a restart,
	 * is reused, and one that cannot be made throws RuntimeException.
	 */
	private static File createTestLogsDir(File logsDir, String projectName, String dateTime) {
		File file = Util.newDir(logsDir, projectName, true);
		file = Util.newDir(file, dateTime, false);
		//create the final log dir for the new project
		if (!file.exists() && !Util.mkdirs(file)) {
			String s = PREFIX + " Error creating logs directory: ";
			s += file + " This project will not be logged.";
			if (LogManager.isErrorEnabled()) {
				LogManager.error(s);
			}
			throw new RuntimeException(s);
		}
		return file;
	}

	/**
	 * Creates the HTML summary file in the test logs directory.
	 * @param task the project whose summary is written
	 * @param isRestarting true to append to the summary written before the restart
	 */
	private void printProjectSummaryStart(Task task, boolean isRestarting) throws IOException {
		// The summary lives next to the test logs, so its relative links to env.html and to the
		// logs resolve.
		File summary = new File(testLogsDir, SUMMARY);
		boolean success = false;
		try {
			// The second FileOutputStream argument opens the file for append on restart, keeping
			// the rows written before it; otherwise any old file is replaced.
			projectSummaryOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(summary.getAbsolutePath(), isRestarting)));
			if (!isRestarting) {
				HTMLHelper.writeDefaultHeader(task.getName(), projectSummaryOut);
				//add link to system properties
				projectSummaryOut.newLine();
				HTMLHelper.addLink(ENVFILE, "List of all system properties", projectSummaryOut);
				HTMLHelper.newLine(projectSummaryOut);
				HTMLHelper.newLine(projectSummaryOut);
				//add JVM info
				StringBuffer sb = new StringBuffer();
				// Builds a line such as "VM name version @ OS (version) @ arch", escapes HTML
				// entities, and shows it underlined in the colour of Level.NONE.
				sb.append(PropertyUtils.getProperty(bundleContext, JAVA_VM_NAME, JAVA_VM_NAME)).append(' ');
				sb.append(PropertyUtils.getProperty(bundleContext, JAVA_VM_VERSION, JAVA_VM_VERSION));
				sb.append(" @ ");
				sb.append(PropertyUtils.getProperty(bundleContext, OS_NAME, OS_NAME));
				sb.append(" (").append(PropertyUtils.getProperty(bundleContext, OS_VERSION, OS_VERSION));
				sb.append(") @ ");
				sb.append(PropertyUtils.getProperty(bundleContext, OS_ARCH, OS_ARCH));
				String s = sb.toString();
				s = HtmlEscapeSymbols.replaceEntities(s);
				s = HTMLHelper.getColoured(s, HTMLHelper.byteArrayToRGB(Level.NONE.getColor()));
				s = HTMLHelper.decorateText(s, "U");
				projectSummaryOut.write(s);
				//done with JVM info
				projectSummaryOut.newLine();
				// Flushes at this point so the header and JVM line reach the file before any test
				// runs.
				projectSummaryOut.flush();
				HTMLHelper.newLine(projectSummaryOut);
				HTMLHelper.newLine(projectSummaryOut);
				Hashtable props = new Hashtable();
				props.put("width", "90%");
				props.put("border", "1");
				HTMLHelper.createTable(props, projectSummaryOut);
				String[] columns = {"Testcase", "Elapsed time <BR/>(ms)",
					"Used Heap memory: <BR/> delta / start / end (bytes)",
					"JVM Process memory: <BR/>delta / start / end (bytes)",
					"JVM CPU usage: <BR/>min / max / avg (%)",
					"Storage size <BR/>(bytes)",
					"Status"};
				props.clear();
				props.put("bgcolor", TABLE_HEADERCOLOUR);
				HTMLHelper.writeTableRow(columns, props, null, projectSummaryOut);
			}
			success = true;
		} finally {
			// On any failure the writer is closed and both fields cleared, so later methods skip
			// summary writes instead of writing to a broken stream.
			if (!success) {
				//failed to open or write
				if (projectSummaryOut != null) {
					try {
						projectSummaryOut.close();
					} catch (Exception e) {
						//nothing
					}
					projectSummaryOut = null;
				}
				testLogsDir = null;
			}
		}
	}

	/**
	 * Completes the HTML summary file with project results
	 * @param console True to dump the results to the console, false to dump to HTML summary
	 * @throws IOException
	 */
	private void printProjectSummaryEnd(boolean console) throws IOException {
		String msg;
		int count = 0;
		String type = null;
		Level level = null;
		//testcases per pass
		msg = "Number of tests per pass";
		// Each test case runs getTcOverloading times per pass, so 4 test cases with an overloading
		// of 3 give 12 tests per pass.
		int testsPerPass = currentProject.getTestCases().length * currentProject.getOptions().getTcOverloading();
		if (console) {
			consoleLog(PREFIX + " " + msg + ':'  + ' ' + Integer.toString(testsPerPass));
		} else {
			HTMLHelper.writeTableRow(new String[] {msg, Integer.toString(testsPerPass)}, null, null, projectSummaryOut);
		}
		//project statistics
		msg = "Number of tests ";
		// Index 0 of ResultHolder is the total and 1 to 5 are ERROR, FAILED, PASSED, SKIPPED and
		// NONE; levels with a count of zero get no row.
		for (int i = 0; i <= 5; ++i) {
			count = projectResult.getCount(i);
			if (count == 0) {
				continue;
			}
			switch (i) {
				case 0:
					type = "total";
					level = null;
					break;
				case 1:
					level = Level.ERROR;
					break;
				case 2:
					level = Level.FAILED;
					break;
				case 3:
					level = Level.PASSED;
					break;
				case 4:
					level = Level.SKIPPED;
					break;
				case 5:
					level = Level.NONE;
					break;
				default:
					type = "unknown";
					level = null;
					break;
			}
			// The console gets the plain level name, while the HTML row colours the name with the
			// level's colour.
			if (console) {
				if (level != null) {
					type = "- " + level.toString();
				}
				consoleLog(PREFIX + " " + msg + type + ':' + ' ' + count);
			} else {
				if (level != null) {
					type = "- " + HTMLHelper.getColoured(level.toString(), HTMLHelper.byteArrayToRGB(level.getColor()));
				}
				HTMLHelper.writeTableRow(new String[] {msg + type, Integer.toString(count)}, null, null, projectSummaryOut);
			}
		}
	}

	/**
	 * Writes one table row per property from PropertyUtils.getProperties; any failure is logged as
	 * a warning and never stops the project start.
	 */
	private void writeEnv(File f) {
		BufferedWriter br = null;
		try {
			br = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f)));
			HTMLHelper.writeDefaultHeader("System Info", br);
			Hashtable props = new Hashtable();
			props.put("border", "1");
			props.put("width", ENVFILE_TABLEWIDTH);
			props.put("align", "center");
			HTMLHelper.createTable(props, br);
			br.newLine();
			props.clear();
			props.put("bgcolor", TABLE_HEADERCOLOUR);
			HTMLHelper.writeTableRow(new String[] {"System property", "Value"}, props, new boolean[] {true, true}, br);

			Dictionary sysProps = PropertyUtils.getProperties(bundleContext);
			Enumeration keys = sysProps.keys();
			String[] sysProp;
			while (keys.hasMoreElements()) {
				sysProp = new String[2];
				sysProp[0] = keys.nextElement().toString();
				// Values go through toString, so non-string property values appear as their text
				// form.
				sysProp[1] = sysProps.get(sysProp[0]).toString();
				HTMLHelper.writeTableRow(sysProp, null, new boolean[] {true, true}, br);
				br.newLine();
			}
			HTMLHelper.closeTable(br);
			HTMLHelper.closeHTML(br);
		} catch (Exception ioe) {
			if (LogManager.isWarnEnabled()) {
				LogManager.warn(PREFIX + " failed to write env HTML", ioe);
			}
		} finally {
			try {
				if (br != null) {
					br.flush();
					br.close();
				}
			} catch (Exception e) {
				if (LogManager.isWarnEnabled()) {
					LogManager.warn(PREFIX + " failed to close env HTML", e);
				}
			}
		}
	}

	/**
	 * The RAM storage root takes precedence over the normal root; the native directory is only
	 * used when a storage root is set.
	 */
	private void initStorageData(BundleContext bc) {
		try {
			String dir = PropertyUtils.getProperty(bc, "mbs.storage.ramroot", null);
			if (dir == null) {
				dir = PropertyUtils.getProperty(bc, "mbs.storage.root", null);
			}
			String natDir = PropertyUtils.getProperty(bc, "mbs.storage.nativedir", null);
			if (dir != null) {
				storage = new File(dir);
				if (natDir != null) {
					nativeStorage = new File(natDir);
					File tmp = nativeStorage;
					// Walks up from the native directory through its parents; if any of them
					// equals the storage root, the native files are already in its size, so
					// nativeStorage is dropped. With storage /data/mbs and native /data/mbs/native
					// the parent matches and nativeStorage becomes null.
					while (true) {
						if (tmp.getParentFile() == null) {
							break;
						}
						if (tmp.equals(storage)) {
							//native no longer needed - storage includes it
							nativeStorage = null;
							break;
						}
						tmp = tmp.getParentFile();
					}
				}
			}
		} catch (Exception e) {
			if (LogManager.isErrorEnabled()) {
				LogManager.error(PREFIX + "failed to access storage directory", e);
			}
		}
		// A storage path that is not an existing directory turns off the size column for the whole
		// run.
		if (storage != null && !storage.isDirectory()) {
			storage = null;
			nativeStorage = null;
		}
	}

	/**
	 * Returns the size in bytes as text, or "N/A" when there is no storage or the size calculation
	 * throws.
	 */
	private String getStorageSize() {
		if (storage == null) {
			return "N/A";
		}
		long size = -1;
		try {
			size = Util.calculateSize(storage);
			if (nativeStorage != null) {
				//add the size of the native files
				size += Util.calculateSize(nativeStorage);
			}
		} catch (Throwable t) {
			return "N/A";
		}
		return Long.toString(size);
	}
}
