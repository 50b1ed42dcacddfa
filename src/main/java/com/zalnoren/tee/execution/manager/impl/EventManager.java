package com.zalnoren.tee.execution.manager.impl;

import com.zalnoren.tee.execution.event.Event;
import com.zalnoren.tee.execution.event.EventListener;
import com.zalnoren.tee.logging.LogManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is a singleton class for dispatching Event to Event listeners.
 * Use the static methods of this class to subscribe for event
 * notifications and to send or post events.
 */
public final class EventManager {
    /** String for <code>IllegalArgumentException</code> in case of null listener. */
    private static final String IAE_LISTENER_NULL = "(listener == null)!";
    /** String for <code>IllegalArgumentException</code> in case of null event. */
    private static final String IAE_EVENT_NULL = "(event == null)!";

    /** Lock used for synchronizing the singleton operations */
    private static final Object INSTANCE_LOCK = new Object();
    /** Singleton */
    private static EventManager instance;

    /** The event queue. */
    private final EventQueue queue;

    /** The list of <code>ListenerInfo</code> objects. */
    private final List<ListenerInfo> listeners;

    /** Thread that delivers the posted events from the queue. */
    private EventManagerQueueThread thread;

    /** Creates new <code>EventManager</code>. Thread-safe. */
    EventManager() {
        this.queue = new EventQueue();
        this.listeners = new ArrayList<ListenerInfo>();
        // Only one instance may exist at a time. The check, the thread start and publishing the
        // instance happen under INSTANCE_LOCK, so a second construction fails without starting a
        // second thread. A new instance can be created after close().
        synchronized (INSTANCE_LOCK) {
            if (instance != null)
                throw new RuntimeException("There may be only one EventManager!");
            thread = new EventManagerQueueThread();
            thread.start();
            instance = this;
        }
    }

    /**
     * Subscribe a new <code>EventListener</code>.
     * A <code>null</code> sources or events array matches all.
     *
     * @param listener the new <code>EventListener</code>
     * @param sources the list of event sources
     * @param events the list of event types
     */
    public static void subscribe(EventListener listener, Object[] sources, Class[] events) {
        // These static calls do nothing when no instance exists, either before construction or
        // after close().
        EventManager em = getInstance();
        if (em != null)
            em.subscribe0(listener, sources, events);
    }

    /**
     * Unsubscribe a <code>EventListener</code>.
     *
     * @param listener the <code>EventListener</code> to remove
     */
    public static void unsubscribe(EventListener listener) {
        EventManager em = getInstance();
        if (em != null)
            em.unsubscribe0(listener);
    }

    /**
     * Send an <code>Event</code>.
     *
     * @param event the <code>Event</code> to be set to the <code>EventListener</code>s.
     */
    public static void send(Event event) {
        EventManager em = getInstance();
        if (em != null)
            em.send0(event);
    }

    /**
     * Post an <code>Event</code>.
     *
     * @param event the <code>Event</code> to be set to the <code>EventListener</code>s.
     */
    public static void post(Event event) {
        EventManager em = getInstance();
        if (em != null)
            em.post0(event);
    }

    /** Should ONLY BE CALLED BY THE ACTIVATOR! Close the event manager. */
    void close() {
        try {
            // CloseEvent wakes the thread blocked in get(). Events queued earlier are still
            // delivered before it. CloseEvent itself goes to listeners with no class filter, and
            // then the thread clears goOn and the loop ends.
            // send close event to unblock the event manager thread from get operation
            post0(new CloseEvent(this));
            // The thread is waited for, so that it delivers while the bundle's classes can still
            // be loaded.
            if (Thread.currentThread() != thread)
                thread.join(10000);
        }
        catch (InterruptedException exc) {
            Thread.currentThread().interrupt();
        }
        finally {
            // The instance is cleared in finally, so static calls become no-ops even if posting
            // fails.
            synchronized (INSTANCE_LOCK) {
                instance = null;
            }
        }
    }

    /**
     * Actually subscribe a new <code>EventListener</code>.
     *
     * @param listener the new <code>EventListener</code>
     * @param sources the list of event sources
     * @param events the list of event types
     */
    private void subscribe0(EventListener listener, Object[] sources, Class[] events) {
        if (listener == null)
            throw new IllegalArgumentException(IAE_LISTENER_NULL);
        synchronized (listeners) {
            // Duplicates are kept, so a listener subscribed twice receives each event twice.
            listeners.add(new ListenerInfo(listener, sources, events));
        }
    }

    /**
     * Actually unsubscribe a <code>EventListener</code>.
     *
     * @param listener the <code>EventListener</code> to remove
     */
    private void unsubscribe0(EventListener listener) {
        if (listener == null)
            throw new IllegalArgumentException(IAE_LISTENER_NULL);
        synchronized (listeners) {
            for (Iterator<ListenerInfo> it = listeners.iterator(); it.hasNext(); ) {
                ListenerInfo li = it.next();
                // Comparison is by identity, and every subscription of the listener is removed.
                if (li.listener == listener)
                    it.remove();
            }
        }
    }

    /**
     * Actually send an <code>Event</code>.
     *
     * @param event the <code>Event</code> to be set to the <code>EventListener</code>s.
     */
    private void send0(Event event) {
        if (event == null)
            throw new IllegalArgumentException(IAE_EVENT_NULL);
        ListenerInfo[] listenersCopy;
        // Copy under the lock so that EventListeners may call subscribe() and unsubscribe()
        // from onEvent(...) method.
        synchronized (listeners) {
            // Delivery uses a snapshot. A listener subscribed during delivery misses the current
            // event, and one unsubscribed during delivery may still get it.
            listenersCopy = listeners.toArray(new ListenerInfo[listeners.size()]);
        }
        for (ListenerInfo listener : listenersCopy) {
            // A failing listener is logged and does not stop delivery to the others.
            try {
                listener.send(event);
            }
            catch (Throwable t) {
                if (LogManager.isErrorEnabled())
                    LogManager.error("Bad Event listener has thrown an exception!", t);
            }
        }
    }

    /**
     * Actually post an <code>Event</code>.
     *
     * @param event the <code>Event</code> to be set to the <code>EventListener</code>s.
     */
    private void post0(Event event) {
        if (event == null)
            throw new IllegalArgumentException(IAE_EVENT_NULL);
        // Returns at once. The queue thread delivers events in FIFO order.
        queue.put(event);
    }

    /**
     * Gets the instance of this singleton class.
     *
     * @return the instance of this singleton class
     */
    private static EventManager getInstance() {
        // The lock makes an instance set or cleared on another thread visible here.
        synchronized (INSTANCE_LOCK) {
            return instance;
        }
    }

    /** Special event that may be sent to EventManager thread to interrupt it. */
    private static class CloseEvent extends Event {
        /** A generated serial version uid for serialization */
        private static final long serialVersionUID = -5223974495921532255L;

        /**
         * @param object the source of the creating event
         */
        CloseEvent(Object object) {
            super(object);
        }
    }

    /**
     * This class binds an <code>EventListener</code> to
     * the event sources and event classes it is interested in.
     * Triggers the listener's <code>onEvent(Event event)</code>
     * method if the event's source is contained in the
     * <code>sources</code> field and its class matches
     * one of the <code>eventClasses</code>.
     */
    private static class ListenerInfo {
        /** The listener to notify. */
        private final EventListener listener;
        /** The sources of the event which this listener listen */
        private final Object[] sources;
        /** The external classes of the event which this listener listen */
        private final Class[] eventClasses;

        /**
         * Constructor
         *
         * @param listener
         *            The <code>EventListener</code> to be triggered
         * @param sources
         *            The sources
         *            for whose events the listener will react
         * @param eventClasses
         *            The classes of the events for which the listener will react
         */
        public ListenerInfo(EventListener listener, Object[] sources, Class[] eventClasses) {
            this.listener = listener;
            this.sources = sources;
            this.eventClasses = eventClasses;
        }

        /**
         * Check if the current listener is interested of
         * the given event and if so fires it.
         *
         * @param event
         *            The event
         */
        public void send(Event event) {
            // if both the source and the class of the event match
            if (isSourcesMatch(event) && isClassesMatch(event))
                listener.onEvent(event);
        }

        /**
         * Checks if the source of the current <code>Event</code> is
         * one of the sources of this <code>ListenerInfo</code>.
         * If so, the <code>EventListener</code> is
         * interested of the <code>Event</code>.
         *
         * @param event the <code>Event</code> to check for.
         * @return <code>true</code> if the source of the current <code>Event</code> is
         * one of the sources of this <code>ListenerInfo</code>.
         */
        private boolean isSourcesMatch(Event event) {
            // A null sources array matches every source, while an empty array matches none.
            // Sources are compared by identity.
            if (sources == null)
                return true;
            for (int i = 0; i < sources.length; i++) {
                if (sources[i] == event.getSource())
                    return true;
            }
            return false;
        }

        /**
         * Checks if there is a class that is assignable
         * from the class of the current <code>Event</code>.
         *
         * @param event the <code>Event</code> to check for.
         * @return <code>true</code> if there is a class that is assignable
         * from the class of the current <code>Event</code>.
         */
        private boolean isClassesMatch(Event event) {
            if (eventClasses == null)
                return true;
            // isAssignableFrom means subscribing to a superclass also matches its subclasses.
            for (int i = 0; i < eventClasses.length; i++)
                if (eventClasses[i].isAssignableFrom(event.getClass()))
                    return true;
            return false;
        }
    }

    /**
     * This <code>Thread</code> takes the posted events from the event queue and delivers them to the listeners.
     */
    private class EventManagerQueueThread extends Thread {
        /** Whether to continue execution. */
        volatile boolean goOn = true;

        /**
         * Create this <code>Thread</code>.
         */
        EventManagerQueueThread() {
            // As a non-daemon thread, it keeps the JVM alive until close() ends it.
            setDaemon(false);
            setName("TEE EventManager Queue Thread");
        }

        /* (non-Javadoc)
         * @see Thread#run()
         */
        @Override
        public void run() {
            while (goOn) {
                try {
                    Event event = queue.get();
                    send0(event);
                    goOn = !(event instanceof CloseEvent);
                }
                catch (InterruptedException exc) {
                    // stop on interruption
                    return;
                }
                catch (Exception exc) {
                    if (LogManager.isErrorEnabled())
                        LogManager.error("Unexpected error occured while processing event!", exc);
                }
            }
        }
    }

    /**
     * A queue to contain events.
     */
    private static class EventQueue {
        /**
         * The list of events.
         */
        private final List<Event> queue;

        /**
         * Constructor
         */
        public EventQueue() {
            queue = new ArrayList<Event>();
        }

        /**
         * Put an event in the queue and notify thread waiting on this queue.
         * @param object the event to be put in the queue
         */
        public synchronized void put(Event object) {
            queue.add(object);
            // notify() is enough because only one thread consumes this queue.
            notify();
        }

        /**
         * Gets an event from the queue if the queue contains at least one event.
         * If the queue is empty the calling thread waits until an event is put.
         * @return event at the beginning of the queue.
         * @throws InterruptedException exception if interrupted
         */
        public synchronized Event get() throws InterruptedException {
            // The loop re-checks the condition after every wake-up, covering spurious wake-ups.
            while (queue.isEmpty())
                wait();
            // Removes the head of the list, giving FIFO order. remove(0) shifts all the remaining
            // events.
            Event event = queue.get(0);
            queue.remove(0);
            return event;
        }
    }
}
