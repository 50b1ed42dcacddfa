/*
 * Declares each stand-alone system property as a typed constant with a key, a default and a
 * boolean third argument, and registers every one of them in one shared set. initialize hands an
 * OSGi BundleContext to each registered property and refreshAll calls refresh on each; both hold
 * the set's lock, so the two never interleave. Logger reads the three logger properties when it is
 * constructed, through getValue or getBooleanValue. The class cannot be instantiated and is used
 * only statically.
 */
package com.zalnoren.tee.execution.manager.impl;

import com.zalnoren.tee.execution.manager.TestProjectItem;
import com.zalnoren.tee.util.sprs.AbstractSystemProperty;
import com.zalnoren.tee.util.sprs.BooleanSystemProperty;
import com.zalnoren.tee.util.sprs.IntegerSystemProperty;
import com.zalnoren.tee.util.sprs.StringSystemProperty;
import com.zalnoren.tee.util.sprs.SystemProperty;

import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * A library that holds all system properties needed by the system.
 */
public final class StandAloneSysProps {
    /**
     * Logger matches this string case-insensitively against error, warn, info and debug, and falls
     * back to info on null or any other value.
     */
    public final static StringSystemProperty LOGGER_LEVEL =
            new StringSystemProperty("tee.sa.osgi.logger.level", "info", true);
    public final static StringSystemProperty LOGGER_LEVEL_PRINTONCONSOLE =
            new StringSystemProperty("tee.sa.osgi.logger.printOnConsoleLevel",
                                     "info", true);
    /**
     * Logger prints a message on the console when the subclass write reports failure and this is
     * true, even when the message is below the console level.
     */
    public final static BooleanSystemProperty LOGGER_AUTOPRINTONCONSOLE =
            new BooleanSystemProperty("tee.sa.osgi.logger.autoPrintOnConsole",
                                      true, true);
    
    /**
     * Relative default paths for projects, test cases, configs and reports; note that the reports
     * property's key ends in logs, not reports.
     */
    public final static StringSystemProperty PROJECTS_DIR =
            new StringSystemProperty( "tee.sa.osgi.base.projects",
                                      "../../../tee/sa/projects", true);
    public final static StringSystemProperty TESTCASES_DIR =
            new StringSystemProperty("tee.sa.osgi.base.testcases",
                                     "../../../testcases", true);
    public final static StringSystemProperty CONFIGS_DIR =
            new StringSystemProperty("tee.sa.osgi.base.configs",
                                     "../../../tee/sa/configs", true);
    public final static StringSystemProperty REPORTS_DIR =
            new StringSystemProperty("tee.sa.osgi.base.logs",
                                     "../../../tee/sa/logs", true);
    public final static IntegerSystemProperty TIMEOUT_BETWEEN_PROJECTS =
            new IntegerSystemProperty("tee.sa.osgi.sleepBetweenProjects",
                                      1000, true);
    public final static IntegerSystemProperty REPORT_DIRNAMES_MAXLENGTH =
            new IntegerSystemProperty("tee.sa.osgi.report.dirNames.maxLength",
                                      -1, true);
    public final static BooleanSystemProperty REPORT_FULLLOGS =
            new BooleanSystemProperty("tee.sa.osgi.report.fullLogs",
                                      true, true);
    
    public final static BooleanSystemProperty DUMP_LTT =
            new BooleanSystemProperty("tee.sa.osgi.dump.ltt",
                                      false, true);
    public final static BooleanSystemProperty DUMP_TCSTATUS =
            new BooleanSystemProperty("tee.sa.osgi.dump.tcStatus",
                                      false, true);
    public final static BooleanSystemProperty DUMP_ALLLOGS =
            new BooleanSystemProperty("tee.sa.osgi.dump.allLogs",
                                      false, true);

    public final static BooleanSystemProperty DUMP_PSUMMARY =
            new BooleanSystemProperty("tee.sa.osgi.dump.pSummary",
                                      false, true); 

    public final static StringSystemProperty REPORT_FORMAT =
            new StringSystemProperty("tee.sa.osgi.report.output.format",
                                     TestProjectItem.REPORT_FORMAT_ZALNOREN_HTML, true);

    public final static BooleanSystemProperty TEE_EXECUTION_OSGI_REFRESHPACKAGES =
            new BooleanSystemProperty("tee.execution.osgi.refreshpackages", false, true);

    public final static BooleanSystemProperty TEE_EXECUTION_OSGI_COMPARE_ONLY_SYM_NAMES =
            new BooleanSystemProperty("tee.execution.osgi.compare.symnames.only", false, true);

    /**
     * From here down the third constructor argument is false, while every property above passes
     * true; this key also lies outside the tee. prefix the others use.
     */
    public final static IntegerSystemProperty ORG_OSGI_TEST_TESTCASE_TIMEOUT = 
            new IntegerSystemProperty( "org.osgi.test.testcase.timeout", 240000, false);

    public final static BooleanSystemProperty TEE_SA_OSGI_TFW_OSGI_USEHTTP = 
            new BooleanSystemProperty( "tee.sa.osgi.tfw.osgi.r40.useHttp", false, false);

    public final static StringSystemProperty TEE_SA_OSGI_TFW_OSGI_REMOTESERVER = 
            new StringSystemProperty( "tee.sa.osgi.tfw.osgi.r40.remoteServer", "", false);

    public final static BooleanSystemProperty TEE_SA_OSGI_TFW_OSGI_SIMPLEPERMPOLICY = 
            new BooleanSystemProperty( "tee.sa.osgi.tfw.osgi.r40.simplePermPolicy", true , false);
    
    public final static StringSystemProperty TEE_REQUIRED_BUNDLES_INSTALLSTART = 
        new StringSystemProperty("tee.sa.osgi.required.bundles.installstart", "", false);
    
    /**
     * Registry walked by initialize and refreshAll, and also the lock both of them take; it is
     * filled once, during class initialization.
     */
    private static Set<SystemProperty> propertiesSet = new HashSet<SystemProperty>();
    
    /**
     * Default constructor.
     */
    private StandAloneSysProps() {
    }
    
    static {
        // Static initializers run in text order, so this block sees every constant above already
        // built; moving it above those fields would add null entries. Each declared constant is
        // added here, so a new property must be added here too or initialize and refreshAll will
        // skip it.
        propertiesSet.add(StandAloneSysProps.LOGGER_LEVEL);
        propertiesSet.add(StandAloneSysProps.LOGGER_LEVEL_PRINTONCONSOLE);
        propertiesSet.add(StandAloneSysProps.LOGGER_AUTOPRINTONCONSOLE);
        
        propertiesSet.add(StandAloneSysProps.PROJECTS_DIR);
        propertiesSet.add(StandAloneSysProps.TESTCASES_DIR);
        propertiesSet.add(StandAloneSysProps.CONFIGS_DIR);
        propertiesSet.add(StandAloneSysProps.REPORTS_DIR);
        propertiesSet.add(StandAloneSysProps.TIMEOUT_BETWEEN_PROJECTS);
        
        propertiesSet.add(StandAloneSysProps.REPORT_DIRNAMES_MAXLENGTH);
        propertiesSet.add(StandAloneSysProps.REPORT_FULLLOGS);
        propertiesSet.add(StandAloneSysProps.REPORT_FORMAT);
        
        propertiesSet.add(StandAloneSysProps.DUMP_LTT);
        propertiesSet.add(StandAloneSysProps.DUMP_TCSTATUS);
        propertiesSet.add(StandAloneSysProps.DUMP_ALLLOGS);
        propertiesSet.add(StandAloneSysProps.DUMP_PSUMMARY);
        
        propertiesSet.add(StandAloneSysProps.TEE_EXECUTION_OSGI_COMPARE_ONLY_SYM_NAMES);
        propertiesSet.add(StandAloneSysProps.TEE_EXECUTION_OSGI_REFRESHPACKAGES);
        propertiesSet.add(StandAloneSysProps.ORG_OSGI_TEST_TESTCASE_TIMEOUT);
        
        propertiesSet.add(StandAloneSysProps.TEE_SA_OSGI_TFW_OSGI_USEHTTP);
        propertiesSet.add(StandAloneSysProps.TEE_SA_OSGI_TFW_OSGI_REMOTESERVER);
        propertiesSet.add(StandAloneSysProps.TEE_SA_OSGI_TFW_OSGI_SIMPLEPERMPOLICY);

        propertiesSet.add(StandAloneSysProps.TEE_REQUIRED_BUNDLES_INSTALLSTART);
    }
    
    /**
     * Each entry is cast to AbstractSystemProperty, so a registered SystemProperty of any other
     * type throws ClassCastException and leaves the rest of this pass undone. HashSet order is
     * unspecified, so no property may rely on another being initialized first.
     */
    static void initialize(final BundleContext context) {
        synchronized (propertiesSet) {
            for (SystemProperty prop:propertiesSet) {
                ((AbstractSystemProperty) prop).initialize(context);
            }
        }
    }
    
    /**
     * Runs under the same lock as initialize; the order across properties is not fixed, and an
     * exception from one refresh stops the loop for the remaining entries.
     */
    public static void refreshAll() { 
        synchronized (propertiesSet) {
            for (SystemProperty prop:propertiesSet) {
                prop.refresh();
            }
        }
    }
}
