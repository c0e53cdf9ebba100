// Stand-in for the platform's crawler EmbeddedContent: an item indexed beside the Content that holds it.
package crawler.common;

public class EmbeddedContent extends Content {
  public EmbeddedContent(String id, byte[] data) {
    super(id, 0, null, data);
  }
}
