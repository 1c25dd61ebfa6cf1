/*
 * Holder-class singleton: INSTANCE is built the first time Holder.INSTANCE is read, and the JVM's
 * class initialisation makes that happen once, even across threads.
 */
package com.mivorio.dev598876.app709455;

/**
 * The app's event manager, one instance per process, created when MivorioApplication first reads
 * it.
 */
public class EventManager {
    private EventManager() {
    }

    static class Holder {
        static final EventManager INSTANCE = new EventManager();
    }
}
