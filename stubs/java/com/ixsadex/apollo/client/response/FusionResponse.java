// Stand-in for the platform's FusionResponse: the status of a REST call.
package com.ixsadex.apollo.client.response;

import com.ixsadex.apollo.common.error.RESTError;

public class FusionResponse {
  private final int status;
  private final String message;

  public FusionResponse(int status, String message) {
    this.status = status;
    this.message = message;
  }

  public void throwIfFailed() {
    if (status >= 400) throw new RESTError(status, message);
  }
}
