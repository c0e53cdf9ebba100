// Stand-in for the platform's SecurityFilter: the filter query that trims a user's results.
package com.ixsadex.fusion.connector.plugin.api.security;

public class SecurityFilter {
  private final String filter;

  public SecurityFilter(String filter) { this.filter = filter; }

  public String getFilter() { return filter; }

  @Override
  public String toString() { return filter; }
}
