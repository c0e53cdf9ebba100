/*
 * Checks that a space request with one result per page still lists all four spaces in order, and
 * that a request Confluence rejects as malformed ends in BadRequestException.
 */
package crawler.fetch.impl.confluence;

import static org.junit.Assert.assertEquals;

import com.ixsadex.connectors.models.DataSource;

import crawler.fetch.impl.confluence.exception.BadRequestException;
import crawler.fetch.impl.confluence.model.ConfluenceSpace;

import java.util.stream.Collectors;

import org.junit.Test;

public class ConfluenceRequestTest {

  @Test
  public void spacesAreListedPageByPageAndAMalformedRequestIsABadRequest() throws Exception {
    try (Fixture fixture = new Fixture()) {
      DataSource dataSource = fixture.dataSource();
      ConfluenceClient client = new ConfluenceClient(dataSource);
      ConfluenceSpace.Request request = new ConfluenceSpace.Request();
      // A limit of 1 makes Confluence return one space per response, so getting four keys shows
      // that executeForSpaces followed every page.
      request.withBasicAuth("admin", "admin").withQueryParam("limit", "1");
      assertEquals("PUB ENG ~alice OLD", ConfluenceSpace.spaceRequest(request).executeForSpaces(client).getResults()
          .stream().map(ConfluenceSpace::getKey).collect(Collectors.joining(" ")));

      ConfluenceSpace.Request malformed = new ConfluenceSpace.Request();
      malformed.withBasicAuth("admin", "admin").withQueryParam("limit", "many");
      // The AssertionError is not a BadRequestException, so it escapes the catch and fails the
      // test when no exception is thrown.
      try {
        malformed.executeForSpaces(client);
        throw new AssertionError("a malformed limit was taken");
      } catch (BadRequestException expected) {
        // A non-numeric limit gets HTTP 400 from Confluence, which surfaces as this message.
        assertEquals("Non-OK HTTP status: 400", expected.getMessage());
      }
    }
  }
}
