package com.zalnoren.tee.it.cases;

/**
 * Passes while the project's option it.option is set to "on" and its tee.sa.osgi.auto option is
 * not; counts its runs.
 */
public class OptionTests {
    public void testOption() {
        if (!"on".equals(System.getProperty("it.option")))
            throw new AssertionError("it.option is " + System.getProperty("it.option"));
        if (System.getProperty("tee.sa.osgi.auto") != null)
            throw new AssertionError("the option tee.sa.osgi.auto was set");
        System.setProperty("it.runs", String.valueOf(Integer.getInteger("it.runs", 0) + 1));
    }
}
