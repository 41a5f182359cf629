// Stand-in for the app catalog web server (part of the product's server): a loopback HTTP server
// that serves the catalog JSON, the configure answers and the files (icons, screenshots) it is
// given, and records the paths asked for. It has no logic of the real server beyond that.
package net.quaritor.stub.catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppCatalogServerStub {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final List<String> apps = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> configurationUris = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    /**
     * Adds one entry of the "Apps" array, given as its JSON object text.
     */
    public void addApp(String appJson) {
        apps.add(appJson);
    }

    /**
     * The answer of /configureApp/&lt;device&gt;/&lt;appId&gt;.
     */
    public void setConfigurationUri(String appId, String uri) {
        configurationUris.put(appId, uri);
    }

    /**
     * A file served under the given absolute path, e.g. "/files/icon1.png".
     */
    public void putFile(String path, byte[] content) {
        files.put(path, content.clone());
    }

    /**
     * Starts on a free port of the loopback address and returns the port.
     */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The base address to store as the device's catalog URL (AppCatalogue.CatalogURL).
     */
    public String getCatalogUrl(String device) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/appcatalog/" + device;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);

        byte[] body = null;
        if (path.startsWith("/appcatalog/json/")) {
            body = appList().getBytes(UTF8);
        } else if (path.startsWith("/appcatalog/configureApp/")) {
            final String appId = path.substring(path.lastIndexOf('/') + 1);
            final String uri = configurationUris.get(appId);
            if (uri != null) {
                body = ("{\"ConfigurationUri\":\"" + uri.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes(UTF8);
            }
        } else {
            body = files.get(path);
        }

        try {
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    private String appList() {
        final StringBuilder json = new StringBuilder("{\"Apps\":[");
        synchronized (apps) {
            for (int i = 0; i < apps.size(); i++) {
                if (i > 0) {
                    json.append(',');
                }
                json.append(apps.get(i));
            }
        }
        return json.append("]}").toString();
    }
}
