// Stand-in for the platform's SchemaGenerator: lists the public fields of a config class.
package com.ixsadex.apollo.pipeline.schema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SchemaGenerator {
  public static ObjectType processObject(Class<?> config) {
    ObjectType schema = new ObjectType();
    try {
      Object defaults = config.getDeclaredConstructor().newInstance();
      for (Field field : config.getFields()) {
        if (Modifier.isStatic(field.getModifiers())) continue;
        Map<String, Object> property = new LinkedHashMap<>();
        property.put("type", jsonType(field.getType()));
        property.put("default", field.get(defaults));
        schema.properties.put(field.getName(), property);
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot read the config class " + config, e);
    }
    return schema;
  }

  private static String jsonType(Class<?> type) {
    if (type == boolean.class || type == Boolean.class) return "boolean";
    if (type == int.class || type == long.class || Number.class.isAssignableFrom(type)) return "integer";
    if (type.isArray() || List.class.isAssignableFrom(type)) return "array";
    return "string";
  }
}
