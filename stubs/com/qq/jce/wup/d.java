/*
 * Stand-in for the maker's WUP packet class, which is not available here. A packet carries a
 * servant name, a function name and named values; a() encodes it with plain Java
 * serialization and decode(bytes) reads such an encoding back, so both ends share one format.
 */
package com.qq.jce.wup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class d implements Serializable {
    private String servantName;
    private String funcName;
    private HashMap<String, Object> values = new HashMap<>();

    public void setServantName(String servantName) {
        this.servantName = servantName;
    }

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }

    /** The servant name. */
    public String a_4() {
        return servantName;
    }

    public void put(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    /** Encodes the packet. */
    public byte[] a() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        }
        return bytes.toByteArray();
    }

    /** Reads a packet that a() encoded. */
    public static d decode(byte[] data) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (d) in.readObject();
        }
    }
}
