// Stand-in support code, not part of the app: request parsing of the guard-service replacement in
// stubs/server (see GuardService). JDK only.
package guardservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The fields of one request, gathered from its query string and its body, which may be
 * application/x-www-form-urlencoded or multipart/form-data. File parts of a multipart body are
 * kept apart as {@link Upload}s, keyed by part name.
 */
final class Form {

    /**
     * One file part: the name the client gave it and its bytes.
     */
    record Upload(String fileName, byte[] bytes) {
    }

    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, Upload> files = new HashMap<>();

    static Form read(HttpExchange exchange) throws IOException {
        Form form = new Form();
        form.addEncoded(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            form.addMultipart(body, parameter(type, "boundary"));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form.addEncoded(new String(body, StandardCharsets.UTF_8));
        }
        return form;
    }

    /**
     * The trimmed field, or "" when absent.
     */
    String get(String name) {
        return fields.getOrDefault(name, "").trim();
    }

    private void addEncoded(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the body as ISO-8859-1, which maps each byte to one char, so file bytes survive the
     * split on the boundary; text parts are then decoded as UTF-8.
     */
    private void addMultipart(byte[] body, String boundary) {
        if (boundary == null) {
            return;
        }
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            String content = part.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String disposition = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    disposition = line;
                }
            }
            String name = disposition == null ? null : parameter(disposition, "name");
            if (name == null) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            String fileName = parameter(disposition, "filename");
            if (fileName != null) {
                files.put(name, new Upload(fileName, bytes));
            } else {
                fields.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * The value of "key=value" or key="value" in a header such as Content-Type or
     * Content-Disposition, or null.
     */
    private static String parameter(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            if (p.regionMatches(true, 0, key + "=", 0, key.length() + 1)) {
                String value = p.substring(key.length() + 1);
                return value.startsWith("\"") && value.endsWith("\"") && value.length() > 1
                        ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }
}
