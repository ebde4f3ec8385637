// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.sma;

public class SmaPermanentException extends SmaException {

    public SmaPermanentException(String message) { super(message); }
}
