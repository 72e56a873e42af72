/*
 * Appends time-stamped lines to debug.log in the application's files directory. A single lazily
 * created instance is shared. write is synchronized because it reopens the file in append mode for
 * each line and uses one SimpleDateFormat, which is not thread-safe. A write failure goes to
 * Logger and is not thrown to the caller.
 */
package c3;

import com.pelriren.geekgamer.application.GeekGamer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The debug log file (debug.log in the app's files), one time-stamped line a write.
 */
public final class FileLogger {
    private static FileLogger instance;
    private final SimpleDateFormat time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private FileLogger() {
    }

    public static synchronized FileLogger getInstance() {
        if (instance == null) {
            instance = new FileLogger();
        }
        return instance;
    }

    public synchronized void write(String line) {
        File file = new File(GeekGamer.instance.getFilesDir(), "debug.log");
        try (Writer out = new FileWriter(file, true)) {
            out.write(time.format(new Date()) + " " + line + "\n");
        } catch (IOException e) {
            Logger.e("FileLogger", e.getMessage());
        }
    }
}
