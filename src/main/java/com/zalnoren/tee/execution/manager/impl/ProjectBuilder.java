package com.zalnoren.tee.execution.manager.impl;

import com.zalnoren.tee.execution.ProgressUnit;
import com.zalnoren.tee.execution.Task;
import com.zalnoren.tee.execution.TaskOptions;
import com.zalnoren.tee.execution.TestCaseInfo;
import com.zalnoren.tee.execution.impl.TaskImpl;
import com.zalnoren.tee.execution.impl.TestCaseInfoImpl;
import com.zalnoren.tee.execution.manager.TestCaseItem;
import com.zalnoren.tee.execution.manager.TestProjectItem;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.tfw.TestingFramework;
import com.zalnoren.tee.tfw.TestingFrameworkException;
import com.zalnoren.tee.tree.Tree;
import com.zalnoren.tee.tree.TreeList;
import com.zalnoren.tee.tree.TreeNode;
import com.zalnoren.tee.tree.TreeNodeIterator;
import com.zalnoren.tee.util.Util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

/**
 * Builds task from location OR test cases specified in the project. It can parse the project to its task representation and detect system project and build task from
 * it (the system project doesn't have location).
 */
public final class ProjectBuilder {

    /**
     * The prefix for the log messages.
     */
    private final static String PREFIX = "[ProjectBuilder]";

    private static final String PRJ_NAME = "name";

    private static final String PRJ_EXECUTION = "execution";
    private static final String PRJ_PROGUNIT = "punit";
    private static final String PRJ_DURATION = "duration";
    private static final String PRJ_TIMEUNIT = "tunit";
    private static final String PRJ_TIMEOUT = "timeout";
    private static final String PRJ_TCOVERLOADING = "tcOverloading";
    private static final String PRJ_TCGC = "tcGC";

    private static final String PRJ_TCS = "testcases";
    private static final String PRJ_TC = "testcase";
    private static final String PRJ_TESTLOCATION = "location";
    private static final String PRJ_TESTCONFIG = "config";

    // Properties
    private static final String PRJ_OPTIONS = "options";
    private static final String PRJ_OPTION = "option";
    /**
     * Shares the tag "name" with PRJ_NAME; the two are told apart only by the node they are looked
     * up under.
     */
    private static final String PRJ_OPTIONNAME = "name";
    private static final String PRJ_OPTIONVALUE = "value";

    /**
     * Project duration unit for system projects.
     */
    private static final ProgressUnit SP_DURATION_UNIT = ProgressUnit.PASS;

    /**
     * Project duration for system projects.
     */
    private static final long SP_DURATION = 1;

    /**
     * System project name. Used to display test cases in TII logs for the case of direct test cases specification.
     */
    public static final String SP_NAME = "SystemProject";

    private ProjectBuilder() {}

    /**
     * Builds Task based on the information stored in the execution manager project.
     *
     * @param project the source for the task
     * @return task ready to be passed for execution to the execution engine.
     * @throws ProjectBuilderException if some problem occurs while building task.
     */
    public static Task buildProject(TestProjectItem project) throws ProjectBuilderException {

        // A location takes precedence. When an item has both a location and test cases, the
        // project file is parsed and the item's test cases are ignored.
        if (project.getLocation() != null) {

            return parseProject(project);
        } else if (project.getTestCases() != null) {
            // system project
            return parseSystemProject(project);
        } else {
            throw new ProjectBuilderException("The project instance should have either location or" + " test cases!" + project);
        }
    }

    /**
     * Read XML tree model of project specified by location.
     *
     * @param location - project file URL (e.g. ttt.tpr or packages/sys.tpr)
     * @return project tree model.
     * @throws ProjectBuilderException if some problem occurs while reading project.
     */
    protected static Tree readProject(String location) throws ProjectBuilderException {

        URL url;
        try {
            // Relative locations such as "packages/sys.tpr" are resolved against the projects
            // directory.
            url = Util.resolveResource(getProjectsDir(), location);
        } catch (MalformedURLException mue) {
            throw new ProjectBuilderException("Unable to resolve project \"" + location + "\" !", mue);
        }
        try {
            return (Tree)Util.getTreeConvertor().importStructure(url);
        } catch (Exception e) {
            throw new ProjectBuilderException("Unable to parse project \"" + url + "\" !", e);
        }
    }

    /**
     * Parse TPR file and build correspondent task.
     *
     * @param prjItem the project item
     * @return task representation of the project file content.
     * @throws ProjectBuilderException if some problem occurs while parsing tpr file.
     */
    private static Task parseProject(TestProjectItem prjItem) throws ProjectBuilderException {

        String location = prjItem.getLocation();
        if (LogManager.isDebugEnabled()) {
            LogManager.debug(PREFIX + " Start parsing project: " + location);
        }

        TreeNode root = readProject(location).getRoot();

        // ----------------
        // Project's Root
        // ----------------
        TreeNode nameNode = root.getFirstChild(PRJ_NAME, true);
        // Only the name is checked here; the other root sections are required or defaulted inside
        // the helper methods.
        if (nameNode == null) {
            throw new ProjectBuilderException("Project name should be specified");
        }

        String pName = nameNode.getStringContent();

        // ----------------
        // Project Options
        // ----------------
        TaskOptions pOptions = getTaskOptions(root, prjItem);

        // ----------------
        // Test Cases
        // ----------------
        TestCaseItem[] testCaseItems = getTestCaseItems(root);

        // Resolve test cases & load manifests
        TestCaseInfo[] testCases = getTestCases(testCaseItems);

        // ----------------
        // System Options
        // ----------------
        Dictionary prs = getProperties(root);

        // ----------------
        // Task
        // ----------------
        Task task = new TaskImpl(pName, testCases, pOptions, prs);

        if (LogManager.isDebugEnabled()) {
            LogManager.debug(PREFIX + " " + task.toString());
        }

        return task;
    }

    /**
     * Build {@link TaskOptions task options} from <code>rootNode</code> tree node.
     *
     * @param projectRoot
     *            The tree root node to build options from.
     * @param project
     *            The project item whose run configuration overrides the duration, if present.
     * @return Task options instance.
     * @throws NumberFormatException
     *             if some value is not correct int
     */
    private static TaskOptions getTaskOptions(TreeNode projectRoot, TestProjectItem project) {
        // execution node
        TreeNode exec = projectRoot.getFirstChild(PRJ_EXECUTION, true);

        // get run configuration from test project
        // item, if present.
        Map configuration = project.getConfiguration();
        // run.unit and run.value must both be present to override the duration; with only one,
        // punit and duration come from the execution node. run.value must be a Long, and
        // getConfiguration must not return null.
        String runUnit = (String) configuration.get(TestProjectItem.PROP_RUN_UNIT);
        Long runValue = (Long) configuration.get(TestProjectItem.PROP_RUN_VALUE);
        ProgressUnit durationUnit;
        long duration;
        if (runUnit != null && runValue != null) {
            if (TestProjectItem.UNIT_PASS.equals(runUnit)) {
                durationUnit = ProgressUnit.PASS;
                duration = runValue.longValue();
            } else if (TestProjectItem.UNIT_MS.equals(runUnit)) {
                durationUnit = ProgressUnit.MS;
                duration = runValue.longValue();
            } else {
                // An unknown unit is an unchecked IllegalArgumentException, not a
                // ProjectBuilderException, so it reaches buildProject's callers unwrapped.
                throw new IllegalArgumentException("Unknown unit: " + runUnit);
            }
        } else {
            // get values from execution node
            durationUnit = ProgressUnit.valueOf(exec.getFirstChild(PRJ_PROGUNIT, true).getStringContent());
            // punit must be the exact name of a ProgressUnit constant, or valueOf throws. duration
            // is read as an int.
            duration = exec.getFirstChild(PRJ_DURATION, true).getIntContent();
        }

        // tunit and timeout always come from the project file, even when the run configuration
        // overrides the duration. Like the execution node itself, both are mandatory.
        ProgressUnit projTimeUnit = ProgressUnit.valueOf(exec.getFirstChild(PRJ_TIMEUNIT, true).getStringContent());
        int timeout = exec.getFirstChild(PRJ_TIMEOUT, true).getIntContent();

        TreeNode tn = exec.getFirstChild(PRJ_TCOVERLOADING, true);
        // These tags are optional: overloading defaults to 1 and running GC between test cases
        // defaults to false.
        int overload = (tn == null ? 1 : tn.getIntContent());
        tn = exec.getFirstChild(PRJ_TCGC, true);
        boolean runGC = (tn == null ? false : tn.getBooleanContent());

        return new TaskOptions(durationUnit, duration, projTimeUnit, timeout, overload, runGC);
    }

    /**
     * Build {@link TestCaseItem project test cases} from <code>rootNode</code> tree node.
     *
     * @param projectRoot
     *            The tree root node to build test case items from.
     * @return Test case items of the project.
     * @throws ProjectBuilderException
     *             if some XML parsing problem has occurred
     */
    protected static TestCaseItem[] getTestCaseItems(TreeNode projectRoot) throws ProjectBuilderException {
        // execution node
        TreeNode exec = projectRoot.getFirstChild(PRJ_EXECUTION, true);
        // test cases
        TreeNode tcs = exec.getFirstChild(PRJ_TCS, true);
        TreeNodeIterator it = tcs.getIterator(PRJ_TC);
        // The array is sized from the iterator, so it holds exactly the testcase children in file
        // order. An empty testcases element gives an empty array.
        TestCaseItem[] result = new TestCaseItem[it.getSize()];
        int i = 0;
        while (it.hasNext()) {
            TreeNode tcNode = it.getNext();
            // Unlike config, location is dereferenced without a null check, so every testcase
            // entry must have one.
            String testLocation = tcNode.getFirstChild(PRJ_TESTLOCATION, true).getStringContent();

            TreeNode configNode = tcNode.getFirstChild(PRJ_TESTCONFIG, true);
            // Null means the test case has no external config.
            String extConfigLocation = (configNode != null ? configNode.getStringContent() : null);

            TestCaseItemImpl testCase = new TestCaseItemImpl(testLocation);
            testCase.setExternalConfig(extConfigLocation);
            result[i] = testCase;
            i++;
        }
        return result;
    }

    /**
     * Build a dictionary key-value with the properties load in project file from <code>root</code> TreeNode.
     *
     * @param root The source TreeNode.
     * @return Dictionary with keys-values of system props.
     */
    private static Dictionary getProperties(TreeNode root) {

        if (LogManager.isDebugEnabled()) {
            LogManager.debug(PREFIX + " Start loading system properties.");
        }
        Dictionary result = new Hashtable();
        String optionName = null;
        String optionValue = null;

        TreeNode optionLabel = root.getFirstChild(PRJ_OPTIONS, true);
        // The options section is optional; without it the task gets an empty dictionary.
        if (optionLabel != null) {
            TreeNodeIterator iter = optionLabel.getIterator(PRJ_OPTION);
            TreeNode child;

            while (iter.hasNext()) {
                child = iter.getNext();
                // An empty name or value has no content, read here as null.
                optionName = (String) child.getFirstChild(PRJ_OPTIONNAME, true).getContent();
                optionValue = (String) child.getFirstChild(PRJ_OPTIONVALUE, true).getContent();

                // Options without a name or a value are skipped, and a repeated name overwrites
                // the earlier value.
                if (optionName != null && optionValue != null) {
                    result.put(optionName, optionValue);
                }
            }
        }

        if (LogManager.isDebugEnabled()) {
            LogManager.debug(PREFIX + " System properties loaded.");
        }
        return result;
    }

    /**
     * Parse test cases list and build the correspondent task. System project is task which does't have location of the project file but only test cases. The system project executes with the
     * run configuration of the project item if present, otherwise with the default options.
     *
     * @return task representation of the test cases list.
     * @throws ProjectBuilderException if some problem occurs while resolving the test cases.
     * @param project
     */
    private static Task parseSystemProject(TestProjectItem project) throws ProjectBuilderException {

        // Non-null here, because buildProject only calls this when getTestCases returned non-null.
        TestCaseItem[] tests = project.getTestCases();

        if (LogManager.isDebugEnabled()) {
            LogManager.debug(PREFIX + " Start parsing system project for " + tests.length + " tests.");
        }

        Task task = null;
        TestCaseInfo[] testCases = getTestCases(tests);

        // ----------------
        // Task Options
        //
        // Duration is taken from the project's run configuration
        // if present
        // ----------------
        Map configuration = project.getConfiguration();
        // Same unit rules as getTaskOptions. Without a run configuration, the system project runs
        // for one pass instead of using values from a project file.
        String runUnit = (String) configuration.get(TestProjectItem.PROP_RUN_UNIT);
        Long runValue = (Long) configuration.get(TestProjectItem.PROP_RUN_VALUE);
        ProgressUnit durationUnit;
        long duration;
        if (runUnit != null && runValue != null) {
            if (TestProjectItem.UNIT_PASS.equals(runUnit)) {
                durationUnit = ProgressUnit.PASS;
                duration = runValue.longValue();
            } else if (TestProjectItem.UNIT_MS.equals(runUnit)) {
                durationUnit = ProgressUnit.MS;
                duration = runValue.longValue();
            } else {
                throw new IllegalArgumentException("Unknown unit: " + runUnit);
            }
        } else {
            durationUnit = SP_DURATION_UNIT;
            duration = SP_DURATION;
        }

        // System project executes with the initial default
        // timeout, overloading and gc options
        TaskOptions options =
                new TaskOptions(durationUnit, duration, ProgressUnit.HOUR,
                        1L);

        // ----------------
        // Project Options
        // ----------------
        Dictionary props = new Hashtable();

        // ----------------
        // task
        // ----------------
        task = new TaskImpl(ProjectBuilder.SP_NAME, testCases, options, props);

        if (LogManager.isDebugEnabled()) {
            LogManager.debug(task.toString());
        }

        return task;
    }

    /**
     * Resolve test cases and build TestCaseInfo object. This support the getting the test cases from archives.
     *
     * @param tests test cases locations (relative path)
     * @return array of TestCaseInfo objects
     * @throws ProjectBuilderException
     *             if some problem occurs while resolving tests or parsing manifests.
     */
    private static TestCaseInfo[] getTestCases(TestCaseItem[] tests) throws ProjectBuilderException {

        // Resolved once and shared by every test case location in the loop.
        File testCasesDir = getTestCasesDir();

        URL url = null;
        Map mf = null;

        TestCaseInfo[] tcis = new TestCaseInfo[tests.length];

        for (int i = 0; i < tests.length; i++) {
            // Test cases are processed in order. The first unresolvable location or bad manifest
            // aborts the whole build, so no partial array is returned.
            url = getTestCaseUrl(testCasesDir, tests[i].getLocation());

            // doCheck is true, so OSGi test cases get default headers and every test case must
            // carry the required ones.
            mf = ManifestHelper.getManifest(url, true);
            String extConfig = tests[i].getExternalConfig();
            // The project gives at most one external config per test case, and the array passed on
            // is never null.
            String[] extConfigs = (extConfig == null ? new String[0] : new String[] {extConfig});

            tcis[i] = new TestCaseInfoImpl(url, mf, extConfigs);
        }

        return tcis;
    }

    /**
     * Wraps resolution failures in ProjectBuilderException naming the location that failed.
     */
    private static URL getTestCaseUrl(File testCasesDir, String location) throws ProjectBuilderException {
        try {
            return Util.resolveResource(testCasesDir, location);
        } catch (MalformedURLException mue) {
            throw new ProjectBuilderException("Unable to resolve test case location \"" + location + "\"!", mue);
        }
    }

    /**
     * Builds configuration data for test case. The final test case configuration data consists of internal and external configuration definitions as these for external config file override internal
     * configuration definitions.
     *
     * @param testingFramework
     *            - test case testing framework
     * @param testCaseInfo
     *            - the test case, including its external configs list
     * @return built test case configuration data
     * @throws ProjectBuilderException
     *             in case the internal or external configuration data cannot be loaded
     */
    public static TreeList buildConfigurationData(TestingFramework testingFramework, TestCaseInfo testCaseInfo)
            throws ProjectBuilderException {

        TreeList intConfigs;

        try {
            // internal configuration data
            intConfigs = testingFramework.loadConfigurationData(testCaseInfo);
        } catch (TestingFrameworkException tfe) {
            throw new ProjectBuilderException("TFW problems for tc \"" + testCaseInfo.getId() + "\"!", tfe);

        }

        String[] extConfigNames = testCaseInfo.getExternalConfigs();

        // read all configs from external config files
        TreeList extConfigs = importExtConfigs(testingFramework, extConfigNames);

        // the result of overriding internal and external configuration definitions
        TreeList finalConfigs = new TreeList();

        Tree intTree = null;
        Tree extTree = null;

        // match by model names
        for (int i = 0; i < intConfigs.getSize(); i++) {
            // The merge keeps the internal order. An external tree replaces the internal tree with
            // the same model name in its position, and unmatched external trees are appended
            // afterwards in load order. E.g. internal [A, B] and external [B', C] give [A, B', C].
            intTree = (Tree) intConfigs.get(i);
            extTree = (Tree) extConfigs.getFirst(intTree.getModelName());

            if (extTree == null) {
                // no external cfg corresponding to current internal
                finalConfigs.add(intTree);
            } else {
                // The matched external tree is removed, so each external tree is used at most
                // once. A second external tree with the same model name ends up appended rather
                // than replacing anything.
                finalConfigs.add(extTree);
                // remove the matched config and loop among remaining -
                // from internal cfg
                extConfigs.remove(extTree);
            }
        }

        // add remaining external configs
        for (int i = 0; i < extConfigs.getSize(); i++) {
            finalConfigs.add(extConfigs.get(i));
        }

        return finalConfigs;
    }

    /**
     * Import external configuration data as tree list.
     *
     * @param testingFramework
     *            - test case testing framework
     * @param configNames
     *            - external configs list with format ["external1.xml","external2.xml"]
     * @return the imported configuration data
     * @throws ProjectBuilderException
     *             in case a config cannot be resolved or parsed
     */
    private static TreeList importExtConfigs(TestingFramework testingFramework, final String[] configNames)
            throws ProjectBuilderException {

        File configsDir = getConfigsDir();

        TreeList extConfigs = new TreeList();
        TreeList config;
        URL extConfigUrl = null;
        for (int i = 0; i < configNames.length; i++) {
            try {
                // Names are resolved against the configs directory. All trees of every file are
                // collected in file order, duplicates included.
                extConfigUrl = Util.resolveResource(configsDir, configNames[i]);
                config = testingFramework.loadConfigurationData(extConfigUrl);
                int count = config.getSize();
                for (int j = 0; j < count; j++) {
                    extConfigs.add(config.get(j));
                }
            } catch (MalformedURLException mue) {
                // MalformedURLException is caught before the general Exception so resolution and
                // parse failures get different messages. Either one aborts the whole import.
                throw new ProjectBuilderException("Unable to resolve tc config \"" + configNames[i] + "\"!", mue);
            } catch (Exception e) {
                throw new ProjectBuilderException("Unable to parse tc config \"" + configNames[i] + "\"!", e);
            }
        }
        return extConfigs;
    }


    /**
     * Get the directory where test projects are located. (e.g. packages).
     *
     * @return the directory where test projects are located.
     */
    protected static File getProjectsDir() {
        // The property is read on each call and not cached here, as in the two methods below.
        String dir = StandAloneSysProps.PROJECTS_DIR.getValue();
        return new File(dir);
    }

    /**
     * Get the directory where test cases should be found.
     *
     * @return the directory where test cases should be found.
     */
    protected static File getTestCasesDir() {
        String dir = StandAloneSysProps.TESTCASES_DIR.getValue();
        return new File(dir);
    }

    /**
     * Get the dir where we will search for conf files.
     *
     * @return the dir where we will search for conf files.
     */
    private static File getConfigsDir() {
        String dir = StandAloneSysProps.CONFIGS_DIR.getValue();
        return new File(dir);
    }
}
