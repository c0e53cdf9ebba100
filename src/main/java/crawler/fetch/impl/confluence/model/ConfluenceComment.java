/*
 * Models a comment fetched through the content child comment endpoint. Only the common fields are
 * read: children, ancestors and metadata are passed as null, so the child flags stay false and no
 * ancestor or label fields are emitted. The nested Request binds the endpoint to this model.
 */
package crawler.fetch.impl.confluence.model;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfluenceComment extends ConfluenceContent<ConfluenceComment> {
	public static final String COMMENT = "comment";
	/**
	 * Resolves to "/content/{id}/child/comment".
	 */
	public static final String COMMENT_API = CONTENT_API + "/child/" + COMMENT;

	@JsonCreator
	public ConfluenceComment(
			@JsonProperty("id") String id,
			@JsonProperty("type") String type,
			@JsonProperty("space") ConfluenceSpace space,
			@JsonProperty("status") String status,
			@JsonProperty("title") String title,
			@JsonProperty("body") Map<String, Object> body,
			@JsonProperty("history") Map<String, Object> history,
			@JsonProperty("_links") Map<String, Object> _links) {
		super(id, type, space, status, title, body, history, null, _links, null, null);
	}

	public static Request commentRequest() {
		return new Request();
	}
	
	public static class Request extends ConfluenceRequest<ConfluenceComment> {
		@Override
		public String getAPI() {
			return COMMENT_API;
		}

		@Override
		public Class<ConfluenceComment> getModel() {
			return ConfluenceComment.class;
		}
	}
}
