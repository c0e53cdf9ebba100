// Stand-in for the platform's "anda" crawl loop: walks links breadth-first from the start links,
// indexes what the fetcher returns into the datasource's collection, and remembers each id's
// lastModified and signature for the next crawl.
package crawler;

import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.Content;
import crawler.fetch.Fetcher;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.common.SolrInputDocument;

public class Crawler {
  private final SearchClusterComponent searchCluster;
  private final Map<String, Content> previous = new HashMap<>();

  public Crawler(SearchClusterComponent searchCluster) {
    this.searchCluster = searchCluster;
  }

  public List<Content> crawl(Fetcher fetcher, DataSource dataSource, String... startLinks) throws Exception {
    fetcher.init(dataSource);
    SolrClient solr = searchCluster.getSolrServer(dataSource.getCollection());
    Deque<String> queue = new ArrayDeque<>(Arrays.asList(startLinks));
    Set<String> seen = new HashSet<>(queue);
    List<Content> indexed = new ArrayList<>();
    while (!queue.isEmpty()) {
      String id = queue.poll();
      Content before = previous.get(id);
      Content content = before == null ? fetcher.fetch(id, 0, null)
          : fetcher.fetch(id, before.getLastModified(), before.getSignature());
      if (content == null) {
        continue;
      }
      for (String link : content.getLinks()) {
        if (seen.add(link)) queue.add(link);
      }
      List<Content> items = new ArrayList<>(content.getEmbedded());
      if (content.getData() != null) {
        items.add(0, content);
        previous.put(id, content);
      }
      for (Content item : items) {
        SolrInputDocument doc = new SolrInputDocument();
        doc.setField("id", item.getId());
        item.getFields().forEach(doc::setField);
        doc.setField("body_t", new String(item.getData(), StandardCharsets.UTF_8));
        solr.add(doc);
        indexed.add(item);
      }
    }
    searchCluster.commitAll();
    return indexed;
  }
}
