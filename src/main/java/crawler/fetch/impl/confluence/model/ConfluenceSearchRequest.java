/*
 * Search request whose responses bind to ConfluenceSearchResult and skip the base class's
 * result-fixing step. It is built through create() and withCQL, which stores the query as the cql
 * parameter.
 */
package crawler.fetch.impl.confluence.model;

public class ConfluenceSearchRequest extends ConfluenceRequest<ConfluenceSearchResult> {
    public static final String SEARCH = "search";

    public static final String SEARCH_API = "/search";

    public static final String CQL = "cql";

    @Override
    public String getAPI() {
        return SEARCH_API;
    }

    @Override
    public Class<ConfluenceSearchResult> getModel() {
        return ConfluenceSearchResult.class;
    }

    @Override
    protected boolean shouldFixResults() {
        return false;
    }

    /**
     * Returns this so calls can be chained after create().
     */
    public ConfluenceSearchRequest withCQL(String cql) {
        super.withQueryParam(CQL, cql);
        return this;
    }

    public static ConfluenceSearchRequest create() {
        return new ConfluenceSearchRequest();
    }

    /**
     * Private, so instances come only from create().
     */
    private ConfluenceSearchRequest() {
    }
}
