// Stand-in for the platform's crawler ComponentInitException: a component could not start.
package crawler.common;

public class ComponentInitException extends Exception {
  public ComponentInitException(String message, Throwable cause) {
    super(message, cause);
  }
}
