/*
 * Converts a date string with milliseconds and a zone offset into epoch milliseconds. A null or
 * unparsable input is logged and yields an empty Optional instead of an exception.
 */
package crawler.fetch.impl.confluence;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Confluence utilities.
 */
public class ConfluenceUtil {
    private static final Logger logger = LoggerFactory.getLogger(ConfluenceUtil.class);

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSX";

    /**
     * Parse the last update date.
     * @param date date input string
     * @return timestamp
     */
    public static Optional<Long> parseDate(String date) {
        if (null != date) {
            try {
                // A new formatter is built on each call because SimpleDateFormat keeps mutable
                // state and is not thread-safe, so one shared static instance could corrupt
                // concurrent parses.
                DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
                return Optional.of(dateFormat.parse(date).getTime());
            } catch (ParseException e) {
                logger.error("Unable to parse last update date: {}.", date, e);
            }
        } else {
            logger.warn("Null input date");
        }

        // Reached both for null input and after a parse failure.
        return Optional.empty();
    }
}
