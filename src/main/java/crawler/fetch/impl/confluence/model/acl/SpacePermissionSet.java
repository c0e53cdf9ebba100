/*
 * A mutable bean that pairs a space permission type with its list of permission entries, filled
 * through setters.
 */
package crawler.fetch.impl.confluence.model.acl;

import java.util.List;

public class SpacePermissionSet {
  
  private String  type;
  /**
   * Null until setSpacePermissions is called, and it shares the ContentPermission element type
   * with the content-level set.
   */
  private List<ContentPermission> spacePermissions;
  
  public String  getType()              { return this.type; }
  public void    setType(String type)   { this.type = type; }
  
  public List<ContentPermission> getSpacePermissions()                                    { return this.spacePermissions; }
  public void                    setSpacePermissions(List<ContentPermission> spacePermissions) { this.spacePermissions = spacePermissions; }

}
