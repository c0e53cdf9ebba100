/*
 * Builds Apache HttpClient instances for the Confluence fetcher and wraps GET requests as tasks
 * that return the response body. makeClient delegates to makeClientBuilder, which pairs a new
 * pooled connection manager from makeConnectionManager with default timeouts. That manager's HTTPS
 * socket factory gets its SSLContext from createSslContext, which loads client keys from the
 * javax.net.ssl keystore system properties when they are set. getCallable turns a client and a
 * request into a Callable that returns the body bytes or throws according to the status, and
 * getBasicAuth builds an Authorization header value.
 */
package crawler.fetch.impl.confluence;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import crawler.fetch.impl.confluence.exception.BadRequestException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {

    private final static Logger LOG = LoggerFactory.getLogger(HttpUtils.class);

    private HttpUtils(){}

    /**
     * The request runs only when the returned Callable is called, so the caller chooses the
     * thread. Each call gets its own BasicHttpContext.
     */
    public static Callable<byte[]> getCallable(HttpClient client, HttpGet req){
        return  () -> {
            try {
                HttpResponse resp = client.execute(req, new BasicHttpContext());
                int status = resp.getStatusLine().getStatusCode();
                // A status outside 200 to 300 has its body read for the log before anything is
                // thrown. 400 and 401 map to their own exception types, and every other such
                // status maps to IOException.
                if (status < 200 || status > 300) {
                    LOG.error("Non-OK HTTP status returned. Message body: {}", EntityUtils.toString(resp.getEntity()));

                    String msg = "Non-OK HTTP status: " + status;
                    switch (status) {
                        case 400:
                            throw new BadRequestException(msg);
                        case 401:
                            throw new UnauthorizedException(msg);
                        default:
                            throw new IOException(msg);
                    }
                }
                return EntityUtils.toByteArray(resp.getEntity());
            }
            finally{
                // Runs on success and on every throw, handing the connection back to the pool. On
                // success the body has already been read into the byte array by then, so releasing
                // does not cut off the result.
                req.releaseConnection();
            }
        };
    }

    public static HttpClient makeClient(long timeout) {
        return HttpUtils.makeClientBuilder(timeout).build();
    }

    /**
     * Each call builds a separate pool. Plain http uses ordinary sockets, while https uses
     * createSslContext with the default hostname verifier, so the certificate name must match the
     * host.
     */
    public static HttpClientConnectionManager makeConnectionManager() {
        HostnameVerifier sslHostVerifier = new DefaultHostnameVerifier();
        SSLContext sslContext = HttpUtils.createSslContext();
        Registry<ConnectionSocketFactory> registry =
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new SSLConnectionSocketFactory(sslContext, sslHostVerifier))
                        .build();
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(registry);
        // A pooled connection idle for more than 10000 ms is validated before it is handed out
        // again, so connections the server has closed are caught before reuse.
        manager.setValidateAfterInactivity(10000);
        // Allows up to 1000 connections per route and 1000 in total, so a single host may take the
        // whole pool.
        manager.setDefaultMaxPerRoute(1000);
        manager.setMaxTotal(1000);
        return manager;
    }


    public static HttpClientBuilder makeClientBuilder(long timeout) {
        // The long is narrowed to int, and values above Integer.MAX_VALUE wrap. For example, 30000
        // stays 30000 ms and is used for the socket read, the connect, and the wait for a pooled
        // connection.
        int timeoutInt = (int) timeout;

        HttpClientConnectionManager manager = HttpUtils.makeConnectionManager();
        RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setCookieSpec(CookieSpecs.STANDARD).setExpectContinueEnabled(true).setSocketTimeout(timeoutInt)
                .setConnectTimeout(timeoutInt).setConnectionRequestTimeout(timeoutInt)
                .build();

        // Returns the builder rather than a client, so callers may add settings before build().
        // Retries are disabled, so an I/O failure reaches the caller once instead of being resent.
        return HttpClients.custom().setConnectionManager(manager)
                .setDefaultCookieStore(new BasicCookieStore()).setDefaultRequestConfig(defaultRequestConfig)
                .disableAutomaticRetries();
    }

    public static SSLContext createSslContext() {
        SSLContext sslContext;
        try {
            // If the JDK lacks this protocol or init rejects the key managers, the catch falls
            // back to the system default context. Passing null trust managers makes the JDK use
            // its default trust store, and null key managers do the same for keys.
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(getDefaultKeyManagers(), null, new SecureRandom());
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            LOG.warn("Failed to create an HTTPS context with the default KeyManagers, using the system default", e);
            sslContext = SSLContexts.createSystemDefault();
        }
        return sslContext;
    }

    private static KeyManager[] getDefaultKeyManagers(){
        // Applies only when javax.net.ssl.keyStore is set; otherwise null is returned. The store
        // type defaults to JKS. A missing keyStorePassword throws NullPointerException on
        // toCharArray, which the catch logs before returning null, as it does for a bad path, type
        // or password.
        if(System.getProperties().get("javax.net.ssl.keyStore") != null){
            try {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                KeyStore ks = KeyStore.getInstance(System.getProperties().getProperty("javax.net.ssl.keyStoreType", "JKS"));
                char[] ksPass = System.getProperties().getProperty("javax.net.ssl.keyStorePassword").toCharArray();
                FileInputStream fis = new FileInputStream(System.getProperties().getProperty("javax.net.ssl.keyStore", "keystore.jks"));
                ks.load(fis, ksPass);
                kmf.init(ks, ksPass);
                fis.close();
                return kmf.getKeyManagers();
            } catch (Exception e) {
                LOG.warn("Unable to initialize keystore", e);
            }
        }
        return null;
    }

    public static String getBasicAuth(String username, String password){
        // Encodes "username:password" with the platform default charset. For "a" and "b" this
        // gives "Basic YTpi".
        return "Basic "+Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
    }
}
