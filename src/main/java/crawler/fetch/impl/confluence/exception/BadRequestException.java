/*
 * Checked exception carrying only a message, so callers must declare or catch it.
 */
package crawler.fetch.impl.confluence.exception;

/**
 * Confluence 400 bad request.
 */
public class BadRequestException extends Exception {
    public BadRequestException(String msg) {
        super(msg);
    }
}
