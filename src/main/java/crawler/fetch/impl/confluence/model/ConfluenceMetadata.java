/*
 * Models the metadata object of a page or blog post, which here holds only its labels.
 * toContent(Content) forwards the record to ConfluenceLabels so labels_ss is added, and leaves the
 * record unchanged when no labels were sent. All inherited fields are passed as null.
 */
package crawler.fetch.impl.confluence.model;

import crawler.common.Content;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfluenceMetadata extends ConfluenceContent<ConfluenceMetadata> {
	public static final String LABELS = "labels";
	public static final String METADATA_LIMIT = "100";

	private final ConfluenceLabels labels;

	@JsonCreator
	public ConfluenceMetadata(@JsonProperty("labels") ConfluenceLabels labels) {

		super(null, null, null, null, null, null, null, null, null, null, null);
		this.labels = labels;
	}

	public ConfluenceLabels getLabels() {
		return labels;
	}

	//@formatter:off
    public Content toContent(Content content) {
		if(labels != null) {
			labels.toContent(content);
		}
        return content;
    }
    //@formatter:on
	public static Request metadataRequest() {
		// Adds limit=100 as a query parameter; the cast holds because withQueryParam returns this
		// same Request.
		return (Request) new Request().withQueryParam("limit", METADATA_LIMIT);
	}

	public static class Request extends ConfluenceRequest<ConfluenceMetadata> {
		@Override
		public String getAPI() {
			return "";
		}

		@Override
		public Class<ConfluenceMetadata> getModel() {
			return ConfluenceMetadata.class;
		}
	}

}
