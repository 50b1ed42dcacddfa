/*
 * Holds a test case's location, fixed and non-null from construction, together with an optional
 * external configuration that can be replaced later. The configuration accessors are synchronized,
 * so a value set on one thread is visible to readers on another.
 */
package com.zalnoren.tee.execution.manager.impl;

import com.zalnoren.tee.execution.manager.TestCaseItem;

public class TestCaseItemImpl implements TestCaseItem {

    // test case location
    private final String location;

    // test case external configuration
    private String externalConfig;


    public TestCaseItemImpl(String location) {
        if(location == null) {
            throw new IllegalArgumentException("location");
        }

        this.location = location;
    }


    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TestCaseItem#getLocation()
     */
    public String getLocation() {
        return location;
    }


    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TestCaseItem#getExternalConfig()
     */
    public synchronized String getExternalConfig() {
        return externalConfig;
    }


    /* (non-Javadoc)
     * @see com.zalnoren.tee.execution.manager.TestCaseItem#setExternalConfig(java.lang.String)
     */
    public synchronized void setExternalConfig(String location) {
        // The parameter named location carries the external configuration value; null is stored as
        // given.
        this.externalConfig = location;
    }

}
