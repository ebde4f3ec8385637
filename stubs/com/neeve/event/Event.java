// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.event;

public abstract class Event {

    public abstract int getType();
}
