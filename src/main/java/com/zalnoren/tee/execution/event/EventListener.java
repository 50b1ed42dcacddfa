/*
 * Listeners take an Event in onEvent and return an int status code.
 */
package com.zalnoren.tee.execution.event;

public interface EventListener extends java.util.EventListener {
    public static final int OK = 0;

    public int onEvent(Event event);
}
