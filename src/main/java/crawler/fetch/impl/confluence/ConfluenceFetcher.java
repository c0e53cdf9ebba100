/*
 * Turns crawl ids into documents, choosing by id. The root id yields links to the spaces that pass
 * the include, exclude, personal and archived filters. A space self link yields links to that
 * space's pages and blog posts, plus, if configured, a document for the space itself. Any other id
 * is read as a content self link, and its last path segment is the content id. That id yields the
 * page or blog post, with its attachments and comments embedded and ACL fields on all of them.
 * init must run before fetch, because it creates the REST client and the permissions handler that
 * every fetch uses.
 */
package crawler.fetch.impl.confluence;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.confluence.model.ConfluenceAttachment;
import crawler.fetch.impl.confluence.model.ConfluenceBlogPost;
import crawler.fetch.impl.confluence.model.ConfluenceComment;
import crawler.fetch.impl.confluence.model.ConfluenceContent;
import crawler.fetch.impl.confluence.model.ConfluencePage;
import crawler.fetch.impl.confluence.model.ConfluenceRequest;
import crawler.fetch.impl.confluence.model.ConfluenceSpace;
import crawler.fetch.impl.confluence.model.acl.PermissionsSet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crawls Confluence: from the start link {@value #ROOT} to its spaces, from a space to its pages and blog posts,
 * and from those to their attachments and comments. Ids are the items' REST self links.
 */
public class ConfluenceFetcher implements Fetcher {

    private static final Logger LOG = LoggerFactory.getLogger(ConfluenceFetcher.class);

    /**
     * The crawl's start link. Every other id the fetcher sees is a REST self link it handed out
     * earlier.
     */
    public static final String ROOT = "__root__";

    private static final String PREFIX = ConfluenceClient.PROP_PREFIX;
    private static final String EXCLUDED_SPACES = PREFIX + "excludedSpaces";
    private static final String INCLUDED_SPACES = PREFIX + "includedSpaces";
    private static final String CRAWL_PERSONAL_SPACES = PREFIX + "crawlPersonalSpaces";
    private static final String INCLUDE_ARCHIVED_SPACES = PREFIX + "includeArchivedSpaces";
    private static final String INDEX_SPACES_AS_DOCS = PREFIX + "indexSpacesAsDocs";
    private static final String CRAWL_PAGES = PREFIX + "crawlPages";
    private static final String CRAWL_BLOG_POSTS = PREFIX + "crawlBlogPosts";
    private static final String CRAWL_ATTACHMENTS = PREFIX + "crawlAttachments";
    private static final String CRAWL_COMMENTS = PREFIX + "crawlComments";
    private static final String COMMENT_FORMAT = PREFIX + "commentFormat";
    private static final String INDEX_NON_CURRENT_CONTENT = PREFIX + "indexNonCurrentContent";
    private static final String ATTACHMENT_MAX_SIZE_BYTES = PREFIX + "attachmentMaxSizeBytes";
    private static final String INCLUDE_PRIVATE_CONTENT = PREFIX + "includePrivateContent";
    private static final String INDEX_USER_PERMISSIONS = PREFIX + "indexUserPermissions";
    private static final String INDEX_GROUP_PERMISSIONS = PREFIX + "indexGroupPermissions";
    private static final String CACHE_USER_GROUPS = PREFIX + "cacheUserGroups";
    private static final String USER_GROUP_CACHE_COLLECTION_NAME = PREFIX + "userGroupCacheCollectionName";
    /**
     * The key keeps the underscore of the ConfluenceConfig field verify_access.
     */
    private static final String VERIFY_ACCESS = PREFIX + "verify_access";

    /**
     * A self link that contains this path is a space; every other non-root id is handled as
     * content.
     */
    private static final String SPACE_LINK = "/rest/api/space/";
    /**
     * One content request expands the space, history, rendered body, ancestors and labels. The
     * space and ancestors feed the ACL levels below.
     */
    private static final String CONTENT_EXPANSIONS = "space,history,body.view,ancestors,metadata.labels";

    /**
     * These fields are filled only when the fetcher is created by Guice. fetchRoot uses them only
     * when the user-group cache is on.
     */
    @Inject private SearchClusterComponent searchClusterComponent;
    @Inject private FusionClient fusionClient;

    private DataSource dataSource;
    private ConfluenceClient client;
    private ConfluencePermissionsHandler permissionsHandler;

    @Override
    public void init(DataSource dataSource) throws ComponentInitException {
        this.dataSource = dataSource;
        client = new ConfluenceClient(dataSource);
        // With verify_access off, nothing is sent here. In session mode the first real request
        // then logs in through the client.
        if (dataSource.getBoolean(VERIFY_ACCESS)) {
            try {
                client.authenticate();
            } catch (Exception e) {
                throw new ComponentInitException("Unable to access Confluence at " + ConfluenceClient.baseUrl(dataSource) + ": " + e.getMessage(), e);
            }
        }
        // The two index flags are handed to the handler, which skips the ACL fields that are
        // turned off.
        permissionsHandler = new ConfluencePermissionsHandler(dataSource, dataSource.getBoolean(INDEX_USER_PERMISSIONS),
                dataSource.getBoolean(INDEX_GROUP_PERMISSIONS));
    }

    @Override
    public Content fetch(String id, long lastModified, String signature) throws Exception {
        if (ROOT.equals(id)) {
            return fetchRoot();
        }
        // The key is the last path segment. For example, .../rest/api/space/DOC gives DOC and
        // .../rest/api/content/123 gives 123.
        String key = id.substring(id.lastIndexOf('/') + 1);
        return id.contains(SPACE_LINK) ? fetchSpace(id, key) : fetchContent(id, key, lastModified, signature);
    }

    private Content fetchRoot() throws Exception {
        // The user-group cache is written at the start of each crawl, when the root is fetched,
        // from the groups of every active user.
        if (dataSource.getBoolean(CACHE_USER_GROUPS)) {
            new UserGroupCacheImpl().saveUserGroupCache(searchClusterComponent, fusionClient, dataSource.getId(),
                    dataSource.getString(USER_GROUP_CACHE_COLLECTION_NAME), permissionsHandler.getUserGroups());
        }
        List<String> included = dataSource.getList(INCLUDED_SPACES);
        List<String> excluded = dataSource.getList(EXCLUDED_SPACES);
        Content root = new Content(ROOT, 0, null, null);
        for (ConfluenceSpace space : client.authorize(ConfluenceSpace.spaceRequest(null)).executeForSpaces(client).getResults()) {
            // An empty include list admits every space, and the exclude list wins over the include
            // list. For example, included [A, B] with excluded [B] keeps only A. Personal spaces
            // need crawlPersonalSpaces, and non-current spaces need includeArchivedSpaces.
            if ((included.isEmpty() || included.contains(space.getKey())) && !excluded.contains(space.getKey())
                    && (!space.isPersonal() || dataSource.getBoolean(CRAWL_PERSONAL_SPACES))
                    && (space.isCurrent() || dataSource.getBoolean(INCLUDE_ARCHIVED_SPACES))) {
                // The space's self link becomes a new crawl id, which fetch then routes to
                // fetchSpace.
                root.addLink(space.getSelf());
            }
        }
        return root;
    }

    private Content fetchSpace(String id, String spaceKey) throws Exception {
        // Without indexSpacesAsDocs, the space gives a bare document that only carries links.
        Content content = new Content(id, 0, null, null);
        if (dataSource.getBoolean(INDEX_SPACES_AS_DOCS)) {
            ConfluenceSpace space = client.authorize(new ConfluenceSpace.Request()).withPathParam(ConfluenceSpace.SPACE_KEY, spaceKey)
                    .execute(client).getResults().get(0);
            content = space.toContent(id);
            // A space document carries only level 0, the space's own view permission.
            permissionsHandler.addPermissions(content, 0, permissionsHandler.getSpacePermissions(spaceKey));
        }
        if (dataSource.getBoolean(CRAWL_PAGES)) {
            addLinks(content, ConfluencePage.pageRequest(), spaceKey);
        }
        if (dataSource.getBoolean(CRAWL_BLOG_POSTS)) {
            addLinks(content, ConfluenceBlogPost.blogPostRequest(), spaceKey);
        }
        return content;
    }

    private <T extends ConfluenceContent> void addLinks(Content content, ConfluenceRequest<T> request, String spaceKey) throws Exception {
        // Each item's self link contains no space path, so fetch later routes it to fetchContent.
        for (T item : client.authorize(request).withPathParam(ConfluenceSpace.SPACE_KEY, spaceKey).execute(client).getResults()) {
            content.addLink(item.getSelf());
        }
    }

    private Content fetchContent(String id, String contentId, long lastModified, String signature) throws Exception {
        ConfluenceContent<?> item = client.authorize(ConfluenceContent.contentRequest()).withPathParam(ConfluenceContent.ID, contentId)
                .withQueryParam("expand", CONTENT_EXPANSIONS).execute(client).getResults().get(0);
        // Unchanged content returns null before any permission, attachment or comment request is
        // made.
        if (!item.isModified(lastModified, signature)) {
            return null;
        }
        if (!item.isCurrent() && !dataSource.getBoolean(INDEX_NON_CURRENT_CONTENT)) {
            LOG.info("Skipping {}: its status is not current", id);
            return null;
        }
        PermissionsSet own = permissionsHandler.getContentPermissions(contentId);
        // Only the item's own restriction causes a skip. An ancestor's restriction does not skip
        // the item; it only adds an ACL level.
        if (!(own.getPermittedUsers().isEmpty() && own.getPermittedGroups().isEmpty()) && !dataSource.getBoolean(INCLUDE_PRIVATE_CONTENT)) {
            LOG.info("Skipping {}: it has a view restriction", id);
            return null;
        }
        // ACL levels: 0 the space, 1..n the ancestors' restrictions, n+1 its own
        List<PermissionsSet> levels = new ArrayList<>();
        // For a page with two ancestors, levels 0 to 3 hold the space, the two ancestors in
        // getAncestorIds order, and the page itself. Non-empty levels become acl_users_0_ss
        // through acl_users_3_ss, and the same for groups.
        levels.add(permissionsHandler.getSpacePermissions(item.getSpace().getKey()));
        for (String ancestorId : item.getAncestorIds()) {
            levels.add(permissionsHandler.getContentPermissions(ancestorId));
        }
        levels.add(own);

        Content content = item.toContent(id);
        if (dataSource.getBoolean(CRAWL_ATTACHMENTS) && item.hasAttachments()) {
            // The default limit is 10485760 bytes.
            long maxSize = dataSource.getLong(ATTACHMENT_MAX_SIZE_BYTES, ConfluenceClient.DEFAULTS.attachmentMaxSizeBytes);
            for (ConfluenceAttachment attachment : client.authorize(ConfluenceAttachment.attachmentRequest())
                    .withPathParam(ConfluenceContent.ID, contentId).execute(client).getResults()) {
                // An attachment with no known size is downloaded anyway. A size equal to the limit
                // is kept; only a larger one is skipped.
                if (attachment.getFileSize() != null && attachment.getFileSize() > maxSize) {
                    LOG.info("Skipping attachment {}: {} bytes is over {}", attachment.getSelf(), attachment.getFileSize(), maxSize);
                    continue;
                }
                attachment.setBody(client.download(attachment.getDownloadURL()));
                content.addEmbedded(attachment.toEmbeddedContent(attachment.getSelf()));
            }
        }
        if (dataSource.getBoolean(CRAWL_COMMENTS) && item.hasComments()) {
            // Only the exact value html keeps the markup. Any other value, including a missing
            // one, gives plain text.
            boolean html = "html".equals(dataSource.getString(COMMENT_FORMAT));
            for (ConfluenceComment comment : client.authorize(ConfluenceComment.commentRequest()).withPathParam(ConfluenceContent.ID, contentId)
                    .withQueryParam("expand", "body.view").execute(client).getResults()) {
                if (!html && comment.getBody() != null) {
                    // Tags become spaces first, and entities are unescaped only afterwards. That
                    // way an escaped &lt;b&gt; survives as the text <b> instead of being stripped.
                    // For example, <p>a&amp;b</p><p>c</p> ends up as a&b c after whitespace is
                    // collapsed and trimmed.
                    String text = new String(comment.getBody(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", " ");
                    comment.setBody(StringEscapeUtils.unescapeHtml(text).replaceAll("\\s+", " ").trim().getBytes(StandardCharsets.UTF_8));
                }
                content.addEmbedded(comment.toEmbeddedContent(comment.getSelf()));
            }
        }
        // The levels are written after all attachments and comments have been embedded, so each
        // embedded item gets the same ACL fields as its parent.
        addPermissions(content, levels);
        for (EmbeddedContent embedded : content.getEmbedded()) {
            addPermissions(embedded, levels);
        }
        return content;
    }

    private void addPermissions(Content content, List<PermissionsSet> levels) {
        // The level number in a field name is the set's position in the list.
        for (int level = 0; level < levels.size(); level++) {
            permissionsHandler.addPermissions(content, level, levels.get(level));
        }
    }
}
