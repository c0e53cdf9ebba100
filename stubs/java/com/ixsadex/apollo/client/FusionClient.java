// Stand-in for the platform's FusionClient: calls the REST resources of the stand-in search cluster.
package com.ixsadex.apollo.client;

import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.component.SearchClusterComponent;

import java.util.function.Function;

public class FusionClient {
  private final SearchClusterComponent searchCluster;

  public FusionClient(SearchClusterComponent searchCluster) { this.searchCluster = searchCluster; }

  public <T> Target<T> target(Class<T> resource) {
    return new Target<>(resource.cast(new CollectionClientResource(searchCluster)));
  }

  public static class Target<T> {
    private final T resource;

    Target(T resource) { this.resource = resource; }

    /** The stand-in has no related objects or default features, so its parameters change nothing. */
    public Target<T> queryParam(String name, String value) { return this; }

    public FusionResponse run(Function<T, FusionResponse> call) { return call.apply(resource); }
  }
}
