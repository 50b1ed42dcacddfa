/*
 * Ten test methods each sleep 200 ms through one shared helper, so one pass over the class takes
 * about two seconds and leaves time to watch or cancel a run while it is in progress.
 */
package com.zalnoren.tee.it.cases;

/** Ten tests of 200 ms each. */
public class SlowTests {
    private static void sleep() throws InterruptedException {
        Thread.sleep(200);
    }

    public void test0() throws Exception { sleep(); }
    public void test1() throws Exception { sleep(); }
    public void test2() throws Exception { sleep(); }
    public void test3() throws Exception { sleep(); }
    public void test4() throws Exception { sleep(); }
    public void test5() throws Exception { sleep(); }
    public void test6() throws Exception { sleep(); }
    public void test7() throws Exception { sleep(); }
    public void test8() throws Exception { sleep(); }
    public void test9() throws Exception { sleep(); }
}
