// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only.
package net.bradalin.api.v2.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/** HTTPS sockets for HttpClient that trust any certificate and any host name (no strict TLS). */
public class IgnorantSSLSocketFactory extends SSLSocketFactory {
    private final javax.net.ssl.SSLSocketFactory sockets;

    public IgnorantSSLSocketFactory() throws Exception {
        super((KeyStore) null);
        setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        sockets = context.getSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        return sockets.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sockets.createSocket(socket, host, port, autoClose);
    }
}
