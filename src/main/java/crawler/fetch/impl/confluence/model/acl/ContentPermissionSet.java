/*
 * A mutable bean that pairs a permission type string with the list of content permissions under
 * that type, filled through its setters.
 */
package crawler.fetch.impl.confluence.model.acl;

import java.util.List;

public class ContentPermissionSet {

    private String type;

    /**
     * Null until setContentPermissions is called; the getter returns this same list reference.
     */
    private List<ContentPermission> contentPermissions;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ContentPermission> getContentPermissions() {
        return contentPermissions;
    }

    public void setContentPermissions(List<ContentPermission> contentPermissions) {
        this.contentPermissions = contentPermissions;
    }
}
