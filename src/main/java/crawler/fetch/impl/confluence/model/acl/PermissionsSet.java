/*
 * Holds the user names and group names that a permission grants, each kept as a set.
 */
package crawler.fetch.impl.confluence.model.acl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PermissionsSet {

    private Set<String> permittedUsers;
    private Set<String> permittedGroups;

    public PermissionsSet(Collection<String> permittedUsers, Collection<String> permittedGroups) {
        // Copying into new HashSets collapses duplicates and decouples this object from later
        // changes to the arguments; a null argument throws NullPointerException.
        this.permittedUsers = new HashSet<>(permittedUsers);
        this.permittedGroups = new HashSet<>(permittedGroups);
    }

    public Set<String> getPermittedUsers() {
        return permittedUsers;
    }

    public Set<String> getPermittedGroups() {
        return permittedGroups;
    }
}
