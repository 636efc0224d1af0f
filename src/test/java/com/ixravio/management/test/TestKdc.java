package com.ixravio.management.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * Apache Kerby's KDC on localhost, run in a JVM of its own: Kerby sets java.security.krb5.conf in
 * the JVM it runs in, and KerberosUtil reads the krb5 settings once, when it loads. The KDC holds the
 * user alice and the directory's service principal ldap/localhost, whose keytab it writes to
 * ldap.keytab in its work folder.
 */
public final class TestKdc implements AutoCloseable {

    public static final String REALM = "IXRAVIO.TEST";
    public static final String USER = "alice";
    public static final String PASSWORD = "alice-password";
    public static final String SERVICE = "ldap/localhost@" + REALM;

    private final Process process;
    public final File folder;
    public final int port;

    /**
     * Starts the KDC in a new JVM and waits until it answers.
     */
    public TestKdc() throws Exception {
        folder = Files.createTempDirectory("kdc").toFile();
        port = TestDirectory.freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), TestKdc.class.getName(),
                folder.getPath(), String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = output.readLine(); !"READY".equals(line); line = output.readLine()) {
            if (line == null) {
                throw new IllegalStateException("The KDC did not start");
            }
        }
    }

    /**
     * Writes a krb5.conf that names this KDC, for the test JVM's Kerberos client.
     */
    public File krb5Conf() throws IOException {
        File file = new File(folder, "krb5.conf");
        Files.write(file.toPath(), Arrays.asList("[libdefaults]", "    default_realm = " + REALM,
                "    udp_preference_limit = 1", "    dns_lookup_kdc = false", "    dns_lookup_realm = false", "[realms]",
                "    " + REALM + " = {", "        kdc = localhost:" + port, "    }"));
        return file;
    }

    public File serviceKeytab() {
        return new File(folder, "ldap.keytab");
    }

    @Override
    public void close() throws Exception {
        process.getOutputStream().close();
        process.waitFor();
    }

    /**
     * Runs the KDC until its standard input closes.
     * 
     * @param args the work folder and the TCP port
     */
    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(folder);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(REALM);
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(Integer.parseInt(args[1]));
        kdc.init();
        kdc.createPrincipal(USER, PASSWORD);
        kdc.createPrincipal(SERVICE, "service-password");
        kdc.exportPrincipal(SERVICE, new File(folder, "ldap.keytab"));
        kdc.start();
        System.out.println("READY");
        while (System.in.read() >= 0) {
        }
        kdc.stop();
    }
}
