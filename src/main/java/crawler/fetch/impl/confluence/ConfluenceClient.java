/*
 * Sends GET requests to Confluence's REST API, with URLs built from the datasource's f.-prefixed
 * properties. Path templates are filled from path parameters, and a page number becomes a start
 * offset of page × limit. Authentication has two modes. In basic mode, credentials go on every
 * request, added by authorize or download. In session mode, authenticate logs in and records
 * sessionStart. execute logs in again before a request once sessionTTL has passed, and on an
 * UnauthorizedException it retries once when the caller allows it. The only mutable state is
 * sessionStart, shared by all requests of one client.
 */
package crawler.fetch.impl.confluence;

import com.ixsadex.connectors.anda.type.ConfluenceConfig;
import com.ixsadex.connectors.models.DataSource;

import crawler.fetch.impl.confluence.model.ConfluenceContent;
import crawler.fetch.impl.confluence.model.ConfluenceRequest;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the REST requests to Confluence, with basic or session authentication.
 */
public class ConfluenceClient {

    private static final Logger LOG = LoggerFactory.getLogger(ConfluenceClient.class);

    /**
     * Property keys are the ConfluenceConfig field names with this prefix, for example
     * f.confluencePort.
     */
    public static final String PROP_PREFIX = "f.";
    public static final String HOST = PROP_PREFIX + "confluenceHost";
    public static final String PORT = PROP_PREFIX + "confluencePort";
    public static final String CTX_PATH = PROP_PREFIX + "confluenceCtxPath";
    public static final String USE_HTTPS = PROP_PREFIX + "useHttps";
    public static final String USERNAME = PROP_PREFIX + "confluenceUsername";
    public static final String PASSWORD = PROP_PREFIX + "confluencePassword";
    private static final String AUTH_TYPE = PROP_PREFIX + "confluenceAuthType";
    public static final String SESSION_TTL = PROP_PREFIX + "sessionTTL";
    public static final String TIMEOUT = PROP_PREFIX + "timeout";
    public static final String DIAGNOSTIC_MODE = "diagnosticMode";
    private static final String AUTH_SESSION = "session";
    /**
     * A fresh config object supplies the defaults used when a property is missing: port 8090,
     * timeout 60000 ms and session TTL 1800000 ms.
     */
    public static final ConfluenceConfig DEFAULTS = new ConfluenceConfig();

    private static final String REST_API = "/rest/api";
    private static final String LIMIT = "limit";
    private static final int DEFAULT_LIMIT = 25;

    private final String baseUrl;
    private final String username;
    private final String password;
    private final boolean sessionAuth;
    private final long sessionTTL;
    private final boolean diagnosticMode;
    private final HttpClient httpClient;
    /**
     * It stays 0 until the first authenticate. So in session mode the first execute always logs
     * in, since the current time minus 0 exceeds any TTL in use.
     */
    private long sessionStart;

    public ConfluenceClient(DataSource dataSource) {
        baseUrl = baseUrl(dataSource);
        username = dataSource.getString(USERNAME);
        password = dataSource.getString(PASSWORD);
        // Only the exact value session selects session mode; a missing or other value means basic.
        sessionAuth = AUTH_SESSION.equals(dataSource.getString(AUTH_TYPE));
        sessionTTL = dataSource.getLong(SESSION_TTL, DEFAULTS.sessionTTL);
        diagnosticMode = dataSource.getBoolean(DIAGNOSTIC_MODE);
        httpClient = HttpUtils.makeClient(dataSource.getLong(TIMEOUT, DEFAULTS.timeout));
    }

    /** http(s)://host:port{ctxPath} */
    public static String baseUrl(DataSource dataSource) {
        return (dataSource.getBoolean(USE_HTTPS) ? "https" : "http") + "://" + dataSource.getString(HOST) + ":"
                + dataSource.getLong(PORT, DEFAULTS.confluencePort) + StringUtils.defaultString(dataSource.getString(CTX_PATH));
    }

    public boolean isDiagnosticMode() {
        return diagnosticMode;
    }

    public byte[] get(String api, List<NameValuePair> pathParams, List<Header> headers, List<NameValuePair> queryParams, boolean retry) throws Exception {
        // Page 0 adds no start parameter, so the server's own default offset applies.
        return get(api, 0, pathParams, headers, queryParams, retry);
    }

    /** Page i of a list: start = i * limit. */
    public byte[] get(String api, int page, List<NameValuePair> pathParams, List<Header> headers, List<NameValuePair> queryParams, boolean retry) throws Exception {
        String path = api;
        for (NameValuePair param : pathParams) {
            // Each {name} in the template is replaced by its value, for example {spaceKey} with
            // DOC. A placeholder with no matching parameter stays in the path as it is.
            path = path.replace("{" + param.getName() + "}", param.getValue());
        }
        URIBuilder uri = new URIBuilder(baseUrl + REST_API + path).addParameters(queryParams);
        if (page > 0) {
            // The limit comes from the caller's limit query parameter, or 25 if there is none. For
            // example, page 2 with limit=50 gives start=100, while page 3 with no limit gives
            // start=75. A non-numeric limit throws NumberFormatException.
            int limit = queryParams.stream().filter(p -> LIMIT.equals(p.getName())).findFirst()
                    .map(p -> Integer.parseInt(p.getValue())).orElse(DEFAULT_LIMIT);
            // setParameter replaces any start the caller already passed in queryParams.
            uri.setParameter("start", String.valueOf(page * limit));
        }
        HttpGet request = new HttpGet(uri.build());
        headers.forEach(request::addHeader);
        return execute(request, retry);
    }

    /** With basic auth the request carries the credentials; with session auth it rides on the session cookie. */
    public <T extends ConfluenceContent> ConfluenceRequest<T> authorize(ConfluenceRequest<T> request) {
        // In session mode the request is returned unchanged. It then relies on the session that
        // execute keeps alive.
        return sessionAuth ? request : request.withBasicAuth(username, password);
    }

    /** Downloads an attachment from its download link, relative to the base URL. */
    public byte[] download(String link) throws Exception {
        // The link is appended to the base URL, so it must start with a slash and is taken
        // relative to the context path.
        HttpGet request = new HttpGet(baseUrl + link);
        if (!sessionAuth) {
            request.addHeader("Authorization", HttpUtils.getBasicAuth(username, password));
        }
        // Downloads always allow one retry after an unauthorized answer.
        return execute(request, true);
    }

    /** Sends one request with the credentials; with session auth its cookie starts a new session. */
    public void authenticate() throws Exception {
        // limit=1 keeps the answer small, and the body is discarded. Only the credentials check
        // and the cookie-bearing response matter.
        HttpGet request = new HttpGet(baseUrl + REST_API + "/space?" + LIMIT + "=1");
        request.addHeader("Authorization", HttpUtils.getBasicAuth(username, password));
        HttpUtils.getCallable(httpClient, request).call();
        // The timestamp is set only after the call succeeds. If it throws, sessionStart keeps its
        // old value and the next execute tries again.
        sessionStart = System.currentTimeMillis();
    }

    private byte[] execute(HttpGet request, boolean retry) throws Exception {
        // This check runs before every request, so an expired session is renewed up front instead
        // of waiting for a 401.
        if (sessionAuth && System.currentTimeMillis() - sessionStart >= sessionTTL) {
            authenticate();
        }
        try {
            return HttpUtils.getCallable(httpClient, request).call();
        } catch (UnauthorizedException e) {
            // With retry false, the caller sees the UnauthorizedException at once.
            if (!retry) {
                throw e;
            }
            LOG.info("Unauthorized request to {}, trying once more", request.getURI());
            // In basic mode the same request, with the same header, is simply sent a second time.
            if (sessionAuth) {
                authenticate();
            }
            // If the second attempt fails as well, its exception goes to the caller.
            return HttpUtils.getCallable(httpClient, request).call();
        }
    }
}
