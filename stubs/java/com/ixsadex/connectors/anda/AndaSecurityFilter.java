// Stand-in for the platform's AndaSecurityFilter: what the platform asks of a connector's security filter.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import javax.cache.Cache;

public interface AndaSecurityFilter {
  SecurityFilter buildSecurityFilter(DataSource dataSource, Subject subject, Cache<String, SecurityFilter> cache) throws Exception;

  String getTypeName();
}
