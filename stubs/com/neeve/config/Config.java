// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.config;

// Configuration values are Java system properties.
public final class Config {

    public enum State { UNINITIALIZED, INITIALIZED }

    private static State _state = State.UNINITIALIZED;

    public static State getState() { return _state; }

    public static void initializeEnvironment() { _state = State.INITIALIZED; }

    public static String getValue(String name) { return System.getProperty(name); }

    public static String getValue(String name, String defaultValue) { return System.getProperty(name, defaultValue); }

    public static boolean getValue(String name, boolean defaultValue) {
        String value = getValue(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
