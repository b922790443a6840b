/*
 * Stand-in for the vendor's licence server, on this machine only (127.0.0.1). It reads the device
 * code from GET /key?code=... and always refuses it with HTTP 403; it never issues a key.
 */
package vn.obvivo.posfix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
    private final HttpServer server;

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public LicenseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/key", ex -> {
            String q = ex.getRequestURI().getRawQuery();
            String code = "";
            if (q != null) for (String kv : q.split("&"))
                if (kv.startsWith("code=")) code = URLDecoder.decode(kv.substring(5), StandardCharsets.UTF_8);
            byte[] body = (code.isEmpty() ? "Thiếu mã máy" : "Mã máy " + code + " chưa được cấp key")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(403, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        server.start();
    }

    /** The address to put in the app's "license_server" setting. */
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }
}
