package crawler.fetch.impl.confluence;

import com.google.inject.Injector;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.anda.type.ConfluenceAndaType;
import com.ixsadex.connectors.models.DataSource;

import confluence.ConfluenceServer;

import crawler.Crawler;
import crawler.common.Content;

import example.ConfluenceExample;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/** The platform's part for the tests, as the example does it, on the example data with some values changed. */
public class Fixture implements AutoCloseable {
  public final SearchClusterComponent searchCluster = new SearchClusterComponent();
  public final Injector injector = ConfluenceExample.injector(searchCluster);
  public final Crawler crawler = new Crawler(searchCluster);
  public final ConfluenceServer confluence;

  /** @param dataChanges keys and values put into the Confluence stand-in's data */
  public Fixture(Object... dataChanges) throws IOException {
    confluence = new ConfluenceServer(with(read("example/confluence.json"), dataChanges));
  }

  /** @param properties keys and values put into the example datasource's properties */
  public DataSource dataSource(Object... properties) throws IOException {
    Map<String, Object> json = read("example/datasource.json");
    // Changes the example's properties map in place before the datasource is built from it; a
    // property given twice keeps the later value.
    with((Map<String, Object>) json.get("properties"), properties);
    return ConfluenceExample.dataSource(json, confluence);
  }

  public List<Content> crawl(DataSource dataSource) throws Exception {
    // A new type object on every crawl; only the crawler and injector carry over between crawls.
    return ConfluenceExample.crawl(crawler, injector, new ConfluenceAndaType(), dataSource);
  }

  @Override
  public void close() throws IOException {
    confluence.close();
    searchCluster.close();
  }

  public static Map<String, Object> read(String file) throws IOException {
    // A relative path is resolved against the working directory, so the tests must run from the
    // directory that holds example/.
    return new ObjectMapper().readValue(new File(file), Map.class);
  }

  private static Map<String, Object> with(Map<String, Object> map, Object... keysAndValues) {
    // Arguments come as key then value; an odd count throws ArrayIndexOutOfBoundsException, and a
    // key that is not a String throws ClassCastException.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }
}
