package crawler.fetch.impl.confluence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import crawler.common.ComponentInitException;

import org.junit.Test;

public class ConfluenceClientTest {

  @Test
  public void sessionAuthSendsCredentialsOnlyToStartASession() throws Exception {
    try (Fixture fixture = new Fixture()) {
      assertEquals(9, fixture.crawl(fixture.dataSource("f.confluenceAuthType", "session")).size());
      assertEquals(1, fixture.confluence.credentialedRequests.get());

      fixture.crawl(fixture.dataSource("f.confluenceAuthType", "session", "f.sessionTTL", 1));
      assertTrue(fixture.confluence.credentialedRequests.get() > 10);
    }
    try (Fixture fixture = new Fixture("sessionExpiryMs", 300)) {
      assertEquals(9, fixture.crawl(fixture.dataSource("f.confluenceAuthType", "session")).size());
      assertTrue(fixture.confluence.credentialedRequests.get() > 1);
    }
  }

  @Test
  public void aWrongPasswordStopsTheCrawlSayingWhy() throws Exception {
    try (Fixture fixture = new Fixture()) {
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
