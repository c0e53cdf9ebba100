/*
 * Models a page fetched from the space-scoped page endpoint. It is the only subclass here that
 * passes children to ConfluenceContent, so hasChildren, hasAttachments and hasComments can be true
 * only for pages or for base content. Pages are also the element type of every ancestors list,
 * where each entry supplies the title, links and id copied into the ancestor fields.
 */
package crawler.fetch.impl.confluence.model;

import crawler.common.Content;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfluencePage extends ConfluenceContent<ConfluencePage> {
    public static final String PAGE = "page";
    /**
     * Resolves to "/space/{spaceKey}/content/page", with the space key left as a placeholder in
     * the path.
     */
    public static final String PAGE_API = "/space/{spaceKey}/content/" + PAGE;

    @JsonCreator
    public ConfluencePage( //@formatter:off
			@JsonProperty("id") String id,
			@JsonProperty("type") String type,
			@JsonProperty("metadata") ConfluenceMetadata metadata,
			@JsonProperty("space") ConfluenceSpace space, 
			@JsonProperty("status") String status, 
			@JsonProperty("title") String title, 
			@JsonProperty("body") Map<String, Object> body, 
			@JsonProperty("history") Map<String, Object> history,
			@JsonProperty("children") Map<String, Object> children, 
			@JsonProperty("_links") Map<String, Object> _links,
			@JsonProperty("ancestors") List<ConfluencePage> ancestors) { //@formatter:on
        super(id, type, space, status, title, body, history, children, _links, ancestors, metadata);

    }

    @Override
    public Content toContent(String fullID) {

        // Starts from the full superclass record, then lets the metadata add its labels_ss entry
        // to it.
        Content c = super.toContent(fullID);
        if (metadata != null) {
            metadata.toContent(c);
        }
        return c;
    }

    public static Request pageRequest() {
        return new Request();
    }

    public static class Request extends ConfluenceRequest<ConfluencePage> {
        @Override
        public String getAPI() {
            return PAGE_API;
        }

        @Override
        public Class<ConfluencePage> getModel() {
            return ConfluencePage.class;
        }
    }

}
