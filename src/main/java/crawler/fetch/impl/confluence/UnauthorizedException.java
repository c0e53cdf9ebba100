/*
 * A checked exception that ConfluenceClient catches in order to retry a request once.
 */
package crawler.fetch.impl.confluence;

/**
 * Confluence 401 unauthorized.
 */
public class UnauthorizedException extends Exception {
    public UnauthorizedException(String msg) {
        super(msg);
    }
}
