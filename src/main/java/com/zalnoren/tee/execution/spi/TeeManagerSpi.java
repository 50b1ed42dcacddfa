package com.zalnoren.tee.execution.spi;

import com.zalnoren.tee.execution.TestExecutor;

/**
 * This represents the TEE Manager SPI. It provides a method to retrieve a
 * {@link com.zalnoren.tee.execution.TestExecutor}.
 * The executor is accessed using {@link #getTestExecutor()}.
 */
public interface TeeManagerSpi {
    /**
     * Return the test executor.
     *
     * @return the executor
     */
    public TestExecutor getTestExecutor();
}
