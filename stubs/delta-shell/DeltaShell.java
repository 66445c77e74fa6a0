/*
 * Stand-in for the Delta shell, the host program the PPED service talks to over HTTP on
 * localhost:${delta.shell.port}. Not the shell itself: it answers only the calls of the service's
 * two Feign interfaces.
 *  - Report registry (DeltaConnection), /report-reestr-api: keeps the entries (DtoDeltaReestr JSON)
 *    in memory; POST stores the body under a new id and answers the id, GET/DELETE take ?reportId=,
 *    PUT replaces the entry with the body's id and answers it.
 *  - Logger (LoggerAPIAdapter), /logger/api/...: prints every call; log-action-begin answers a new
 *    action id, get-log-action-type-id the action type that action was begun with.
 * Start: java stubs/delta-shell/DeltaShell.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Routes every request through one catch-all handler, which collapses repeated slashes in the path
 * and answers any IllegalArgumentException raised while reading a query or body with status 400.
 * Registry entries and action ids live only in this process's memory and start again from 1 on
 * each run. The small JSON reader keeps each field's value as raw JSON text, so a PUT or GET
 * echoes values back exactly as they were sent.
 */
public class DeltaShell {

    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    private final Map<Integer, Map<String, String>> registry = new ConcurrentHashMap<>();
    private final AtomicInteger nextReportId = new AtomicInteger(1);
    private final Map<Long, String> actionTypes = new ConcurrentHashMap<>();
    private final AtomicLong nextActionId = new AtomicLong(1);

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java stubs/delta-shell/DeltaShell.java PORT");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        DeltaShell shell = new DeltaShell();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", shell::handle);
        server.start();
        OUT.println("Delta shell stand-in listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            String method = exchange.getRequestMethod();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/report-reestr-api")) {
                registry(exchange, method, query, body);
            } else if (path.startsWith("/logger/api/")) {
                logger(exchange, method, path.substring("/logger/api/".length()), query, body);
            } else {
                send(exchange, 404, "text/plain", "no such route: " + method + " " + path);
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "text/plain", e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void registry(HttpExchange exchange, String method, Map<String, String> query, String body) throws IOException {
        switch (method) {
            case "POST": {
                Map<String, String> entry = parseObject(body);
                int id = nextReportId.getAndIncrement();
                entry.put("id", String.valueOf(id));
                registry.put(id, entry);
                OUT.println("[registry] POST new entry " + id + ": " + toJson(entry));
                send(exchange, 200, "application/json", String.valueOf(id));
                return;
            }
            case "PUT": {
                Map<String, String> entry = parseObject(body);
                Integer id = toId(entry.get("id"));
                if (id == null || !registry.containsKey(id)) {
                    send(exchange, 404, "text/plain", "no entry " + entry.get("id"));
                    return;
                }
                registry.put(id, entry);
                OUT.println("[registry] PUT entry " + id + ": " + toJson(entry));
                send(exchange, 200, "application/json", toJson(entry));
                return;
            }
            case "GET":
            case "DELETE": {
                Integer id = toId(query.get("reportId"));
                Map<String, String> entry = id == null ? null : ("GET".equals(method) ? registry.get(id) : registry.remove(id));
                if (entry == null) {
                    send(exchange, 404, "text/plain", "no entry " + query.get("reportId"));
                    return;
                }
                OUT.println("[registry] " + method + " entry " + id);
                send(exchange, 200, "application/json", "GET".equals(method) ? toJson(entry) : "");
                return;
            }
            default:
                send(exchange, 405, "text/plain", method);
        }
    }

    private void logger(HttpExchange exchange, String method, String call, Map<String, String> query, String body) throws IOException {
        OUT.println("[logger] " + method + " " + call + " " + query + (body.isEmpty() ? "" : " body=" + body));
        switch (call) {
            case "log-action-begin": {
                String actionTypeId = query.get("actionTypeId");
                if (actionTypeId == null) {
                    throw new IllegalArgumentException("actionTypeId is required");
                }
                long actionId = nextActionId.getAndIncrement();
                actionTypes.put(actionId, actionTypeId);
                send(exchange, 200, "application/json", String.valueOf(actionId));
                return;
            }
            case "get-log-action-type-id": {
                String actionTypeId = actionTypes.get(toLong(query.get("id")));
                if (actionTypeId == null) {
                    send(exchange, 404, "text/plain", "no action " + query.get("id"));
                } else {
                    send(exchange, 200, "text/plain", actionTypeId);
                }
                return;
            }
            case "install-plugin-actions":
            case "uninstall-ext-actions":
            case "log-action-end":
            case "log-event":
            case "log-events":
                send(exchange, 200, "text/plain", "");
                return;
            default:
                send(exchange, 404, "text/plain", "no such logger call: " + call);
        }
    }

    private static Integer toId(String value) {
        if (value == null || value.equals("null")) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not an id: " + value);
        }
    }

    private static long toLong(String value) {
        try {
            return Long.parseLong(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not an id: " + value);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /**
     * Reads one JSON object into its keys and the raw JSON text of each value, in order.
     */
    private static Map<String, String> parseObject(String json) {
        Map<String, String> object = new LinkedHashMap<>();
        int[] pos = {skipBlanks(json, 0)};
        expect(json, pos, '{');
        if (peek(json, pos) == '}') {
            pos[0]++;
            return object;
        }
        while (true) {
            if (peek(json, pos) != '"') {
                throw new IllegalArgumentException("a key expected at " + pos[0]);
            }
            String rawKey = readValue(json, pos);
            String key = rawKey.substring(1, rawKey.length() - 1);
            expect(json, pos, ':');
            object.put(key, readValue(json, pos));
            char c = peek(json, pos);
            pos[0]++;
            if (c == '}') {
                break;
            }
            if (c != ',') {
                throw new IllegalArgumentException("',' or '}' expected at " + (pos[0] - 1));
            }
        }
        if (skipBlanks(json, pos[0]) != json.length()) {
            throw new IllegalArgumentException("text after the object");
        }
        return object;
    }

    /** Returns the raw text of the value at pos (string, object, array or literal) and moves past it. */
    private static String readValue(String json, int[] pos) {
        int start = skipBlanks(json, pos[0]);
        int i = start;
        int depth = 0;
        boolean inString = false;
        while (i < json.length()) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                    if (depth == 0) {
                        i++;
                        break;
                    }
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth == 0) {
                    break;
                }
                depth--;
                if (depth == 0) {
                    i++;
                    break;
                }
            } else if (c == ',' && depth == 0) {
                break;
            }
            i++;
        }
        if (inString || depth != 0) {
            throw new IllegalArgumentException("unterminated value at " + start);
        }
        String value = json.substring(start, i).trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("a value expected at " + start);
        }
        pos[0] = i;
        return value;
    }

    private static void expect(String json, int[] pos, char expected) {
        if (peek(json, pos) != expected) {
            throw new IllegalArgumentException("'" + expected + "' expected at " + pos[0]);
        }
        pos[0]++;
    }

    private static char peek(String json, int[] pos) {
        pos[0] = skipBlanks(json, pos[0]);
        if (pos[0] >= json.length()) {
            throw new IllegalArgumentException("unexpected end of JSON");
        }
        return json.charAt(pos[0]);
    }

    private static int skipBlanks(String json, int i) {
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        return i;
    }

    private static String toJson(Map<String, String> object) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : object.entrySet()) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append('"').append(field.getKey()).append("\":").append(field.getValue());
        }
        return json.append('}').toString();
    }
}
