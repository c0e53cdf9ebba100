// Stand-in for the platform's Subject: the user a search runs for.
package com.ixsadex.apollo.security;

public class Subject {
  private final String principal;

  public Subject(String principal) { this.principal = principal; }

  public String getPrincipal() { return principal; }
}
