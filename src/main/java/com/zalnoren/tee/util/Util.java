package com.zalnoren.tee.util;

import com.zalnoren.tee.execution.manager.impl.StandAloneSysProps;
import com.zalnoren.tee.util.xml.ModelConvertor;
import com.zalnoren.tee.util.xml.TreeConvertor;
import com.zalnoren.tee.util.xml.impl.ModelConvertorImpl;
import com.zalnoren.tee.util.xml.impl.TreeConvertorImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A utility class containing a set of static fields and methods.
 * 
 */
public final class Util {

    /** An array of the special characters in a file name. */
    private static final char[] BAD_FILE_CHARS = new char[] {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};
    
    /** The replacement char for bad characters in file and directory names */
    private static final char REPLACEMENT_CHAR = ' ';
    
    /** Stack trace filters, used for stack trace reporting. */
    private static final String[] STACKTRACE_FILTERED_STRINGS = 
        new String[] {
            "com.zalnoren.tee.tfw",
            "java.lang.reflect.Method.invoke(",
            "java.lang.reflect.AccessibleObject.invoke"
        };
    
    /** Stack trace patterns that are never filtered out. */
    private static final String[] STACKTRACE_NOT_FILTERED_STRINGS = 
        new String[] {
            "com.zalnoren.tee.tfw.asrt.demo.code",
            "com.zalnoren.tee.tfw.asrt.TestTemplate"
        };
    
    /** Framework exceptions whose stack traces are still filtered */
    private static final String[] STACKTRACE_FRAMEWORK_EXCEPTIONS =
        new String[] {
            "com.zalnoren.tee.tfw.asrt.AssertionFailedError",
            "com.zalnoren.tee.tfw.asrt.ComparisonFailedError",
            "com.zalnoren.tee.tfw.asrt.InvalidTestException",
            "com.zalnoren.tee.tfw.asrt.SkippedTestError"
        };
    
    /**
     * Strings that disable the filtering if present in the first line of the
     * stacktrace (unless it is one of the framework exceptions)
     */
    private static final String[] STACKTRACE_SELF_POINTS = {"com.zalnoren.tee"};
    
    /** The stack trace filtering property */
    private static final String STACKTRACE_FILTERED_PROPERTY = "com.zalnoren.tee.filterStackTrace";

    /** The file protocol */
    private static final String PROTOCOL_FILE = "file";
    
    /**
     * The maximum allowed length of a directory names for the generated reports. 
     * A negative value means "no limit at all", i.e., 2147483647. Any other value 
     * means a limit of not less than 8, i.e., the limit of the DOS files. 
     */
    private static final int DIR_NAMES_MAX_LENGTH;
    
    /** A calendar used for the set of dates used by the framework. */
    private static final Calendar CALENDAR = Calendar.getInstance();

    /** The model convertor instance. */
    private static ModelConvertor modelConvertorInstance;
    
    /** The tree convertor instance. */
    private static TreeConvertor treeConvertorInstance;

    // Static initialization block
    static {
        // DIR_NAMES_MAX_LENGTH
        {
        	int i = StandAloneSysProps.REPORT_DIRNAMES_MAXLENGTH.getIntegerValue();
        	// Negative means no limit. Values 0 to 7 are raised to 8 so that newDir always keeps
        	// at least 7 characters of the name plus the '~'.
        	if (i < 0) {
        		i = Integer.MAX_VALUE;
        	} else if (i < 8) {
        		i = 8;
        	} 
            DIR_NAMES_MAX_LENGTH = i;
        }
        
        modelConvertorInstance = new ModelConvertorImpl();
        treeConvertorInstance = new TreeConvertorImpl();
    }
    
    
    /**
     * Hidden constructor - the class has only a few
     * static methods.
     */
    private Util() {
    }
    
    /**
     * Returns instance of the model convertor.
     * 
     * @return The model convertor instance.
     */
    public static ModelConvertor getModelConvertor() {
        return modelConvertorInstance;
    }

    /**
     * Returns instance of the tree convertor.
     * 
     * @return The tree convertor instance.
     */
    public static TreeConvertor getTreeConvertor() {
        return treeConvertorInstance;
    }
    
    /**
     * Returns a string representation of a float,
     * with no more than two digits after the point.
     * The method shall be specific to the framework:
     * The framework needs to print a float only with
     * two digits after the point.
     * 
     * @param f a float to be printed
     * @return the string representing the float with
     * up to two digits after the point
     */
    public static String format(float f) {
        String s = Float.toString(f);
        int pos = s.indexOf('.');
        //if there are at least two digits after the point, keep only two
        if (pos != -1 && (s.length() > pos + 2)) {
            s = s.substring(0, pos + 3);
        }
        return s;
    }
    
    /**
     * Returns a string representation of a date.
     * The method shall be specific to the framework:
     * The framework needs to print a date in some given
     * format. It uses milliseconds because it may happen that 
     * two dates with the same seconds:minutes:hours must be printed.
     *  
     * @param date a date to be printed
     * @return a string representation of date
     */
    public static synchronized String format(Date date) {
        // CALENDAR is one shared static instance, set here and read by the following calls, so
        // callers are serialized.
        CALENDAR.setTime(date);
        StringBuffer res = new StringBuffer();
        
        //year
        res.append(CALENDAR.get(Calendar.YEAR));
        res.append('.');
        
        //month in 'mm' format
        int tmp = CALENDAR.get(Calendar.MONTH) + 1;
        if (tmp < 10) {
            res.append('0');
        }
        res.append(tmp);
        res.append('.');
        
        //day in 'dd' format
        tmp = CALENDAR.get(Calendar.DAY_OF_MONTH);
        if (tmp < 10) {
            res.append('0');
        }
        res.append(tmp);
        res.append('-');
        
        //hour in 'hh' format
        tmp = CALENDAR.get(Calendar.HOUR_OF_DAY);
        if (tmp < 10) {
            res.append('0');
        }
        res.append(tmp);
        res.append('.');
        
        //minute in 'mm' format
        tmp = CALENDAR.get(Calendar.MINUTE);
        if (tmp < 10) {
            res.append('0');
        }
        res.append(tmp);
        res.append('.');
        
        //second in 'ss' format
        tmp = CALENDAR.get(Calendar.SECOND);
        if (tmp < 10) {
            res.append('0');
        }
        res.append(tmp);
        res.append('-');
        
        //millisecond in 'SSS' format
        tmp = CALENDAR.get(Calendar.MILLISECOND);
        // Milliseconds take up to two zeros: 7 -> "007", 45 -> "045".
        if (tmp < 100) {
            res.append('0');
        }
        if (tmp < 10) {
            res.append('0');
        }
        res.append(tmp);
        
        return res.toString();
    }
    
    /**
     * Convertes milliseconds into a readable representation of
     * days, hours, minutes, seconds and milliseconds. Format is:
     * "ddd hhh mmm sss SSSms "
     * 
     * @param time a long to be converted
     * @return the result converted string
     */
    public static String formatTime(long time) {
        StringBuffer sb = new StringBuffer();

        // writing the messages from the less detailed to the more.
        long millis = time;
        // Each unit is split off the one below it. For example, 90061001 ms gives "01d 01h 01m 01s
        // 001ms ", with a trailing space. Days are not taken modulo anything, so they go through
        // expandTo unbounded.
        long seconds = millis / 1000;
        millis %= 1000;

        long minutes = seconds / 60;
        seconds %= 60;

        long hours = minutes / 60;
        minutes %= 60;

        long days = hours / 24;
        hours %= 24;

        // Padding with zeros to the left: 2 digits, 3 for the milliseconds.
        sb.append(expandTo(days, 2)).append("d ");
        sb.append(expandTo(hours, 2)).append("h ");
        sb.append(expandTo(minutes, 2)).append("m ");
        sb.append(expandTo(seconds, 2)).append("s ");
        sb.append(expandTo(millis, 3)).append("ms ");
        return sb.toString();
    }

    /**
     * Returns a string representation of the current date.
     * The method shall be specific to the framework:
     * The framework needs to print a date in some given
     * format. 
     *  
     * @return the current date
     */
    public static String getCurrentTime() {
        return format(new Date());
    }
    
    /**
     * Gets the stack trace of the thrown exception as a string.
     * 
     * @param t the Throwable to get the stack trace from
     * @return the stack trace as a string
     */
    public static String getStackTrace(Throwable t) {
        // Filtering is on by default. Any property value other than "true", in any case, turns it
        // off.
        boolean isFiltered =
            Boolean.valueOf(System.getProperty(
                    STACKTRACE_FILTERED_PROPERTY,
                    Boolean.TRUE.toString())).booleanValue();

        return getStackTrace(t, isFiltered);
    }
    
    /**
     * Gets the stack trace of the thrown exception as a string.
     * 
     * @param t the Throwable to get the stack trace from
     * @param filter whether to filter some patterns from the stacktrace
     * @return the stack trace as a string
     */
    public static String getStackTrace(Throwable t, boolean filter) {
        java.io.StringWriter sw = new java.io.StringWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(sw);
        t.printStackTrace(pw);
        String trace = sw.toString();
        return filter ? filterStackTrace(trace) : trace;
    }
    
    /**
     * Calculates the total size of all files in the given directory.
     * Works recursively.
     * 
     * @param f the current file to determine the size for. If f is
     * directory this metod is called recursively for all files in it
     * @return the total size of the given file in bytes.
     */
    public static long calculateSize(final File f) {
        long size = 0;
        // A path that is neither a file nor a directory, e.g. a missing one, adds 0.
        if (f.isFile()) {
            size = f.length();
        } else if (f.isDirectory()) {
            File[] x = f.listFiles();
            // listFiles returns null when the directory cannot be read, so such a directory counts
            // as 0.
            if (x != null) {
                for (int i = 0; i < x.length; i++) {
                    size += calculateSize(x[i]);
                }
            }
        }
        return size;
    }
    
    /**
     * Returns a <code>File</code> instance, intended to serve as a 
     * directory name for the report.
     * 
     * @param parent the parent directory for the new one.
     * @param child the simple name (w/o slashes/backslashes) of the new directory.
     * @param cutTheTail whether to keep the first part of the name.
     * @return a suitable <code>File</code> object for new directory.
     */
    public static File newDir(final File parent, String child, final boolean cutTheTail) {
        int n = child.length();
        if (n > DIR_NAMES_MAX_LENGTH) {
            if (cutTheTail) {
                // The result is exactly DIR_NAMES_MAX_LENGTH long. With a limit of 8, "abcdefghij"
                // becomes "abcdefg~" here and "~defghij" in the other branch, since 10 - 8 + 1 =
                // 3.
                child = child.substring(0, DIR_NAMES_MAX_LENGTH - 1);
                child += '~';
            } else {
                child = child.substring(n - DIR_NAMES_MAX_LENGTH + 1);
                child = '~' + child;
            }
        }
        return new File(parent, child);
    }

    /**
     * Creates the directory named by this abstract pathname, including any
     * necessary but nonexistent parent directories. Note that if this operation
     * fails it may have succeeded in creating some of the necessary parent
     * directories.
     * 
     * @param f the directory to create.
     * @return <code>true</code> if and only if the directory was created,
     * along with all necessary parent directories; <code>false</code>
     * otherwise.
     */
    public static boolean mkdirs(/* notnull */ final File f) {
        if (f.exists()) {
            return true;
        }
        // A direct mkdir is tried first; parents are created only when that fails.
        if (f.mkdir()) {
            return true;
        }
        
        // If we arrive here then it means that the last mkdir call fails 
        // because the -parent- directory or -some of its parents- does not
        // exist, or the name is too long, or we have some other problem
        // on the directory.
        
        // Recursively creating all missing parents
        // (Create the parents first). 
        String parent = getParent(f);
        if (parent == null) {
            // Since there is no parent(s) for f, the method
            // call cannot succeed.
            return false; // unable to use mkdir on f.
        }
        // Parents are created first, then f is retried. The recursion ends at an existing
        // directory or at a path with no separator.
        return mkdirs(new File(parent)) && f.mkdir();
    }

    /**
     * Returns pathnames of the directories, contained in a directory denoted by
     * this abstract pathname.
     * 
     * @param dir
     *            the directory whose contents should be listed.
     * @return null if the abstract pathname does not denote a directory;
     *         otherwise an array of <b>File</b> objects
     *         naming the directories in the directory denoted by this abstract
     *         pathname. This array will be empty if the directory is empty
     *         or cannot be listed.
     */
    public static File[] listDirs(final File dir) {
        if (!dir.isDirectory()) {
            return null;
        }
        List res = new ArrayList();
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    res.add(files[i]);
                }
            }
        }
        return (File[]) res.toArray(new File[res.size()]);
    }

    /**
     * Lists filenames by some extension strings.
     * 
     * @param dir
     *            the directory to list
     * @param ext
     *            the extension strings (including the leading dot) to be
     *            compared with <b>String.equalsIgnoreCase()</b>
     * 
     * @return the array of files as array of <b>File</b> objects, an empty
     *         array if no files found or the directory is empty. Returns null
     *         if this abstract pathname is not a directory
     */
    public static File[] listFilesByExtension(final File dir, String[] ext) {
        if (!dir.isDirectory()) {
            return null;
        }
        List res = new ArrayList();
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // extract extension
                String name = files[i].getName();
                if (name.indexOf('.') != -1) {
                    // The extension runs from the last dot and includes it: "a.tar.gz" gives
                    // ".gz", and ".profile" gives ".profile".
                    String extension = name.substring(name.lastIndexOf('.'), name.length());
                    for (int j = 0; j < ext.length; j++) {
                        if (extension.equalsIgnoreCase(ext[j])) {
                            res.add(files[i]);
                        }
                    }
                }
            }
        }
        return (File[]) res.toArray(new File[res.size()]);
    }

    /**
     * Checks if a string is appropriate for using an file or directory name.
     * All incompatible symbols are replaced with REPLACEMENT_CHAR and 2
     * simultaneous REPLACEMENT_CHAR are replaced with one.
     * 
     * @param name the suggested name
     * @return a string, suitable for using as a file name
     */
    public static String normalizeFileName(String name) {
        StringBuffer res = new StringBuffer(name);
        for (int i = 0; i < BAD_FILE_CHARS.length; i++) {
            for (int j = 0; j < res.length(); j++) {
                if (res.charAt(j) == BAD_FILE_CHARS[i]) {
                    res.setCharAt(j, REPLACEMENT_CHAR);
                }
                // Collapsing runs in every pass, so doubled spaces already in the input are merged
                // too. The j-- re-checks the character that shifted into position j. For example,
                // "a/:b" becomes "a :b", then "a  b", then "a b". Leading and trailing spaces are
                // kept.
                if (res.charAt(j) == REPLACEMENT_CHAR 
                        && j > 0 && res.charAt(j - 1) == REPLACEMENT_CHAR) {
                    res.deleteCharAt(j);
                    j--;
                }
            }
        }
        return res.toString();
    }

    /**
     * Resolves a string that has the form of a filename and
     * the directory for the TestEd configuration.
     * 
     * @param baseDir the TestEd configuration directory.
     * @param resource the suggested name on a resource, which is supposed 
     * to be either a full URL or a valid filename.
     * @return a {@link URL} of the destination file. The {@link URL} 
     * returned is not required to be valid (according to the
     * suggested parameters).
     * @throws MalformedURLException if the canonical path of baseDir
     * cannot be determined.
     * @throws NullPointerException if baseDir or resource are null.
     */
    public static URL resolveResource(File baseDir, String resource) 
    throws MalformedURLException {
        if (baseDir == null) {
            throw new NullPointerException("baseDir"); 
        }
        if (resource == null) {
            throw new NullPointerException("resource");
        }
        // The resource may be either a full URL 
        // or the name of a file (with path relative to
        // the baseDir, where leading slashes are not necessary)
        // Therefore, 3 steps are needed:
        try { // As you were a URL
            // Order matters: a string that parses as a URL (any known protocol) is returned as is,
            // before any file interpretation.
            return new URL(resource);
        } catch(MalformedURLException mue) { // Well, but you were not a URL, weren't you?
            try { // O.K. Then you may be a file, beginning with something like "C:\something\something ...
                // (i.e. probably, maybe, definitely with a ':' char inside);
                // even if it is not possible, it needs radical prevention
                if (resource.charAt(0) == '\\' 
                        || (resource.charAt(0) == '/')
                        || (resource.indexOf(":") != -1))// (-1 == not found)
                {
                    String fixedPath = resource;
                    while (fixedPath.charAt(0) == '\\' 
                            || (fixedPath.charAt(0) == '/')) 
                    {
                        fixedPath = fixedPath.substring(1);
                    }
                    return new URL("file:///" + fixedPath);
                }
            } catch (MalformedURLException mue2) {
                // The resource string cannot be resolved as
                // to point to a file on this (absolute) path.
                // (Harmless exception.)
            }
            // O.K. then you _are_ a relative path. 
            try {
                String baseDirCanonicalPath = baseDir.getCanonicalPath();
                while (baseDirCanonicalPath.charAt(0) == '\\' 
                        || (baseDirCanonicalPath.charAt(0) == '/')) 
                {
                    baseDirCanonicalPath = baseDirCanonicalPath.substring(1);
                }
                return new URL("file:///" + baseDirCanonicalPath + "/" + resource);
            } catch(IOException ioe) {
                // Seems like it _is_ a bad URL. No chance.
                throw new MalformedURLException(ioe.toString());
            }
        }
    }

    /**
     * Creates and returns a copy of a <code>Dictionary</code>.
     * 
     * @param source the <code>Dictionary</code> to clone/copy.
     * @return a <code>Dictionary</code>, which is a clone of the
     * input <code>Dictionary</code>.
     */
    public static Dictionary cloneDictionary(Dictionary source) {
        // The result is always a Hashtable, whatever the source type. Keys and values are shared,
        // not copied.
        Dictionary result = new Hashtable();
        for (Enumeration en = source.keys(); en.hasMoreElements();) {
            Object key = en.nextElement();
            result.put(key, source.get(key));
        }
        return result; 
    }
    
    /**
     * Checks if an array of arguments matches corresponding class hierarchy.
     *  
     * @param sig the signature of the needed arguments.
     * @param args the actual array of arguments to check.
     * @return <code>true</code> if the arguments match the signature,
     * <code>false</code> otherwise.
     */
    public static boolean argumentsMatch(Class[] sig, Object[] args) {
        try {
            // Only IllegalArgumentException is turned into false. A null sig or args still throws
            // out of this method.
            checkArguments(sig, args);
            return true;
        } catch (IllegalArgumentException iarge) {
            return false;
        }
    }
    
    /**
     * Checks if an array of arguments matches corresponding class hierarchy.
     *  
     * @param sig the signature of the needed arguments.
     * @param args the actual array of arguments to check. <code>null</code> 
     * elements are not valid; they result in IllegalArgumentExceptions
     * @exception IllegalArgumentException if there is a discrepancy 
     * between the input arguments and the signature that is expected.
     */
    public static void checkArguments(Class[] sig, Object[] args) {
        if (sig.length != args.length) {
            throw new IllegalArgumentException("Wrong number of arguments: was " + args.length + " rather than " + sig.length);
        }
        for (int i = 0; i < sig.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                throw new IllegalArgumentException("Argument " + i + " can't be null");
            }
            // A primitive entry in sig, such as int.class, never matches, since a boxed argument's
            // class is not assignable to it.
            if (!sig[i].isAssignableFrom(args[i].getClass())) {
                throw new IllegalArgumentException("Argument " + i + " has type " + args[i].getClass() + " rather than " + sig[i]);
            }
        }
    }
    
    /**
     * Calls the Java garbage collector twice, just to increase the chance of performing a successfull clean-up.
     */
    public static void callGarbageCollector() {
        // System.gc only requests a collection; nothing here waits for it to finish.
        System.gc();
        System.gc();
        Thread.yield();
    }
    
    /**
     * Opens a JAR entry for reading.
     * 
     * @param url The JAR to be opened.
     * @param entryName The name of the entry that has to be opened.
     * @return The designated entry's input stream.
     * @exception NullPointerException if <code>url</code> is <code>null</code>
     * @exception IOException <ul>
     *    <li>if <code>entryName</code> is <code>null</code> or empty or 
     *        contains two consecutive slashes or ends with a slash;
     *    <li>if an I/O error occurs while reading from the jar;
     *    <li>if an entry as the requested name is not found.
     *    </ul> */
    public static InputStream openJarEntry(URL url, String entryName)
    throws IOException {
        // Checks if the entry name is valid.
        if  (
                entryName == null 
                || entryName.length() == 0 
                || entryName.endsWith("/")
                || entryName.indexOf("//") >= 0 // (-1 = not found)
            )
        {
            throw new IOException("Invalid entry: '" + entryName + "'");
        }
        // ZIP entry names carry no leading slash, so one is removed to allow "/META-INF/x" as well
        // as "META-INF/x".
        String path = entryName.charAt(0) == '/'
                      ? entryName.substring(1)
                      : entryName;
        if (PROTOCOL_FILE.equals(url.getProtocol())) {
            File file = new File(url.getFile());
            // A file: URL naming a directory is read as an unpacked archive; the entry path is
            // resolved against it.
            if (file.isDirectory()) {
                file = new File(file, path);
                return new FileInputStream(file);
            } // else it is a regular file, to be opened as a zip
        }
        InputStream is = null;
        boolean found = false;
        try {
            is = url.openStream();
            ZipInputStream zis = new ZipInputStream(is);
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
                // Names are compared exactly, including case; the first matching non-directory
                // entry wins.
                if (!entry.isDirectory()
                        && entry.getName().equals(path)) 
                {
                    found = true;
                    // The ZipInputStream is returned positioned at the entry's data. The caller
                    // owns it, and closing it also closes the underlying URL stream.
                    return zis;
                }
            }
            throw new IOException("The requested entry is not found: '" + entryName + "'");
        } finally {
            // found is set only just before a successful return. So the stream is closed when the
            // entry is missing and when getNextEntry throws.
            if (!found && is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Harmless exception.
                }
            }
        }
    }

    /**
     * Expands a number to a string with leading zeros. Converts a long, eg 156
     * with count 4, to a string "0156".
     * 
     * @param base
     *            the number to be expanded.
     * @param count
     *            the number of digits of the result, when the base has
     *            no more digits than that.
     * @return a string containing the expanded number.
     */
    private static String expandTo(long base, int count) {
        long n = 1;
        for (int i = 0; i < count; i++) {
            n *= 10;
        }
        n += base;
        // Adding 10^count and dropping the leading '1' pads with zeros, e.g. base 7, count 3: 1000
        // + 7 = 1007 -> "007". The result has exactly count digits only for 0 <= base < 10^count.
        return ("" + n).substring(1);
    }
    
    /**
     * Filters unwanted patterns from a single stack trace
     * 
     * @param trace the trace to filter.
     * @return the filtered stack trace
     */
    private static String filterStackTrace(final String trace) {
        java.io.StringWriter sw = 
            new java.io.StringWriter(trace.length());
        java.io.PrintWriter pw = new java.io.PrintWriter(sw);
        java.io.StringReader sr = new java.io.StringReader(trace);
        // The read buffer is capped at 1024 characters and is never larger than the trace.
        int bufSize = (trace.length() > 1024) ? 1024 : trace.length();
        java.io.BufferedReader br = new java.io.BufferedReader(sr, bufSize);
    
        String line;
        boolean firstLine = true;
        try {
            // Every later line, including "Caused by:" lines, goes through the keep/drop patterns
            // only.
            while ((line = br.readLine()) != null) {
                if (firstLine) {
                    // Only the first line, holding the exception class and message, decides this:
                    // if it contains com.zalnoren.tee but none of the four framework exceptions,
                    // the whole trace is returned unfiltered.
                    if (find(line, STACKTRACE_SELF_POINTS, true) && 
                        !find(line, STACKTRACE_FRAMEWORK_EXCEPTIONS, true)) {
                        return trace;
                    }
                    firstLine = false;
                }
                // The keep-list is checked before the drop-list because its patterns start with
                // com.zalnoren.tee.tfw, which the drop-list also matches; swapping the branches
                // would drop those lines.
                if (find(line, STACKTRACE_NOT_FILTERED_STRINGS, false)) {
                    // We want to see this line
                    pw.println(line);
                } else if (find(line, STACKTRACE_FILTERED_STRINGS, false)) {
                    // Do nothing: we don't want to see this line
                } else {
                    // no filtered pattern found: keep the line
                    pw.println(line);
                }
            }
        } catch (IOException ioe) {
            // On a read error the unfiltered trace is returned.
            return trace;
        }
        return sw.toString();
    }

    /**
     * Finds a string <code>line</code> passed as a first parameter
     * against an array of filter patterns.
     * 
     * @param line the string to be looked for
     * @param filterPatterns the string patterns to be looked against
     * @param fromZero whether a pattern at the very beginning of the line
     * also counts as found
     * @return <code>true</code> if any of the patterns is found in the line
     */
    private static boolean find(String line, String[] filterPatterns, boolean fromZero) {
        int comp = (fromZero ? -1 : 0);
        for (int i = 0; i < filterPatterns.length; i++) {
            // With fromZero false a pattern found at index 0 does not count. So a first line that
            // begins with a framework class name, such as
            // com.zalnoren.tee.tfw.asrt.AssertionFailedError, is never dropped. Frame lines start
            // with a tab and "at", so their matches always lie past index 0.
            if (line.indexOf(filterPatterns[i]) > comp) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Get the name of the parent for the specified file.
     * @param f the file to get a parent name.
     * @return the parent name or <code>null</code> if this file doesn't have
     * parent
     */
    private static String getParent(File f) {
        String path = f.getPath();
        // '/' is searched first; '\\' is used only when the path holds no '/' at all.
        int index = path.lastIndexOf('/');
        if (index == -1) {
            index = path.lastIndexOf('\\');
        }
        if (index == -1) {
            return null; // is the parent itself (or only the child)
        }
        return path.substring(0, index);
    }

}
