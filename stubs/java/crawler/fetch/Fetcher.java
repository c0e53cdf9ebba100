// Stand-in for the platform's crawler Fetcher: what the crawl loop asks of a connector.
package crawler.fetch;

import com.ixsadex.connectors.models.DataSource;

import crawler.common.ComponentInitException;
import crawler.common.Content;

public interface Fetcher {
  void init(DataSource dataSource) throws ComponentInitException;

  /** The item of this id, null when there is nothing to index or follow. */
  Content fetch(String id, long lastModified, String signature) throws Exception;
}
