package com.zalnoren.tee.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * Exceptions may catch another exception as their cause so that additional
 * information about the originated problem is obtained. The ExceptionChain is
 * a class which may be used as a superclass to print the stack traces of the
 * whole chain of causes. It also offers methods to access the
 * original throwable and the ultimate problem's cause.
 */
public class ExceptionChain extends Exception {

        /**
         * An auto generated serial version uid for this class.
         */
        private static final long serialVersionUID = -180062629336074331L;
        
        /**
         * Kept in its own field rather than through the Throwable cause mechanism, so getCause()
         * inherited from Throwable does not return it.
         */
        private final Throwable cause;
        private final String[] traceLines;
        
        public ExceptionChain() {
                this(null, null);
        }
        
        public ExceptionChain(String message) {
                this(message, null);
        }

        public ExceptionChain(Throwable cause) {
                this(null, cause);
        }

        public ExceptionChain(String message, Throwable cause) {
                super(message);
                // Only a direct self reference is checked. The cause is final and fixed at
                // construction, so a longer cycle cannot be formed and getUltimateCause
                // terminates.
                if (cause == this) {
                        throw new IllegalArgumentException(
                                "Can't refer to ourselfs as cause!");
                }
                // Assigned before the trace is captured so that toString, used in the trace's
                // first line, already includes the cause.
                this.cause = cause;
                
                // Extract the info from the Exception stack
                final ByteArrayOutputStream excStore = new ByteArrayOutputStream(2048);
                final PrintStream excPrWriter = new PrintStream(excStore, true);
                // Must call the inherited printStackTrace, because the override below reads
                // traceLines, which is still null here. The captured trace is the one filled in
                // when this exception was constructed.
                super.printStackTrace(excPrWriter);
                traceLines = breakString(new String(excStore.toByteArray()));
                excPrWriter.close();
        }
        
        @Override
        public String toString() {
                String msg = super.toString();
                return cause != null ? msg + ": " + cause : msg;
        }
        
        /**
         * Gets the exception that caused the current failure.
         */
        public Throwable getCausingThrowable() {
                return cause;
        }
        
        /**
         * Finds the root exception of the chain, or this exception if it has
         * no cause.
         */
        public Throwable getUltimateCause() {
                // Follows ExceptionChain causes only. The first cause of another type ends the
                // search, even if it has its own cause.
                Throwable res = getCausingThrowable();
                return res != null 
                        ? 
                             (res instanceof ExceptionChain) 
                                        ? 
                                        ((ExceptionChain)res).getUltimateCause() 
                                        : res
                        : this;
        }
        
        @Override
        public void printStackTrace() {
                printStackTrace(System.err);
        }

        /**
         * Prints the stack trace of this exception followed by the traces
         * of the chain of causes.
         */
        @Override
        public void printStackTrace(PrintStream out) {
                // Holding the stream's monitor keeps the whole chain together against other
                // writers that lock the same stream.
                synchronized (out) {
                        for (int i = 0; i < traceLines.length; i++) {
                                out.println(traceLines[i]);
                        }
                        printCause(out);
                }
        }
        
        private void printCause(PrintStream out) {
                if (cause != null) {
                        if (cause instanceof ExceptionChain) {
                                ExceptionChain causeChain = (ExceptionChain)cause;
                                printCauseTrace(
                                        causeChain.traceLines, traceLines, out);
                                causeChain.printCause(out);
                        } else {
                                printCauseTrace(
                                        breakThrowable(cause), traceLines, out);
                        }
                }
        }

        private static void printCauseTrace(String[] trace, String[] causedTrace, PrintStream out) {
                /*
                 * Lines common to the end of both traces are not printed again;
                 * the traces are compared from both bottoms until a difference
                 * is found.
                 */
                synchronized (out) {
                        // The first printed line of the cause continues on this same line.
                        out.print("Caused by: ");
                        int i = trace.length - 1;
                        int j = causedTrace.length - 1;
                        // Walks both traces from their last lines while they match. For example,
                        // with 5 and 7 lines whose last 3 agree, i ends at 1, lines 0..1 are
                        // printed, and "...3 more." follows.
                        for (; i >= 0 && j >= 0  && trace[i].equals(causedTrace[j]); 
                                        i--, j--) {
                                // nothing to be done here!!!
                        }
                        // Print the new info
                        for (j = 0; j <= i; j++) {
                                out.println(trace[j]);
                        }
                        // Summarize the lines shared with the caused trace
                        int common = trace.length - 1 - i;
                        // If the whole trace matches, nothing but the header and the summary line
                        // is printed.
                        if (common > 0) {
                                out.println("\t..." + common + " more.");
                        }
                }               
        }

        private static String[] breakThrowable(Throwable thr) {
                final ByteArrayOutputStream excStore = new ByteArrayOutputStream(2048);
                final PrintStream excPrWriter = new PrintStream(excStore, true);
                thr.printStackTrace(excPrWriter);
                return breakString(new String(excStore.toByteArray()));
        }
        
        /**
         * Breaks the trace lines
         */
        private static String[] breakString(String trace) {
                // Both \n and \r are delimiters, so CRLF line ends and blank lines produce no
                // empty entries.
                final StringTokenizer lines = new StringTokenizer(trace, "\n\r");
                final String[] res = new String[lines.countTokens()];
                for (int i = 0; i < res.length; i++) {
                        res[i] = lines.nextToken();
                }
                return res;
        }
}
