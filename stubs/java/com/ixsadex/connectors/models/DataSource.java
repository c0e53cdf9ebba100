// Stand-in for the platform's DataSource: an id, the collection it feeds, and its properties.
package com.ixsadex.connectors.models;

import java.util.List;
import java.util.Map;

public class DataSource {
  private final String id;
  private final String collection;
  private final Map<String, Object> properties;

  public DataSource(String id, String collection, Map<String, Object> properties) {
    this.id = id;
    this.collection = collection;
    this.properties = properties;
  }

  public String getId() { return id; }
  public String getCollection() { return collection; }

  public String getString(String key) {
    Object value = properties.get(key);
    return value == null ? null : value.toString();
  }

  /** Absent is false. */
  public boolean getBoolean(String key) {
    return Boolean.parseBoolean(getString(key));
  }

  public long getLong(String key, long defaultValue) {
    String value = getString(key);
    return value == null ? defaultValue : Long.parseLong(value);
  }

  @SuppressWarnings("unchecked")
  public List<String> getList(String key) {
    Object value = properties.get(key);
    return value == null ? List.of() : (List<String>) value;
  }
}
