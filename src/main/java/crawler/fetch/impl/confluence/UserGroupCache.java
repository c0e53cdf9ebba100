package crawler.fetch.impl.confluence;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;

import java.util.Map;
import java.util.Set;

public interface UserGroupCache {


    /**
     * Writes one entry per key of usernameToGroups into userInfoCollection, scoped to
     * datasourceId, so getGroupsForUser can later read the groups for that datasource and
     * username.
     */
    void saveUserGroupCache(SearchClusterComponent searchClusterComponent, FusionClient fusionClient, String datasourceId, String userInfoCollection,
                            Map<String, Set<String>> usernameToGroups);



    /**
     * We have precomputed usernames with their corresponding groups(stored in the confluence-ds-prefetch collection) in a previous step, this method returns
     * @param datasourceId the datasource.id
     * @param searchClusterComponent to retrieve the solr client from the right cluster
     * @param prefetchCollectionWithUserBelongingGroupsList the collection where the pre-processed groups for each user are stored
     * @param username the username
     * @return the set of groups that the username belongs to
     */
    Set<String> getGroupsForUser(String datasourceId, SearchClusterComponent searchClusterComponent, String prefetchCollectionWithUserBelongingGroupsList, String username);
}
