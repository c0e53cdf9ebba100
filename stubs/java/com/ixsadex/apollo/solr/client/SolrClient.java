// Stand-in for the platform's SolrClient: hands out the search API of one collection.
package com.ixsadex.apollo.solr.client;

public class SolrClient {
  private final org.apache.solr.client.solrj.SolrClient solr;

  public SolrClient(org.apache.solr.client.solrj.SolrClient solr) { this.solr = solr; }

  public SearchAPI getSearchAPI() { return new SearchAPI(solr); }
}
