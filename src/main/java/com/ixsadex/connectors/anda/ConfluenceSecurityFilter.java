/*
 * Builds a per-user Solr filter query that limits Confluence search results to content the user
 * may see, and caches it per user and data source. On a cache miss it reads the data source's
 * permission flags and asks the collection for the deepest ancestorsCount_i to learn how many ACL
 * levels exist. It fetches the user's groups either from a user-group cache or from a
 * per-data-source permissions handler, then ANDs one clause per level. Each level clause lets a
 * document through if it is anonymous, names the user or one of the user's groups, or lacks the
 * ACL fields being checked at that level.
 */
package com.ixsadex.connectors.anda;

import com.google.inject.Inject;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import crawler.common.ComponentInitException;
import crawler.fetch.impl.confluence.ConfluencePermissionsHandler;
import crawler.fetch.impl.confluence.UserGroupCache;
import crawler.fetch.impl.confluence.UserGroupCacheImpl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.cache.Cache;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceSecurityFilter implements AndaSecurityFilter {
  private static final Logger LOG = LoggerFactory.getLogger(ConfluenceSecurityFilter.class);
  private static final String QUERY_ALL = "*:*";
  /**
   * Matches documents where the field is absent; a purely negative clause inside parentheses
   * matches nothing in Lucene syntax, so *:* supplies the set to subtract from.
   */
  private static final String OR_EMPTY_TEMPLATE = "(-%s:* AND *:*)";
  private static final String ANCESTORS_COUNT_FIELD = "ancestorsCount_i";

  private static final String ANDA_PROP_PREFIX = "f.";
  private static final String INDEX_USER_PERMISSIONS_PROP = ANDA_PROP_PREFIX + "indexUserPermissions";
  private static final String INDEX_GROUP_PERMISSIONS_PROP = ANDA_PROP_PREFIX + "indexGroupPermissions";

  private static final String CACHE_USER_GROUPS = ANDA_PROP_PREFIX + "cacheUserGroups";
  private static final String USER_GROUP_CACHE_COLLECTION_NAME = ANDA_PROP_PREFIX + "userGroupCacheCollectionName";


  private ConfluencePermissionsHandler permissionsHandler;
  /**
   * Handlers created on demand, keyed by data source id, and reused on later lookups for that id.
   */
  private final Map<String, ConfluencePermissionsHandler> permissionsHandlers = new ConcurrentHashMap<>();
  private UserGroupCache userGroupCache;

  @Inject private SearchClusterComponent searchClusterComponent;

  /**
   * Both collaborators start null and are created lazily in getGroupsForUser when first needed.
   */
  public ConfluenceSecurityFilter() {
    this(null, null);
  }
  public ConfluenceSecurityFilter(UserGroupCache userGroupCache, ConfluencePermissionsHandler permissionsHandler) {
    this.userGroupCache = userGroupCache;
    this.permissionsHandler = permissionsHandler;
  }

  public SecurityFilter buildSecurityFilter(DataSource dataSource, Subject subject, Cache<String,SecurityFilter> cache) throws Exception {
    String user = subject.getPrincipal();
    // The key joins principal and data source id, so a user gets a separate filter for each data
    // source; an entry stays in use for as long as the supplied cache keeps it.
    String cacheKey = user+"_"+dataSource.getId();
    SecurityFilter cachedFilter = cache.get(cacheKey);
    if (cachedFilter == null) {

      boolean indexUserPermissions = dataSource.getBoolean(INDEX_USER_PERMISSIONS_PROP);
      boolean indexGroupPermissions = dataSource.getBoolean(INDEX_GROUP_PERMISSIONS_PROP);

      boolean cacheUserGroups =  dataSource.getBoolean(CACHE_USER_GROUPS);

      String userGroupCacheCollectionName =dataSource.getString(USER_GROUP_CACHE_COLLECTION_NAME);

      StringBuilder filter = new StringBuilder();
      // With neither flag set, no ACL fields are consulted, every document passes, and the Solr
      // lookup below is skipped.
      if (!indexUserPermissions && !indexGroupPermissions) {
        filter.append(QUERY_ALL);
      } else {
        SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(dataSource.getCollection());

        // get the max ancestorsCount_i from the index
        SearchAPI.SearchRequest request = new SearchAPI.SearchRequest(dataSource.getCollection(), QUERY_ALL, "select");
        request.additionalParams.add("sort", ANCESTORS_COUNT_FIELD + " desc");
        request.additionalParams.add("fl", ANCESTORS_COUNT_FIELD);
        request.additionalParams.add("rows", "1");
        // only documents that have the field: spaces and other documents have none
        request.additionalParams.add("fq", ANCESTORS_COUNT_FIELD + ":[* TO *]");
        SearchAPI.SearchResponse response = solrClient.getSearchAPI().doSearch(request);
        // Worked example: if the deepest document has ancestorsCount_i 3, maxLevel is 4 and the
        // loop builds clauses for levels 0 through 4, five in all; with no matching documents
        // maxLevel stays 1, giving levels 0 and 1.
        int maxLevel = 1;
        if (response.response.numFound > 0) {
          // The cast expects the stored field to come back as an Integer; Math.max below keeps the
          // level at 1 or more even for a stored count of 0.
          Integer ancestorsCount = (Integer) response.response.docs.get(0).get(ANCESTORS_COUNT_FIELD);
          maxLevel = Math.max(1, ancestorsCount + 1);
        }

        Set<String> groups = null;
        if (indexGroupPermissions) {
          groups = getGroupsForUser(dataSource, user, cacheUserGroups, userGroupCacheCollectionName);
        }

        // Levels are joined with AND, so a document must satisfy the clause at every level, and a
        // denial at any single level hides it.
        for (int i=0;i <= maxLevel; i++) {
          String userAclsName = String.format("acl_users_%d_ss", i);
          String groupAclsName = String.format("acl_groups_%d_ss", i);

          if (i > 0)
            filter.append(" AND ");
          filter.append("(");

          // public content visible to all
          filter.append(userAclsName).append(":").append(ConfluencePermissionsHandler.ANONYMOUS_USER).append(" OR ");

          if (indexUserPermissions) {
            filter.append(userAclsName).append(":").append(ClientUtils.escapeQueryChars(user));
          } else {
            // A clause that matches no documents, so the OR chain stays well formed while user
            // ACLs are ignored.
            filter.append("(-*:* AND *:*)");
          }

          if (indexGroupPermissions) {
            // match each of the user's groups against the group ACL field
            for (String group : groups) {
              // Group names are quoted and escaped as phrases, so spaces or query syntax in a name
              // stay literal; groups was filled above whenever this branch runs.
              filter.append(" OR ").append(groupAclsName).append(":\"").append(escapePhrase(group)).append("\"");
            }
          }

          // catch those pesky parents without an acl tag ...
          filter.append(" OR (");
          // The document passes when the indexed ACL fields are all absent at this level; without
          // user permissions the first operand is *:*, so only the group field decides.
          if (indexUserPermissions) {
            filter.append(String.format(OR_EMPTY_TEMPLATE, userAclsName));
          } else {
            filter.append(QUERY_ALL);
          }

          if (indexGroupPermissions) {
            filter.append(" AND ").append(String.format(OR_EMPTY_TEMPLATE, groupAclsName));
          }
          filter.append(")");

          filter.append(")");
        }
      }

      LOG.info("Security filter for user: "+user+" = "+filter.toString());


      SecurityFilter securityFilter = new SecurityFilter(filter.toString());
      // Stored before returning, so later calls for the same user and data source skip the Solr
      // query and group lookup.
      cache.put(cacheKey, securityFilter);
      return securityFilter;
    } else {
      return cachedFilter;
    }
  }

  public String getTypeName() {
    return "confluence";
  }

  /**
   * Backslashes are doubled before quotes are escaped; reversing the order would double the
   * backslashes added for quotes. Example: say "hi" becomes say \"hi\".
   */
  private static String escapePhrase(String value) {
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  protected Set<String> getGroupsForUser(DataSource dataSource, String user, boolean cacheUserGroups, String userGroupCacheCollectionName) throws ComponentInitException {
    if (cacheUserGroups) {

      // Created on first use and kept for all later calls, whichever data source asks.
      if (userGroupCache == null) {
        userGroupCache = new UserGroupCacheImpl();
      }

      return userGroupCache.getGroupsForUser(dataSource.getId(), searchClusterComponent, userGroupCacheCollectionName, user);
    } else {
      // one handler for each data source: each may name another Confluence or other credentials
      ConfluencePermissionsHandler handler = permissionsHandler != null ? permissionsHandler : permissionsHandlers.get(dataSource.getId());
      if (handler == null) {
        handler = new ConfluencePermissionsHandler(dataSource, false, false);
        permissionsHandlers.put(dataSource.getId(), handler);
      }

      return handler.getGroupsForUser(user);
    }
  }

}
