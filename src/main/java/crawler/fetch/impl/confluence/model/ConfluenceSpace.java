/*
 * Models a Confluence space read from JSON, keeping the space key and name beside the shared
 * content fields. It supplies the space endpoint and a default 100-item request, and it turns a
 * space into an indexable Content with space fields added.
 */
package crawler.fetch.impl.confluence.model;

import crawler.common.Content;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfluenceSpace extends ConfluenceContent<ConfluenceSpace> {
  
  public static final String SPACE          = "space";
  public static final String SPACE_GLOBAL   = "global";
  public static final String SPACE_PERSONAL = "personal";
  public static final String SPACE_KEY      = "spaceKey";
  /**
   * The placeholder name in braces matches the SPACE_KEY constant.
   */
  public static final String SPACE_API      = "/space/{spaceKey}";
  public static final String SPACE_LIMIT    = "100";
  
  private final String key;
  private final String name; 
  
  @JsonCreator
  public ConfluenceSpace(@JsonProperty("id")        String               id,
                         @JsonProperty("type")      String               type, 
                         @JsonProperty("metadata")  ConfluenceMetadata   metadata, 
                         @JsonProperty("status")    String               status, 
                         @JsonProperty("title")     String               title, 
                         @JsonProperty("history")   Map<String, Object>  history, 
                         @JsonProperty("_links")    Map<String, Object>  _links,
                         @JsonProperty("key")       String               key, 
                         @JsonProperty("name")      String               name ) {
    // A space carries no fields of its own for the third, sixth, eighth and tenth base arguments,
    // so those are passed as null.
    super(id, type, null, status, title, null, history, null, _links, null, metadata);
    this.key  = key;
    this.name = name;
  }
  
  public String  getKey()  { return this.key; } 
  public String  getName() { return this.name; }
  
  /**
   * The type is compared against the "personal" constant, so a null type counts as not personal.
   */
  public boolean isPersonal() { return SPACE_PERSONAL.equals(this.type); }
  
  @Override
  public Content toContent(String fullID) {
    Content c = super.toContent(fullID);
    c.setString("space_s",     this.key);
    c.setString("spaceName_s", this.name);
    c.setString("spaceType_s", this.type);
    if ( null != this.metadata ) this.metadata.toContent(c);
    return(c);
  }
  
  /**
   * A caller's request is returned unchanged; with null, a fresh request limited to 100 results is
   * built instead.
   */
  public static Request spaceRequest(Request request) {
    if ( null == request ) {
      return((Request)new Request().withQueryParam("limit", SPACE_LIMIT));
    }
    return(request);
  }
  
  /**
   * Binds the space API path and the ConfluenceSpace model class, so generic request handling
   * knows both the endpoint and the type to deserialize into.
   */
  public static class Request extends ConfluenceRequest<ConfluenceSpace> {
    public Request() {}
    
    @Override
    public String                getAPI()   { return(SPACE_API); }

    @Override
    public Class<ConfluenceSpace> getModel() { return(ConfluenceSpace.class); }
    
  }

}
