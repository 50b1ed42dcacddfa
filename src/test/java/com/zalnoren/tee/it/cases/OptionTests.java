package com.zalnoren.tee.it.cases;

/** Passes while the project's option it.option is set to "on"; counts its runs. */
public class OptionTests {
    public void testOption() {
        if (!"on".equals(System.getProperty("it.option")))
            throw new AssertionError("it.option is " + System.getProperty("it.option"));
        Integer.getInteger("it.runs", 0);
        System.setProperty("it.runs", String.valueOf(Integer.getInteger("it.runs", 0) + 1));
    }
}
