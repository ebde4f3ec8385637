// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.io;

public class IOBufferPacket {
}
