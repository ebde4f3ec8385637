// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.trace;

import com.neeve.config.Config;

// Writes to the console; -Dnv.trace.debug=true turns debug tracing on.
public final class Tracer {

    public enum Level { SEVERE, WARNING, INFO, CONFIG, DEBUG }

    public final boolean debug = Config.getValue("nv.trace.debug", false);
    private final String _name;

    private Tracer(String name) { _name = name; }

    public static Tracer get(String name) { return new Tracer(name); }

    public void log(String text, Level level) {
        System.out.println("[" + _name + "] " + level + ": " + text);
    }
}
