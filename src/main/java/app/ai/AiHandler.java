package app.ai;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import c3.Logger;
import config.SettingsStore;

/**
 * The app's link to the AI process (recognition and touch helper), a text protocol over TCP at
 * the address in the settings ("AIProcessHost", "AIProcessPort"; this phone by default). The app
 * sends its command lines; the process sends "status:N" (the AiCallback message numbers),
 * "event:JSON" (message 7) and "gesture:N" (a gesture area click).
 */
public class AiHandler {
    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 8868;
    private static AiHandler instance;

    private final Handler handler;
    private Context context;
    private MinitouchListener listener;
    private volatile Socket socket;

    private AiHandler(Handler handler) {
        this.handler = handler;
    }

    public static synchronized AiHandler getInstance(Handler handler) {
        if (instance == null) {
            instance = new AiHandler(handler);
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(MinitouchListener listener) {
        this.listener = listener;
    }

    /** Connects to the AI process; false when it can't be reached. */
    public boolean start() {
        if (socket != null && socket.isConnected() && !socket.isClosed()) {
            return true;
        }
        handler.sendEmptyMessage(4);
        SettingsStore settings = SettingsStore.getInstance("ini", context);
        String host = settings.getString("AIProcessHost", DEFAULT_HOST);
        int port = settings.getInt("AIProcessPort", DEFAULT_PORT);
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 2000);
        } catch (IOException e) {
            Logger.d("AiHandler", "start: " + e.getMessage());
            handler.sendEmptyMessage(2);
            return false;
        }
        socket = s;
        handler.sendEmptyMessage(1);
        Thread reader = new Thread(() -> read(s), "ai-link");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    private void read(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("status:")) {
                    handler.sendEmptyMessage(Integer.parseInt(line.substring(7).trim()));
                } else if (line.startsWith("event:")) {
                    handler.obtainMessage(7, line.substring(6)).sendToTarget();
                } else if (line.startsWith("gesture:") && listener != null) {
                    listener.onGestureClick(line.substring(8).trim());
                }
            }
        } catch (IOException | NumberFormatException e) {
            Logger.d("AiHandler", "read: " + e.getMessage());
        }
        if (socket == s) {
            socket = null;
            handler.sendEmptyMessage(2);
        }
    }

    public void stop() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Sends a command line to the AI process; dropped while it is not linked. */
    public void send(String data) {
        Socket s = socket;
        if (s == null) {
            return;
        }
        try {
            OutputStream out = s.getOutputStream();
            out.write(data.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Logger.d("AiHandler", "send: " + e.getMessage());
        }
    }
}
