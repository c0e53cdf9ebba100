/*
 * Models a single label from a labels result list. Only the id, name and prefix are kept, and
 * every other ConfluenceContent field is passed as null. ConfluenceLabels holds a list of these
 * and turns their names into the labels_ss field.
 */
package crawler.fetch.impl.confluence.model;

import crawler.common.Content;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfluenceLabel extends ConfluenceContent<ConfluenceLabel> {
	public static final String LABEL = "label";
	public static final String LABEL_PREFIX_GLOBAL = "global";
	public static final String LABEL_PREFIX_MY = "my";
	public static final String LABEL_PREFIX_TEAM = "team";
	/**
	 * Sent as the limit query parameter by labelRequest.
	 */
	public static final String LABEL_LIMIT = "100";

	private final String name;
	private final String prefix;

	@JsonCreator
	public ConfluenceLabel(
			@JsonProperty("id") String id,
			@JsonProperty("name") String name,
			@JsonProperty("prefix") String prefix) {

		// With status null, the inherited isCurrent reports true, and with no body, toContent gets
		// an empty byte array.
		super(id, null, null, null, null, null, null, null, null, null, null);
		this.name = name;
		this.prefix = prefix;
	}

	public String getId() {
		return super.id;
	}

	public String getName() {
		return this.name;
	}

	public String getPrefix() {
		return this.prefix;
	}

	@Override
	public Content toContent(String fullID) {
		return super.toContent(fullID);
	}

	public static Request labelRequest() {
		// The cast holds because withQueryParam returns the same instance; getAPI contributes an
		// empty path.
		return (Request) new Request().withQueryParam("limit", LABEL_LIMIT);
	}

	public static class Request extends ConfluenceRequest<ConfluenceLabel> {
		@Override
		public String getAPI() {
			return "";
		}

		@Override
		public Class<ConfluenceLabel> getModel() {
			return ConfluenceLabel.class;
		}
	}

}
