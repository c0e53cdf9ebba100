/*
 * Tests ConfluenceSecurityFilter on a Fixture's crawled index. Most tests build a user's filter,
 * run it through ConfluenceExample.visibleTitles on the datasource's collection and compare the
 * titles that user can see. The cases cover groups read from Confluence or from the crawl's group
 * cache, one Confluence server per datasource, a collection that holds only space documents, group
 * permissions alone, and no permission properties at all. Each test holds its Fixture in
 * try-with-resources, so its Confluence server and search cluster are closed even when an
 * assertion fails.
 */
package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import confluence.ConfluenceServer;

import crawler.common.Content;
import crawler.fetch.impl.confluence.Fixture;
import crawler.fetch.impl.confluence.UserGroupCacheImpl;

import example.ConfluenceExample;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.cache.Cache;

import org.junit.Test;

public class ConfluenceSecurityFilterTest {

  /**
   * Titles every test user may see, kept in String sort order with capitals before lowercase (so
   * readme.txt is last), because assertEquals compares lists element by element.
   */
  private static final List<String> PUBLIC = List.of("First steps", "Getting started", "Re: Welcome", "Release notes", "Welcome", "readme.txt");

  @Test
  public void eachUserSeesWhatConfluenceShowsThemWithGroupsFromConfluenceOrFromTheCache() throws Exception {
    try (Fixture fixture = new Fixture()) {
      // One crawl with cacheUserGroups on fills both the index and the group cache, and both
      // passes of the loop below search that same index.
      fixture.crawl(fixture.dataSource("f.cacheUserGroups", true));
      // With false, the filter gets the user's groups from Confluence; with true, it gets them
      // from the cache the crawl filled.
      for (boolean cacheUserGroups : new boolean[] {false, true}) {
        DataSource dataSource = fixture.dataSource("f.cacheUserGroups", cacheUserGroups);
        // A new filter cache for each pass, so no filter cached in the first pass can be handed
        // back in the second.
        Cache<String, SecurityFilter> cache = ConfluenceExample.filterCache();
        ConfluenceSecurityFilter securityFilter = fixture.injector.getInstance(ConfluenceSecurityFilter.class);
        // Visibility grows by user: bob sees only PUBLIC, alice also sees Architecture, and carol
        // also sees Salaries and Team budget.
        Map<String, List<String>> expected = Map.of(
            "bob", PUBLIC,
            "alice", List.of("Architecture", "First steps", "Getting started", "Re: Welcome", "Release notes", "Welcome", "readme.txt"),
            "carol", List.of("Architecture", "First steps", "Getting started", "Re: Welcome", "Release notes", "Salaries",
                "Team budget", "Welcome", "readme.txt"));
        for (String user : expected.keySet()) {
          SecurityFilter filter = securityFilter.buildSecurityFilter(dataSource, new Subject(user), cache);
          assertEquals(user, expected.get(user), ConfluenceExample.visibleTitles(fixture.searchCluster, dataSource, filter));
          // The second call passes a new Subject with the same principal and must return the same
          // instance, so the cached filter is found by the user and not by the Subject object.
          assertSame(filter, securityFilter.buildSecurityFilter(dataSource, new Subject(user), cache));
        }
      }
    }
  }

  @Test
  public void eachDatasourceAsksItsOwnConfluenceForGroups() throws Exception {
    Map<String, Object> data = Fixture.read("example/confluence.json");
    // On the second server carol belongs only to sales; in the fixture's data her groups include
    // managers.
    data.put("users", Map.of("admin", Map.of("password", "admin", "groups", List.of()),
        "carol", Map.of("password", "carol", "groups", List.of("sales"))));
    try (Fixture fixture = new Fixture(); ConfluenceServer other = new ConfluenceServer(data)) {
      ConfluenceSecurityFilter securityFilter = fixture.injector.getInstance(ConfluenceSecurityFilter.class);
      // Builds a filter for carol on the fixture's datasource first, so any group lookup shared
      // between datasources would already hold her fixture groups.
      securityFilter.buildSecurityFilter(fixture.dataSource(), new Subject("carol"), ConfluenceExample.filterCache());
      Map<String, Object> json = Fixture.read("example/datasource.json");
      // A different id from the one in datasource.json makes this a separate datasource that
      // points at the second server.
      json.put("id", "other-datasource");
      String filter = securityFilter.buildSecurityFilter(ConfluenceExample.dataSource(json, other), new Subject("carol"),
          ConfluenceExample.filterCache()).getFilter();
      // Contains "sales" and not "managers", so carol's groups came from the second server and not
      // from the one the first call asked.
      assertTrue(filter, filter.contains("\"sales\"") && !filter.contains("\"managers\""));
    }
  }

  @Test
  public void aCollectionOfSpacesAloneIsTrimmedBySpace() throws Exception {
    try (Fixture fixture = new Fixture()) {
      // With pages and blog posts off and spaces indexed as documents, the collection holds only
      // space documents.
      DataSource dataSource = fixture.dataSource("f.indexSpacesAsDocs", true, "f.crawlPages", false, "f.crawlBlogPosts", false);
      fixture.crawl(dataSource);
      SecurityFilter filter = fixture.injector.getInstance(ConfluenceSecurityFilter.class)
          .buildSecurityFilter(dataSource, new Subject("bob"), ConfluenceExample.filterCache());
      // Bob sees exactly one of those space documents.
      assertEquals(1, ConfluenceExample.visibleTitles(fixture.searchCluster, dataSource, filter).size());
    }
  }

  @Test
  public void theCrawlSavesEveryActiveUsersGroupsForItsDatasource() throws Exception {
    try (Fixture fixture = new Fixture()) {
      DataSource dataSource = fixture.dataSource("f.cacheUserGroups", true);
      fixture.crawl(dataSource);
      // Reads the groups back from the search cluster, in the collection that
      // f.userGroupCacheCollectionName names.
      UserGroupCacheImpl cache = new UserGroupCacheImpl();
      String collection = dataSource.getString("f.userGroupCacheCollectionName");
      assertEquals(Set.of("confluence-users", "engineering", "managers"),
          cache.getGroupsForUser(dataSource.getId(), fixture.searchCluster, collection, "carol"));
      // The same user under another datasource id gives an empty set, so the saved groups are kept
      // per datasource.
      assertEquals(Set.of(), cache.getGroupsForUser("another-datasource", fixture.searchCluster, collection, "carol"));
    }
  }

  @Test
  public void groupPermissionsAloneTrimByGroup() throws Exception {
    try (Fixture fixture = new Fixture()) {
      DataSource dataSource = fixture.dataSource("f.indexUserPermissions", false);
      fixture.crawl(dataSource);
      SecurityFilter filter = fixture.injector.getInstance(ConfluenceSecurityFilter.class)
          .buildSecurityFilter(dataSource, new Subject("bob"), ConfluenceExample.filterCache());
      // With user permissions off, bob's results are trimmed by group alone, and he still sees
      // exactly PUBLIC.
      assertEquals(PUBLIC, ConfluenceExample.visibleTitles(fixture.searchCluster, dataSource, filter));
    }
  }

  @Test
  public void withoutPermissionPropertiesNothingIsTrimmed() throws Exception {
    try (Fixture fixture = new Fixture()) {
      DataSource dataSource = fixture.dataSource("f.indexUserPermissions", false, "f.indexGroupPermissions", false);
      for (Content doc : fixture.crawl(dataSource)) {
        // With both permission properties off, the crawl writes no acl_ fields on any document.
        assertTrue(doc.getFields().keySet().stream().noneMatch(field -> field.startsWith("acl_")));
      }
      SecurityFilter filter = fixture.injector.getInstance(ConfluenceSecurityFilter.class)
          .buildSecurityFilter(dataSource, new Subject("bob"), ConfluenceExample.filterCache());
      // The filter is Solr's match-all query, so every document stays visible.
      assertEquals("*:*", filter.getFilter());
    }
  }
}
