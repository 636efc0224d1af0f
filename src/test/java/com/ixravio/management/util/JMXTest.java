/*
 * Checks two paths of the JMX helpers over a real RMI connector server bound to the loopback
 * address. In the first, a context map set with JMXContext.doWithContext on the client travels
 * with each call through a wrapped connection and a forwarder on the server, so the Probe MBean
 * sees the caller's locale. In the second, JMXEnvironmentFactory.createMap builds the client
 * environment from the current Subject's credentials, and a test authenticator accepts or refuses
 * them. Each test starts its own server through start and stops it in a finally block.
 */
package com.ixravio.management.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ixravio.management.security.authentication.SubjectUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

import org.junit.Test;

/**
 * The per-call JMX context and the client environment from the current Subject, over
 * the JDK's RMI connector server on 127.0.0.1.
 */
public class JMXTest {

    /**
     * The name is the implementing class's name plus "MBean", so registerMBean takes Probe as a
     * standard MBean with the read-only attributes Locale and Caller.
     */
    public interface ProbeMBean {
        String getLocale();

        String getCaller();
    }

    /** Reports the JMX context and the remote identity of each call. */
    public static class Probe implements ProbeMBean {
        public String getLocale() {
            return JMXContext.getLocale().toString();
        }

        public String getCaller() {
            // The connector server runs each request as the Subject the authenticator returned, so
            // this is that Subject, or null when the server has no authenticator.
            Subject subject = Subject.getSubject(java.security.AccessController.getContext());
            return subject == null ? null : subject.getPrincipals().iterator().next().getName();
        }
    }

    /**
     * The static initializer can't throw the checked exception of new ObjectName, so name rethrows
     * it unchecked.
     */
    private static final ObjectName PROBE = name("test:type=Probe");

    private static ObjectName name(String name) {
        try {
            return new ObjectName(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JMXConnectorServer start(Map<String, Object> environment) throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE,
                (java.rmi.server.RMIServerSocketFactory) port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress()));
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        server.registerMBean(new Probe(), PROBE);
        JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi://127.0.0.1"), environment, server);
        connector.start();
        return connector;
    }

    @Test
    public void carriesTheCallersContextToTheMBean() throws Exception {
        JMXConnectorServer server = start(new HashMap<String, Object>());
        // Without this forwarder the context sent by the client is not applied on the server, and
        // Probe would report the default locale instead of fr_CA.
        server.setMBeanServerForwarder(JMXContext.newContextForwarder(null, null));
        try (JMXConnector client = JMXConnectorFactory.connect(server.getAddress())) {
            // The wrapped connection sends the context that is current at each call, not the one
            // current when it was wrapped, as the call outside doWithContext shows.
            final MBeanServerConnection connection = JMXContext.withDynamicContext(client.getMBeanServerConnection());
            // A one-element array, because the lambda can only capture an effectively final
            // variable.
            final String[] seen = new String[1];
            JMXContext.doWithContext(Collections.singletonMap(JMXContext.LOCALE_KEY, "fr_CA"), () -> {
                try {
                    seen[0] = (String) connection.getAttribute(PROBE, "Locale");
                    // Other calls also pass through the wrapper and forwarder unchanged in result.
                    assertEquals(Collections.singleton(PROBE), connection.queryNames(PROBE, null));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                // On the client thread, the "fr_CA" entry reads back as Locale.CANADA_FRENCH.
                assertEquals(Locale.CANADA_FRENCH, JMXContext.getLocale());
            });
            assertEquals("fr_CA", seen[0]);
            assertEquals(Locale.getDefault().toString(), connection.getAttribute(PROBE, "Locale"));
            // The context is removed once doWithContext returns.
            assertEquals(Collections.emptyMap(), JMXContext.getContext());
        } finally {
            server.stop();
        }
    }

    @Test
    public void connectsWithTheSubjectsCredentials() throws Exception {
        Map<String, Object> environment = new HashMap<String, Object>();
        // Expects the credentials as a String array of user, password and locale tag. For the
        // Subject built below that is {"alice", "secret", "de_DE"}, so Locale.GERMANY must come
        // through as "de_DE". Any other value is refused with a SecurityException, which the
        // client receives from connect.
        environment.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            String[] values = (String[]) credentials;
            if (!"alice".equals(values[0]) || !"secret".equals(values[1]) || !"de_DE".equals(values[2])) {
                throw new SecurityException("Refused");
            }
            // Holds the single JMXPrincipal that Probe.getCaller reads back as "alice".
            return new Subject(true, Collections.singleton(new JMXPrincipal(values[0])), Collections.emptySet(),
                    Collections.emptySet());
        });
        JMXConnectorServer server = start(environment);
        try {
            Subject subject = new Subject();
            SubjectUtil.addToSubject(subject, "alice", "secret");
            subject.getPublicCredentials().add(Locale.GERMANY);
            String caller = Subject.doAs(subject, (PrivilegedExceptionAction<String>) () -> {
                try (JMXConnector client = JMXConnectorFactory.connect(server.getAddress(), JMXEnvironmentFactory.createMap())) {
                    return (String) client.getMBeanServerConnection().getAttribute(PROBE, "Caller");
                }
            });
            assertEquals("alice", caller);

            // Outside Subject.doAs there is no current Subject, and createMap refuses.
            assertThrows(SecurityException.class, JMXEnvironmentFactory::createMap);
            Subject wrong = new Subject();
            SubjectUtil.addToSubject(wrong, "alice", "wrong");
            // Here createMap succeeds, and the authenticator refuses the wrong password, so the
            // SecurityException comes from connect.
            assertThrows(SecurityException.class, () -> Subject.doAs(wrong, (PrivilegedExceptionAction<Object>) () ->
                    JMXConnectorFactory.connect(server.getAddress(), JMXEnvironmentFactory.createMap())));
        } finally {
            server.stop();
        }
    }
}
