// Stand-in for the platform's schema ObjectType: each property's name, JSON type and default.
package com.ixsadex.apollo.pipeline.schema;

import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectType {
  public final Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
}
