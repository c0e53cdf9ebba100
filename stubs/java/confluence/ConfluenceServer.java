// Stand-in for an Atlassian Confluence server, which cannot be had here: a small HTTP server on 127.0.0.1
// that answers the REST API, attachment downloads and the JSON-RPC permission calls that the connector
// makes, all computed from a data file (users, spaces, content).
package confluence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("unchecked")
public class ConfluenceServer implements Closeable {
  private static final String SESSION_COOKIE = "JSESSIONID";

  private final ObjectMapper json = new ObjectMapper();
  private final Map<String, Object> data;
  private final String ctx;
  private final HttpServer server;
  private final Map<String, Object[]> sessions = new ConcurrentHashMap<>();
  /** REST requests that came with credentials, not with a session. */
  public final AtomicInteger credentialedRequests = new AtomicInteger();

  /**
   * @param data contextPath, sessionExpiryMs (0: never), users (name: password, groups), spaces (key, name, type,
   *             status, view: users, groups, anonymous), content (id, type, space, parent, title, body, status,
   *             lastModified, creator, labels, view: users, groups; data, an attachment's text)
   */
  public ConfluenceServer(Map<String, Object> data) throws IOException {
    this.data = data;
    ctx = (String) data.getOrDefault("contextPath", "");
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(ctx.isEmpty() ? "/" : ctx, this::handle);
    server.start();
  }

  public int getPort() { return server.getAddress().getPort(); }

  @Override
  public void close() { server.stop(0); }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath().substring(ctx.length());
      boolean rpc = path.equals("/rpc/json-rpc/confluenceservice-v2");
      if (authenticate(exchange, !rpc) == null) {
        send(exchange, 401, map("message", "Unauthorized"));
        return;
      }
      Object answer;
      if (rpc) {
        answer = rpc(json.readValue(exchange.getRequestBody(), Map.class));
      } else if (path.startsWith("/download/attachments/")) {
        String[] parts = path.split("/");
        Map<String, Object> attachment = find("content", c -> parts[3].equals(c.get("parent")) && parts[4].equals(c.get("title")));
        answer = attachment == null ? null : ((String) attachment.get("data")).getBytes(StandardCharsets.UTF_8);
      } else {
        answer = path.startsWith("/rest/api/") ? rest(path.substring("/rest/api/".length()).split("/"), query(exchange)) : null;
      }
      send(exchange, answer == null ? 404 : 200, answer == null ? map("message", "Not found: " + path) : answer);
    } catch (IllegalArgumentException e) {
      send(exchange, 400, map("message", String.valueOf(e.getMessage())));
    }
  }

  /** Basic credentials start a session (not on JSON-RPC, which takes credentials only); else the session cookie. */
  private String authenticate(HttpExchange exchange, boolean withSessions) {
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    if (auth != null && auth.startsWith("Basic ")) {
      String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
      Map<String, Object> user = ((Map<String, Map<String, Object>>) data.get("users")).get(credentials[0]);
      if (user == null || credentials.length < 2 || !credentials[1].equals(user.get("password"))) {
        return null;
      }
      if (withSessions) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, new Object[] {credentials[0], System.currentTimeMillis()});
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        credentialedRequests.incrementAndGet();
      }
      return credentials[0];
    }
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    if (!withSessions || cookies == null) {
      return null;
    }
    long expiry = ((Number) data.getOrDefault("sessionExpiryMs", 0)).longValue();
    for (String cookie : cookies.split(";\\s*")) {
      Object[] session = sessions.get(cookie.substring(cookie.indexOf('=') + 1));
      if (cookie.startsWith(SESSION_COOKIE + "=") && session != null
          && (expiry <= 0 || System.currentTimeMillis() - (Long) session[1] < expiry)) {
        return (String) session[0];
      }
    }
    return null;
  }

  private Object rest(String[] path, Map<String, String> query) {
    if (path[0].equals("space")) {
      if (path.length == 1) {
        // This lists every space in the data whatever the caller's rights; Confluence lists only
        // the spaces the logged-in user may view.
        return page(all("spaces", s -> true).stream().map(this::space).collect(Collectors.toList()), query);
      }
      Map<String, Object> space = find("spaces", s -> path[1].equals(s.get("key")));
      if (space == null) return null;
      if (path.length == 2) return space(space);
      if (path.length == 4 && path[2].equals("content")) {
        // Content lists likewise ignore view restrictions, which Confluence applies to the calling
        // user.
        return page(contents(c -> path[1].equals(c.get("space")) && path[3].equals(c.get("type"))), query);
      }
    } else if (path[0].equals("content") && path.length > 1) {
      Map<String, Object> content = find("content", c -> path[1].equals(c.get("id")));
      if (content == null) return null;
      if (path.length == 2) return content(content);
      if (path.length == 4 && path[2].equals("child")) {
        return page(contents(c -> path[1].equals(c.get("parent")) && path[3].equals(c.get("type"))), query);
      }
    }
    return null;
  }

  private Object rpc(Map<String, Object> request) {
    List<Object> params = (List<Object>) request.get("params");
    Object result;
    switch ((String) request.get("method")) {
      case "getSpaces":
        result = all("spaces", s -> true).stream().map(s -> map("key", s.get("key"), "name", s.get("name")))
            .collect(Collectors.toList());
        break;
      case "getSpacePermissionSets":
        Map<String, Object> space = find("spaces", s -> params.get(0).equals(s.get("key")));
        if (space == null) throw new IllegalArgumentException("No space " + params.get(0));
        // Only a VIEWSPACE set is answered; Confluence returns a set for each space permission
        // type.
        result = List.of(map("type", "VIEWSPACE", "spacePermissions", permissions("VIEWSPACE", space)));
        break;
      case "getContentPermissionSets":
        Map<String, Object> content = find("content", c -> params.get(0).equals(c.get("id")));
        if (content == null) throw new IllegalArgumentException("No content " + params.get(0));
        List<Map<String, Object>> view = permissions("View", content);
        // Only View restrictions are returned; Confluence also returns Edit restriction sets.
        result = view.isEmpty() ? List.of() : List.of(map("type", "View", "contentPermissions", view));
        break;
      case "getUserGroups":
        Map<String, Object> user = ((Map<String, Map<String, Object>>) data.get("users")).get(params.get(0));
        result = user == null ? List.of() : user.getOrDefault("groups", List.of());
        break;
      case "getActiveUsers":
        // The viewAll parameter that Confluence's getActiveUsers takes is ignored, and every user
        // in the data counts as active.
        result = new ArrayList<>(((Map<String, Object>) data.get("users")).keySet());
        break;
      default:
        throw new IllegalArgumentException("No such method: " + request.get("method"));
    }
    return map("jsonrpc", "2.0", "id", request.get("id"), "result", result);
  }

  private List<Map<String, Object>> permissions(String type, Map<String, Object> item) {
    Map<String, Object> view = (Map<String, Object>) item.getOrDefault("view", Map.of());
    List<Map<String, Object>> permissions = new ArrayList<>();
    for (Object user : (List<Object>) view.getOrDefault("users", List.of())) {
      permissions.add(map("type", type, "userName", user, "groupName", null));
    }
    for (Object group : (List<Object>) view.getOrDefault("groups", List.of())) {
      permissions.add(map("type", type, "userName", null, "groupName", group));
    }
    if (Boolean.TRUE.equals(view.get("anonymous"))) {
      permissions.add(map("type", type, "userName", null, "groupName", null));
    }
    return permissions;
  }

  private Map<String, Object> space(Map<String, Object> space) {
    return map("id", String.valueOf(((List<?>) data.get("spaces")).indexOf(space) + 1), "key", space.get("key"),
        "name", space.get("name"), "type", space.get("type"), "status", space.getOrDefault("status", "current"),
        "_links", map("self", base() + "/rest/api/space/" + space.get("key"), "webui", "/display/" + space.get("key")));
  }

  private Map<String, Object> summary(Map<String, Object> content) {
    String id = (String) content.get("id");
    Map<String, Object> links = map("self", base() + "/rest/api/content/" + id,
        "webui", "/pages/viewpage.action?pageId=" + id, "tinyui", "/x/" + id);
    if (content.get("data") != null) {
      links.put("download", "/download/attachments/" + content.get("parent") + "/"
          + URLEncoder.encode((String) content.get("title"), StandardCharsets.UTF_8).replace("+", "%20"));
    }
    return map("id", id, "type", content.get("type"), "status", content.getOrDefault("status", "current"),
        "title", content.get("title"), "_links", links);
  }

  private Map<String, Object> content(Map<String, Object> content) {
    Map<String, Object> answer = summary(content);
    answer.put("space", space(find("spaces", s -> s.get("key").equals(content.get("space")))));
    answer.put("history", map("lastUpdated", map("when", content.get("lastModified")),
        "createdBy", map("username", content.get("creator"), "displayName", content.get("creator"))));
    if (content.get("body") != null) {
      answer.put("body", map("view", map("value", content.get("body"), "representation", "view")));
    }
    List<Map<String, Object>> ancestors = new ArrayList<>();
    for (Map<String, Object> parent = parent(content); parent != null; parent = parent(parent)) {
      ancestors.add(0, summary(parent));
    }
    answer.put("ancestors", ancestors);
    Map<String, Object> expandable = new LinkedHashMap<>();
    for (Map<String, Object> child : contents(c -> content.get("id").equals(c.get("parent")))) {
      expandable.put((String) child.get("type"), "/rest/api/content/" + content.get("id") + "/child/" + child.get("type"));
    }
    answer.put("children", map("_expandable", expandable));
    List<Map<String, Object>> labels = ((List<String>) content.getOrDefault("labels", List.of())).stream()
        .map(l -> map("prefix", "global", "name", l, "id", l)).collect(Collectors.toList());
    answer.put("metadata", map("labels", map("results", labels, "start", 0, "limit", 200, "size", labels.size())));
    if (content.get("data") != null) {
      answer.put("extensions", map("fileSize", ((String) content.get("data")).getBytes(StandardCharsets.UTF_8).length));
    }
    return answer;
  }

  private Map<String, Object> parent(Map<String, Object> content) {
    return content.get("parent") == null ? null : find("content", c -> content.get("parent").equals(c.get("id")));
  }

  private List<Map<String, Object>> contents(Predicate<Map<String, Object>> filter) {
    return all("content", filter).stream().map(this::content).collect(Collectors.toList());
  }

  /** A list answer: start and limit (default 25) from the query; results come first. */
  private Map<String, Object> page(List<Map<String, Object>> items, Map<String, String> query) {
    int start = Integer.parseInt(query.getOrDefault("start", "0"));
    int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
    if (start < 0 || limit < 0) throw new IllegalArgumentException("start and limit must not be negative");
    List<Map<String, Object>> results = items.subList(Math.min(start, items.size()), Math.min(start + limit, items.size()));
    // The answer has no _links.next, which Confluence adds to a paged answer when more results
    // follow.
    return map("results", results, "start", start, "limit", limit, "size", results.size());
  }

  private List<Map<String, Object>> all(String kind, Predicate<Map<String, Object>> filter) {
    return ((List<Map<String, Object>>) data.getOrDefault(kind, List.of())).stream().filter(filter).collect(Collectors.toList());
  }

  private Map<String, Object> find(String kind, Predicate<Map<String, Object>> filter) {
    return all(kind, filter).stream().findFirst().orElse(null);
  }

  private String base() { return "http://127.0.0.1:" + getPort() + ctx; }

  private static Map<String, String> query(HttpExchange exchange) {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
    }
    return query;
  }

  private static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  private void send(HttpExchange exchange, int status, Object answer) throws IOException {
    byte[] body = answer instanceof byte[] ? (byte[]) answer : json.writeValueAsBytes(answer);
    exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
