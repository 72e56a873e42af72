package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the program's servers (the online config, notices, the object store and every
 * file download): a small HTTP server on this machine that answers GET with the files under its
 * folder and stores PUT bodies there. The program reaches it through the address settings.
 */
public class FileServer implements AutoCloseable {
    private final HttpServer server;
    public final File root;

    public FileServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** http://127.0.0.1:port, with no slash at the end. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Puts a file in the folder, at the given path. */
    public File put(String path, byte[] data) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if ("PUT".equals(exchange.getRequestMethod())) {
            file.getParentFile().mkdirs();
            try (InputStream in = exchange.getRequestBody()) {
                Files.write(file.toPath(), in.readAllBytes());
            }
            exchange.sendResponseHeaders(200, -1);
        } else if (file.isFile()) {
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
