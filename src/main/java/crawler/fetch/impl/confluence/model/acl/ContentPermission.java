/*
 * One entry of a JSON-RPC permission set. ConfluencePermissionsHandler reads a non-null group name
 * as a group, any other entry as its user name, and one with neither name as anonymous.
 */
package crawler.fetch.impl.confluence.model.acl;

public class ContentPermission {

    private String type;
    private String userName;
    private String groupName;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
