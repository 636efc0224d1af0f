/*
 * Writes a small krb5.conf to a temporary file and parses it with KerberosFile, checking
 * libdefaults, domain_realm and the realm's KDCs and timeout. It then adds a realm, changes the
 * default realm, writes the file and parses it again to check that the old and new data both
 * survive. Last, it checks that a failed write and two malformed files each raise an exception.
 */
package com.ixravio.management.service.kerberos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Reading a krb5.conf, adding a realm with its KDCs, writing it and reading it back.
 */
public class KerberosFileTest {

    @Test
    public void readsEditsAndWritesKrb5Conf() throws Exception {
        File file = File.createTempFile("krb5", ".conf");
        file.deleteOnExit();
        // Section names are read in any case, and so are comments that are indented.
        Files.write(file.toPath(), Arrays.asList("# a comment", "[libdefaults]", "    # the realm of this host",
                "    default_realm = EXAMPLE.COM", "", "[REALMS]", "    EXAMPLE.COM = {", "        kdc = kdc1.example.com:88",
                "        kdc_timeout = 5", "    }", "[domain_realm]", "    .example.com = EXAMPLE.COM"));

        KerberosFile krb5 = new KerberosFile(file);
        assertEquals("EXAMPLE.COM", krb5.getDefaults().get("default_realm"));
        // The key is written as ".example.com", and this lookup uses different case, so
        // domain_realm keys match ignoring case.
        assertEquals("EXAMPLE.COM", krb5.getDomainRealm().get(".EXAMPLE.com"));
        assertArrayEquals(new String[] {"kdc1.example.com:88"}, krb5.getRealms().getRealm("EXAMPLE.COM").getKDCs());
        // kdc_timeout = 5 is read as the realm's int timeout.
        assertEquals(5, krb5.getRealms().getRealm("EXAMPLE.COM").getTimeout());

        // addRealm returns the new realm, so its KDCs can be set in one chain. Their order is kept
        // through the write and the read.
        krb5.getRealms().addRealm("OTHER.TEST").setKDCs(new String[] {"a.other.test:88", "b.other.test:750"});
        krb5.getDefaults().put("default_realm", "OTHER.TEST");
        krb5.writeFile(file);

        KerberosFile read = new KerberosFile(file);
        assertEquals("OTHER.TEST", read.getDefaults().get("default_realm"));
        assertArrayEquals(new String[] {"a.other.test:88", "b.other.test:750"}, read.getRealms().getRealm("OTHER.TEST").getKDCs());
        // The realm that was already in the file is kept after the rewrite.
        assertArrayEquals(new String[] {"kdc1.example.com:88"}, read.getRealms().getRealm("EXAMPLE.COM").getKDCs());
        assertEquals("EXAMPLE.COM", read.getDomainRealm().get(".example.com"));
        // A write that the disk refuses is reported.
        assertThrows(IOException.class, () -> read.writeFile(new File("/dev/full")));

        // The realm's brace is never closed, so parsing fails.
        Files.write(file.toPath(), Arrays.asList("[realms]", "    BROKEN = {", "        kdc = x"));
        assertThrows(InvalidFormatException.class, () -> new KerberosFile(file));
        // A relation outside any section is also refused.
        Files.write(file.toPath(), Arrays.asList("default_realm = X"));
        assertThrows(InvalidFormatException.class, () -> new KerberosFile(file));
    }
}
