/*
 * Keeps one configuration instance per process. The nested holder class builds it lazily on first
 * access, and the private constructor prevents any other instance.
 */
package com.mivorio.dev598876.app709455;

/**
 * The app's configuration, one instance per process, created when MivorioApplication first reads
 * it.
 */
public class AppConfig {
    private AppConfig() {
    }

    static class Holder {
        static final AppConfig INSTANCE = new AppConfig();
    }
}
