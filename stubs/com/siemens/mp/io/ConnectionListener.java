/*
 * Stand-in for the Siemens phone API (com.siemens.mp.io.ConnectionListener): receives incoming
 * SMS from the Connection stand-in.
 */
package com.siemens.mp.io;

public interface ConnectionListener {

    void receiveData(byte[] data);
}
