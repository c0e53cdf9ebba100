// Stand-in for the platform's SearchClusterComponent: an embedded Solr (solr-core's CoreContainer in a
// temporary folder), one core per collection, each made from the configuration in stubs/resources/solr/conf.
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.file.PathUtils;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;

public class SearchClusterComponent implements Closeable {
  private final Path home;
  private final CoreContainer cores;

  public SearchClusterComponent() throws IOException {
    home = Files.createTempDirectory("search-cluster");
    Files.writeString(home.resolve("solr.xml"), "<solr/>");
    cores = new CoreContainer(home, new Properties());
    cores.load();
  }

  public Collection getCollection(String name) {
    if (!cores.getAllCoreNames().contains(name)) {
      throw new IllegalArgumentException("No such collection: " + name);
    }
    return new Collection(name, null, "default", -1, null, null);
  }

  public synchronized void createCollection(String name) {
    if (cores.getAllCoreNames().contains(name)) {
      throw new IllegalStateException("collection already exists: " + name);
    }
    Path instance = home.resolve(name);
    try {
      Files.createDirectories(instance.resolve("conf"));
      for (String file : new String[] {"solrconfig.xml", "schema.xml"}) {
        try (InputStream in = getClass().getResourceAsStream("/solr/conf/" + file)) {
          Files.copy(in, instance.resolve("conf").resolve(file));
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    cores.create(name, instance, Map.of(), false);
  }

  /** solrj's client for the collection's core, made on first use. */
  public synchronized org.apache.solr.client.solrj.SolrClient getSolrServer(String name) {
    if (!cores.getAllCoreNames().contains(name)) {
      createCollection(name);
    }
    return new EmbeddedSolrServer(cores, name);
  }

  public SolrClient getSolrClientForCollection(String name) {
    return new SolrClient(getSolrServer(name));
  }

  public void commitAll() throws Exception {
    for (String name : cores.getAllCoreNames()) {
      getSolrServer(name).commit();
    }
  }

  @Override
  public void close() throws IOException {
    cores.shutdown();
    PathUtils.deleteDirectory(home);
  }
}
