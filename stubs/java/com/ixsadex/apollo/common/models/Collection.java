// Stand-in for the platform's Collection model: only its id is used here.
package com.ixsadex.apollo.common.models;

import java.util.Date;
import java.util.Map;

public class Collection {
  private final String id;

  public Collection(String id, Date createdAt, String searchClusterId, int commitWithin,
                    Map<String, Object> solrParams, Map<String, Object> properties) {
    this.id = id;
  }

  public String getId() { return id; }
}
