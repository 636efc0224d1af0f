package com.ixravio.management.test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * dnsmasq (Debian's dnsmasq-base) on 127.0.0.1 and a free port, answering only the records it is
 * given and NXDOMAIN for every other name. Starting it points com.ixravio.management.DNS.URL at it,
 * so no query of the DNS code leaves the machine.
 */
public final class TestDns implements AutoCloseable {

    private final Process process;
    public final int port;

    /**
     * @param records dnsmasq settings such as host-record, ptr-record and srv-host lines
     */
    public TestDns(String... records) throws Exception {
        port = TestDirectory.freePort();
        File folder = Files.createTempDirectory("dnsmasq").toFile();
        List<String> conf = new ArrayList<String>(Arrays.asList("port=" + port, "listen-address=127.0.0.1",
                "bind-interfaces", "no-resolv", "no-hosts", "local=/#/"));
        conf.addAll(Arrays.asList(records));
        File confFile = new File(folder, "dnsmasq.conf");
        Files.write(confFile.toPath(), conf);
        File log = new File(folder, "dnsmasq.log");
        process = new ProcessBuilder("/usr/sbin/dnsmasq", "--keep-in-foreground", "--conf-file=" + confFile,
                "--pid-file=", "--user=" + System.getProperty("user.name"), "--log-facility=-")
                .redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; !new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("started"); i++) {
            if (!process.isAlive() || i > 100) {
                throw new IllegalStateException("dnsmasq did not start: "
                        + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
            }
            Thread.sleep(100);
        }
        System.setProperty("com.ixravio.management.DNS.URL", "dns://127.0.0.1:" + port);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
