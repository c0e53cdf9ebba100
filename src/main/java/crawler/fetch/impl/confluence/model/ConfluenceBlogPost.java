/*
 * Models a blog post, passing body, history, links, ancestors and metadata to ConfluenceContent
 * for extraction. Children are always passed as null, so its child flags stay false. The nested
 * Request ties the space-scoped blog post endpoint to this model so ConfluenceRequest can fetch
 * and deserialize it.
 */
package crawler.fetch.impl.confluence.model;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfluenceBlogPost extends ConfluenceContent<ConfluenceBlogPost> {
	public static final String BLOG_POST = "blogpost";
	/**
	 * Resolves to "/space/{spaceKey}/content/blogpost", scoped by space key rather than by the
	 * content id used in the child endpoints.
	 */
	public static final String BLOG_POST_API = "/space/{spaceKey}/content/" + BLOG_POST;
	
	@JsonCreator
	public ConfluenceBlogPost(
			@JsonProperty("id") String id,
			@JsonProperty("type") String type,
			@JsonProperty("metadata") ConfluenceMetadata metadata,
			@JsonProperty("space") ConfluenceSpace space,
			@JsonProperty("status") String status,
			@JsonProperty("title") String title,
			@JsonProperty("body") Map<String, Object> body,
			@JsonProperty("history") Map<String, Object> history,
			@JsonProperty("_links") Map<String, Object> _links,
			@JsonProperty("ancestors") List<ConfluencePage> ancestors) {
		super(id, type, space, status, title, body, history, null, _links, ancestors, metadata);


	}
	public static Request blogPostRequest() {
		return new Request();
	}
	
	public static class Request extends ConfluenceRequest<ConfluenceBlogPost> {
		@Override
		public String getAPI() {
			return BLOG_POST_API;
		}

		@Override
		public Class<ConfluenceBlogPost> getModel() {
			return ConfluenceBlogPost.class;
		}
	}
}
