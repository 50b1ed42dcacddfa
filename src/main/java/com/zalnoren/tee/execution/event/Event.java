/*
 * Abstract base for events, keeping the source object through java.util.EventObject.
 */
package com.zalnoren.tee.execution.event;

import java.util.EventObject;

public abstract class Event extends EventObject {
    private static final long serialVersionUID = -8973859712640627451L;

    protected Event(Object source) {
        super(source);
    }
}
