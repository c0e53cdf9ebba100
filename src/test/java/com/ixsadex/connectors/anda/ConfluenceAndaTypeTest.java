/*
 * Checks that the schema of the Confluence connector type offers every property its fetcher reads,
 * and also the two user-group cache properties.
 */
package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertTrue;

import com.ixsadex.connectors.anda.type.ConfluenceAndaType;

import java.util.Set;

import org.junit.Test;

public class ConfluenceAndaTypeTest {

  @Test
  public void schemaListsEveryFetcherProperty() {
    ConfluenceAndaType type = new ConfluenceAndaType();
    Set<String> schema = type.getSchema().properties.keySet();
    for (String property : type.getFetcherProperties()) {
      // The property name is the assertion message, so a failure names the property the schema
      // lacks.
      assertTrue(property, schema.contains(property));
    }
    // These two are checked on their own, so the schema must carry them whether or not
    // getFetcherProperties lists them.
    assertTrue(schema.containsAll(Set.of("cacheUserGroups", "userGroupCacheCollectionName")));
  }
}
