package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the AI process (the recognition and touch helper that the app starts over ADB):
 * listens on this machine, keeps the command lines the app sends, reports itself running
 * ("status:5") on "start" and stopped ("status:6") on "stop", and sends the recognition events
 * and gesture clicks a run gives it.
 */
public class AiProcess implements AutoCloseable {
    private final ServerSocket server;
    private final List<Socket> links = new CopyOnWriteArrayList<>();
    public final List<String> received = new CopyOnWriteArrayList<>();

    public AiProcess() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::accept, "ai-process");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public boolean linked() {
        return !links.isEmpty();
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                links.add(s);
                Thread reader = new Thread(() -> read(s), "ai-process-link");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    private void read(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                received.add(line);
                if (line.equals("start") || line.equals("stop")) {
                    write(s, line.equals("start") ? "status:5" : "status:6");
                }
            }
        } catch (IOException ignored) {
            // link closed
        }
        links.remove(s);
    }

    /** Sends a recognition event (its JSON) to every linked app. */
    public void sendEvent(String json) {
        links.forEach(s -> write(s, "event:" + json));
    }

    public void sendGesture(int area) {
        links.forEach(s -> write(s, "gesture:" + area));
    }

    private static void write(Socket s, String line) {
        try {
            OutputStream out = s.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException ignored) {
            // the app closed the link
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : links) {
            s.close();
        }
    }
}
