package com.ixravio.management.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Class that manages anonymous SSL sockets.
 */
public class AnonymousSSLUtil {

    private static SSLContext context = null;
    private static SSLSocketFactory factory = null;
    private static final Logger logger = Logger.getLogger("com.ixravio.management.util");
    // Anonymous cipher suites to enable
    static final String[] suites = { "TLS_ECDH_anon_WITH_AES_256_CBC_SHA", "SSL_DH_anon_WITH_AES_256_CBC_SHA", "TLS_DH_anon_WITH_AES_256_CBC_SHA", "TLS_ECDH_anon_WITH_RC4_128_SHA", "TLS_ECDH_anon_WITH_AES_128_CBC_SHA",
            "SSL_DH_anon_WITH_AES_128_CBC_SHA", "SSL_DH_anon_WITH_RC4_128_MD5", "TLS_DH_anon_WITH_AES_128_CBC_SHA", "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA", "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", };
    private static final String[] emptyStringArray = new String[0];
    // SSL protocols to enable
    private static String[] protocols = {"SSLv2Hello","SSLv3","TLSv1","TLSv1.1","TLSv1.2"};
    
    static {
        // Here we override system-wide settings for disabled algorithms.
        try {
            String disableAnonymousSSL = System.getProperty("com.ixravio.management.ssl.disableAnonymousSSL");
            if(!Boolean.valueOf(disableAnonymousSSL)) {
                String[] algorithms = Security.getProperty("jdk.tls.disabledAlgorithms").split(",");
                StringBuilder newAlgorithms = new StringBuilder();
                for (String algorithm : algorithms) {
                    algorithm = algorithm.trim();
                    if (!algorithm.toLowerCase().equals("anon")) {
                        newAlgorithms.append(algorithm).append(", ");
                    }
                }
                newAlgorithms.setLength(Math.max(0, newAlgorithms.length() - 2));
                Security.setProperty("jdk.tls.disabledAlgorithms", newAlgorithms.toString());
            }
        } catch (Exception e) {
                logger.logp(Level.WARNING, "AnonymousSSLUtil", "static", "Error enabling anonymous algorithms", e);
        }
    }

    /**
     * Gets the anonymous SSL context.
     * 
     * @return an SSL context using anonymous suites.
     */
    private synchronized static SSLContext getContext() throws IOException {
        if (context == null) {
            try {
                String tempProtocols = System.getProperty("com.ixravio.management.ssl.enabledProtocols");
                if (tempProtocols != null && !tempProtocols.trim().equals("")) {
                    protocols = tempProtocols.split(",");
                }
                
                // Create the context
                context = SSLContext.getInstance("SSL");
                context.init(null, new TrustManager[] { new AnonymousSSLTrustManager() }, null);
            } catch (NoSuchAlgorithmException e) {
                throw new IOException("SSL not supported!");
            } catch (KeyManagementException e) {
                throw new IOException("Unexpected exception: " + e.getMessage());
            }
        }
        return context;
    }

    /**
     * Gets an SSL socket factory that can generate anonymous SSL sockets.
     * 
     * @return an SSL socket factory.
     * @throws IOException
     */
    private synchronized static SSLSocketFactory getFactory() throws IOException {
        if (factory == null) {
            factory = getContext().getSocketFactory();
        }
        return factory;
    }

    /**
     * Creates a Socket connected to the named host at the named port using
     * anonymous SSL.
     * 
     * @param host the hostname or IP address to connect to.
     * @param port the port number
     * @return the socket connected to that host, port.
     * @throws UnknownHostException if no IP address for the host could be found
     * @throws IOException if an I/O error occurs when creating the socket.
     */
    public static SSLSocket createSocket(String host, int port) throws UnknownHostException, IOException {
        SSLSocket socket = (SSLSocket)getFactory().createSocket(host, port);
        try {
            socket.setEnabledCipherSuites(findAnonymousSuites(socket.getSupportedCipherSuites()));
            socket.setEnabledProtocols(findSSLProtocols(socket.getSupportedProtocols()));
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        return socket;
    }

    /**
     * Returns a socket that is connected to the server at the specified port.
     * 
     * @param s the socket to use as a base for the SSL socket
     * @param host the host to connect to
     * @param port the port to connect to the host at
     * @param autoClose whether to close the underlying socket when the SSL socket is closed
     * @return the connected socket
     * @throws IOException
     */
    public static SSLSocket createSocket(Socket s, String host, int port, boolean autoClose) throws UnknownHostException, IOException {
        SSLSocket socket = (SSLSocket)getFactory().createSocket(s, host, port, autoClose);
        try {
            socket.setEnabledCipherSuites(findAnonymousSuites(socket.getSupportedCipherSuites()));
            socket.setEnabledProtocols(findSSLProtocols(socket.getSupportedProtocols()));
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        return socket;
    }

    /**
     * Create an SSLServerSocket running on the given port using anonymous
     * suites.
     * 
     * @param port the port for the new server.
     * @return an SSL server socket.
     * @throws IOException
     */
    public static SSLServerSocket createServerSocket(int port) throws IOException {
        SSLServerSocket socket = (SSLServerSocket)getContext().getServerSocketFactory().createServerSocket(port);
        try {
            socket.setEnabledCipherSuites(findAnonymousSuites(socket.getSupportedCipherSuites()));
            socket.setEnabledProtocols(findSSLProtocols(socket.getSupportedProtocols()));
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        return socket;
    }

    /**
     * Create an SSLServerSocket running on the given port using anonymous
     * suites.
     * 
     * @param port the port for the new server.
     * @param backlog the backlog for this port
     * @param ifAddress the specific address to create the port on
     * @return an SSL server socket.
     */
    public static SSLServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
        SSLServerSocket socket = (SSLServerSocket)getContext().getServerSocketFactory().createServerSocket(port, backlog, ifAddress);
        try {
            socket.setEnabledCipherSuites(findAnonymousSuites(socket.getSupportedCipherSuites()));
            socket.setEnabledProtocols(findSSLProtocols(socket.getSupportedProtocols()));
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        return socket;
    }

    /**
     * Iterates through the list of enabled suites and returns a list of all
     * supported anonymous suites.
     * 
     * @param availableSuites the list of supported cipher suites on this host.
     * @return a String[] containing anonymous suites.
     * @throws IOException if there are no valid anonymous suites.
     */
    private static String[] findAnonymousSuites(String[] availableSuites) throws IOException {
        List<String> enabled = new ArrayList<String>();
        Set<String> supported = new HashSet<String>(Arrays.asList(availableSuites));

        // Enable the suites that are supported.
        for (int i = 0; i < suites.length; i++) {
            if (supported.contains(suites[i])) {
                enabled.add(suites[i]);
            }
        }
        if (enabled.size() == 0) {
            throw new IOException("No acceptable cipher suites found!");
        }
        return enabled.toArray(emptyStringArray);
    }

    /**
     * Iterates through the list of enabled protocols and returns a list of all
     * supported protocols.
     * 
     * @param availableProtocols the list of supported ssl protocols on this hosts.
     * @return a String[] containing supported protocols.
     * @throws IOException if there are no valid protocols.
     */
    private static String[] findSSLProtocols(String[] availableProtocols) throws IOException {
        List<String> enabled = new ArrayList<String>();
        Set<String> supported = new HashSet<String>(Arrays.asList(availableProtocols));

        // Enable the protocols that are supported.
        for (int i = 0; i < protocols.length; i++) {
            if (supported.contains(protocols[i])) {
                enabled.add(protocols[i]);
            }
        }
        if (enabled.size() == 0) {
            throw new IOException("No acceptable ssl procotols found!");
        }
        return enabled.toArray(emptyStringArray);
    }

    /*
     * Special trust manager that allows anonymous suites.
     */
    private static class AnonymousSSLTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) {
            return; // Allow anything!
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) {
            return; // Allow anything!
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
