/*
 * Stand-in for the transit agency's SIRI web service, which can't be reached here: a small HTTP
 * server on 127.0.0.1 that answers /SIRI/SIRI.svc/VehicleMonitor/ByRoute?route=R&usertoken=T
 * with the vehicles of route R from a data file, read again at each request. Each line of the
 * file is "route,vehicle number,latitude,longitude,bearing,speed" (speed in mph, bearing in
 * degrees); lines starting with # are comments.
 */
package siri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds an HTTP server to the loopback address in the constructor and starts it at once, so it
 * serves until stop is called. Each request goes to handle, which parses the query, rejects other
 * paths and missing parameters, records the route and builds the reply with answer. The list of
 * asked routes is shared between the server's request thread and whoever calls routesAsked, so
 * both sides touch it only under the object's lock.
 */
public class SiriServer {
    public static final String PATH = "/SIRI/SIRI.svc/VehicleMonitor/ByRoute";

    private final HttpServer server;
    private final Path vehicles;
    private final List<String> routesAsked = new ArrayList<>();

    /** Starts serving the vehicles of the given file; port 0 takes any free port. */
    public SiriServer(Path vehicles, int port) throws IOException {
        this.vehicles = vehicles;
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The root context catches every path, so handle itself sends the 404 for anything but
        // PATH.
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app, e.g. http://127.0.0.1:8080 */
    public String address() {
        // Reads the bound port back from the server, so a server made with port 0 reports the port
        // it actually got.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The routes asked for so far, in order. */
    public synchronized List<String> routesAsked() {
        // Copied under the lock so the caller's list can't change while a request is added.
        return new ArrayList<>(routesAsked);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        // With no query at all there are no pairs, so the request falls through to the 400 reply.
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped; a repeated name keeps its last
            // value, and only values are URL-decoded.
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String route = query.get("route");
        int status = 200;
        String body;
        if (!exchange.getRequestURI().getPath().equals(PATH)) {
            status = 404;
            body = "Not found";
        } else if (route == null || route.isEmpty() || query.get("usertoken") == null) {
            status = 400;
            body = "route and usertoken are required";
        } else {
            synchronized (this) {
                routesAsked.add(route);
            }
            body = answer(route);
        }
        // The header's length is the byte count, not the character count, so non-ASCII text stays
        // correct.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String route) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<Siri xmlns=\"http://www.siri.org.uk/siri\" version=\"1.3\">\n"
                + "  <VehicleMonitoringDelivery version=\"1.3\">\n");
        // The file is read again for every request, so edits take effect without a restart.
        for (String line : Files.readAllLines(vehicles, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            // Spaces around commas are dropped, so "12, 4501, 37.78, -122.41, 90, 12" gives six
            // fields; a line with a trailing empty field splits to five and is skipped.
            String[] f = trimmed.split("\\s*,\\s*");
            // Routes match exactly and case-sensitively.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || f.length != 6 || !f[0].equals(route)) {
                continue;
            }
            // Longitude is written before latitude, taking field 3 and then field 2; no field is
            // checked to be a number.
            xml.append("    <VehicleActivity>\n      <MonitoredVehicleJourney>\n")
                    .append("        <LineRef>").append(escape(f[0])).append("</LineRef>\n")
                    .append("        <VehicleRef>").append(escape(f[1])).append("</VehicleRef>\n")
                    .append("        <VehicleLocation>\n")
                    .append("          <Longitude>").append(escape(f[3])).append("</Longitude>\n")
                    .append("          <Latitude>").append(escape(f[2])).append("</Latitude>\n")
                    .append("        </VehicleLocation>\n        <Extensions>\n")
                    .append("          <Bearing>").append(escape(f[4])).append("</Bearing>\n")
                    .append("          <Speed>").append(escape(f[5])).append("</Speed>\n")
                    .append("        </Extensions>\n      </MonitoredVehicleJourney>\n    </VehicleActivity>\n");
        }
        // When no line matches, the reply is still a complete delivery with no vehicles.
        return xml.append("  </VehicleMonitoringDelivery>\n</Siri>\n").toString();
    }

    private static String escape(String text) {
        // The ampersand is replaced first so the entities added afterwards aren't escaped twice;
        // only element text is written, so quotes are left alone.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
