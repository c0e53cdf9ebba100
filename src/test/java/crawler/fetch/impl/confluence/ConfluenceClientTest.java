package crawler.fetch.impl.confluence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import crawler.common.ComponentInitException;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.client.methods.HttpGet;

import org.junit.Test;

public class ConfluenceClientTest {

  @Test
  public void sessionAuthSendsCredentialsOnlyToStartASession() throws Exception {
    try (Fixture fixture = new Fixture()) {
      // Nine documents, as in the fetcher test; of all the requests, only the one that opens the
      // session carries credentials.
      assertEquals(9, fixture.crawl(fixture.dataSource("f.confluenceAuthType", "session")).size());
      assertEquals(1, fixture.confluence.credentialedRequests.get());

      // With f.sessionTTL at 1, sessions keep lapsing during this crawl, so credentials are sent
      // again; the counter adds up over both crawls.
      fixture.crawl(fixture.dataSource("f.confluenceAuthType", "session", "f.sessionTTL", 1));
      assertTrue(fixture.confluence.credentialedRequests.get() > 10);
    }
    // Here the server's data ends sessions after 300 ms, so the client must log in again even with
    // the default TTL.
    try (Fixture fixture = new Fixture("sessionExpiryMs", 300)) {
      assertEquals(9, fixture.crawl(fixture.dataSource("f.confluenceAuthType", "session")).size());
      assertTrue(fixture.confluence.credentialedRequests.get() > 1);
    }
  }

  @Test
  public void aServerCertificateThatNoTrustedAuthoritySignedIsRefused() throws Exception {
    Path keyStore = Files.createTempDirectory("tls").resolve("server.p12");
    // A self-signed key pair made with the JDK's keytool; waitFor makes sure the file exists
    // before it is loaded below.
    new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA",
        "-alias", "server", "-dname", "CN=127.0.0.1", "-keystore", keyStore.toString(), "-storepass", "secret").start().waitFor();
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
    keys.init(KeyStore.getInstance(keyStore.toFile(), "secret".toCharArray()), "secret".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    // Null trust managers and random source take the JSSE defaults; the server asks for no client
    // certificate.
    tls.init(keys.getKeyManagers(), null, null);
    // Port 0 lets the system pick a free port, which the request reads back below.
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.start();
    try {
      HttpUtils.makeClient(10000).execute(new HttpGet("https://127.0.0.1:" + server.getAddress().getPort() + "/"));
      throw new AssertionError("an untrusted certificate was taken");
    } catch (SSLHandshakeException expected) {
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void aWrongPasswordStopsTheCrawlSayingWhy() throws Exception {
    try (Fixture fixture = new Fixture()) {
      // Whether or not access is verified first, a 401 must stop the crawl with a
      // ComponentInitException.
      for (boolean verifyAccess : new boolean[] {true, false}) {
        try {
          fixture.crawl(fixture.dataSource("f.confluencePassword", "wrong", "f.verify_access", verifyAccess));
          throw new AssertionError("crawled with a wrong password");
        } catch (ComponentInitException expected) {
          assertTrue(expected.getMessage(), expected.getMessage().contains("401"));
        }
      }
    }
  }
}
