/*
 * Stand-in for the Siemens phone API (com.siemens.mp.io.Connection): there is no phone network
 * here. An SMS sent is printed to standard output; each line of standard input arrives as an
 * incoming SMS at the listener.
 */
package com.siemens.mp.io;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Connection {

    private final String address;

    public Connection(String address) {
        this.address = address;
    }

    public void send(byte[] data) {
        System.out.println("SMS to " + address + ": " + new String(data));
    }

    /**
     * Hands the lines of standard input, as it is now, to the listener, from a daemon thread that
     * ends at the end of input.
     */
    public static void setListener(final ConnectionListener listener) {
        final InputStream input = System.in;
        Thread reader = new Thread() {
            public void run() {
                try {
                    BufferedReader lines = new BufferedReader(new InputStreamReader(input));
                    for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                        listener.receiveData(line.getBytes());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }
}
