/*
 * Base model for content items from the Confluence REST API. The Jackson constructor flattens the
 * nested history, body, children, links and ancestors maps into plain fields. toContent or
 * toEmbeddedContent then write those fields into crawler records under suffixed keys such as
 * title_s or ancestorId_ss. Subclasses pass null for the parts their endpoint does not return, so
 * each extraction step is guarded by a null check. isModified compares the parsed last-update time
 * with a stored one, and the nested Request binds the generic content endpoint to this class.
 */
package crawler.fetch.impl.confluence.model;

import com.google.common.collect.Lists;

import crawler.common.Content;
import crawler.common.EmbeddedContent;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfluenceContent<T extends ConfluenceContent> {

    private static final Logger logger = LoggerFactory.getLogger(ConfluenceContent.class);

    /**
     * Parses timestamps with millisecond precision and an ISO 8601 zone suffix, where X accepts Z
     * or a numeric offset.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSX";

    public static final String ID = "id";
    public static final String CHILD = "child";
    public static final String CONTENT = "content";
    /**
     * Resolves to "/content/{id}", the path that the attachment and comment endpoints extend with
     * "/child/...".
     */
    public static final String CONTENT_API = "/" + CONTENT + "/{" + ID + "}";
    public static final String STATUS_CURRENT = "current";

    protected final String id;
    protected final String type;
    protected final ConfluenceSpace space;
    protected final String status;
    protected final String title;
    protected String creatorUser;
    protected String creatorDisp;
    /**
     * Epoch milliseconds of the last update. It stays 0 when history, lastUpdated or its when
     * value is missing, or when parsing fails, and isModified treats 0 as unknown.
     */
    protected long lastModified;
    /**
     * UTF-8 bytes of the rendered view body. It is null when absent, and toContent and
     * toEmbeddedContent replace null with an empty array.
     */
    protected byte[] body;
    protected String self;
    protected String webui;
    protected String tinyui;
    /**
     * The three ancestor lists are filled together in the same order, so index i in each refers to
     * the same ancestor. All three stay null when no ancestors were sent.
     */
    protected List<String> ancestorUrls;
    protected List<String> ancestorNames;
    protected List<String> ancestorIds;
    protected boolean hasChildren;
    protected boolean hasAttachments;
    protected boolean hasComments;
    protected ConfluenceMetadata metadata;

    @JsonCreator
    public ConfluenceContent( //@formatter:off
    		@JsonProperty("id") String id,
    		@JsonProperty("type") String type, 
    		@JsonProperty("space") ConfluenceSpace space, 
    		@JsonProperty("status") String status, 
    		@JsonProperty("title") String title, 
    		@JsonProperty("body") Map<String, Object> body, 
    		@JsonProperty("history") Map<String, Object> history,
    		@JsonProperty("children") Map<String, Object> children, 
    		@JsonProperty("_links") Map<String, Object> _links, 
    		@JsonProperty("ancestors") List<ConfluencePage> ancestors,
    		@JsonProperty("metadata") ConfluenceMetadata metadata) { //@formatter:on

        this.id = id;
        this.type = type;
        this.space = space;
        this.status = status;
        this.title = title;
        if (null != history) {
            Map<String, Object> lastUpdated = (Map<String, Object>) history.get("lastUpdated");
            if (null != lastUpdated) {
                String when = (String) lastUpdated.get("when");
                if (null != when) {
                    try {
                        // A new formatter is built for each parse because SimpleDateFormat keeps
                        // mutable state and is not thread-safe.
                        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
                        lastModified = dateFormat.parse(when).getTime();
                    } catch (ParseException e) {
                        // A bad date is logged, not thrown, so the item is still built with
                        // lastModified left at 0.
                        logger.error("Unable to parse last update date: {}.", when, e);
                    }
                }
            }
            Map<String, Object> createdBy = (Map<String, Object>) history.get("createdBy");
            if (null != createdBy) {
                creatorUser = (String) createdBy.get("username");
                creatorDisp = (String) createdBy.get("displayName");
            }

        }
        if (null != body) {
            Map<String, Object> view = (Map<String, Object>) body.get("view");
            if (null != view) {
                String b = (String) view.get("value");
                if (null != b) {
                    try {
                        // UTF-8 is a charset every JVM must support, so the wrapping
                        // RuntimeException is not expected in practice.
                        this.body = b.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        if (null != children) {
            Map<String, Object> _expandable = (Map<String, Object>) children.get("_expandable");
            if (null != _expandable) {
                // Each flag is true only when its _expandable entry is a non-empty string. An
                // absent key gives false, and a non-String value would fail the cast.
                hasChildren = (null != _expandable.get("page") && !((String) _expandable.get("page")).isEmpty());
                hasAttachments = (null != _expandable.get("attachment")
                        && !((String) _expandable.get("attachment")).isEmpty());
                hasComments = (null != _expandable.get("comment") && !((String) _expandable.get("comment")).isEmpty());
            }
        }
        if (null != _links) {
            self = (String) _links.get("self");
            webui = (String) _links.get("webui");
            tinyui = (String) _links.get("tinyui");
        }
        if (null != ancestors) {
            ancestorNames = Lists.newArrayList();
            ancestorUrls = Lists.newArrayList();
            ancestorIds = Lists.newArrayList();
            ancestors.forEach(p -> {
                ancestorNames.add(p.title);
                // Each ancestor's link is made absolute from that ancestor's own self link, not
                // from this item's.
                ancestorUrls.add(toUrl(p.webui, p.self));
                ancestorIds.add(p.id);
            });
        }

        if (metadata != null) {
            this.metadata = metadata;
        }

    }

    /**
     * Builds an absolute URL for the webui link by prefixing it with the part of the
     * self link that precedes "/rest/api". Falls back to the relative webui link when
     * self is missing or does not contain "/rest/api".
     * 
     * @param webui the relative webui link
     * @param self the absolute self link
     * @return the absolute url
     */
    private String toUrl(String webui, String self) {
        if (self == null) {
            return webui;
        }

        int index = self.indexOf("/rest/api");
        if (index < 0) {
            logger.info("Unable to determine absolute URL, returning relative webui");
            return webui;
        }
        // For self "A/rest/api/content/7" and webui "/display/S/P", base is "A" and the result is
        // "A/display/S/P".
        String base = self.substring(0, index);

        return base + webui;
    }

    public String getID() {
        return id;
    }

    public String getType() {
        return type;
    }

    public ConfluenceSpace getSpace() {
        return space;
    }

    public String getSelf() {
        return self;
    }

    public byte[] getBody() {
        return body;
    }

    public List<String> getAncestorIds() {
        return ancestorIds;
    }

    public boolean isCurrent() {
        // A missing status counts as current, so models built without one, such as labels, report
        // true.
        return (null == status || STATUS_CURRENT.equals(status));
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    public boolean hasAttachments() {
        return hasAttachments;
    }

    public boolean hasComments() {
        return hasComments;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public boolean isModified(long lastModified, String signature) {
        // Reports a change when either timestamp is 0, meaning unknown, or when the stored time is
        // older than this item's. For example, stored 100 and current 200 give true, while equal
        // values give false.
        return (0 == lastModified || 0 == this.lastModified || lastModified < this.lastModified);
    }

    public Content toContent(String fullID) {
        // A missing body becomes an empty byte array, so the record always has content bytes.
        Content c = new Content(fullID, lastModified, null, (null == body) ? new byte[0] : body);

        // type_s and title_s are passed even when null; the remaining keys are written only when
        // their source field is set.
        c.setString("type_s", type);
        c.setString("title_s", title);
        if (null != id) {
            c.setString("confluenceId_s", id);
        }
        if (null != space) {
            c.setString("space_s", space.getKey());
            c.setString("spaceName_s", space.getName());
            c.setString("spaceType_s", space.getType());
        }
        if (null != creatorUser) {
            c.setString("creatorUser_s", creatorUser);
        }
        if (null != creatorDisp) {
            c.setString("creatorDisp_s", creatorDisp);
        }
        if (null != self) {
            c.setString("self_s", self);
        }
        if (null != webui) {
            // url_s is the webui link, made absolute through the self link when self contains
            // "/rest/api".
            c.setString("url_s", toUrl(webui, self));
        }
        if (null != tinyui) {
            c.setString("tiny_url_s", tinyui);
        }
        if (null != ancestorUrls) {
            c.setStrings("ancestorUrl_ss", ancestorUrls);
        }
        if (null != ancestorNames) {
            c.setStrings("ancestorName_ss", ancestorNames);
        }
    
        if (null != ancestorIds) {
            c.setStrings("ancestorId_ss", ancestorIds);
            // ancestorsCount_i mirrors the size of ancestorId_ss, for example 2 for two ancestors.
            c.setInt("ancestorsCount_i", ancestorIds.size());
        }
        c.set("isCurrent_b", isCurrent());
        
        if (null != metadata) {
            // ConfluenceMetadata hands the record to ConfluenceLabels, which writes the label
            // names as labels_ss.
            metadata.toContent(c);
        }
        return c;
    }

    public EmbeddedContent toEmbeddedContent(String fullID) {
        // Unlike toContent, the embedded record carries no lastModified and no metadata labels;
        // the other keys follow the same rules.
        EmbeddedContent ec = new EmbeddedContent(fullID, (null == body) ? new byte[0] : body);

        ec.setString("type_s", type);
        ec.setString("title_s", title);
        if (null != id) {
            ec.setString("confluenceId_s", id);
        }
        if (null != space) {
            ec.setString("space_s", space.getKey());
            ec.setString("spaceName_s", space.getName());
            ec.setString("spaceType_s", space.getType());
        }
        if (null != creatorUser) {
            ec.setString("creatorUser_s", creatorUser);
        }
        if (null != creatorDisp) {
            ec.setString("creatorDisp_s", creatorDisp);
        }
        if (null != self) {
            ec.setString("self_s", self);
        }
        if (null != webui) {
            ec.setString("url_s", toUrl(webui, self));
        }
        if (null != tinyui) {
            ec.setString("tiny_url_s", tinyui);
        }
        if (null != ancestorUrls) {
            ec.setStrings("ancestorUrl_ss", ancestorUrls);
        }
        if (null != ancestorNames) {
            ec.setStrings("ancestorName_ss", ancestorNames);
        }
        if (null != ancestorIds) {
            ec.setStrings("ancestorId_ss", ancestorIds);
            ec.setInt("ancestorsCount_i", ancestorIds.size());
        }
        ec.set("isCurrent_b", isCurrent());

        return ec;

    }

    public static Request contentRequest() {
        return new Request();
    }

    /**
     * Binds CONTENT_API to this base class, so ConfluenceRequest deserializes results as plain
     * ConfluenceContent.
     */
    public static class Request extends ConfluenceRequest<ConfluenceContent> {
        @Override
        public String getAPI() {
            return CONTENT_API;
        }

        @Override
        public Class<ConfluenceContent> getModel() {
            return ConfluenceContent.class;
        }
    }

}
