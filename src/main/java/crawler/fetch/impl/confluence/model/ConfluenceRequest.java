/*
 * Builds and runs a GET against one Confluence REST endpoint and deserializes the JSON into a
 * ConfluenceResponse of the subclass's model type. Callers chain the with methods to collect path
 * parameters, headers and query parameters, then call execute. execute requests the first page,
 * keeps requesting numbered pages while the latest response reports more results, and merges each
 * page's results into the first response. Every body passes through fixResults first, so an
 * endpoint that returns a single object still parses as a one-element results list.
 */
package crawler.fetch.impl.confluence.model;

import crawler.fetch.impl.confluence.ConfluenceClient;
import crawler.fetch.impl.confluence.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfluenceRequest<T extends ConfluenceContent> {

    private static final Logger LOG = LoggerFactory.getLogger(ConfluenceRequest.class);

    private final ObjectMapper mapper = new ObjectMapper();

    protected final List<NameValuePair> pathParams;
    protected final List<Header> headers;
    protected final List<NameValuePair> queryParams;

    /**
     * Built during construction, before any subclass constructor runs, so getModel must return a
     * constant. It also relies on mapper being declared above it, since field initializers run in
     * source order.
     */
    private final JavaType respType = mapper.getTypeFactory().constructParametricType(ConfluenceResponse.class, getModel());

    public ConfluenceRequest() {
        pathParams = new ArrayList<>();
        headers = new ArrayList<>();
        queryParams = new ArrayList<>();
    }

    public abstract String getAPI();

    public abstract Class<T> getModel();

    /**
     * Parameters and headers are appended, not replaced, so adding the same name twice keeps both
     * entries.
     */
    public ConfluenceRequest<T> withPathParam(String n, String v) {
        pathParams.add(new BasicNameValuePair(n, v));
        return this;
    }

    public ConfluenceRequest<T> withBasicAuth(String username, String password) {
        return withHeader("Authorization", HttpUtils.getBasicAuth(username, password));
    }

    public ConfluenceRequest<T> withHeader(String n, String v) {
        headers.add(new BasicHeader(n, v));
        return this;
    }

    public ConfluenceRequest<T> withQueryParam(String n, String v) {
        queryParams.add(new BasicNameValuePair(n, v));
        return this;
    }

    public ConfluenceResponse<T> execute(ConfluenceClient client) throws Exception {
        return execute(client, true);
    }

    public ConfluenceResponse<T> execute(ConfluenceClient client, boolean retry) throws Exception {
        // The first call omits a page index; the loop below then asks for pages 1, 2 and so on.
        byte[] json = fixResults(client.get(getAPI(), pathParams, headers, queryParams, retry));

        if (client.isDiagnosticMode()) {
            LOG.info("Response ... \n {} ", new String(json));
        }

        ConfluenceResponse<T> resp = mapper.readValue(json, respType);

        // Fetch the following pages and merge their results into the first response
        ConfluenceResponse<T> nextResp = resp;
        for (int i = 1; nextResp.hasMoreResults(); i++) {
            json = fixResults(client.get(getAPI(), i, pathParams, headers, queryParams, retry));

            nextResp = mapper.readValue(json, respType);

            // Results accumulate on the first response, while nextResp, the latest page, decides
            // whether the loop continues.
            resp.addResults(nextResp.getResults());
        }

        return resp;
    }

    public ConfluenceResponse<T> executeForSpaces(ConfluenceClient client) throws Exception {
        // Same paging as execute, but against the fixed "/space" path, with retries on and no
        // diagnostic logging.
        byte[] json = fixResults(client.get("/space", pathParams, headers, queryParams, true));

        ConfluenceResponse<T> resp = mapper.readValue(json, respType);

        ConfluenceResponse<T> nextResp = resp;
        for (int i = 1; nextResp.hasMoreResults(); i++) {
            json = fixResults(client.get("/space", i, pathParams, headers, queryParams, true));

            nextResp = mapper.readValue(json, respType);

            resp.addResults(nextResp.getResults());
        }

        return resp;
    }

    // Whether fixResults wraps a response that is not already a results list
    protected boolean shouldFixResults() {
        return true;
    }

    // Wraps a response that is not already a results list into one
    private byte[] fixResults(byte[] json) throws UnsupportedEncodingException {
        String jsonStr = new String(json, "UTF-8");
        // The check is a literal prefix match, so a body such as {"id":"1"} becomes
        // {"results":[{"id":"1"}]}, while one that starts with the exact results prefix passes
        // through unchanged.
        if (shouldFixResults() && !jsonStr.startsWith("{\"results\":[")) {
            jsonStr = "{\"results\":[" + jsonStr + "]}";
        }
        return jsonStr.getBytes("UTF-8");
    }

}
