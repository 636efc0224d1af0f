/*
 * roundTrip writes an object to a byte array with Java serialization and reads it back. The first
 * test requires a ManagementException whose cause can't be serialized to arrive as a chain of
 * plain Exceptions keeping messages, stack trace and a serializable root cause, while a
 * serializable cause keeps its class; the second checks Verifier's null and argument checks.
 */
package com.ixravio.management.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * A ManagementException whose cause can't be serialized still crosses a serialization
 * boundary, and Verifier refuses what it checks.
 */
public class ManagementExceptionTest {

    /** Not one of the JDK's classes, and holding something that can't be serialized. */
    static class HostileException extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * A plain Object is not Serializable, so default serialization of this exception would
         * fail on this field.
         */
        final Object unserializable = new Object();

        HostileException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static Object roundTrip(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }

    @Test
    public void serializesWithAnUnserializableCause() throws Exception {
        IOException root = new IOException("disk");
        ManagementException thrown = new ManagementException(Logger.getLogger("test.u10"), "failed",
                new HostileException("hostile", root));

        Exception read = (Exception) roundTrip(thrown);
        // Both the thrown exception and its hostile cause arrive as exactly java.lang.Exception,
        // not as their own classes.
        assertEquals(Exception.class, read.getClass());
        assertEquals("failed", read.getMessage());
        assertEquals(Exception.class, read.getCause().getClass());
        assertEquals("hostile", read.getCause().getMessage());
        // The IOException below the hostile cause is serializable and keeps its own class.
        assertEquals(IOException.class, read.getCause().getCause().getClass());
        assertEquals(thrown.getStackTrace()[0], read.getStackTrace()[0]);

        IOException serializable = new IOException("plain");
        assertEquals("plain", ((Exception) roundTrip(new ManagementException("wrapped", serializable))).getCause().getMessage());
        // With a serializable cause nothing is replaced: the cause comes back as an IOException.
        assertSame(IOException.class, ((Exception) roundTrip(new ManagementException("wrapped", serializable))).getCause().getClass());
    }

    @Test
    public void verifierRefusesNullsAndFalseChecks() {
        // verifyNotNull uses the given name as the message of the NullPointerException.
        assertEquals("name", assertThrows(NullPointerException.class, () -> Verifier.verifyNotNull(null, "name")).getMessage());
        assertThrows(NullPointerException.class, () -> Verifier.verifyNotNull(null));
        assertEquals("bad", assertThrows(IllegalArgumentException.class, () -> Verifier.verifyArgument(false, "bad")).getMessage());
        Verifier.verifyArgument(true);
        Verifier.verifyNotNull("x");
    }
}
