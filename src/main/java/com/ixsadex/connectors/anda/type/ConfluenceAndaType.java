/*
 * Registers Confluence as a repository connector type and ties it to ConfluenceFetcher. It names
 * the properties handed to that fetcher, plus the subsets used for security trimming and for
 * document limits. It also fixes generic crawler settings so the crawl is not bounded by link
 * depth or item count, and derives its configuration schema from ConfluenceConfig.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.anda.AndaType;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.confluence.ConfluenceFetcher;

import java.util.HashMap;
import java.util.Map;

public class ConfluenceAndaType extends AndaType {

  public ConfluenceAndaType() {
    super("Repository", "Atlassian Confluence Wiki CMS", "Confluence");
  }

  @Override
  public Class<? extends Fetcher> getFetcherClass() {
    return ConfluenceFetcher.class;
  }

  @Override
  public String[] getFetcherProperties() {
    // Only names listed here reach the fetcher; indexGroupPermissions and indexUserPermissions are
    // the same names that ConfluenceSecurityFilter reads with an f. prefix.
    return new String[] { "confluenceHost", "confluenceUsername", "confluencePassword", "confluenceAuthType",
      "confluencePort", "confluenceCtxPath", "useHttps", "timeout", "sessionTTL", "excludedSpaces",
      "includedSpaces", "crawlPersonalSpaces", "indexSpacesAsDocs", "crawlPages",
      "crawlBlogPosts", "crawlAttachments", "crawlComments", "commentFormat", "indexNonCurrentContent",
      "indexGroupPermissions", "indexUserPermissions", "verify_access", "attachmentMaxSizeBytes", "includePrivateContent",
      "includeArchivedSpaces" };
  }

  @Override
  protected String[] getSecurityTrimmingProps() {
    // These overlap with the fetcher properties, so the permission flags are listed both for
    // crawling and for trimming.
    return new String[] { "enable_security_trimming", "indexGroupPermissions", "indexUserPermissions" };
  }

  @Override
  protected String[] getLimitDocumentsProps() {
    return new String[] { "includeExtensions", "includeRegexes", "excludeExtensions", "excludeRegexes",
      "delete", "deleteErrorsAfter", "attachmentMaxSizeBytes" };
  }

  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    // Double-brace initialisation: an anonymous HashMap subclass fills itself in an instance
    // initialiser, a fresh map is returned on each call, and null values are allowed.
    return new HashMap<String, Object>() {{

      // restrict the connector to crawling confluence
      put("startLinks", new String[]{"__root__"}); // all
      put("depth", -1); // no depth
      put("maxItems", -1); // don't limit items fetched from Confluence
      put("rewriteLinkScript", null);
      put("fetchDelayMSPerHost", false);
      // The host and path based tree restrictions are switched off, and legalURISchemes accepts
      // any scheme.
      put("restrictToTree", false);
      put("restrictToTreeAllowSubdomains", false);
      put("restrictToTreeUseHostAndPath", false);
      put("restrictToTreeIgnoredHostPrefixes", null);
      put("legalURISchemes", new String[]{"*"});
      put("trackEmbeddedIDs", false);

    }};
  }

  @Override
  public ObjectType getSchema() {
    return SchemaGenerator.processObject(ConfluenceConfig.class);
  }

  @Override
  protected boolean enableSecurityTrimming() {
    // Trimming is always on for this type; whether a query is actually narrowed still depends on
    // the index permission flags, since the filter returns *:* when both are off.
    return true;
  }
}
