/*
 * Writes the OBD link's log lines to the adapter log file that the OBD screen shows, saves and
 * copies (files/obd-log.txt), each line stamped with the time. The owner (ObdController here, CarObd
 * through ObdExtras) is the lock its log dialog reads the file under, so a line is never half
 * written when shown. The file is cut to its newest KEEP_BYTES once it passes MAX_BYTES.
 */
package events;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.car.ui.ObdController;

public class ObdListener {
    public static final long MAX_BYTES = 400_000L;
    public static final int KEEP_BYTES = 200_000;

    /** The screen object that owns the log file; also the lock for reading and writing it. */
    public final Object owner;

    public ObdListener(ObdController controller) {
        this.owner = controller;
    }

    protected ObdListener(Object owner) {
        this.owner = owner;
    }

    /** The log file; read at each write, since the owner may set it up after making this. */
    public File logFile() {
        return ((ObdController) owner).logFile;
    }

    /** The time stamp format of the log lines. */
    public SimpleDateFormat stamp() {
        return ((ObdController) owner).dateFormat;
    }

    /** Appends one stamped line; failures are only logged, so logging never stops the link. */
    public void append(String line) {
        File file = logFile();
        if (file == null) {
            return;
        }
        synchronized (owner) {
            try {
                SimpleDateFormat format = stamp();
                String stamped;
                if (format != null) {
                    synchronized (format) {
                        stamped = format.format(new Date()) + " " + line + "\n";
                    }
                } else {
                    stamped = line + "\n";
                }
                try (FileOutputStream out = new FileOutputStream(file, true)) {
                    out.write(stamped.getBytes(StandardCharsets.UTF_8));
                }
                if (file.length() > MAX_BYTES) {
                    trim(file);
                }
            } catch (IOException e) {
                Log.w("ObdLink", "OBD log not written: " + e.getMessage());
            }
        }
    }

    /** Keeps the newest KEEP_BYTES of the file, starting at a line start. */
    private static void trim(File file) throws IOException {
        byte[] tail;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length();
            int n = (int) Math.min(KEEP_BYTES, length);
            tail = new byte[n];
            raf.seek(length - n);
            raf.readFully(tail);
        }
        int start = 0;
        while (start < tail.length && tail[start] != '\n') {
            start++;
        }
        start = Math.min(tail.length, start + 1);
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(tail, start, tail.length - start);
        }
    }
}
