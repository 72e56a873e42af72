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
 * The app's link to the AI process (recognition and touch helper), a text protocol of lines over
 * TCP at the address in the settings ("AIProcessHost", "AIProcessPort"; this phone by default).
 * Once it has its context it keeps the link by itself, trying again after a pause while
 * unlinked: each try sends message 4, then 1 once linked or 2 when the process is not running.
 * The app sends its command lines ("start" and "stop" ask the process to start and stop
 * recognising); the process sends "status:N" (the AiCallback message numbers), "event:JSON"
 * (message 7) and "gesture:N" (a gesture area click).
 */
public class AiHandler {
    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 8868;
    /** The pause between tries while the AI process can't be reached. */
    private static final long RETRY_MS = 3000;
    private static AiHandler instance;

    private final Handler handler;
    private Context context;
    private MinitouchListener listener;
    private volatile Socket socket;
    private Thread keeper;

    private AiHandler(Handler handler) {
        this.handler = handler;
    }

    public static synchronized AiHandler getInstance(Handler handler) {
        if (instance == null) {
            instance = new AiHandler(handler);
        }
        return instance;
    }

    public synchronized void setContext(Context context) {
        this.context = context;
        if (keeper == null) {
            keeper = new Thread(this::keepLinked, "ai-keeper");
            keeper.setDaemon(true);
            keeper.start();
        }
    }

    private void keepLinked() {
        while (true) {
            link();
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void setListener(MinitouchListener listener) {
        this.listener = listener;
    }

    /** Asks the AI process to start recognising, linking first; false when it can't be reached. */
    public boolean start() {
        if (!link()) {
            return false;
        }
        send("start");
        return true;
    }

    /** Links to the AI process unless linked; false when it can't be reached. */
    private synchronized boolean link() {
        if (socket != null) {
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

    /** Asks the AI process to stop recognising; the link stays. */
    public void stop() {
        send("stop");
    }

    /** Sends a command line to the AI process, ending it where the caller did not; dropped while unlinked. */
    public void send(String data) {
        Socket s = socket;
        if (s == null) {
            return;
        }
        try {
            OutputStream out = s.getOutputStream();
            out.write((data.endsWith("\n") ? data : data + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Logger.d("AiHandler", "send: " + e.getMessage());
        }
    }
}
