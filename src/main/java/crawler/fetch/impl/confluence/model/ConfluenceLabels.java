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
	public static final String SPACE_LIMIT = "100";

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

	public Content toContent(Content content) {
		List<String> labels = Lists.newArrayList();
		if (getLabels() == null) {
			return content;
		} else if (getLabels().isEmpty()) {
			return content;
		}

		getLabels().stream().forEach(label -> labels.add(label.getName()));
		content.setStrings("labels_ss", labels);
		return content;
	}

	public static Request spaceRequest() {
		return (Request) new Request().withQueryParam("limit", SPACE_LIMIT);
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
