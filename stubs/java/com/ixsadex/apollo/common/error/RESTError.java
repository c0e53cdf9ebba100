// Stand-in for the platform's RESTError: a failed REST call, with its HTTP status.
package com.ixsadex.apollo.common.error;

public class RESTError extends RuntimeException {
  private final int httpStatus;

  public RESTError(int httpStatus, String message) {
    super(message);
    this.httpStatus = httpStatus;
  }

  public int getHttpStatus() { return httpStatus; }
}
