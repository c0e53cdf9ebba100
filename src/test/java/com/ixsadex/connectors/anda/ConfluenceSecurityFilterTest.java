package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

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

  private static final List<String> PUBLIC = List.of("First steps", "Getting started", "Re: Welcome", "Release notes", "Welcome", "readme.txt");

  @Test
  public void eachUserSeesWhatConfluenceShowsThemWithGroupsFromConfluenceOrFromTheCache() throws Exception {
    try (Fixture fixture = new Fixture()) {
      fixture.crawl(fixture.dataSource("f.cacheUserGroups", true));
      for (boolean cacheUserGroups : new boolean[] {false, true}) {
        DataSource dataSource = fixture.dataSource("f.cacheUserGroups", cacheUserGroups);
        Cache<String, SecurityFilter> cache = ConfluenceExample.filterCache();
        ConfluenceSecurityFilter securityFilter = fixture.injector.getInstance(ConfluenceSecurityFilter.class);
        Map<String, List<String>> expected = Map.of(
            "bob", PUBLIC,
            "alice", List.of("Architecture", "First steps", "Getting started", "Re: Welcome", "Release notes", "Welcome", "readme.txt"),
            "carol", List.of("Architecture", "First steps", "Getting started", "Re: Welcome", "Release notes", "Salaries",
                "Team budget", "Welcome", "readme.txt"));
        for (String user : expected.keySet()) {
          SecurityFilter filter = securityFilter.buildSecurityFilter(dataSource, new Subject(user), cache);
          assertEquals(user, expected.get(user), ConfluenceExample.visibleTitles(fixture.searchCluster, dataSource, filter));
          assertSame(filter, securityFilter.buildSecurityFilter(dataSource, new Subject(user), cache));
        }
      }
    }
  }

  @Test
  public void theCrawlSavesEveryActiveUsersGroupsForItsDatasource() throws Exception {
    try (Fixture fixture = new Fixture()) {
      DataSource dataSource = fixture.dataSource("f.cacheUserGroups", true);
      fixture.crawl(dataSource);
      UserGroupCacheImpl cache = new UserGroupCacheImpl();
      String collection = dataSource.getString("f.userGroupCacheCollectionName");
      assertEquals(Set.of("confluence-users", "engineering", "managers"),
          cache.getGroupsForUser(dataSource.getId(), fixture.searchCluster, collection, "carol"));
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
      assertEquals(PUBLIC, ConfluenceExample.visibleTitles(fixture.searchCluster, dataSource, filter));
    }
  }

  @Test
  public void withoutPermissionPropertiesNothingIsTrimmed() throws Exception {
    try (Fixture fixture = new Fixture()) {
      DataSource dataSource = fixture.dataSource("f.indexUserPermissions", false, "f.indexGroupPermissions", false);
      for (Content doc : fixture.crawl(dataSource)) {
        assertTrue(doc.getFields().keySet().stream().noneMatch(field -> field.startsWith("acl_")));
      }
      SecurityFilter filter = fixture.injector.getInstance(ConfluenceSecurityFilter.class)
          .buildSecurityFilter(dataSource, new Subject("bob"), ConfluenceExample.filterCache());
      assertEquals("*:*", filter.getFilter());
    }
  }
}
