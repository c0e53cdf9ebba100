// Stand-in for the platform's collections REST resource: creates a collection in the search cluster.
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.SearchClusterComponent;

public class CollectionClientResource {
  private final SearchClusterComponent searchCluster;

  public CollectionClientResource(SearchClusterComponent searchCluster) { this.searchCluster = searchCluster; }

  public FusionResponse createCollection(Collection collection, boolean withDefaults) {
    try {
      searchCluster.createCollection(collection.getId());
      return new FusionResponse(200, null);
    } catch (IllegalStateException e) {
      return new FusionResponse(400, e.getMessage());
    }
  }
}
