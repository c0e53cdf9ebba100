package com.ixsadex.connectors.anda.type;

import java.util.ArrayList;
import java.util.List;

/**
 * The Confluence datasource's fetcher properties with their defaults, from which the type's schema is made.
 */
public class ConfluenceConfig {
  public String confluenceHost;
  public String confluenceUsername;
  public String confluencePassword;
  /** basic: credentials with each request; session: log in once and ride on the session cookie */
  public String confluenceAuthType = "basic";
  public int confluencePort = 8090;
  public String confluenceCtxPath = "";
  public boolean useHttps = false;
  /** HTTP timeout in ms */
  public long timeout = 60000;
  /** how long a session is used before logging in again, in ms */
  public long sessionTTL = 1800000;
  public List<String> excludedSpaces = new ArrayList<>();
  public List<String> includedSpaces = new ArrayList<>();
  public boolean crawlPersonalSpaces = false;
  public boolean indexSpacesAsDocs = false;
  public boolean crawlPages = true;
  public boolean crawlBlogPosts = true;
  public boolean crawlAttachments = true;
  public boolean crawlComments = true;
  /** html keeps the rendered comment, text strips the markup */
  public String commentFormat = "text";
  public boolean indexNonCurrentContent = false;
  public boolean indexGroupPermissions = true;
  public boolean indexUserPermissions = true;
  public boolean verify_access = true;
  public long attachmentMaxSizeBytes = 10485760;
  public boolean includePrivateContent = false;
  public boolean includeArchivedSpaces = false;
  public boolean cacheUserGroups = false;
  public String userGroupCacheCollectionName = "confluence-user-groups";
}
