/*
 * Holds one page of a Confluence REST listing as Jackson builds it from JSON, ignoring unknown
 * properties; it keeps the paging counters and a typed result list to which later pages can be
 * appended.
 */
package crawler.fetch.impl.confluence.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfluenceResponse<T extends ConfluenceContent> {
  
  /**
   * The constructor overwrites these initial values with its arguments.
   */
  private Integer start = 0;
  private Integer limit = 25;
  private Integer size = 0;
  private List<T> results;

  @JsonCreator
  public ConfluenceResponse(@JsonProperty("start")   Integer start, @JsonProperty("limit")   Integer limit, @JsonProperty("size")    Integer size,
                            @JsonProperty("results") List<T>  results) {
    this.start = start;
    this.limit = limit;
    this.size = size;
    this.results = results;
  }
  
  public boolean hasMoreResults() { 
    // More pages are assumed only when size is non-null, non-zero and equals limit: with limit 25,
    // size 25 gives true, while size 12 or 0 gives false.
    return ((null != size) && !size.equals(0) && size.equals(limit)); 
  }
  
  public List<T> getResults() { return this.results; }
  
  public void    addResults(List<T> results) { this.results.addAll(results); }
  
}
