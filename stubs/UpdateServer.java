// Stand-in for the app's update server, which can't be had here: a plain JDK HTTP server that announces
// one package file at /api/public/app-version and serves that file at the url it announces.
// Run: java stubs/UpdateServer.java PORT FILE VERSION_CODE VERSION_NAME NOTES
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class UpdateServer {

    public static HttpServer start(int port, Path file, int code, String name, String notes)
            throws IOException, NoSuchAlgorithmException {
        byte[] data = Files.readAllBytes(file);
        String url = "/files/" + file.getFileName();
        String json = "{\"version_code\":" + code + ",\"version_name\":" + quote(name)
                + ",\"notes\":" + quote(notes) + ",\"url\":" + quote(url) + ",\"size\":" + data.length
                + ",\"sha256\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)) + "\"}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/public/app-version", ex -> send(ex, json.getBytes(StandardCharsets.UTF_8)));
        // The file is read at each download, as it stands on disk then
        server.createContext(url, ex -> send(ex, Files.readAllBytes(file)));
        server.start();
        return server;
    }

    private static void send(com.sun.net.httpserver.HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), Integer.parseInt(args[2]), args[3], args[4]);
        System.out.println("Update server on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
