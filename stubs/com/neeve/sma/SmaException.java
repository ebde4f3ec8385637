// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.sma;

public class SmaException extends Exception {

    public SmaException(String message) { super(message); }
}
