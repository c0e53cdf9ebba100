/*
 * Starts a local Confluence server from a data file and a search cluster, then crawls one
 * datasource and checks what each named user may see. A Guice injector hands the same search
 * cluster to the fetcher and to the security filter. The datasource is pointed at the server's
 * port, so it is built only after the server is running. The crawl must finish before any filter
 * is tried, because the visible titles are read back from the collection the crawl filled. One
 * filter cache is shared by every user named on the command line.
 */
package example;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.ConfluenceSecurityFilter;
import com.ixsadex.connectors.anda.type.ConfluenceAndaType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import confluence.ConfluenceServer;

import crawler.Crawler;
import crawler.common.Content;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.cache.Cache;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;

import org.apache.solr.client.solrj.SolrQuery;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Does the platform's part: starts the Confluence stand-in and the search cluster, crawls the datasource with the
 * Confluence type's fetcher, prints the documents, then the security filter and visible titles of each named user.
 * Usage: ConfluenceExample CONFLUENCE_DATA.json DATASOURCE.json [USER ...]
 */
public class ConfluenceExample {

  public static void main(String[] args) throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    // Both resources are closed when the block ends, in reverse order: the search cluster first,
    // then the Confluence server.
    try (ConfluenceServer confluence = new ConfluenceServer(mapper.readValue(new File(args[0]), Map.class));
         SearchClusterComponent searchCluster = new SearchClusterComponent()) {
      // The server binds to port 0, so its port is known only once it has started; the datasource
      // has to be built after it.
      DataSource dataSource = dataSource(mapper.readValue(new File(args[1]), Map.class), confluence);
      Injector injector = injector(searchCluster);

      ConfluenceAndaType type = new ConfluenceAndaType();
      System.out.println("Type: " + type.getLabel());
      System.out.println("Schema: " + mapper.writeValueAsString(type.getSchema()));
      // Only fields whose names start with acl_ are printed besides type and title, such as
      // acl_users_0_ss or acl_groups_2_ss, one per ACL level.
      for (Content doc : crawl(new Crawler(searchCluster), injector, type, dataSource)) {
        Map<String, Object> fields = doc.getFields();
        System.out.println("Document " + doc.getId() + " [" + fields.get("type_s") + "] " + fields.get("title_s") + " "
            + fields.entrySet().stream().filter(f -> f.getKey().startsWith("acl_")).collect(Collectors.toList()));
      }

      // A single cache serves all users in the loop, so filters built for one user are kept while
      // the next is handled.
      Cache<String, SecurityFilter> cache = filterCache();
      ConfluenceSecurityFilter securityFilter = injector.getInstance(ConfluenceSecurityFilter.class);
      // Users start at the third argument; with only the two file arguments, no filters are built.
      for (int i = 2; i < args.length; i++) {
        SecurityFilter filter = securityFilter.buildSecurityFilter(dataSource, new Subject(args[i]), cache);
        System.out.println("Filter for " + args[i] + ": " + filter.getFilter());
        System.out.println("Visible to " + args[i] + ": " + visibleTitles(searchCluster, dataSource, filter));
      }
    }
  }

  /** The datasource of a JSON object with id, collection and properties, pointed at the Confluence stand-in's port. */
  public static DataSource dataSource(Map<String, Object> json, ConfluenceServer confluence) {
    // The properties map is changed in place. A JSON object without properties gives null here,
    // and the put below then throws NullPointerException.
    Map<String, Object> properties = (Map<String, Object>) json.get("properties");
    // This overrides any port given in the datasource file.
    properties.put("f.confluencePort", confluence.getPort());
    return new DataSource((String) json.get("id"), (String) json.get("collection"), properties);
  }

  public static Injector injector(SearchClusterComponent searchCluster) {
    // Both bindings are instances, so every object the injector builds, such as the fetcher with
    // its @Inject fields, gets this very cluster.
    return Guice.createInjector(binder -> {
      binder.bind(SearchClusterComponent.class).toInstance(searchCluster);
      binder.bind(FusionClient.class).toInstance(new FusionClient(searchCluster));
    });
  }

  /** One crawl from the type's start links through a fetcher that the injector creates. */
  public static List<Content> crawl(Crawler crawler, Injector injector, ConfluenceAndaType type, DataSource dataSource) throws Exception {
    // The injector creates the fetcher so that its injected fields are filled. The startLinks
    // value must be a String[] or the cast throws.
    return crawler.crawl(injector.getInstance(type.getFetcherClass()), dataSource,
        (String[]) type.getGlobalStaticProperties().get("startLinks"));
  }

  public static Cache<String, SecurityFilter> filterCache() {
    // The nanoTime suffix gives each call a new cache name; creating a cache under a name that
    // already exists would throw. Store-by-reference keeps the filters themselves in the cache,
    // not copies.
    return Caching.getCachingProvider().getCacheManager()
        .createCache("security-filters-" + System.nanoTime(), new MutableConfiguration<String, SecurityFilter>().setStoreByValue(false));
  }

  /** The titles in the datasource's collection that the filter lets through, sorted. */
  public static List<String> visibleTitles(SearchClusterComponent searchCluster, DataSource dataSource, SecurityFilter filter) throws Exception {
    // At most 1000 hits come back, sorted by title_s ascending, so a larger collection shows only
    // its first 1000 titles.
    SolrQuery query = new SolrQuery("*:*").addFilterQuery(filter.getFilter()).setRows(1000).addSort("title_s", SolrQuery.ORDER.asc);
    return searchCluster.getSolrServer(dataSource.getCollection()).query(query).getResults().stream()
        .map(doc -> (String) doc.getFieldValue("title_s")).collect(Collectors.toList());
  }
}
