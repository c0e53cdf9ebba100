// Stand-in for the platform's SearchAPI: runs a search request on a collection through solrj.
package com.ixsadex.apollo.solr.client;

import java.util.List;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public class SearchAPI {
  private final org.apache.solr.client.solrj.SolrClient solr;

  SearchAPI(org.apache.solr.client.solrj.SolrClient solr) { this.solr = solr; }

  public SearchResponse doSearch(SearchRequest request) throws Exception {
    ModifiableSolrParams params = new ModifiableSolrParams(request.additionalParams);
    params.set("q", request.q);
    params.set("qt", "/" + request.handler);
    QueryResponse found = solr.query(request.collection, params);
    return new SearchResponse(new Response(found.getResults().getNumFound(), found.getResults()));
  }

  public static class SearchRequest {
    public final String collection;
    public final String q;
    public final String handler;
    public final ModifiableSolrParams additionalParams = new ModifiableSolrParams();

    public SearchRequest(String collection, String q, String handler) {
      this.collection = collection;
      this.q = q;
      this.handler = handler;
    }
  }

  public static class SearchResponse {
    public final Response response;

    SearchResponse(Response response) { this.response = response; }
  }

  public static class Response {
    public final long numFound;
    public final List<SolrDocument> docs;

    Response(long numFound, List<SolrDocument> docs) {
      this.numFound = numFound;
      this.docs = docs;
    }
  }
}
