/*
 * Stand-in for the phone's resource: connection, which MicroEmulator lacks: opens the named
 * class-path resource, reading '\' as '/'.
 */
package org.microemu.cldc.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, InputConnection {

    private byte[] data;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        String path = "/" + name.substring(name.indexOf(':') + 1).replace('\\', '/');
        InputStream input = Connection.class.getResourceAsStream(path);
        if (input == null) {
            throw new IOException("resource not found: " + path);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        for (int n = input.read(chunk); n > 0; n = input.read(chunk)) {
            bytes.write(chunk, 0, n);
        }
        input.close();
        Connection connection = new Connection();
        connection.data = bytes.toByteArray();
        return connection;
    }

    public InputStream openInputStream() {
        return new ByteArrayInputStream(data);
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public void close() {
    }
}
