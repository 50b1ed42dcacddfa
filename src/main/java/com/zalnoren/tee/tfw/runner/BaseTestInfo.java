package com.zalnoren.tee.tfw.runner;

import com.zalnoren.tee.execution.TestInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A test of a tests tree. A test with children is compound; a test with no parent is the root.
 * A test adds itself to its parent's children.
 */
public class BaseTestInfo implements TestInfo {

    private final TestInfo parent;
    private final String name;
    private final String className;
    private final String methodName;
    private final List children = new ArrayList();

    public BaseTestInfo(TestInfo parent, String name, String className, String methodName) {
        this.parent = parent;
        this.name = name;
        this.className = className;
        this.methodName = methodName;
        if (parent instanceof BaseTestInfo)
            ((BaseTestInfo) parent).children.add(this);
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public TestInfo getParent() {
        return parent;
    }

    public TestInfo[] getChildren() {
        return (TestInfo[]) children.toArray(new TestInfo[children.size()]);
    }

    public boolean isCompound() {
        return !children.isEmpty();
    }

    public boolean isRoot() {
        return parent == null;
    }

    public String toString() {
        return name;
    }
}
