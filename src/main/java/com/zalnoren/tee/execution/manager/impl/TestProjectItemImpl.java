package com.zalnoren.tee.execution.manager.impl;

import com.zalnoren.tee.execution.manager.TestCaseItem;
import com.zalnoren.tee.execution.manager.TestProjectItem;
import com.zalnoren.tee.tree.TreeNode;

import java.util.Hashtable;
import java.util.Map;

/**
 * Implementation of the TEE <code>TestProjectItem</code>.
 * The actual implementation uses the {@link ProjectBuilder} in order to build a <code>TreeNode</code>
 * object for the specified project file and extracts the items for the project test cases.
 */
public class TestProjectItemImpl implements TestProjectItem {

    // the location of the project
    private final String location;

    // the cached project test cases
    private TestCaseItem[] testCases;
    // project configuration
    private Map configuration;


    /**
     * The manager is only null-checked, not stored. Test cases are read from the location file on
     * first request.
     */
    public TestProjectItemImpl(TeeManagerImpl manager, String location) {
        if(manager == null) {
            throw new NullPointerException("manager");
        }

        if(location == null) {
            throw new NullPointerException("location");
        }

        this.configuration = new Hashtable();
        this.location = location;
        // will be initialized on demand
        this.testCases = null;
    }



    /**
     * The given array is stored as is and the location stays null, so getTestCases never reads a
     * project file for this item.
     */
    public TestProjectItemImpl(TeeManagerImpl manager, TestCaseItem[] testCases) {
        if(manager == null) {
            throw new NullPointerException("manager");
        }

        if(testCases == null || testCases.length == 0) {
            throw new IllegalArgumentException("At least one test case is expected!");
        }

        this.configuration = new Hashtable();
        this.location = null;
        this.testCases = testCases;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TestProjectItem#getConfiguration()
     */
    public synchronized Map getConfiguration() {
        return configuration;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TestProjectItem#setConfiguration(java.util.Map)
     */
    public synchronized void setConfiguration(Map configuration) {
        if(configuration == null) {
            throw new NullPointerException("configuration");
        }

        // Replaces the whole map rather than merging it; null is rejected.
        this.configuration = configuration;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TestProjectItem#getLocation()
     */
    public String getLocation() {
        // Null for items built from a test case array.
        return location;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TestProjectItem#getTestCases()
     */
    public synchronized TestCaseItem[] getTestCases() {
        // Read once and cached. A ProjectBuilderException caches an empty array, so the read is
        // never retried.
        if(testCases == null) {
            try {
                TreeNode projectRoot = ProjectBuilder.readProject(location).getRoot();
                testCases = ProjectBuilder.getTestCaseItems(projectRoot);
            }
            catch(ProjectBuilderException e) {
                // in this case we initialize the value with an empty array
                // we do not expect error logging within the method
                testCases = new TestCaseItem[0];
            }
        }

        return testCases;
    }

}
