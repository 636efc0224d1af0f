/*
 * Creates SSL sockets for LDAP connections from one shared SSLSocketFactory, built once in the
 * static initializer. The initializer loads a JKS trust store from a classpath resource, builds
 * trust managers from it and initializes an SSL context with them. JNDI's LDAP provider looks up a
 * static getDefault method on a socket factory class it is configured with, and getDefault hands
 * out a new wrapper each time. Every createSocket overload delegates to the shared factory and
 * then turns on TCP_NODELAY. If that fails, the socket is closed and the exception is rethrown.
 */
package com.ixravio.management.service.impl.ldap;

import com.ixravio.management.logging.ManagementLogger;
import com.ixravio.management.util.JREUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

// Socket factory for LDAPS connections that trusts the certificates in the bundled trust store.
public class LDAPSSLSocketFactory extends SSLSocketFactory
{
    /**
     * Assigned only when the whole initializer succeeds; it stays null if the initializer caught
     * an exception.
     */
    private static SSLSocketFactory socketFactory;
    private static final String     trustStore          = "esm_ssl_truststore";
    private static final String     trustStorePass      = "esmpass";
    private static final String     SSL_PROTOCOL        = "SSL";
    private static final String     KEY_STORE_TYPE_JKS  = "JKS";
    
    // SUN: SunX509, IBM: IbmX509
    private static String           X509Algorithm       = "SunX509";

    private static final Logger     logger              = ManagementLogger.getLogger("com.ixravio.management.ldap");
    
    static
    {

        // On an IBM JRE the algorithm is switched and the provider is installed. A failure to
        // install it is logged, and loading the trust store still goes ahead.
        if (JREUtil.getJRE() == JREUtil.JRE_IBM)
        {
            X509Algorithm = "IbmX509";
            
            // For the IBM JRE, make sure the IBMJSSEProvider2 security provider is installed.
            try 
            {
            	JREUtil.checkForAndAddProvider("com.ibm.jsse2.IBMJSSEProvider2", true);
            } 
            catch (Exception e) 
            { 
            	logger.log(Level.SEVERE, "LDAPSSLSocketFactory: Could not install IBMJSSEProvider2 security provider.", e);
            }
        }

        // Load SSL TrustStore
        InputStream trustStoreStream = LDAPSSLSocketFactory.class.getResourceAsStream(trustStore);
        // The resource name has no leading slash, so it is looked up in this class's package. If
        // it is missing, the stream is null, and KeyStore.load then creates an empty store.
        try
        {
            SSLContext sslCxt = SSLContext.getInstance(SSL_PROTOCOL);

            KeyStore trust_ks = KeyStore.getInstance(KEY_STORE_TYPE_JKS);
            trust_ks.load(trustStoreStream, trustStorePass.toCharArray());

            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(X509Algorithm);
            tmFactory.init(trust_ks);
            TrustManager[] trustManagers = tmFactory.getTrustManagers();

            // Null key managers mean the client presents no certificate. The null random source
            // lets the context use its default.
            sslCxt.init(null, trustManagers, null);
            socketFactory = sslCxt.getSocketFactory();

        }
        catch (Exception e1)
        {
            logger.log(Level.SEVERE, "LDAPSSLSocketFactory: Unable to create SSLSocketFactory", e1);
        }
        finally
        {
            try
            {
                // Runs whether or not the context was built, so the resource stream is always
                // released. A close failure is swallowed.
                if (trustStoreStream != null)
                {
                    trustStoreStream.close();
                }
            }
            catch (IOException e)
            {
            }

        }
    }

    /**
     * Private, so instances come only from getDefault. They all share the static delegate.
     */
    private LDAPSSLSocketFactory()
    {

    }

    public static SocketFactory getDefault()
    {
        return new LDAPSSLSocketFactory();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        // The delegate makes and connects the socket. Disabling Nagle's algorithm afterwards sends
        // small LDAP requests without waiting to batch them.
        Socket socket = socketFactory.createSocket(host, port);
        try
        {
            socket.setTcpNoDelay(true);
            return socket;
        }

        catch (IOException e)
        {

            try
            {
                // A failure while closing is swallowed so that the caller sees the original
                // setTcpNoDelay exception.
                socket.close();
            }
            catch (IOException e2)
            {
            }
            throw e;
        }
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        Socket socket = socketFactory.createSocket(host, port);
        try
        {
            socket.setTcpNoDelay(true);
            return socket;
        }

        catch (IOException e)
        {

            try
            {
                socket.close();
            }
            catch (IOException e2)
            {
            }
            throw e;
        }
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException,
                                                                                          UnknownHostException
    {
        Socket socket = socketFactory.createSocket(host, port, localHost, localPort);
        try
        {
            socket.setTcpNoDelay(true);
            return socket;
        }

        catch (IOException e)
        {

            try
            {
                socket.close();
            }
            catch (IOException e2)
            {
            }
            throw e;
        }
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException
    {
        Socket socket = socketFactory.createSocket(address, port, localAddress, localPort);
        try
        {
            socket.setTcpNoDelay(true);
            return socket;
        }

        catch (IOException e)
        {

            try
            {
                socket.close();
            }
            catch (IOException e2)
            {
            }
            throw e;
        }
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        // Layers SSL over an already connected socket s. autoClose decides whether closing the SSL
        // socket also closes s.
        Socket socket = socketFactory.createSocket(s, host, port, autoClose);
        try
        {
            socket.setTcpNoDelay(true);
            return socket;
        }

        catch (IOException e)
        {

            try
            {
                socket.close();
            }
            catch (IOException e2)
            {
            }
            throw e;
        }
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        // Cipher suite queries go straight to the shared delegate.
        return socketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return socketFactory.getSupportedCipherSuites();
    }

}
