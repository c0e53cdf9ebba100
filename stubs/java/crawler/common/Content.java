// Stand-in for the platform's crawler Content: one fetched item, its fields, links and embedded items.
package crawler.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Content {
  private final String id;
  private final long lastModified;
  private final String signature;
  private final byte[] data;
  private final Map<String, Object> fields = new LinkedHashMap<>();
  private final List<String> links = new ArrayList<>();
  private final List<EmbeddedContent> embedded = new ArrayList<>();

  public Content(String id, long lastModified, String signature, byte[] data) {
    this.id = id;
    this.lastModified = lastModified;
    this.signature = signature;
    this.data = data;
  }

  public String getId() { return id; }
  public long getLastModified() { return lastModified; }
  public String getSignature() { return signature; }
  public byte[] getData() { return data; }
  public Map<String, Object> getFields() { return fields; }

  // a null value sets nothing
  public void set(String name, Object value) {
    if (value != null) fields.put(name, value);
  }
  public void setString(String name, String value) { set(name, value); }
  public void setStrings(String name, List<String> values) { set(name, values); }
  public void setInt(String name, Integer value) { set(name, value); }

  public void addLink(String link) { links.add(link); }
  public List<String> getLinks() { return links; }

  public void addEmbedded(EmbeddedContent content) { embedded.add(content); }
  public List<EmbeddedContent> getEmbedded() { return embedded; }
}
