package com.zalnoren.tee.execution.event;

import com.zalnoren.tee.execution.Task;
import com.zalnoren.tee.execution.TestExecutor;

import java.util.Map;

/**
 * Represents an event concerning a task: task processing start and finish etc.
 * 
 */
public class TaskEvent extends TestExecutorEvent {

    public static final int EVENT_TYPE_PROJECT_PASS_START = 1;
    public static final int EVENT_TYPE_PROJECT_PASS_END   = 2;

    /**
     * Key in the details map whose Integer value becomes the pass number.
     */
    public static final String PROP_PASS_NUMBER = "project.pass.number";

    private static final long  serialVersionUID = 2918464126498331823L;
    private final Task         task;
    /**
     * The type is not validated; EVENT_TYPE_PROJECT_PASS_START and EVENT_TYPE_PROJECT_PASS_END are
     * the values defined here.
     */
    private final int          type;
    private final int          passNumber;

    /**
     * @param source
     *            the source {@link TestExecutor} generated this event.
     * @param task
     *            the associated {@link Task}.
     * @param type
     *            type of the event.
     * @param details
     *            the event's details.
     * @throws IllegalArgumentException
     *             if task is null.
     */
    public TaskEvent(TestExecutor source, Task task, int type, Map details) {
        super(source);
        if (task == null) {
            throw new IllegalArgumentException("task");
        }
        this.task = task;
        this.type = type;
        // Null details, a missing key or a null value all give pass number -1. A value of another
        // type fails the cast with ClassCastException.
        Integer passNumInt = null;
        if (details != null) {
            passNumInt = (Integer) details.get(PROP_PASS_NUMBER);
        }
        passNumber = passNumInt != null ? passNumInt.intValue() : -1;
    }

    /**
     * Returns the involved task.
     * 
     * @return the involved task. Is never null.
     */
    public Task getTask() {
        return task;
    }

    /**
     * Returns the type of the event.
     * 
     * @return the type of the event.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the pass number. Is -1 if not known.
     * 
     * @return the pass number. Is -1 if not known.
     */
    public int getPassNumber() {
        return passNumber;
    }
}
