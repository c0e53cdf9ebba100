/*
 * Reads view permissions and user groups from Confluence over JSON-RPC, with a client built once
 * in the constructor from the REST base URL and credentials. Permission sets are filtered by type,
 * VIEWSPACE for spaces and View for content. Each set is then folded into user and group lists,
 * and an entry with neither name counts as the anonymous user. addPermissions writes those lists
 * onto a document for one ACL level, subject to the two index flags given at construction.
 */
package crawler.fetch.impl.confluence;

import com.ixsadex.connectors.models.DataSource;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.fetch.impl.confluence.model.acl.ContentPermission;
import crawler.fetch.impl.confluence.model.acl.ContentPermissionSet;
import crawler.fetch.impl.confluence.model.acl.PermissionsSet;
import crawler.fetch.impl.confluence.model.acl.SpacePermissionSet;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads view permissions and users' groups from Confluence's JSON-RPC API and writes them onto documents,
 * one ACL level at a time: acl_users_LEVEL_ss and acl_groups_LEVEL_ss.
 */
public class ConfluencePermissionsHandler {

    public static final String ANONYMOUS_USER = "_lw_confluence_anonymous_";

    private static final String RPC_API = "/rpc/json-rpc/confluenceservice-v2";
    private static final String VIEW_SPACE = "VIEWSPACE";
    private static final String VIEW = "View";

    private final JsonRPCClient rpcClient;
    private final boolean indexUserPermissions;
    private final boolean indexGroupPermissions;

    /**
     * The flags are kept here so that callers can pass every level unchecked, and switched-off
     * fields are simply not written.
     */
    public ConfluencePermissionsHandler(DataSource dataSource, boolean indexUserPermissions, boolean indexGroupPermissions) throws ComponentInitException {
        this.indexUserPermissions = indexUserPermissions;
        this.indexGroupPermissions = indexGroupPermissions;
        String url = ConfluenceClient.baseUrl(dataSource) + RPC_API;
        try {
            rpcClient = new JsonRPCClient(dataSource.getLong(ConfluenceClient.TIMEOUT, ConfluenceClient.DEFAULTS.timeout), url,
                    dataSource.getString(ConfluenceClient.USERNAME), dataSource.getString(ConfluenceClient.PASSWORD), null);
        } catch (IOException e) {
            throw new ComponentInitException("Unable to connect to Confluence at " + url + ": " + e.getCause().getMessage(), e);
        }
    }

    public Set<String> getGroupsForUser(String user) {
        try {
            // Copying into a set drops any group listed twice.
            return new HashSet<>(rpcClient.getUserGroups(user));
        } catch (IOException | URISyntaxException e) {
            // The checked RPC errors are wrapped unchecked, so getUserGroups can also fail with
            // IllegalStateException.
            throw new IllegalStateException("Unable to get the groups of user " + user, e);
        }
    }

    /** The groups of every active user. */
    public Map<String, Set<String>> getUserGroups() throws IOException, URISyntaxException {
        Map<String, Set<String>> userGroups = new HashMap<>();
        // This costs one RPC for the user list plus one per user, so 50 active users mean 51
        // calls.
        for (String user : rpcClient.getActiveUsers()) {
            userGroups.put(user, getGroupsForUser(user));
        }
        return userGroups;
    }

    /** Who may view the space; anonymous access is the user {@value #ANONYMOUS_USER}. */
    public PermissionsSet getSpacePermissions(String spaceKey) throws IOException, URISyntaxException {
        List<ContentPermission> permissions = new ArrayList<>();
        for (SpacePermissionSet set : rpcClient.getSpacePermissionsSet(spaceKey)) {
            // Space permission sets of any other type are ignored.
            if (VIEW_SPACE.equals(set.getType())) {
                permissions.addAll(set.getSpacePermissions());
            }
        }
        return toPermissionsSet(permissions);
    }

    /** The view restriction of a page or blog post: empty when it has none. */
    public PermissionsSet getContentPermissions(String contentId) throws IOException, URISyntaxException {
        List<ContentPermission> permissions = new ArrayList<>();
        for (ContentPermissionSet set : rpcClient.getContentPermissions(contentId)) {
            if (VIEW.equals(set.getType())) {
                permissions.addAll(set.getContentPermissions());
            }
        }
        return toPermissionsSet(permissions);
    }

    public void addPermissions(Content content, int level, PermissionsSet permissions) {
        // An empty list writes no field at all, so a document with no acl_users_L_ss has no user
        // entries at level L.
        if (indexUserPermissions && !permissions.getPermittedUsers().isEmpty()) {
            // Level 2, for example, writes acl_users_2_ss.
            content.setStrings(String.format("acl_users_%d_ss", level), new ArrayList<>(permissions.getPermittedUsers()));
        }
        if (indexGroupPermissions && !permissions.getPermittedGroups().isEmpty()) {
            content.setStrings(String.format("acl_groups_%d_ss", level), new ArrayList<>(permissions.getPermittedGroups()));
        }
    }

    private static PermissionsSet toPermissionsSet(List<ContentPermission> permissions) {
        List<String> users = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        for (ContentPermission permission : permissions) {
            // A group name wins when both names are set. An entry with neither name is stored as
            // the user _lw_confluence_anonymous_.
            if (permission.getGroupName() != null) {
                groups.add(permission.getGroupName());
            } else {
                users.add(permission.getUserName() == null ? ANONYMOUS_USER : permission.getUserName());
            }
        }
        return new PermissionsSet(users, groups);
    }
}
