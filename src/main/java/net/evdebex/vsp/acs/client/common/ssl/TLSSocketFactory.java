package net.evdebex.vsp.acs.client.common.ssl;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.ssl.SSLContexts;

/**
 * Builds the socket factories of the client's connections: https through TLS with host name
 * checking, trusting the certificates that the JVM's trust store settings
 * (javax.net.ssl.trustStore) trust at the time it is called, and plain http.
 */
public final class TLSSocketFactory {

    private TLSSocketFactory() {
    }

    public static SchemeRegistry createSchemeRegistry() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("https", 443, new SSLSocketFactory(SSLContexts.createDefault(), SSLSocketFactory.STRICT_HOSTNAME_VERIFIER)));
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        return registry;
    }
}
