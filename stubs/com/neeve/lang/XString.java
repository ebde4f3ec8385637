// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.lang;

public final class XString {

    private final String _value;

    private XString(String value) { _value = value; }

    public static XString create(String value) { return new XString(value); }

    @Override
    public String toString() { return _value; }
}
