/*
 * Crawls the fixture's Confluence data with different datasource properties and checks which items
 * are indexed, their fields and their bodies. Both tests reuse one Fixture, whose single Crawler
 * remembers earlier crawls, so a later crawl returns only what is new or changed.
 */
package crawler.fetch.impl.confluence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import crawler.common.Content;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Test;

public class ConfluenceFetcherTest {

  @Test
  public void crawlsKeptPagesBlogPostsAttachmentsAndCommentsThenSkipsUnchanged() throws Exception {
    try (Fixture fixture = new Fixture()) {
      // Default properties; items are keyed by title through byName.
      Map<String, Content> docs = byName(fixture.crawl(fixture.dataSource()));
      // no draft, no personal or archived space, no attachment over the size limit
      assertEquals(Set.of("Welcome", "Getting started", "First steps", "Release notes", "readme.txt", "Re: Welcome",
          "Architecture", "Salaries", "Team budget"), docs.keySet());

      Map<String, Object> page = docs.get("First steps").getFields();
      assertEquals("PUB", page.get("space_s"));
      // First steps sits under pages 100 and 101, so its ancestor count is 2.
      assertEquals(List.of("100", "101"), page.get("ancestorId_ss"));
      assertEquals(2, page.get("ancestorsCount_i"));
      assertEquals(List.of("howto"), page.get("labels_ss"));
      assertTrue(page.get("url_s").toString().endsWith("/confluence/pages/viewpage.action?pageId=102"));
      // A page body keeps its HTML.
      assertEquals("<p>Log in and look around.</p>", body(docs.get("First steps")));
      assertEquals("blogpost", docs.get("Release notes").getFields().get("type_s"));
      assertEquals("Read me first.", body(docs.get("readme.txt")));
      // With the default text comment format the markup is stripped and &amp; becomes &, compared
      // with the html case in the next test.
      assertEquals("Nice & clear.", body(docs.get("Re: Welcome")));

      // A second crawl on the same crawler with unchanged data indexes nothing.
      assertEquals(List.of(), fixture.crawl(fixture.dataSource()));
    }
  }

  @Test
  public void honoursTheSpaceAndContentProperties() throws Exception {
    try (Fixture fixture = new Fixture()) {
      // OLD is both included and excluded, and none of its items come back, so the exclusion wins;
      // ENG is not in the included list, so Architecture, Salaries and Team budget are left out.
      Map<String, Content> docs = byName(fixture.crawl(fixture.dataSource("f.includedSpaces", List.of("PUB", "~alice", "OLD"),
          "f.excludedSpaces", List.of("OLD"), "f.crawlPersonalSpaces", true, "f.includeArchivedSpaces", true,
          "f.indexSpacesAsDocs", true, "f.crawlBlogPosts", false, "f.crawlAttachments", false,
          "f.indexNonCurrentContent", true, "f.commentFormat", "html")));
      // Public and Alice Smith are space documents; Draft plan comes from indexNonCurrentContent;
      // Release notes and readme.txt are missing because blog posts and attachments are off.
      assertEquals(Set.of("Public", "Alice Smith", "Welcome", "Getting started", "First steps", "Draft plan", "Re: Welcome",
          "Alice's notes"), docs.keySet());
      // With commentFormat html the rendered comment is kept, entity included.
      assertEquals("<p>Nice &amp; clear.</p>", body(docs.get("Re: Welcome")));
      // Alice's personal space document is readable by alice alone.
      assertEquals(List.of("alice"), docs.get("Alice Smith").getFields().get("acl_users_0_ss"));

      docs = byName(fixture.crawl(fixture.dataSource("f.crawlPages", false)));
      // Only the blog post comes back, and it is the item the first crawl of this test left out.
      assertEquals(Set.of("Release notes"), docs.keySet());
    }
  }

  /**
   * Space documents have no title_s, so they fall back to spaceName_s. On duplicate keys the first
   * item is kept, and the TreeMap keeps the keys sorted.
   */
  static Map<String, Content> byName(List<Content> docs) {
    return docs.stream().collect(Collectors.toMap(
        doc -> (String) doc.getFields().getOrDefault("title_s", doc.getFields().get("spaceName_s")), doc -> doc, (a, b) -> a, TreeMap::new));
  }

  private static String body(Content doc) {
    // Item data is decoded as UTF-8.
    return new String(doc.getData(), StandardCharsets.UTF_8);
  }
}
