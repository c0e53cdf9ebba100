/*
 * Calls Confluence's JSON-RPC endpoint over HTTP POST to read spaces, content and space permission
 * sets, user groups and active users. Each public getter goes through executeAndParse, which sends
 * via execute and maps the body with Jackson. execute builds the POST with rpcRequest and
 * toRequestJson, retries once on 401, and lets handleError throw on a non-2xx status. The
 * constructor stores the client, credentials and URL, then makes a getSpaces call, so a client
 * that cannot connect or authenticate fails at construction. Replies bind to PermissionResponse
 * subclasses, and each getter turns a null result into an empty list.
 */
package crawler.fetch.impl.confluence;

import crawler.fetch.impl.confluence.model.acl.ContentPermissionSet;
import crawler.fetch.impl.confluence.model.acl.SpacePermissionSet;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs JSON-RPC requests to Confluence
 */
public class JsonRPCClient {

    private static Logger logger = LoggerFactory.getLogger(JsonRPCClient.class);

    /**
     * These values are sent as the "method" field of each request body.
     */
    private static final String GET_SPACE_PERMISSIONS = "getSpacePermissionSets";
    private static final String GET_CONTENT_PERMISSIONS = "getContentPermissionSets";
    private static final String GET_USER_GROUPS  = "getUserGroups";
    private static final String GET_ACTIVE_USERS  = "getActiveUsers";
    private static final String GET_SPACES = "getSpaces";

    private HttpClient httpClient;
    private String username;
    private String password;
    private String url;
    private ObjectMapper objectMapper;



    /**
     * When no client is passed, one is built with the given timeout through HttpUtils; otherwise
     * the timeout is ignored.
     */
    public JsonRPCClient(long timeout, String url, String username, String password, HttpClient httpClient) throws IOException {
        this(httpClient == null ? HttpUtils.makeClient(timeout) : httpClient, url, username, password);
    }

    public JsonRPCClient(HttpClient httpClient, String url, String username, String password) throws IOException {
        this.httpClient = httpClient;
        this.username = username;
        this.password = password;
        this.url = url;
        // fail-fast to see if we can connect this thing
        objectMapper = new ObjectMapper();
        // objectMapper must be set before this probe, because executeAndParse and toRequestJson
        // use it. The getSpaces reply is parsed only as a Map, and any failure, including a 401
        // that persists after the retry, is rethrown as IOException.
        try {
            executeAndParse(GET_SPACES, null, Map.class);
            logger.info("Successfully connected to Confluence JSON-RPC API");
        } catch (Exception e){
            throw new IOException("Unable to connect to Confluence JSON-RPC api", e);
        }
    }

    /**
     * A null result, as when the reply JSON has no result field, is replaced by an empty list,
     * like in the other getters.
     */
    public List<ContentPermissionSet> getContentPermissions(String confluenceId) throws IOException, URISyntaxException {
        List<ContentPermissionSet> list = executeAndParse(GET_CONTENT_PERMISSIONS, confluenceId, ContentPermissionSetResponse.class).result;
        return list != null ? list : new ArrayList<>();
    }

    public List<String> getUserGroups(String username) throws IOException, URISyntaxException {
        List<String> list = executeAndParse(GET_USER_GROUPS, username, UserPermissionsResponse.class).result;
        return list != null ? list : new ArrayList<>();
    }

    public List<String> getActiveUsers() throws IOException, URISyntaxException {
        // Sends the string "true" as the only parameter.
        List<String> list = executeAndParse(GET_ACTIVE_USERS, Boolean.TRUE.toString(), UserPermissionsResponse.class).result;
        return list != null ? list : new ArrayList<>();
    }

    public List<SpacePermissionSet> getSpacePermissionsSet(String space) throws IOException, URISyntaxException {
        List<SpacePermissionSet> list = executeAndParse(GET_SPACE_PERMISSIONS, space, SpacePermissionSetResponse.class).result;
        return list != null ? list : new ArrayList<>();
    }

    /**
     * Reads the whole body as a String, which also consumes the entity, before Jackson maps it. A
     * mapping failure throws Jackson's exception, which is an IOException.
     */
    private <T> T executeAndParse(String method, String parameters, Class<T> clazz) throws IOException, URISyntaxException {
        HttpResponse response = execute(method, parameters);
        String json = EntityUtils.toString(response.getEntity());
        return objectMapper.readValue(json, clazz);
    }

    private HttpResponse execute(String method, String parameters) throws IOException, URISyntaxException {
        // On a 401 the request is rebuilt and sent once more. Whatever status the second reply has
        // goes to handleError, so a second 401 throws there.
        HttpResponse response = httpClient.execute(rpcRequest(method, parameters));
        if(HttpStatus.SC_UNAUTHORIZED == response.getStatusLine().getStatusCode()){
            // retry once on 401
            response = httpClient.execute(rpcRequest(method, parameters));
        }
        handleError(response, parameters, method);
        return response;
    }

    private void handleError(HttpResponse response, String param, String method) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        // Any 2xx status passes. Otherwise the body is logged and an IOException naming the
        // method, the parameter and the status is thrown.
        if(statusCode >= 200 && statusCode <= 299){
            return;
        }
        logger.error("Received non-OK status {} from confluence for method '{}' for user={}, status={}. Full response:\n{}", statusCode, method, param, EntityUtils.toString(response.getEntity()));
        throw new IOException(String.format("Request to confluence failed for method %s with params %s, statusCode=%s", method, param, statusCode));
    }

    private HttpUriRequest rpcRequest(String method, String parameters) throws IOException, URISyntaxException {
        // A new POST is built on every send, so the retry in execute sends a fresh request rather
        // than reusing the first. Credentials go both in the Basic header and, through
        // toRequestJson, in the JSON body.
        HttpPost post = new HttpPost();
        post.setHeader("Content-type", "application/json");
        post.setHeader("Authorization", HttpUtils.getBasicAuth(username, password));
        // params is always an array: null gives [], and anything else gives a one-element array
        // such as ["SPACEKEY"].
        if(parameters != null){
            post.setEntity(new StringEntity(toRequestJson(method, new String[]{parameters})));
        } else {
            post.setEntity(new StringEntity(toRequestJson(method, new String[]{})));
        }
        // The URL is parsed on every request, so a malformed url shows up as URISyntaxException on
        // the first call, which the constructor wraps.
        post.setURI(new URI(url));

        return post;
    }

    /**
     * Builds the JSON-RPC 2.0 envelope. The id is always 1, and the reply's id is never checked.
     * For example, getUserGroups with params ["u1"] serialises to an object holding method,
     * username, password, jsonrpc "2.0", id 1 and params ["u1"], in HashMap order.
     */
    private String toRequestJson(String method, Object params) throws IOException {
        HashMap map = new HashMap();
        map.put("method", method);
        map.put("username", username);
        map.put("password", password);
        map.put("jsonrpc", "2.0");
        map.put("id", 1);
        map.put("params", params);
        return objectMapper.writeValueAsString(map);
    }


    private static class PermissionResponse<T> {
        public Object id;
        public List<T> result = new ArrayList<T>();
        public String jsonrpc;

        public PermissionResponse(@JsonProperty("id") Object id, @JsonProperty("result") List<T> result, @JsonProperty("jsonrpc") String jsonrpc) {
            this.id = id;
            this.result = result;
            this.jsonrpc = jsonrpc;
        }
    }

    /**
     * Unknown fields in the reply are ignored instead of failing the parse; the same holds for the
     * two classes below.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ContentPermissionSetResponse extends PermissionResponse<ContentPermissionSet> {
        @JsonCreator
        public ContentPermissionSetResponse(@JsonProperty("id") Object id, @JsonProperty("result") List<ContentPermissionSet> result, @JsonProperty("jsonrpc") String jsonrpc) {
            super(id, result, jsonrpc);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserPermissionsResponse extends PermissionResponse<String> {
        @JsonCreator
        public UserPermissionsResponse(@JsonProperty("id") Object id, @JsonProperty("result") List<String> result, @JsonProperty("jsonrpc") String jsonrpc) {
            super(id, result, jsonrpc);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SpacePermissionSetResponse extends PermissionResponse<SpacePermissionSet> {
        @JsonCreator
        public SpacePermissionSetResponse(@JsonProperty("id") Object id, @JsonProperty("result") List<SpacePermissionSet> result, @JsonProperty("jsonrpc") String jsonrpc) {
            super(id, result, jsonrpc);
        }
    }
}
