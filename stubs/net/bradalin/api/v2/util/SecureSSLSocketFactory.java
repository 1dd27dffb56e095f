// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only.
package net.bradalin.api.v2.util;

import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HTTPS sockets for HttpClient that trust what the platform trusts (the default trust store,
 * javax.net.ssl.trustStore on a JVM) and check host names strictly.
 */
public class SecureSSLSocketFactory extends SSLSocketFactory {
    public SecureSSLSocketFactory() throws Exception {
        super((KeyStore) null);
        setHostnameVerifier(STRICT_HOSTNAME_VERIFIER);
    }
}
