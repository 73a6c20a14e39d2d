// Stand-in for the popup SDK's server, which can't be had (see the class comment).
package standin.normezo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the popup SDK's server (the real one can't be had): a JDK HTTP server on
 * 127.0.0.1, started by the tests and the start command. It answers the rules request (POST
 * /rules) with what the JSON file it was given holds at that moment (404 while there is no such
 * file), keeps every request it gets, the SDK's report uploads (POST /report) among them, and
 * serves the page images (GET /graphics/name.png) from a folder. The SDK goes to it when its
 * preference "NormeZoServerHost" (file "NormeZoSharedPreferences") holds {@link #host()}.
 */
public final class NormeZoServerStandIn {

    private final HttpServer server;
    private final List<String[]> received = new ArrayList<String[]>();

    private NormeZoServerStandIn(final File rules, final File images) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                int count;
                synchronized (received) {
                    received.add(new String[]{path, body});
                    count = received.size();
                }
                File file = path.equals("/rules") ? rules
                        : path.startsWith("/graphics/") ? new File(images, path.substring("/graphics/".length())) : null;
                byte[] answer = file == null ? ("{\"received\":" + count + "}").getBytes(StandardCharsets.UTF_8)
                        : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
                OutputStream out = exchange.getResponseBody();
                if (answer != null) out.write(answer);
                out.close();
            }
        });
        server.start();
    }

    /**
     * @param rules  the JSON the rules request is answered with, read anew for every request
     * @param images the folder the page images are served from
     */
    public static NormeZoServerStandIn start(File rules, File images) throws IOException {
        return new NormeZoServerStandIn(rules, images);
    }

    /**
     * Where the stand-in listens, as the SDK's host setting takes it: 127.0.0.1:port.
     */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The bodies of the requests received at the path, oldest first.
     */
    public List<String> received(String path) {
        List<String> bodies = new ArrayList<String>();
        synchronized (received) {
            for (String[] request : received) {
                if (request[0].equals(path)) bodies.add(request[1]);
            }
        }
        return bodies;
    }

    public void stop() {
        server.stop(0);
    }
}
