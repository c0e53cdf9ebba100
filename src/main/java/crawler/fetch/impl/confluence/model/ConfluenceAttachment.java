/*
 * Models an attachment returned by the content child attachment endpoint, reading its download
 * link and file size on top of the common fields that ConfluenceContent extracts. The nested
 * Request binds that endpoint to this model so ConfluenceRequest can deserialize each result.
 * toEmbeddedContent adds the two extra fields to the embedded record built by the superclass.
 */
package crawler.fetch.impl.confluence.model;

import crawler.common.EmbeddedContent;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfluenceAttachment extends ConfluenceContent<ConfluenceAttachment> {
	public static final String ATTACHMENT = "attachment";
	/**
	 * Resolves to "/content/{id}/child/attachment", extending the generic content path with the
	 * attachment child segment.
	 */
	public static final String ATTACHMENT_API = CONTENT_API + "/child/" + ATTACHMENT;
	
	private String downloadURL;
	private Integer fileSize;

	@JsonCreator
	public ConfluenceAttachment(
			@JsonProperty("id") String id,
			@JsonProperty("type") String type,
			@JsonProperty("space") ConfluenceSpace space,
			@JsonProperty("status") String status,
			@JsonProperty("title") String title,
			@JsonProperty("history") Map<String, Object> history,
			@JsonProperty("_links") Map<String, Object> _links,
			@JsonProperty("extensions") Map<String, Object> extensions) {
		// Body, children, ancestors and metadata are passed as null, so attachments never carry
		// body bytes, child flags, ancestor fields or labels.
		super(id, type, space, status, title, null, history, null, _links, null, null);

		if (null != _links) {
			// A missing key leaves the field null; a download value that is not a String, or a
			// fileSize that is not an Integer, fails the cast with ClassCastException.
			downloadURL = (String)_links.get("download");
		}
		
		if (null != extensions) {
			fileSize = (Integer)extensions.get("fileSize");
		}
	}
	
	@Override
	public EmbeddedContent toEmbeddedContent(String fullID) {
		EmbeddedContent ec = super.toEmbeddedContent(fullID);
		ec.setString("downloadUrl_s", downloadURL);
		ec.setInt("fileSize_i", fileSize);
		return ec;
	}
	
	public String getDownloadURL() {
		return downloadURL;
	}

	public Integer getFileSize() {
		return fileSize;
	}
	
	public static Request attachmentRequest() {
		return new Request();
	}
	
	public static class Request extends ConfluenceRequest<ConfluenceAttachment> {
		@Override
		public String getAPI() {
			return ATTACHMENT_API;
		}

		@Override
		public Class<ConfluenceAttachment> getModel() {
			return ConfluenceAttachment.class;
		}
	}
}
