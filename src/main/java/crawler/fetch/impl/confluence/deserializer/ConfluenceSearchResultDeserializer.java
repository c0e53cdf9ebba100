/*
 * Jackson deserializer that wraps the raw JSON of a search response in a ConfluenceSearchResult as
 * an untyped map.
 */
package crawler.fetch.impl.confluence.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import crawler.fetch.impl.confluence.model.ConfluenceSearchResult;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * Deserialize search result.
 */
public class ConfluenceSearchResultDeserializer extends JsonDeserializer<ConfluenceSearchResult> {
    @Override
    public ConfluenceSearchResult deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // The current token has zero-length text for an empty string value, which becomes an
        // empty-map result rather than a failed map read.
        if (p.getTextLength() == 0) {
            return new ConfluenceSearchResult(Collections.emptyMap());
        }

        // Nested objects become maps and arrays become lists.
        Map<String, Object> data = p.readValueAs(Map.class);

        return new ConfluenceSearchResult(data);
    }
}
