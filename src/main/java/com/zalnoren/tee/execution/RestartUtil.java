/*
 * Carries execution progress across a framework restart in a marker file named restart in the
 * working directory, one value per line in a fixed order. Callers fill the public static fields,
 * then requestRestart writes them and raises the shared flag; after the restart, isRestarting
 * reads the file back into the same fields. resetRestarting clears the flag and deletes the file.
 * Every file access runs inside AccessController.doPrivileged, and the flag is volatile because it
 * is read without holding a lock.
 */
package com.zalnoren.tee.execution;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility class used when the framework needs to be restarted and resumed.
 * 
 */
public final class RestartUtil {

	/**
	 * These fields are the restart state; their declaration order matches the line order of the
	 * marker file, and the reader and writer below must stay in step with it.
	 */
	public static String taskArgs;
	public static String dateAndTime;
	public static String logFile;
	public static String taskNO;
	public static String[] pendingTestSuiteItems;
	public static String[] pendingTestMethods;
	public static int testClassResult;
	public static int testCaseResult;
	public static int testProjectPassResult;
	public static int[] testProjectResult;
	public static int currentProject;
	public static long durationTracker;
	public static int currentPass;
	
	private static final String RESTART_MARKER = "restart";
	
	private static final String STR_SEPARATOR = ",";
	
	private static final Object LOCK = new Object();
	
	private static volatile boolean isRestarting = false;

	private RestartUtil() {}
	
	public static void waitForRestart() {
		if (isRestarting()) {
			synchronized (LOCK) {
				// Waits with no timeout until LOCK is notified; an interrupt ends the wait and is
				// kept on the thread.
				try {LOCK.wait(0);} catch (InterruptedException e) {Thread.currentThread().interrupt();}
			}
		}
	}
	/**
	 * The marker file is consulted only while the flag is false; once set, the flag stays true
	 * with no further file access until resetRestarting. A failed privileged action is swallowed
	 * and leaves the flag unchanged.
	 */
	public static boolean isRestarting() {		
		if (!isRestarting) {
			try { AccessController.doPrivileged(UPDATE_IS_RESTARTING_FLAG); }
			catch (PrivilegedActionException e) {}
		}
		return isRestarting;
	}
	
	private static final PrivilegedExceptionAction UPDATE_IS_RESTARTING_FLAG =
			new PrivilegedExceptionAction() {
				public Object run() throws Exception  {
					updateIsRestartingFlag();
					return null;
				}
			};
			
	private static void updateIsRestartingFlag() {
		File file = new File(RESTART_MARKER);
		// A marker that fails to parse has already been deleted by readFromRestartMarker, and its
		// IOException is ignored here, so the flag stays false.
		if (file.exists()) {
			try {
				readFromRestartMarker();
				isRestarting = true;
			} catch (IOException e) {
				// ignore
			}			
		}	
	}
	
	private static void readFromRestartMarker() throws IOException {
		BufferedReader reader = null;
		
		try {			
			reader = new BufferedReader(new FileReader(RESTART_MARKER));
			// Lines are read in the order writeToRestartMarker writes them; a missing line yields
			// null, which parseInt rejects, sending control to the catch below.
			taskArgs = reader.readLine();
			dateAndTime = reader.readLine();
			logFile = reader.readLine();
			taskNO = reader.readLine();
			pendingTestSuiteItems = strToArr(reader.readLine());
			pendingTestMethods = strToArr(reader.readLine());
			testClassResult = Integer.parseInt(reader.readLine());		
			testCaseResult = Integer.parseInt(reader.readLine());
			testProjectPassResult = Integer.parseInt(reader.readLine());
			testProjectResult = toIntArr(strToArr(reader.readLine()));
			currentProject = Integer.parseInt(reader.readLine());
			durationTracker = Long.parseLong(reader.readLine());		
			currentPass = Integer.parseInt(reader.readLine());
			closeReader(reader);
			reader = null;
		} catch (Throwable t) {
			// a marker that cannot be read is discarded
			closeReader(reader);
			reader = null;	
			deleteMarker(RESTART_MARKER);
			// Any failure, including NumberFormatException, is rethrown as an IOException carrying
			// only the message; if deleteMarker itself fails, its IOException escapes instead.
			throw new IOException(t.getMessage());
		}
	}

	private static void closeReader(Reader reader) {
		if (reader != null) {			
			try { reader.close(); } catch (IOException e) { /*ignore it*/ }
		}
	}	
	
	public static void requestRestart() throws Exception {
		try {
			AccessController.doPrivileged(REQUEST_RESTART);
		} catch (PrivilegedActionException pae) {
			// Unwraps the checked exception from requestRestart_0 so callers receive the
			// IOException itself rather than the wrapper.
			throw pae.getException();
		}
	}
	
	private static final PrivilegedExceptionAction REQUEST_RESTART =
			new PrivilegedExceptionAction() {
				public Object run() throws Exception  {
					requestRestart_0();
					return null;
				}
			};
			
	private static void requestRestart_0() throws IOException {
		// The flag is set only once the marker is written, so a failed write requests nothing.
		writeToRestartMarker();			
		isRestarting = true;						
	}
	
	private static void writeToRestartMarker() throws IOException {	
		BufferedWriter writer = null;
		
		try {
			// FileWriter truncates any existing marker, so the file holds only this write.
			writer = new BufferedWriter(new FileWriter(RESTART_MARKER));
			
			// Only taskArgs is replaced by an empty line when null; the array fields go through
			// arrToStr, which writes an empty line for null.
			writer.write(taskArgs != null ? taskArgs : "");
			writer.newLine();			
			writer.write(dateAndTime);
			writer.newLine();
			writer.write(logFile);
			writer.newLine();
			writer.write(taskNO);
			writer.newLine();			
			writer.write(arrToStr(pendingTestSuiteItems));
			writer.newLine();
			writer.write(arrToStr(pendingTestMethods));
			writer.newLine();
			writer.write(Integer.toString(testClassResult));
			writer.newLine();
			writer.write(Integer.toString(testCaseResult));
			writer.newLine();
			writer.write(Integer.toString(testProjectPassResult));
			writer.newLine();
			// A null testProjectResult is written as an empty line and reads back as an empty int
			// array, not null.
			writer.write(arrToStr(toStringArr(testProjectResult)));
			writer.newLine();
			writer.write(Integer.toString(currentProject));
			writer.newLine();			
			writer.write(Long.toString(durationTracker));
			writer.newLine();			
			writer.write(Integer.toString(currentPass));
			writer.newLine();
			
			writer.flush();
			closeWriter(writer);
			writer = null;
		} catch (Throwable t) {
			// an incomplete marker is discarded
			closeWriter(writer);
			writer = null;
			deleteMarker(RESTART_MARKER);
			throw new IOException(t.getMessage());
		}
	}
	
	private static void closeWriter(Writer writer) {
		if (writer != null) {			
			try { writer.close(); } catch (IOException e) { /*ignore it*/ }
		}
	}
	
	public static void resetRestarting() throws Exception { 
		try {
			AccessController.doPrivileged(RESET_RESTARTING);
		} catch (PrivilegedActionException pae) {
			throw pae.getException();
		}
	}
	
	private static final PrivilegedExceptionAction RESET_RESTARTING =
			new PrivilegedExceptionAction() {
				public Object run() throws Exception  {
					resetRestarting_0();
					return null;
				}
			};
			
	/**
	 * The flag is cleared before the delete, so it is false even if deleteMarker then throws.
	 */
	private static void resetRestarting_0() throws IOException {	
		isRestarting = false;
		deleteMarker(RESTART_MARKER);
	}
	
	private static void deleteMarker(String name) throws IOException {
		File file = new File(name);
		// File.delete returns false when no file exists, so resetting without a marker throws
		// IOException.
		boolean res = file.delete();
		if (!res) {
			throw new IOException("Could not delete restart marker: " + name);
		}
	}
	
	private static String[] strToArr(String str) {
		if (str == null)
			return new String[0];
		
		List elements = new ArrayList();
		// StringTokenizer skips empty tokens: "a,,b" gives {"a","b"}, and an empty line gives an
		// empty array.
		StringTokenizer st = new StringTokenizer(str, STR_SEPARATOR);
		while(st.hasMoreTokens())
			elements.add(st.nextToken());
			
		return (String[]) elements.toArray(new String[elements.size()]);
	}
	
	/**
	 * Joins with commas and no trailing separator: {"a","b"} gives "a,b"; a null or empty array
	 * gives "".
	 */
	private static String arrToStr(String[] arr) {	
		StringBuffer sb = new StringBuffer();
		if (arr != null) {
			for (int i = 0; i < arr.length; i++) {
				if (i != 0)
					sb.append(STR_SEPARATOR);
				sb.append(arr[i]);		
			}
		}
		return sb.toString();
	}
	
	/**
	 * A non-numeric element throws NumberFormatException, which readFromRestartMarker turns into a
	 * deleted marker and an IOException.
	 */
	private static int[] toIntArr(String[] strArr) throws NumberFormatException {
		if (strArr == null)
			return null;
		
		int[] result = new int[strArr.length];
		for (int i = 0; i < strArr.length; i++) {
			result[i] = Integer.parseInt(strArr[i]);
		}
		return result;
	}
	
	private static String[] toStringArr(int[] arr) {
		if (arr == null)
			return null;
		
		String[] result = new String[arr.length];
		for (int i = 0; i < arr.length; i++) {
			result[i] = Integer.toString(arr[i]);
		}
		return result;
	}
}
