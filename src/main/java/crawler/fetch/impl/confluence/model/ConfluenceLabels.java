/*
 * Models the labels block of content metadata. Jackson maps its results array to ConfluenceLabel
 * objects, and toContent(Content) copies their names onto an existing record as labels_ss.
 * ConfluenceMetadata calls that method when a content item is turned into a record.
 */
package crawler.fetch.impl.confluence.model;

import com.google.common.collect.Lists;

import crawler.common.Content;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfluenceLabels extends ConfluenceContent<ConfluenceLabels> {
	public static final String LABELS = "labels";
	public static final String LABELS_LIMIT = "100";

	private final List<ConfluenceLabel> labels;

	@JsonCreator
	public ConfluenceLabels(
			@JsonProperty("results") List<ConfluenceLabel> labels,
			@JsonProperty("_links") Map<String, Object> _links) {

		super(null, null, null, null, null, null, null, null, _links, null, null);

		this.labels = labels;
	}

	public List<ConfluenceLabel> getLabels() {
		return labels;
	}

	/**
	 * Overloads rather than overrides the inherited toContent(String); it mutates the given record
	 * and returns it. A null or empty label list leaves labels_ss unset. Labels named a and b give
	 * labels_ss of [a, b], in result order.
	 */
	public Content toContent(Content content) {
		List<String> labelNames = Lists.newArrayList();
		if (getLabels() == null) {
			return content;
		} else if (getLabels().isEmpty()) {
			return content;
		}

		getLabels().stream().forEach(label -> labelNames.add(label.getName()));
		content.setStrings("labels_ss", labelNames);
		return content;
	}

	public static Request labelsRequest() {
		return (Request) new Request().withQueryParam("limit", LABELS_LIMIT);
	}

	public static class Request extends ConfluenceRequest<ConfluenceLabels> {
		@Override
		public String getAPI() {
			return "";
		}

		@Override
		public Class<ConfluenceLabels> getModel() {
			return ConfluenceLabels.class;
		}
	}

}
