// Stand-in for the signer settings server, which can't be had here: serves the settings JSON file
// it is given at GET /settings on localhost.
// Start: java -cp target/websigner.jar settingsserver.SettingsServer stubs/settings.json [port, default 8091]
package settingsserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class SettingsServer {
    public static HttpServer start(Path settingsFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/settings", exchange -> {
            byte[] body = Files.readAllBytes(settingsFile);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
        start(Path.of(args[0]), port);
        System.out.println("Ayar sunucusu: http://localhost:" + port + "/settings -> " + args[0]);
    }
}
