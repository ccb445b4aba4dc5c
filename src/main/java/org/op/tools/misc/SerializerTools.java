/*
 * Turns a HashMap into Java serialization bytes and reads such bytes back into an object that the
 * caller casts.
 */
package org.op.tools.misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class SerializerTools {
    public static byte[] getBytes(HashMap object) throws IOException {
        // The object stream is flushed before the bytes are taken, so its buffered data reaches
        // bos.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(object);
            out.flush();
            return bos.toByteArray();
        }
    }

    /**
     * The object serialized in the data; throws when the data holds none.
     */
    public static Object getObject(byte[] data) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }
}
