/*
 * Stores the groups each user belongs to for a datasource in a Solr collection, and looks them up
 * again. saveUserGroupCache makes sure the collection exists, creating it through the Fusion
 * client when the lookup fails, then writes one document per user built by createSolrDocument.
 * getGroupsForUser later queries that collection by upper-cased login name and datasource id and
 * merges the groups_ss values. Both sides upper-case the username, so lookups ignore case as long
 * as the same datasourceId is used for saving and reading.
 */
package crawler.fetch.impl.confluence;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.SearchClusterComponent;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGroupCacheImpl implements UserGroupCache {

    private static final Logger LOG = LoggerFactory.getLogger(UserGroupCacheImpl.class);

    /**
     * The number of milliseconds within which Solr must commit each added document, read once from
     * a system property. A non-numeric value makes the constructor throw NumberFormatException.
     */
    private int commitWithin;

    public UserGroupCacheImpl() {
        commitWithin = Integer.parseInt(System.getProperty("confluence.userInformationListIndex.commitWithin", "20000"));
    }

    @Override
    public void saveUserGroupCache(SearchClusterComponent searchClusterComponent, FusionClient fusionClient, String datasourceId, String userInformationCollection,
                                   Map<String, Set<String>> usernameToGroups){

        // If the collection does not exist, create it.
        try{
            // Any exception from this lookup is taken to mean the collection is missing.
            searchClusterComponent.getCollection(userInformationCollection);
        } catch(Exception e) {
            Collection coll = new Collection(userInformationCollection, new Date(), "default", -1, null, null);
            try {
                FusionResponse resp = fusionClient.target(CollectionClientResource.class)
                        .queryParam("relatedObjects", "false")
                        .queryParam("defaultFeatures", "false")
                        .run(collectionClientResource -> collectionClientResource.createCollection(coll, false));
                resp.throwIfFailed();
            } catch (RESTError restError) {
                // A 400 whose message says the collection already exists, as when another writer
                // created it first, is logged and tolerated. Any other REST error aborts with
                // RuntimeException, and other exception types propagate.
                if (restError.getHttpStatus() != Response.Status.BAD_REQUEST.getStatusCode()
                        || !restError.getMessage().contains("collection already exists: " + userInformationCollection)) {
                    throw new RuntimeException("Could not find nor create the confluence pre-fetch Collection " + userInformationCollection);
                }
                LOG.info("Create collection (already exists) REST error: " + restError.toString());
            }
        }

        SolrClient solrClient = searchClusterComponent.getSolrServer(userInformationCollection);
        // Documents are added one at a time. A failed add is logged and skipped, so the remaining
        // users are still written and the method does not report the partial failure.
        for (String username : usernameToGroups.keySet()) {

            SolrInputDocument solrDoc = createSolrDocument(datasourceId, username, usernameToGroups.get(username));
            try {
                solrClient.add(solrDoc, this.commitWithin);
            } catch (Exception e) {
                LOG.error("Could not add document to the solr sidecar", e);
            }
        }
    }

    private SolrInputDocument createSolrDocument(String datasourceId, String username, Set<String> groups) {
        final SolrInputDocument solrDoc = new SolrInputDocument();
        // The id joins the datasource and the upper-cased username; for example, "ds1" and "jdoe"
        // give "ds1;;;JDOE". Saving the same user again for a datasource produces the same id.
        solrDoc.setField("id", datasourceId + ";;;"+StringUtils.upperCase(username));
        solrDoc.setField("login_name_s", StringUtils.upperCase(username));
        solrDoc.setField("ds_id_s", datasourceId);
        solrDoc.setField("groups_ss", groups);
        return solrDoc;
    }


    @Override
    public Set<String> getGroupsForUser(String datasourceId, SearchClusterComponent searchClusterComponent, String prefetchCollectionWithUserBelongingGroupsList, String username) {

        // This call sits outside the try, so a failure to get the Solr client propagates to the
        // caller.
        final SolrClient solrClient = searchClusterComponent.getSolrServer(prefetchCollectionWithUserBelongingGroupsList);
        SolrQuery groupsForUserQuery = new SolrQuery();
        groupsForUserQuery.set("fl", "id, login_name_s, groups_ss");
        // The username is upper-cased and escaped to match how it was stored, and datasourceId is
        // quoted as a phrase. rows is set high so all matching documents come back in a single
        // page.
        groupsForUserQuery.set("q", String.format("login_name_s:%s AND ds_id_s:\"%s\"", ClientUtils.escapeQueryChars(StringUtils.upperCase(username)), datasourceId));
        groupsForUserQuery.set("rows", 100000);

        final Set<String> res = new HashSet<>();
        try {
            final QueryResponse qr = solrClient.query(prefetchCollectionWithUserBelongingGroupsList, groupsForUserQuery);
            for (SolrDocument sd : qr.getResults()) {
                final java.util.Collection<Object> groups = sd.getFieldValues("groups_ss");
                // Groups from every matching document are merged into one set, dropping
                // duplicates.
                for (final Object groupObj : groups) {
                    res.add((String)groupObj);
                }
            }
        } catch (final Exception e) {
            // Any failure while querying or reading the results is logged, and the groups
            // collected so far are returned. Callers therefore get an empty or partial set instead
            // of an exception.
            LOG.error("Cannot get groups for user.", e);
        }
        return res;
    }

}
